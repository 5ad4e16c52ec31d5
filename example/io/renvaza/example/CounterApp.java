/*
 * Configures the word-counting node for the event processor framework. It supplies the main node,
 * a single processor and its id, the result logger's name, and the snapshot and migration tables.
 * It also sets the timer and snapshot intervals, the two message types and the buffer sizes. main
 * initialises the app and then runs the looper on the calling thread. createMainNode must run
 * before getMainNode or createProcessorId, because both read the node it stores.
 */
package io.renvaza.example;

import io.renvaza.event.MTimerCommand;
import io.renvaza.event.QEventFactory;
import io.renvaza.eventprocessor.EventProcessor;
import io.renvaza.eventprocessor.EventProcessorApp;
import io.renvaza.node.LocalNode;
import io.renvaza.node.NodeApplication;
import io.renvaza.os.Looper;

/**
 * The example node "counter": one processor, whose id is the node index, counting words (see
 * CounterProcessor) and sending its results to the node "result-logger".
 */
public class CounterApp extends EventProcessorApp<NodeApplication.Configuration> {
    private final QEventFactory mEventFactory = new QEventFactory();
    private LocalNode mMainNode;

    public CounterApp() {
        super(NodeApplication.Configuration.class);
    }

    public static void main(String[] args) {
        new CounterApp().init();
        Looper.loop();
    }

    @Override
    protected LocalNode getMainNode() { return mMainNode; }

    @Override
    protected LocalNode createMainNode(int port) {
        // The empty braces make an anonymous subclass of the app's inner node type, and the field
        // keeps it for getMainNode.
        mMainNode = new EventProcessorNode("local", "counter", port) {};
        return mMainNode;
    }

    @Override
    protected int createProcessorId() { return getMainNode().getIndex(); }

    @Override
    protected int getProcessorCount() { return 1; }

    @Override
    protected String getResultLoggerName() { return "result-logger"; }

    @Override
    protected String getSnapshotDbName() { return "counter-snapshot-db"; }

    @Override
    protected String getSnapshotTableName() { return "counter_snapshot"; }

    @Override
    protected long getSnapshotInterval() { return 5000; }

    @Override
    protected String getMigrationDbName() { return "counter-migration-db"; }

    @Override
    protected String getMigrationTableName() { return "counter_migration"; }

    @Override
    protected MTimerCommand createTimerCommand(long signalTime) { return new MTimerCommand(signalTime); }

    @Override
    protected int getTimerInterval() { return 1000; }

    /**
     * EventSender sends events with type 1, and the logger handler in the tests takes results of
     * type 2, so both sides must agree on these numbers.
     */
    @Override
    protected int getEventMessageType() { return 1; }

    @Override
    protected int getResultMessageType() { return 2; }

    @Override
    protected QEventFactory getEventFactory() { return mEventFactory; }

    @Override
    protected EventProcessor createEventProcessor() { return new CounterProcessor(this); }

    /**
     * These sizes bound queued events and held results. In the tests, 5 queued events plus 4 more
     * exceed 8 and are refused, and a fifth held result beyond 4 blocks processing.
     */
    @Override
    protected int getEventBufferSize() { return 8; }

    @Override
    protected int getResultBufferSize() { return 4; }

    @Override
    protected int getSentBufferSize() { return 8; }

    @Override
    protected int getExecutionBufferSize() { return 4; }
}
