// Stand-in for the framework's SnapshotEntry: one stored entry of a snapshot.
package io.renvaza.event;

public class SnapshotEntry {
    private final byte[] mData;

    public SnapshotEntry(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
