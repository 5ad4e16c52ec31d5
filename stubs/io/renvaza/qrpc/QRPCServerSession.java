// Stand-in for the framework's QRPCServerSession: one connection to a QRPCServer.
package io.renvaza.qrpc;

import io.renvaza.rpc.Session;

import java.io.DataOutputStream;
import java.io.IOException;

public class QRPCServerSession implements Session {
    private final DataOutputStream mOut;

    public QRPCServerSession(DataOutputStream out) {
        mOut = out;
    }

    /** A reply is framed as code, then text; a connection that is gone drops it. */
    @Override
    public void send(QRPCResult reply) {
        try {
            mOut.writeInt(reply.getCode());
            mOut.writeUTF(reply.getText());
            mOut.flush();
        } catch (IOException ignored) {
        }
    }
}
