// Stand-in for the framework's Session: one connection that a request came in on.
package io.renvaza.rpc;

import io.renvaza.qrpc.QRPCResult;

public interface Session {
    /** Sends the reply to the last request read from this connection. */
    void send(QRPCResult reply);
}
