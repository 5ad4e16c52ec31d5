// Stand-in for the framework's MEvent: an event inside the processor, with its text payload.
package io.renvaza.event;

public class MEvent implements Event {
    private long mEventId;
    private final long mTime;
    private final String mPayload;

    public MEvent(long time, String payload) {
        mTime = time;
        mPayload = payload;
    }

    @Override
    public long getEventId() {
        return mEventId;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    @Override
    public long getTime() {
        return mTime;
    }

    public String getPayload() {
        return mPayload;
    }
}
