// Stand-in for the framework's NodeClient: a connection to the node server; one request line, one
// reply line.
package io.renvaza.node;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class NodeClient {
    private final String mHost;
    private final int mPort;
    private Socket mSocket;
    private BufferedReader mIn;
    private PrintWriter mOut;

    public NodeClient(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void connect() throws IOException {
        mSocket = new Socket(mHost, mPort);
        mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
        mOut = new PrintWriter(mSocket.getOutputStream(), true);
    }

    /** The address this connection leaves from, which others reach this machine at. */
    public String getLocalAddress() {
        return mSocket.getLocalAddress().getHostAddress();
    }

    public synchronized String request(String line) throws IOException {
        mOut.println(line);
        String reply = mIn.readLine();
        if (reply == null) {
            throw new EOFException("The node server closed the connection");
        }
        return reply;
    }

    /** The node registered under the name at the index, or null. */
    public NodeInfo getNode(String name, int index) throws IOException {
        String[] reply = request("node " + name + " " + index).split(" ");
        return reply.length < 2 ? null : new NodeInfo(name, index, reply[0], Integer.parseInt(reply[1]));
    }
}
