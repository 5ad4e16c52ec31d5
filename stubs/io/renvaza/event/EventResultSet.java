// Stand-in for the framework's EventResultSet: the results of one batch, provisional until commit.
package io.renvaza.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventResultSet implements Iterable<EventResult> {
    private final long mFirstEventId;
    private final long mFirstResultId;
    private final List<EventResult> mResults = new ArrayList<>();
    private int mCommittedResultCount;
    private int mCommittedEventCount;

    public EventResultSet(long firstEventId, long nextResultId) {
        mFirstEventId = firstEventId;
        mFirstResultId = nextResultId;
    }

    /** Adds a provisional result of the event; result ids follow one another. */
    public void add(long eventId, byte[] result) {
        mResults.add(new EventResult(mFirstResultId + mResults.size(), eventId, result));
    }

    /** Commits the results added since the last commit, for one event. */
    public void commit() {
        mCommittedResultCount = mResults.size();
        mCommittedEventCount++;
    }

    public int getCommittedResultCount() {
        return mCommittedResultCount;
    }

    public int getCommittedEventCount() {
        return mCommittedEventCount;
    }

    public long getFirstEventId() {
        return mFirstEventId;
    }

    /** The result id after the committed results. */
    public long getNextResultId() {
        return mFirstResultId + mCommittedResultCount;
    }

    @Override
    public Iterator<EventResult> iterator() {
        return mResults.subList(0, mCommittedResultCount).iterator();
    }
}
