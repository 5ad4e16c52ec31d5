// Stand-in for the framework's QRPCMessageHandler: reads and handles the messages of one type.
package io.renvaza.qrpc;

import io.renvaza.rpc.Session;

public interface QRPCMessageHandler<T> {
    Integer getMessageType();

    T createMessage(byte[] buffer, int offset, int length);

    void handleMessage(Session session, T message);
}
