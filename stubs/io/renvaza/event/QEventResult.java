// Stand-in for the framework's QEventResult: a result on the wire, with the id of its event.
package io.renvaza.event;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class QEventResult implements QChannelMessage.Item {
    private final byte[] mResult;
    private final long mEventId;

    public QEventResult(byte[] result, long eventId) {
        mResult = result;
        mEventId = eventId;
    }

    public static QEventResult parse(byte[] data) {
        return new QEventResult(Arrays.copyOfRange(data, 8, data.length), ByteBuffer.wrap(data).getLong());
    }

    public byte[] getResult() {
        return mResult;
    }

    public long getEventId() {
        return mEventId;
    }

    @Override
    public byte[] toBytes() {
        return ByteBuffer.allocate(8 + mResult.length).putLong(mEventId).put(mResult).array();
    }
}
