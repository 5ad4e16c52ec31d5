// Stand-in for the framework's ServerConfig: the port a server listens on; 0 takes any free port.
package io.renvaza.rpc;

public class ServerConfig {
    private int mPort;

    public int getPort() {
        return mPort;
    }
}
