// Stand-in for the framework's RequireNodesTask: waits until the nodes are registered, then checks
// them every 2 s and tells the node when one changes, goes or comes back.
package io.renvaza.node;

import java.util.List;
import java.util.function.Consumer;

public class RequireNodesTask extends GetNodesTask {
    private List<NodeInfo> mNodes;

    public RequireNodesTask(NodeApplication<?, ?> app, LocalNode node, String name, Consumer<List<Integer>> indexes) {
        super(app, node, name, indexes);
    }

    @Override
    boolean onAnswer(List<NodeInfo> nodes) {
        if (mNodes == null) {
            if (nodes.contains(null)) {
                return false;
            }
            super.onAnswer(nodes);
        } else if (!nodes.equals(mNodes)) {
            mNode.onRequiredNodesChanged(List.of(mName));
        }
        mNodes = nodes;
        askAgainLater();
        return true;
    }
}
