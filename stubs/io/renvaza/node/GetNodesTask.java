// Stand-in for the framework's GetNodesTask: looks the nodes of a name up once.
package io.renvaza.node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class GetNodesTask extends NodeTask<List<NodeInfo>> {
    final String mName;
    private final Consumer<List<Integer>> mIndexes;

    public GetNodesTask(NodeApplication<?, ?> app, LocalNode node, String name, Consumer<List<Integer>> indexes) {
        super(app, node);
        mName = name;
        mIndexes = indexes;
    }

    /** The node at each index, null where none is registered. */
    @Override
    List<NodeInfo> ask() throws IOException {
        List<Integer> indexes = new ArrayList<>();
        mIndexes.accept(indexes);
        List<NodeInfo> nodes = new ArrayList<>();
        for (int index : indexes) {
            nodes.add(mApp.getNodeClient().getNode(mName, index));
        }
        return nodes;
    }

    @Override
    boolean onAnswer(List<NodeInfo> nodes) {
        nodes.stream().filter(Objects::nonNull).forEach(mNode::onRequiredNodeFound);
        return true;
    }
}
