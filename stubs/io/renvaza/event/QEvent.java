// Stand-in for the framework's QEvent: an event on the wire, a timer tick or a text at a time.
package io.renvaza.event;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class QEvent implements QChannelMessage.Item {
    private final boolean mTimer;
    private final long mTime;
    private final String mPayload;

    public QEvent(boolean timer, long time, String payload) {
        mTimer = timer;
        mTime = time;
        mPayload = payload;
    }

    public MEvent toMEvent() {
        return mTimer ? new MTimerCommand(mTime) : new MEvent(mTime, mPayload);
    }

    @Override
    public byte[] toBytes() {
        byte[] text = mPayload.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(9 + text.length).put((byte) (mTimer ? 1 : 0)).putLong(mTime).put(text).array();
    }
}
