// Stand-in for the framework's EventResult: a committed result, its id and its event's id.
package io.renvaza.event;

public record EventResult(long resultId, long eventId, byte[] result) {
    public long getResultId() {
        return resultId;
    }

    public long getEventId() {
        return eventId;
    }

    public byte[] getResult() {
        return result;
    }
}
