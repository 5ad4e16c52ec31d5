// Stand-in for the framework's InvalidEventIdException: the peer expects another event id.
package io.renvaza.event;

public class InvalidEventIdException extends Exception {
    private final long mExpectedId;

    public InvalidEventIdException(long expectedId) {
        super("Expected event [" + expectedId + "]");
        mExpectedId = expectedId;
    }

    public long getExpectedId() {
        return mExpectedId;
    }
}
