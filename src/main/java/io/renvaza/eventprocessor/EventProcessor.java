/*
 * Receives numbered events over QRPC, queues them strictly in id order, and feeds them in batches
 * to a subclass's onEvent on a dedicated executor thread, handing committed results back through
 * the main handler. onMessage checks each message against mNextEventId, queues only the new ids
 * and calls startProcessing. prepareProcessing takes a batch, doProcessing runs it until the
 * execution buffer fills, and finishProcessing publishes the results and loops. Timer events
 * replay missed ticks and can start a background snapshot that pauses the loop until it is saved.
 * stop clears all state once no batch is in flight, and any throwable on the event thread ends the
 * process.
 */
package io.renvaza.eventprocessor;

import io.renvaza.event.Event;
import io.renvaza.event.EventIdUtils;
import io.renvaza.event.EventResult;
import io.renvaza.event.EventResultSet;
import io.renvaza.event.MEvent;
import io.renvaza.event.MTimerCommand;
import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEvent;
import io.renvaza.event.SnapshotAccessor;
import io.renvaza.event.SnapshotEntry;
import io.renvaza.event.TimerCommand;
import io.renvaza.os.AsyncTask;
import io.renvaza.os.Future;
import io.renvaza.os.Handler;
import io.renvaza.os.Looper;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCResult;
import io.renvaza.qrpc.QRPCServerSession;
import io.renvaza.util.Bundle;
import io.renvaza.util.GroupedIdGenerator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventProcessor {
    private static final Logger log = LoggerFactory.getLogger(EventProcessor.class);

    /**
     * Upper bound on how many queued events prepareProcessing moves into one batch.
     */
    private static final int MAX_BATCH = 2000;
    private static final int MAX_ID_BITS = 50;

    private final Queue<Event> mEvents;
    private final Map<Integer, GroupedIdGenerator> mIdGenerators;
    private final EventProcessorApp mApplication;
    private Handler mMainHandler;
    private Handler mEventHandler;
    /**
     * Id the next accepted event must carry: lower ids are duplicates, and a message starting
     * above it would leave a gap.
     */
    private long mNextEventId = 1;
    private long mNextResultId = 1;
    /**
     * Expected time of the next timer event; zero means no timer has been seen yet, so the first
     * timer is not checked.
     */
    private long mNextTimer = 0;
    /**
     * Event id of the last timer whose time was a multiple of 10000, used only for the periodic
     * info log.
     */
    private long mLastTimerId;

    private boolean mRunning = false;
    /**
     * True from startProcessing until prepareProcessing finds nothing to do; it keeps a second
     * loop from starting and makes stop defer reset.
     */
    private boolean mProcessing = false;
    private Runnable mResetListener = null;

    public EventProcessor(EventProcessorApp app) {
        mApplication = app;
        mEvents = new LinkedList<>();
        mIdGenerators = new HashMap<>();

        mMainHandler = new Handler();
        // The constructor blocks on the future until the executor thread has run onInitializing,
        // so mEventHandler exists before any post.
        Future<Throwable> future = new Future<>();
        Executors.newSingleThreadExecutor().execute(() -> {
            Thread.currentThread().setName("renvaza-event-executor");
            Looper.prepare();
            onInitializing();
            future.set(null);
            Looper.loop();
        });
        future.get();
    }

    protected abstract void onEvent(EventResultSet results, Event event);

    protected abstract void onReset();

    /**
     * Runs on the executor thread; an override that does not call this leaves mEventHandler null,
     * and post then fails.
     */
    protected void onInitializing() {
        mEventHandler = new Handler();
    }

    /**
     * Writes every id generator's last id, plus the given event and result ids, as one serialized
     * record under the key event-processor.
     */
    protected void onSaveInstanceState(SnapshotAccessor snap, long lastEventId, long nextResultId) throws Throwable {
        Proto.EventProcessor.Builder proto = Proto.EventProcessor.newBuilder();
        for (Integer type : mIdGenerators.keySet()) {
            Proto.LastId.Builder idProto = Proto.LastId.newBuilder();
            idProto.setType(type);
            idProto.setLastId(mIdGenerators.get(type).getLastId());
            proto.addLastId(idProto);
        }
        proto.setLastEventId(lastEventId);
        proto.setNextResultId(nextResultId);

        snap.save("event-processor", proto.build().toByteArray());
    }

    /**
     * Restores only when the saved state lists an event-processor item; generators are created on
     * demand, and event numbering resumes just after the saved last event id.
     */
    protected void onRestoreInstanceState(SnapshotAccessor snap, long lastEventId, Bundle savedState) throws Throwable {
        if (savedState.getItemCount("event-processor") > 0) {
            SnapshotEntry entry = snap.load(lastEventId, "event-processor", 0);
            Proto.EventProcessor proto = Proto.EventProcessor.parseFrom(entry.getData());
            for (Proto.LastId idProto : proto.getLastIdList()) {
                getIdGenerator(idProto.getType()).setLastId(idProto.getLastId());
            }
            mNextEventId = proto.getLastEventId() + 1;
            mNextResultId = proto.getNextResultId();
        }
    }

    public final EventProcessorApp getApplication() {
        return mApplication;
    }

    public final GroupedIdGenerator getIdGenerator(int type) {
        // Generators are made lazily per type and dropped by reset.
        return mIdGenerators.computeIfAbsent(type, k -> new GroupedIdGenerator(MAX_ID_BITS, mApplication.getProcessorId()));
    }

    final long getNextTimer() {
        return mNextTimer;
    }

    final void setNextTimer(long nextTimer) {
        mNextTimer = nextTimer;
    }

    final void start() {
        mRunning = true;
        mProcessing = false;
    }

    /**
     * If a batch is in flight, reset waits: finishProcessing sees mRunning false and resets then,
     * which also runs the listener.
     */
    final void stop(Runnable listener) {
        mRunning = false;
        mResetListener = listener;

        if (!mProcessing) {
            reset();
        }
    }

    /**
     * The listener is cleared after it runs, so a later reset does not call it again.
     */
    final void reset() {
        mEvents.clear();
        mIdGenerators.clear();
        mNextEventId = 1;
        mNextResultId = 1;
        mNextTimer = 0;
        onReset();
        if (mResetListener != null) {
            mResetListener.run();
            mResetListener = null;
        }
    }

    final void onMessage(QRPCServerSession session, QChannelMessage<QEvent> message) {
        if (!mRunning) {
            session.send(new QRPCError(message, 1));
            return;
        }

        if (message.getDestinationId() != mApplication.getProcessorId()) {
            session.send(new QRPCError(message, 2));
            log.error("Invalid event (destId:{}), expect (destId:{})", message.getDestinationId(), mApplication.getProcessorId());
            return;
        }

        long firstEventId = message.getEventId();
        // lastEventId is exclusive: a message with id 10 and 5 items covers ids 10 to 14, giving
        // 15.
        long lastEventId = firstEventId + message.getItemCount();

        // A message starting past the expected id is refused with code 3 and the expected id, so
        // the sender can resend from there.
        if (mNextEventId < firstEventId) {
            session.send(new QRPCError(message, 3, String.valueOf(mNextEventId)));
            log.warn("Invalid event [{}], expect [{}]", firstEventId, mNextEventId);
            return;
        } else if (lastEventId <= mNextEventId) {
            session.send(new QRPCResult(message, true));
            log.warn("Received ({}) duplicate events [{}], expect [{}]", message.getItemCount(), EventIdUtils.range(message), mNextEventId);
            return;
        }

        // Partial overlap: with mNextEventId 12 and the message above, offset 2 skips ids 10 and
        // 11, and count 3 keeps 12 to 14.
        int offset = (int) (mNextEventId - firstEventId);
        int count = (int) (lastEventId - mNextEventId);
        // The whole message is refused with code 4 if it would overfill the buffer; mNextEventId
        // is left unchanged, so a resend is accepted later.
        if (mEvents.size() + count > mApplication.getEventBufferSize()) {
            session.send(new QRPCError(message, 4));
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Received ({}) events [{}]", count, EventIdUtils.range(mNextEventId, count));
        }

        for (QEvent e : message) {
            if (offset > 0) {
                offset--;
                continue;
            }

            MEvent event = e.toMEvent();
            event.setEventId(mNextEventId++);
            mEvents.add(event);
        }

        session.send(new QRPCResult(message, true));

        startProcessing();
    }

    void startProcessing() {
        if (mProcessing) {
            return;
        }

        mProcessing = true;
        mMainHandler.post(this::prepareProcessing);
    }

    private void prepareProcessing() {
        // Ends the loop and clears mProcessing; the next startProcessing begins a new one.
        if (mEvents.isEmpty() || mApplication.isBlocked()) {
            mProcessing = false;
            return;
        }

        Queue<Event> events = new LinkedList<>();
        while (!mEvents.isEmpty() && events.size() < MAX_BATCH) {
            events.add(mEvents.poll());
        }

        doProcessing(events);
    }

    private void doProcessing(Queue<Event> events) {
        if (log.isDebugEnabled()) {
            log.debug("Processing ({}) events [{}]", events.size(), EventIdUtils.range(events.peek().getEventId(), events.size()));
        }

        // mNextResultId is not advanced here; finishProcessing adds the committed count once the
        // batch returns.
        EventResultSet results = new EventResultSet(events.peek().getEventId(), mNextResultId);
        post(() -> {
            // Stops once committed results reach the execution buffer size; the rest of the batch
            // stays in the queue and finishProcessing runs doProcessing on it again.
            while (!events.isEmpty() && results.getCommittedResultCount() < mApplication.getExecutionBufferSize()) {
                Event event = events.poll();
                if (event instanceof TimerCommand) {
                    long now = event.getTime();

                    // Logs throughput only when debug logging is off, counting events between
                    // timers whose times are multiples of 10000.
                    if (!log.isDebugEnabled() && now % 10000 == 0) {
                        if (mLastTimerId > 0) {
                            int count = (int) (event.getEventId() - mLastTimerId);
                            log.info("Finish processing ({}) events [{}]", count, EventIdUtils.range(mLastTimerId, count));
                        }
                        mLastTimerId = event.getEventId();
                    }

                    // Replays skipped ticks: with mNextTimer 100, interval 10 and now 130, ticks
                    // 100, 110 and 120 go to onEvent with this event's id, leaving mNextTimer at
                    // 130.
                    if (mNextTimer > 0) {
                        while (mNextTimer < now) {
                            MTimerCommand timer = mApplication.createTimerCommand(mNextTimer);
                            timer.setEventId(event.getEventId());
                            mNextTimer += mApplication.getTimerInterval();
                            onEvent(results, timer);
                        }
                        // After catching up mNextTimer must equal now; a timer that is early or
                        // off the interval step throws, and post turns that into a process exit.
                        if (mNextTimer > now) {
                            throw new RuntimeException(String.format("Invalid timer (%d), expects (%d)", now, mNextTimer));
                        }
                    }
                    mNextTimer = now + mApplication.getTimerInterval();

                    onEvent(results, event);
                    results.commit();

                    // A snapshot time already passed is rescheduled from now; one equal to now is
                    // saved on a background task, and returning here stops the batch until
                    // onFinish posts finishProcessing, which resumes the remaining events.
                    if (mApplication.getNextSnapshotTime() < now) {
                        mApplication.scheduleNextSnapshot(now);
                    } else if (mApplication.getNextSnapshotTime() == now) {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                mApplication.saveSnapshot(event.getEventId(), results.getNextResultId());
                                return null;
                            }

                            @Override
                            protected void onFinish(Void aVoid) {
                                mMainHandler.post(() -> finishProcessing(events, results));
                            }
                        }.execute();
                        return;
                    }
                } else {
                    onEvent(results, event);
                    results.commit();
                }
            }
            // Reached when the queue empties or the result buffer fills; either way the main
            // handler decides what runs next.
            mMainHandler.post(() -> finishProcessing(events, results));
        });
    }

    private void finishProcessing(Queue<Event> events, EventResultSet resultSet) {
        if (log.isDebugEnabled()) {
            log.debug("Finish processing ({}) events [{}], and got ({}) results",
                    resultSet.getCommittedEventCount(), EventIdUtils.range(resultSet.getFirstEventId(), resultSet.getCommittedEventCount()),
                    resultSet.getCommittedResultCount());
        }

        // A stop requested during the batch finishes here, and this batch's results are not
        // delivered.
        if (!mRunning) {
            reset();
            return;
        }

        // Advancing by the committed count keeps result ids continuous across batches; results are
        // then delivered in order.
        if (resultSet.getCommittedResultCount() > 0) {
            mNextResultId += resultSet.getCommittedResultCount();
            for (EventResult r : resultSet) {
                mApplication.onResult(r);
            }
        }

        // An empty batch fetches a new one from mEvents, while a partly run batch continues before
        // any new events are taken.
        if (events.isEmpty()) {
            prepareProcessing();
        } else {
            doProcessing(events);
        }
    }

    /**
     * Runs r on the event thread; any throwable is logged and ends the process with status -1, so
     * a failing event halts everything rather than being skipped.
     */
    public void post(Runnable r) {
        mEventHandler.post(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                log.error("Stop processing due to", e);
                System.exit(-1);
            }
        });
    }

    /**
     * Same exit-on-failure wrapping as post, with the run delayed by delayMillis.
     */
    public void postDelayed(Runnable r, long delayMillis) {
        mEventHandler.postDelayed(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                log.error("Stop processing due to", e);
                System.exit(-1);
            }
        }, delayMillis);
    }
}
