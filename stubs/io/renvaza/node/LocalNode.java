// Stand-in for the framework's LocalNode: this program's node; the tasks call its callbacks on the
// main thread.
package io.renvaza.node;

import java.util.List;
import java.util.Map;

public class LocalNode {
    private final String mName;
    private final int mPort;
    private String mAddress;
    private int mIndex;

    public LocalNode(String region, String name, int port) {
        mName = name;
        mPort = port;
    }

    public String getName() {
        return mName;
    }

    public int getIndex() {
        return mIndex;
    }

    void setIndex(int index) {
        mIndex = index;
    }

    /** NAME ADDRESS PORT, as RegisterNodeTask registers it. */
    @Override
    public String toString() {
        return mName + " " + mAddress + " " + mPort;
    }

    void setAddress(String address) {
        mAddress = address;
    }

    protected void onRegistered() {
    }

    protected void onRequiredConfigEntriesLoaded(Map<String, String> entries) {
    }

    protected void onRequiredNodeFound(NodeInfo nodeInfo) {
    }

    protected void onRequiredNodesChanged(List<String> nodeNames) {
    }
}
