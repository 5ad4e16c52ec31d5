// Stand-in for the framework's RegisterNodeTask: registers the node; the server answers its index.
package io.renvaza.node;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterNodeTask extends NodeTask<Integer> {
    private static final Logger log = LoggerFactory.getLogger(RegisterNodeTask.class);

    public RegisterNodeTask(NodeApplication<?, ?> app, LocalNode node) {
        super(app, node);
    }

    @Override
    Integer ask() throws IOException {
        return Integer.valueOf(mApp.getNodeClient().request("register " + mNode));
    }

    @Override
    boolean onAnswer(Integer index) {
        mNode.setIndex(index);
        log.info("Registered node {} at index {}", mNode, index);
        mNode.onRegistered();
        return true;
    }
}
