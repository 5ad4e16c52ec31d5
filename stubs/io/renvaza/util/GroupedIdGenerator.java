// Stand-in for the framework's GroupedIdGenerator: ids of a group lie above groupId << bits.
package io.renvaza.util;

public class GroupedIdGenerator {
    private long mLastId;

    public GroupedIdGenerator(int bits, int groupId) {
        mLastId = (long) groupId << bits;
    }

    public long nextId() {
        return ++mLastId;
    }

    public long getLastId() {
        return mLastId;
    }

    public void setLastId(long lastId) {
        mLastId = lastId;
    }
}
