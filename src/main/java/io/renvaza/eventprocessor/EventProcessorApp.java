/*
 * Runs an event processor as a cluster node: init starts an RPC server, registers the node, loads
 * database settings and, if a result logger name is given, locates the logger node.
 * EventProcessorNode callbacks fill in the processor id, the database configs and the
 * ResultDispatcher as registration proceeds. Processing starts through restart, which stops the
 * processor, clears the dispatcher queues, reloads state from the snapshot table and starts the
 * processor again. Snapshots are taken in turn by the processors sharing a group, and migration
 * data is moved between processors through a separate table with loadData and unloadData.
 */
package io.renvaza.eventprocessor;

import io.renvaza.event.EventResult;
import io.renvaza.event.MTimerCommand;
import io.renvaza.event.QEventFactory;
import io.renvaza.event.SnapshotAccessor;
import io.renvaza.event.TimerCommand;
import io.renvaza.node.GetNodesTask;
import io.renvaza.node.InitializeNodeTask;
import io.renvaza.node.LocalNode;
import io.renvaza.node.NodeApplication;
import io.renvaza.node.NodeClient;
import io.renvaza.node.NodeInfo;
import io.renvaza.node.RegisterNodeTask;
import io.renvaza.node.RequireConfigEntriesTask;
import io.renvaza.node.RequireNodesTask;
import io.renvaza.os.ControlFlow;
import io.renvaza.qrpc.QRPCServer;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.util.Bundle;
import io.renvaza.util.MySQLClient;
import io.renvaza.util.MySQLConfig;
import io.renvaza.util.SingletonLock;
import io.renvaza.util.TimeUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the main node, naming, buffer sizes and the EventProcessor; this class owns
 * startup, snapshot timing and result dispatch.
 */
public abstract class EventProcessorApp<C extends NodeApplication.Configuration>
        extends NodeApplication<C, NodeClient> {

    private static final Logger log = LoggerFactory.getLogger(EventProcessorApp.class);

    /**
     * Set in onRegistered; any value outside [0, 4096) ends the process.
     */
    private int mProcessorId;

    private MySQLConfig mSnapshotDbConfig;
    private MySQLConfig mMigrationDbConfig;

    private EventProcessor mEventProcessor;

    private ResultDispatcher mResultDispatcher;

    /**
     * Snapshot slot this processor saves next; scheduleNextSnapshot advances it, and saveSnapshot
     * uses it as the stored snapshot time.
     */
    private long mNextSnapshotTime;

    public EventProcessorApp(Class<C> clazz) {
        super(clazz);
    }

    protected abstract LocalNode getMainNode();
    protected abstract LocalNode createMainNode(int port);

    protected abstract int createProcessorId();
    protected abstract int getProcessorCount();

    protected abstract String getResultLoggerName();
    protected abstract String getSnapshotDbName();
    protected abstract String getSnapshotTableName();
    protected abstract long getSnapshotInterval();
    protected abstract String getMigrationDbName();
    protected abstract String getMigrationTableName();

    protected abstract MTimerCommand createTimerCommand(long signalTime);
    protected abstract int getTimerInterval();

    protected abstract int getEventMessageType();
    protected abstract int getResultMessageType();

    protected abstract QEventFactory getEventFactory();
    protected abstract EventProcessor createEventProcessor();

    protected abstract int getEventBufferSize();
    protected abstract int getResultBufferSize();
    protected abstract int getSentBufferSize();
    protected abstract int getExecutionBufferSize();

    public final int getProcessorId() { return mProcessorId; }

    public final EventProcessor getEventProcessor() { return mEventProcessor; }

    /**
     * With 3 processors, nodes 0, 3 and 6 are main processors, since their index modulo 3 is 0.
     */
    public boolean isMainProcessor() {
        return (getMainNode().getIndex() % getProcessorCount()) == 0;
    }

    final boolean isBlocked() { return mResultDispatcher != null && mResultDispatcher.isBlocked(); }

    final long getNextSnapshotTime() { return mNextSnapshotTime; }

    /**
     * Time is cut into slots of one snapshot interval, and processors take slots in turn, each
     * strictly after the given time. Example: 3 processors, interval 60000, node index 4 gives
     * index 1; time 600000 is slot 10, and 10 % 3 = 1, so offset 0 becomes 3 and the next snapshot
     * is at slot 13, time 780000.
     */
    final void scheduleNextSnapshot(long currentSnapshotTime) {
        int totalCount = getProcessorCount();
        int index = getMainNode().getIndex() % totalCount;

        long currentIndex = currentSnapshotTime / getSnapshotInterval();
        int currentSnapshotIndex = (int)(currentIndex % totalCount);
        int offset = index - currentSnapshotIndex;
        if (offset <= 0) {
            offset += totalCount;
        }

        mNextSnapshotTime = getSnapshotInterval() * (currentIndex + offset);
    }

    /**
     * Groups nodes by processor count: with 3 processors, nodes 0 to 2 use logger 0 and nodes 3 to
     * 5 use logger 1.
     */
    private int getResultLoggerIndex() {
        return getMainNode().getIndex() / getProcessorCount();
    }

    protected NodeClient createNodeClient(String serverHost, int serverPort) {
        return new NodeClient(serverHost, serverPort);
    }

    protected void onInitFlowCreated(ControlFlow initFlow, LocalNode mainNode) {

    }

    @Override
    public void init() {
        // Taken before any other setup so that a second instance with the same application name
        // cannot run alongside this one.
        SingletonLock lock = new SingletonLock(getApplicationName() + ".lock");
        lock.lock();

        super.init();

        // The server starts first because the main node is created with the port the server bound
        // to.
        QRPCServer server = new QRPCServer(new ServerConfig());
        server.addMessageHandler(new ChannelMessageHandler(this));
        server.start();

        LocalNode mainNode = createMainNode(server.getPort());

        // Steps run in order: the node is initialized, then registered (which sets the processor
        // id and processor), then the two database config entries are fetched.
        ControlFlow initFlow = new ControlFlow()
                .__block(new InitializeNodeTask(this, mainNode))
                .__block(new RegisterNodeTask(this, mainNode))
                .__block(new RequireConfigEntriesTask(this, mainNode, entryKeys -> {
                    entryKeys.add(getSnapshotDbName());
                    entryKeys.add(getMigrationDbName());
                }));

        // With a result logger, processing starts later, when the ResultDispatcher learns the
        // expected event id from the logger and calls restart.
        if (getResultLoggerName() != null) {
            initFlow.__block(new RequireNodesTask(this, mainNode, getResultLoggerName(),
                    indexes -> indexes.add(getResultLoggerIndex())));

            onInitFlowCreated(initFlow, mainNode);
            initFlow.execute();
        } else {
            onInitFlowCreated(initFlow, mainNode);
            // Without a result logger nothing else would start processing, so the flow's callback
            // restarts from the latest snapshot (id 0).
            initFlow.execute((context, throwable) -> restart(0));
        }
    }

    protected abstract class EventProcessorNode extends LocalNode {
        public EventProcessorNode(String region, String name, int port) {
            super(region, name, port);
        }

        /**
         * Runs once registration succeeds, before the config entries are requested, so the
         * processor exists before any snapshot is loaded.
         */
        protected void onRegistered() {
            mProcessorId = EventProcessorApp.this.createProcessorId();
            if (mProcessorId < 0 || mProcessorId >= 4096) {
                log.error("The processor id must be in the range [0, {})", 4096);
                System.exit(-1);
            }

            mEventProcessor = EventProcessorApp.this.createEventProcessor();
        }

        protected void onRequiredConfigEntriesLoaded(Map<String, String> entries) {
            String data = entries.get(getSnapshotDbName());
            // Only the first config received is kept; later deliveries of the same entry are
            // ignored.
            if (data != null && mSnapshotDbConfig == null) {
                mSnapshotDbConfig = MySQLConfig.parseJSON(data);

                log.info("Loaded snapshot db configuration on '{}'", mSnapshotDbConfig.getHost());
            }

            data = entries.get(getMigrationDbName());
            if (data != null && mMigrationDbConfig == null) {
                mMigrationDbConfig = MySQLConfig.parseJSON(data);

                log.info("Loaded migration db configuration on '{}'", mMigrationDbConfig.getHost());
            }
        }

        /**
         * The first logger found creates the dispatcher; later ones only record the new address,
         * which the dispatcher switches to on its next send.
         */
        protected void onRequiredNodeFound(NodeInfo nodeInfo) {
            if (nodeInfo.getName().equals(getResultLoggerName())) {
                if (mResultDispatcher == null) {
                    mResultDispatcher = new ResultDispatcher(EventProcessorApp.this, nodeInfo);
                } else {
                    mResultDispatcher.setRemoteNode(nodeInfo);
                }
            }
        }

        /**
         * When the logger node set changes, the logger at this node's index is looked up again,
         * which leads back to onRequiredNodeFound.
         */
        protected void onRequiredNodesChanged(List<String> nodeNames) {
            if (nodeNames.contains(getResultLoggerName())) {
                new GetNodesTask(EventProcessorApp.this, this, getResultLoggerName(),
                        nodes -> nodes.add(getResultLoggerIndex())).execute();
            }
        }
    }

    /**
     * Results are dropped while no dispatcher exists, which is always the case when no result
     * logger is configured.
     */
    public final void onResult(EventResult result) {
        if (mResultDispatcher != null) {
            mResultDispatcher.onResult(result);
        }
    }

    /**
     * The steps nest so that queues are cleared only after the processor has stopped, the snapshot
     * is loaded through the processor's own post queue, and start runs on the application handler
     * only after loading succeeds. A load failure other than an I/O error ends the process.
     */
    final void restart(long expectedNextEventId) {
        log.info("Restart event processor at or before event [{}]", expectedNextEventId);

        mEventProcessor.stop(() -> {
            if (mResultDispatcher != null) {
                mResultDispatcher.reset();
            }

            mEventProcessor.post(() -> {
                try {
                    loadSnapshot(expectedNextEventId);

                    getHandler().post(() -> mEventProcessor.start());
                } catch (Throwable e) {
                    getHandler().post(() -> {
                        log.warn("Failed to load snapshot due to", e);
                        System.exit(-1);
                    });
                }
            });
        });
    }

    /**
     * Each call opens and closes its own database client; a failure is logged and not rethrown.
     */
    final void saveSnapshot(long lastEventId, long nextResultId) {
        MySQLClient client = new MySQLClient(mSnapshotDbConfig);
        SnapshotAccessor snapshotAccessor = new SnapshotAccessor(client, getSnapshotTableName());
        try {
            log.info("Start saving snapshot at event [{}]", lastEventId);

            client.connect();
            snapshotAccessor.init();

            snapshotAccessor.executeTransaction(lastEventId, mNextSnapshotTime, accessor -> {
                mEventProcessor.onSaveInstanceState(accessor, lastEventId, nextResultId);
            });

            log.info("Finish saving snapshot at event [{}]", lastEventId);
        } catch (Throwable e) {
            log.error("Failed to save snapshot at event [{}] due to", lastEventId, e);
        } finally {
            // Runs even after a failure, so a failed snapshot is not retried but waits for this
            // processor's next slot.
            scheduleNextSnapshot(mNextSnapshotTime);

            client.close();
        }
    }

    /**
     * Retries every two seconds for as long as the database throws IOException; any other error
     * goes back to restart.
     */
    private void loadSnapshot(long expectedNextEventId) throws Throwable {
        MySQLClient client = new MySQLClient(mSnapshotDbConfig);
        SnapshotAccessor snapshotAccessor = new SnapshotAccessor(client, getSnapshotTableName());
        while (true) {
            try {
                if (expectedNextEventId > 0) {
                    log.info("Start loading snapshot at or before event [{}]", expectedNextEventId);
                } else {
                    log.info("Start loading the latest snapshot");
                }

                client.connect();
                snapshotAccessor.init();

                Bundle savedState;
                if (expectedNextEventId > 0) {
                    savedState = snapshotAccessor.loadTypesBefore(expectedNextEventId);
                } else {
                    savedState = snapshotAccessor.loadTypes();
                }

                // With no snapshot the processor only resets and the snapshot schedule is left
                // unchanged.
                if (savedState.isEmpty()) {
                    log.info("There is no snapshot entry");

                    mEventProcessor.reset();
                } else {
                    long lastEventId = savedState.getLong("last-event-id");
                    long snapshotTime = savedState.getLong("snapshot-time");

                    mEventProcessor.reset();
                    mEventProcessor.onRestoreInstanceState(snapshotAccessor, lastEventId, savedState);
                    // Timers resume from the snapshot's time, and the next snapshot slot is
                    // computed from it as well.
                    mEventProcessor.setNextTimer(TimeUtils.nextTimeout(snapshotTime, getTimerInterval()));

                    scheduleNextSnapshot(snapshotTime);

                    log.info("Finish loading snapshot at event [{}]", lastEventId);
                }

                break;
            } catch (IOException e) {
                // Only IOException is retried here; the finally block closes the client before
                // each retry.
                try { Thread.sleep(2000); } catch (Throwable ignored) {}
            } finally {
                client.close();
            }
        }
    }

    public interface UnloadDataHandler {
        void unload(SnapshotAccessor accessor) throws Throwable;
    }

    /**
     * Writes this processor's data to the migration table under migrationId inside one
     * transaction; ids of zero or below do nothing.
     */
    public void unloadData(int migrationId, UnloadDataHandler handler) {
        if (migrationId <= 0) {
            return;
        }

        MySQLClient client = new MySQLClient(mMigrationDbConfig);
        SnapshotAccessor snapshotAccessor = new SnapshotAccessor(client, getMigrationTableName());
        while (true) {
            try {
                log.info("Start unloading migration data [{}]", migrationId);

                client.connect();
                snapshotAccessor.init();
                snapshotAccessor.executeTransaction(migrationId, 0, handler::unload);

                log.info("Finish unloading migration data [{}]", migrationId);
                break;
            } catch (IOException e) {
                log.warn("Failed to unload migration data [{}] due to", migrationId, e);

                try { Thread.sleep(2000); } catch (Throwable ignored) {}
            } catch (Throwable e) {
                log.error("Failed to unload migration data [{}] due to", migrationId, e);

                System.exit(-1);
            } finally {
                client.close();
            }
        }
    }

    public interface LoadDataHandler {
        void load(SnapshotAccessor accessor, Bundle migration, List<TimerCommand> timers) throws Throwable;
    }

    /**
     * Reads migration data and hands it to the handler with the timer commands it missed; ids of
     * zero or below do nothing, and a missing entry only logs a warning.
     */
    public void loadData(int migrationId, LoadDataHandler handler) {
        if (migrationId <= 0) {
            return;
        }

        MySQLClient client = new MySQLClient(mMigrationDbConfig);
        SnapshotAccessor snapshotAccessor = new SnapshotAccessor(client, getMigrationTableName());
        while (true) {
            try {
                log.info("Start loading migration data [{}]", migrationId);

                client.connect();
                snapshotAccessor.init();

                Bundle migration = snapshotAccessor.loadTypes(migrationId);
                if (migration.isEmpty()) {
                    log.warn("There is no migration data [{}]", migrationId);
                } else {
                    // Timer ticks from the migration's snapshot up to, but not including, this
                    // processor's next timer. Example: interval 1000, first signal 6000, next
                    // timer 9000 gives commands for 6000, 7000 and 8000.
                    List<TimerCommand> timers = new LinkedList<>();

                    long snapshotTime = migration.getLong("snapshot-time", 0);
                    long signalTime = TimeUtils.nextTimeout(snapshotTime, getTimerInterval());
                    while (signalTime < mEventProcessor.getNextTimer()) {
                        timers.add(createTimerCommand(signalTime));
                        signalTime += getTimerInterval();
                    }

                    handler.load(snapshotAccessor, migration, timers);

                    log.info("Finish loading migration data [{}]", migrationId);
                }
                break;
            } catch (IOException e) {
                log.warn("Failed to load migration data [{}] due to", migrationId, e);

                try { Thread.sleep(2000); } catch (Throwable ignored) {}
            } catch (Throwable e) {
                log.error("Failed to load migration data [{}] due to", migrationId, e);

                System.exit(-1);
            } finally {
                client.close();
            }
        }
    }
}
