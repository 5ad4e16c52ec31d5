// Stand-in for the framework's QRPCClient: one connection to a QRPCServer.
package io.renvaza.qrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class QRPCClient {
    private final String mAddress;
    private final int mPort;
    private Socket mSocket;
    private DataInputStream mIn;
    private DataOutputStream mOut;

    public QRPCClient(String address, int port) {
        mAddress = address;
        mPort = port;
    }

    public synchronized void connect() throws IOException {
        if (mSocket == null) {
            Socket socket = new Socket(mAddress, mPort);
            mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            mSocket = socket;
        }
    }

    /** Sends one request and waits for its reply; a failed connection is closed. */
    public synchronized QRPCResult call(int type, byte[] body) throws IOException {
        try {
            connect();
            mOut.writeInt(type);
            mOut.writeInt(body.length);
            mOut.write(body);
            mOut.flush();
            return new QRPCResult(mIn.readInt(), mIn.readUTF());
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public synchronized void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignored) {
        }
        mSocket = null;
    }
}
