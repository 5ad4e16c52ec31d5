/*
 * Drives the counter app's processor inside this JVM on one looper thread, started before all
 * tests; onMain posts each step there and waits for it. A recording session keeps every reply to
 * incoming event messages, and a subclassed processor queues each event it runs and each reset. A
 * small QRPC server acting as the result logger queues what it receives and answers from a
 * scripted list. The tests cover answers to event messages, replay of missed timer ticks,
 * resending and reset in the result dispatcher, blocking on a full result buffer, snapshot slot
 * rotation, and snapshot lookup on a local MySQL database.
 */
package io.renvaza.eventprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.renvaza.event.Event;
import io.renvaza.event.EventResult;
import io.renvaza.event.EventResultSet;
import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEvent;
import io.renvaza.event.QEventResult;
import io.renvaza.event.SnapshotAccessor;
import io.renvaza.example.CounterApp;
import io.renvaza.example.CounterProcessor;
import io.renvaza.node.LocalNode;
import io.renvaza.node.NodeInfo;
import io.renvaza.os.Future;
import io.renvaza.os.Handler;
import io.renvaza.os.Looper;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCMessageHandler;
import io.renvaza.qrpc.QRPCResult;
import io.renvaza.qrpc.QRPCServer;
import io.renvaza.qrpc.QRPCServerSession;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.rpc.Session;
import io.renvaza.util.MySQLClient;
import io.renvaza.util.MySQLConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The processor's rules, run in this process on a main thread of its own. */
class EventProcessorTest {
    /**
     * Connection settings for a local test database, used for the app's snapshot and migration
     * entries and for the direct snapshot test.
     */
    private static final String DB = "{\"host\":\"localhost\",\"user\":\"root\",\"password\":\"\",\"database\":\"test\"}";
    private static Handler sMain;

    /** What the processor ran (time:event id), and "reset" for each reset. */
    private final BlockingQueue<String> mRan = new LinkedBlockingQueue<>();
    /**
     * Each reply as "code:text", e.g. "0:true" for an accepted message or "3:6" when event 6 is
     * expected.
     */
    private final List<String> mReplies = new ArrayList<>();
    /** What the logger received: first result id:event ids. */
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();
    /**
     * send is overridden so each reply is recorded as its code and text.
     */
    private final QRPCServerSession mSession = new QRPCServerSession(null) {
        @Override
        public void send(QRPCResult reply) {
            mReplies.add(reply.getCode() + ":" + reply.getText());
        }
    };
    private final EventProcessorApp<?> mApp = new CounterApp() {
        @Override
        public Handler getHandler() {
            // Every callback the app posts to its handler runs on the shared main thread.
            return sMain;
        }

        @Override
        protected EventProcessor createEventProcessor() {
            return new CounterProcessor(this) {
                @Override
                protected void onEvent(EventResultSet results, Event event) {
                    mRan.add(event.getTime() + ":" + event.getEventId());
                    super.onEvent(results, event);
                }

                @Override
                protected void onReset() {
                    // There is no super call, so a reset is only recorded and the counts stay.
                    mRan.add("reset");
                }
            };
        }
    };

    @Test
    void onMessageAnswers() {
        onMain(() -> {
            // Before register there is no processor, so the handler answers code 1; the next
            // message, to a processor not yet started, also gets 1.
            new ChannelMessageHandler(mApp).handleMessage(mSession, message(0, 1, 1)); // no processor yet
            register();
            EventProcessor processor = mApp.getEventProcessor();
            processor.onMessage(mSession, message(0, 1, 1)); // not running
            processor.start();
            processor.onMessage(mSession, message(0, 1, 3)); // accepted: 3 queued
            processor.onMessage(mSession, message(0, 1, 3)); // duplicate
            // Ids 3 to 5 overlap the accepted 1 to 3, so only 4 and 5 are added, 5 in all; the gap
            // at 7 gets code 3 with the expected id 6.
            processor.onMessage(mSession, message(0, 3, 3)); // overlap: only 4 and 5 queued
            processor.onMessage(mSession, message(0, 7, 1)); // gap
            processor.onMessage(mSession, message(1, 6, 1)); // wrong destination
            // 5 queued plus 4 exceeds the event buffer of 8, so the whole message is refused with
            // code 4; 3 more fill it to exactly 8.
            processor.onMessage(mSession, message(0, 6, 4)); // 5 + 4 over 8: nothing queued
            processor.onMessage(mSession, message(0, 6, 3)); // 5 + 3 fit
        });
        // Each of the nine messages above yields one reply, in order.
        assertEquals(List.of("1:", "1:", "0:true", "0:true", "0:true", "3:6", "2:", "4:", "0:true"), mReplies);
    }

    @Test
    void missedTimerTicksAreReplayedWithTheEventsId() throws Exception {
        onMain(() -> {
            register();
            mApp.getEventProcessor().start();
            QChannelMessage<QEvent> message = new QChannelMessage<>(1);
            message.setEventId(1);
            // Both items are timer ticks, so events 1 and 2 are ticks at 1000 and 3000.
            message.add(new QEvent(true, 1000, ""), true);
            message.add(new QEvent(true, 3000, ""), true);
            mApp.getEventProcessor().onMessage(mSession, message);
        });
        // With the 1000 ms timer interval, the tick at 2000 is missing; it runs before event 2 and
        // carries event 2's id.
        assertEquals(List.of("1000:1", "2000:2", "3000:2"), List.of(next(), next(), next()));
    }

    @Test
    void dispatcherResendsKeptResultsAndRestartsWithoutThem() throws Exception {
        // After the handshake, the scripted answers are 2 (expect event 2), then true, then 1.
        connectLogger("1", "2", "true", "1");
        onMain(() -> results(1, 3));
        // Results 1 to 3 are answered with expected event 2, so results 2 and 3 are sent again and
        // accepted.
        assertEquals("1:1,2,3", received());
        assertEquals("2:2,3", received()); // the logger expects event 2
        onMain(() -> results(4, 1));
        // Result 4 is answered with expected event 1, which is no longer held, so the dispatcher
        // restarts and the processor resets.
        assertEquals("4:4", received()); // expects event 1: no longer kept
        assertEquals("reset", next());
    }

    @Test
    void aFullResultBufferPausesProcessing() throws Exception {
        // Only the handshake is answered, so every later send stays unanswered.
        connectLogger("1");
        onMain(() -> results(1, 1));
        assertEquals("1:1", received()); // in flight, unanswered
        // Results 1 to 4 are now held, exactly the buffer of 4, and processing goes on.
        onMain(() -> results(2, 3));
        assertFalse(mApp.isBlocked());
        onMain(() -> {
            results(5, 1);
            // A fifth held result blocks the app; the event message is still answered true, but
            // the processor runs nothing within half a second.
            mApp.getEventProcessor().onMessage(mSession, message(0, 1, 1));
        });
        assertTrue(mApp.isBlocked());
        assertEquals(List.of("0:true"), mReplies);
        assertNull(mRan.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void snapshotSlotsRotateAcrossProcessors() {
        EventProcessorApp<?> second = slotApp(1);
        // As the assertions show, slots are 5000 ms wide and slot k falls to index k mod 3. Time
        // 10000 is slot 2, index 2's, so index 1 waits for slot 4 at 20000.
        second.scheduleNextSnapshot(10000); // slot 2 belongs to index 2
        assertEquals(20000, second.getNextSnapshotTime());
        // At 20000 it is in its own slot 4, so the next is slot 7, three slots later, at 35000.
        second.scheduleNextSnapshot(20000); // its own slot 4: the next is slot 7
        assertEquals(35000, second.getNextSnapshotTime());
        assertTrue(slotApp(3).isMainProcessor());
        assertFalse(second.isMainProcessor());
    }

    @Test
    void latestSnapshotIsTakenStrictlyBeforeTheId() throws Throwable {
        MySQLClient client = new MySQLClient(MySQLConfig.parseJSON(DB));
        client.connect();
        SnapshotAccessor accessor = new SnapshotAccessor(client, "test_snapshot");
        accessor.init();
        // Two snapshots: one after event 10 at time 5000, one after event 22 at time 10000.
        accessor.executeTransaction(10, 5000, a -> a.save("counts", new byte[1]));
        accessor.executeTransaction(22, 10000, a -> a.save("counts", new byte[1]));
        // The lookup takes the latest snapshot whose event id is below the argument: 22 finds 10,
        // 23 finds 22 with time 10000, and 10 finds nothing.
        assertEquals(10, accessor.loadTypesBefore(22).getLong("last-event-id"));
        assertEquals(10000, accessor.loadTypesBefore(23).getLong("snapshot-time"));
        assertTrue(accessor.loadTypesBefore(10).isEmpty());
        client.close();
    }

    /** Registers the app's node at index 0 with the example's database entries. */
    private void register() {
        // The cast reaches the inner node type for its lifecycle callbacks, called in order:
        // registration, then the config entries.
        EventProcessorApp<?>.EventProcessorNode node = (EventProcessorApp<?>.EventProcessorNode) mApp.createMainNode(0);
        node.onRegistered();
        // The keys are the example's snapshot and migration db names, both pointing at the test
        // database.
        node.onRequiredConfigEntriesLoaded(Map.of("counter-snapshot-db", DB, "counter-migration-db", DB));
    }

    /** Starts a logger answering with the replies (an event id: code 3), then finds it; its handshake restarts. */
    private void connectLogger(String... replies) throws Exception {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>(List.of(replies));
        QRPCServer server = new QRPCServer(new ServerConfig());
        server.addMessageHandler(new QRPCMessageHandler<QChannelMessage<QEventResult>>() {
            public Integer getMessageType() {
                return 2;
            }

            public QChannelMessage<QEventResult> createMessage(byte[] buffer, int offset, int length) {
                // Items are parsed as results; type 2 matches the app's result message type.
                return new QChannelMessage<>(buffer, offset, length, QEventResult::parse);
            }

            public void handleMessage(Session session, QChannelMessage<QEventResult> message) {
                List<String> ids = new ArrayList<>();
                message.forEach(r -> ids.add("" + r.getEventId()));
                // Records the message's event id, then the event ids of its items.
                mReceived.add(message.getEventId() + ":" + String.join(",", ids));
                String answer = answers.poll();
                // "true" accepts the message, and any other scripted answer becomes code 3 with
                // that expected id. An exhausted script leaves the message unanswered.
                if ("true".equals(answer)) {
                    session.send(new QRPCResult(message, true));
                } else if (answer != null) {
                    session.send(new QRPCError(message, 3, answer));
                }
            }
        });
        onMain(() -> {
            server.start();
            register();
            ((EventProcessorApp<?>.EventProcessorNode) mApp.getMainNode()).onRequiredNodeFound(
                    new NodeInfo("result-logger", 0, "localhost", server.getPort()));
        });
        // The handshake is an empty message with event id Long.MAX_VALUE; the first scripted
        // answer replies to it, and two resets follow.
        assertEquals(Long.MAX_VALUE + ":", received());
        assertEquals(List.of("reset", "reset"), List.of(next(), next()));
    }

    /** Hands the app one result an event, from the event id on. */
    private void results(long eventId, int count) {
        for (long id = eventId; id < eventId + count; id++) {
            // Result id equals event id, so the logger's first result id and the item ids line up
            // with the arguments.
            mApp.onResult(new EventResult(id, id, new byte[0]));
        }
    }

    private String next() throws InterruptedException {
        // Returns null if nothing is queued within 5 seconds.
        return mRan.poll(5, TimeUnit.SECONDS);
    }

    private String received() throws InterruptedException {
        return mReceived.poll(5, TimeUnit.SECONDS);
    }

    private static EventProcessorApp<?> slotApp(int index) {
        // Only the index is overridden, so slot and main-processor checks run without registering.
        LocalNode node = new LocalNode("local", "counter", 0) {
            @Override
            public int getIndex() {
                return index;
            }
        };
        return new CounterApp() {
            @Override
            protected LocalNode getMainNode() { return node; }

            // Three processors make the snapshot slots rotate over the indexes.
            @Override
            protected int getProcessorCount() { return 3; }
        };
    }

    private static QChannelMessage<QEvent> message(int destinationId, long eventId, int count) {
        QChannelMessage<QEvent> message = new QChannelMessage<>(1);
        message.setDestinationId(destinationId);
        message.setEventId(eventId);
        for (int i = 0; i < count; i++) {
            message.add(new QEvent(false, 0, "word"), true);
        }
        return message;
    }

    /** Runs on the main thread, and waits for it. */
    private static void onMain(Runnable run) {
        Future<Throwable> failure = new Future<>();
        // A Throwable raised on the main thread, including a failed assertion, is handed back and
        // fails the test here.
        sMain.post(() -> {
            try {
                run.run();
                failure.set(null);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        assertNull(failure.get());
    }

    @BeforeAll
    static void startMainThread() {
        Future<Handler> handler = new Future<>();
        new Thread(() -> {
            // The handler is created after prepare on the new thread, so its posts run there; the
            // Future hands it to the test thread.
            Looper.prepare();
            handler.set(new Handler());
            Looper.loop();
        }).start();
        sMain = handler.get();
    }
}
