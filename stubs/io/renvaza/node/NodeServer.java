// Stand-in program for the node server: configuration entries read from a properties file (key =
// one line of JSON) and the node registry. One request line, one reply line: "register NAME ADDRESS
// PORT" answers the lowest free index, held while the connection is open; "entry KEY" the value or
// ""; "node NAME INDEX" "ADDRESS PORT" or "".
package io.renvaza.node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeServer {
    private static final Logger log = LoggerFactory.getLogger(NodeServer.class);

    private static final Properties sEntries = new Properties();
    /** Registered nodes by "NAME INDEX". */
    private static final Map<String, NodeInfo> sNodes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
            sEntries.load(reader);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        log.info("Node server on port {} with ({}) entries", server.getLocalPort(), sEntries.size());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        List<String> registered = new ArrayList<>();
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.split(" ");
                if (words[0].equals("register")) {
                    out.println(register(words[1], words[2], Integer.parseInt(words[3]), registered));
                } else if (words[0].equals("entry")) {
                    out.println(sEntries.getProperty(words[1], ""));
                } else {
                    NodeInfo node = getNode(words[1] + " " + words[2]);
                    out.println(node == null ? "" : node.getAddress() + " " + node.getPort());
                }
            }
        } catch (IOException ignored) {
        } finally {
            unregister(registered);
        }
    }

    private static synchronized int register(String name, String address, int port, List<String> registered) {
        int index = 0;
        while (sNodes.containsKey(name + " " + index)) {
            index++;
        }
        sNodes.put(name + " " + index, new NodeInfo(name, index, address, port));
        registered.add(name + " " + index);
        log.info("Registered {} {} at {}:{}", name, index, address, port);
        return index;
    }

    private static synchronized NodeInfo getNode(String key) {
        return sNodes.get(key);
    }

    private static synchronized void unregister(List<String> keys) {
        for (String key : keys) {
            sNodes.remove(key);
            log.info("Unregistered {}", key);
        }
    }
}
