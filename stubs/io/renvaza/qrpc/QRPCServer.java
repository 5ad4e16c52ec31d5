// Stand-in for the framework's QRPCServer: reads requests framed as type, length, bytes, and hands
// each to its type's handler on the looper of the thread that called start().
package io.renvaza.qrpc;

import io.renvaza.os.Handler;
import io.renvaza.rpc.ServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class QRPCServer {
    private final ServerConfig mConfig;
    private final Map<Integer, QRPCMessageHandler<?>> mHandlers = new HashMap<>();
    private ServerSocket mSocket;

    public QRPCServer(ServerConfig config) {
        mConfig = config;
    }

    public void addMessageHandler(QRPCMessageHandler<?> handler) {
        mHandlers.put(handler.getMessageType(), handler);
    }

    public void start() {
        Handler handler = new Handler();
        try {
            mSocket = new ServerSocket(mConfig.getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = mSocket.accept();
                    new Thread(() -> serve(socket, handler)).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    private <T> void serve(Socket socket, Handler handler) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            QRPCServerSession session = new QRPCServerSession(
                    new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
            while (true) {
                @SuppressWarnings("unchecked")
                QRPCMessageHandler<T> messageHandler = (QRPCMessageHandler<T>) mHandlers.get(in.readInt());
                byte[] buffer = new byte[in.readInt()];
                in.readFully(buffer);
                T message = messageHandler.createMessage(buffer, 0, buffer.length);
                handler.post(() -> messageHandler.handleMessage(session, message));
            }
        } catch (IOException ignored) {
        }
    }
}
