// Stand-in for the framework's NodeApplication: a program of the system, with its configuration,
// its main thread's handler and its connection to the node server.
package io.renvaza.node;

import io.renvaza.os.Handler;
import io.renvaza.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class NodeApplication<C extends NodeApplication.Configuration, NC extends NodeClient> {
    /** Where the node server is. */
    public static class Configuration {
        String serverHost = "localhost";
        int serverPort = 7600;
    }

    private final Class<C> mConfigClass;
    private C mConfig;
    private Handler mHandler;
    private NodeClient mNodeClient;

    public NodeApplication(Class<C> clazz) {
        mConfigClass = clazz;
    }

    protected abstract NC createNodeClient(String serverHost, int serverPort);

    /** Prepares the calling thread's looper and reads the configuration from NAME.json, if any. */
    public void init() {
        Looper.prepare();
        mHandler = new Handler();
        Path file = Path.of(getApplicationName() + ".json");
        try {
            mConfig = new Gson().fromJson(Files.exists(file) ? Files.readString(file) : "{}", mConfigClass);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getApplicationName() {
        return getClass().getSimpleName();
    }

    public Handler getHandler() {
        return mHandler;
    }

    Configuration getConfiguration() {
        return mConfig;
    }

    NodeClient getNodeClient() {
        return mNodeClient;
    }

    void setNodeClient(NodeClient nodeClient) {
        mNodeClient = nodeClient;
    }
}
