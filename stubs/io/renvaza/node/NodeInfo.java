// Stand-in for the framework's NodeInfo: a node registered at the node server.
package io.renvaza.node;

public record NodeInfo(String name, int index, String address, int port) {
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
