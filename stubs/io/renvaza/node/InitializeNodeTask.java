// Stand-in for the framework's InitializeNodeTask: connects the application to the node server and
// gives the node the address of that connection.
package io.renvaza.node;

import java.io.IOException;

public class InitializeNodeTask extends NodeTask<NodeClient> {
    public InitializeNodeTask(NodeApplication<?, ?> app, LocalNode node) {
        super(app, node);
    }

    @Override
    NodeClient ask() throws IOException {
        NodeApplication.Configuration config = mApp.getConfiguration();
        NodeClient client = mApp.createNodeClient(config.serverHost, config.serverPort);
        client.connect();
        return client;
    }

    @Override
    boolean onAnswer(NodeClient client) {
        mApp.setNodeClient(client);
        mNode.setAddress(client.getLocalAddress());
        return true;
    }
}
