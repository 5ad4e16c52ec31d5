// Stand-in for the framework's RequireConfigEntriesTask: waits until every key has its entry at the
// node server.
package io.renvaza.node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class RequireConfigEntriesTask extends NodeTask<Map<String, String>> {
    private final List<String> mKeys = new ArrayList<>();

    public RequireConfigEntriesTask(NodeApplication<?, ?> app, LocalNode node, Consumer<List<String>> keys) {
        super(app, node);
        keys.accept(mKeys);
    }

    @Override
    Map<String, String> ask() throws IOException {
        Map<String, String> entries = new HashMap<>();
        for (String key : mKeys) {
            String value = mApp.getNodeClient().request("entry " + key);
            if (value.isEmpty()) {
                return null;
            }
            entries.put(key, value);
        }
        return entries;
    }

    @Override
    boolean onAnswer(Map<String, String> entries) {
        mNode.onRequiredConfigEntriesLoaded(entries);
        return true;
    }
}
