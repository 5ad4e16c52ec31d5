/*
 * Sends event results from an EventProcessorApp to a remote result logger over QRPC in batches.
 * onResult queues a result and startDispatching starts one chain, prepareDispatching to
 * doDispatching and back, which drains the queue one message at a time. Sent results are kept in a
 * bounded history so that when the logger reports a different expected event id, the
 * unacknowledged ones can be sent again; otherwise the application restarts from a snapshot. A new
 * logger address is recorded by setRemoteNode and used from the next send.
 */
package io.renvaza.eventprocessor;

import io.renvaza.event.EventIdUtils;
import io.renvaza.event.EventResult;
import io.renvaza.event.InvalidEventIdException;
import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEventResult;
import io.renvaza.node.NodeInfo;
import io.renvaza.os.AsyncTask;
import io.renvaza.qrpc.QRPCClient;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResultDispatcher {

    private static final Logger log = LoggerFactory.getLogger(ResultDispatcher.class);

    private final EventProcessorApp mApplication;

    private QRPCClient mRpcClient;
    private NodeInfo mRemoteNode;
    /**
     * Pending address waiting to replace mRemoteNode; null when there is none.
     */
    private NodeInfo mNewRemoteNode;

    private Queue<EventResult> mResults = new LinkedList<>();
    /**
     * Recently sent results, capped at the sent buffer size, kept for resending.
     */
    private Queue<EventResult> mSentResults = new LinkedList<>();

    /**
     * True while a dispatch chain is running, so at most one send is in flight.
     */
    private boolean mDispatching;

    ResultDispatcher(EventProcessorApp application, NodeInfo remoteNode) {
        mApplication = application;

        setRemoteNode(remoteNode);
        init();
    }

    /**
     * Records the node only when it differs from the current one, so repeated reports of the same
     * logger keep the open client.
     */
    final void setRemoteNode(NodeInfo remoteNode) {
        if (!remoteNode.equals(mRemoteNode)) {
            mNewRemoteNode = remoteNode;
        }
    }

    /**
     * Switches to the pending node only here, closing the old client, so the change takes effect
     * at the next send and not in the middle of one.
     */
    final QRPCClient getRpcClient() {
        if (mNewRemoteNode != null) {
            mRemoteNode = mNewRemoteNode;
            mNewRemoteNode = null;

            if (mRpcClient != null) {
                mRpcClient.close();
            }
            mRpcClient = new QRPCClient(mRemoteNode.getAddress(), mRemoteNode.getPort());
        }

        return mRpcClient;
    }

    /**
     * Handshake: the reply is read from the InvalidEventIdException and passed to restart; any
     * other failure retries after two seconds.
     */
    private void init() {
        QRPCClient client = getRpcClient();

        log.info("[D] Connecting to the result logger at {}", mRemoteNode);

        QChannelMessage<QEventResult> channelMessage =
                new QChannelMessage<>(mApplication.getResultMessageType());
        channelMessage.setDestinationId(mApplication.getProcessorId());
        channelMessage.setEventId(Long.MAX_VALUE); // Request for the next event id.

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) throws Throwable {
                client.connect();
                return channelMessage.send(client);
            }

            @Override
            protected void onFailure(Throwable error) {
                if (error instanceof InvalidEventIdException) {
                    long expectedEventId = ((InvalidEventIdException)error).getExpectedId();

                    log.info("[D] The result logger expects results of event [{}]", expectedEventId);

                    mApplication.restart(expectedEventId);
                } else {
                    mApplication.getHandler().postDelayed(
                            ResultDispatcher.this::init, 2000);
                }
            }
        }.execute();
    }

    /**
     * Called by restart after the processor stops, so results from before the reload are dropped.
     */
    final void reset() {
        mResults = new LinkedList<>();
        mSentResults = new LinkedList<>();

        mDispatching = false;
    }

    /**
     * EventProcessorApp.isBlocked reports this, so a queue at or above the result buffer size
     * marks the application as blocked.
     */
    final boolean isBlocked() {
        return mResults.size() >= mApplication.getResultBufferSize();
    }

    final void onResult(EventResult result) {
        mResults.add(result);

        startDispatching();
    }

    /**
     * Dispatch runs on the application handler; later results only join the queue and are picked
     * up by the running chain.
     */
    private void startDispatching() {
        if (mDispatching) {
            return;
        }
        mDispatching = true;

        mApplication.getHandler().post(this::prepareDispatching);
    }

    /**
     * Ends the chain when the queue is empty; otherwise builds one message from the front of the
     * queue and sends it.
     */
    private void prepareDispatching() {
        if (mResults.isEmpty()) {
            mDispatching = false;
            return;
        }

        QChannelMessage<QEventResult> channelMessage =
                new QChannelMessage<>(mApplication.getResultMessageType());
        channelMessage.setDestinationId(mApplication.getProcessorId());

        EventResult result = mResults.peek();

        // The message carries the result id of its first result.
        channelMessage.setEventId(result.getResultId());

        long startEventId = result.getEventId();
        long endEventId = startEventId;

        while (!mResults.isEmpty()) {
            result = mResults.poll();

            mSentResults.add(result);
            // Drops the oldest entry once the history passes the limit, so resending can only
            // reach back that far.
            if (mSentResults.size() > mApplication.getSentBufferSize()) {
                mSentResults.poll();
            }

            endEventId = result.getEventId();

            QEventResult eventResult =
                    new QEventResult(result.getResult(), endEventId);
            // Stops filling the batch when add returns 0.
            if (channelMessage.add(eventResult, true) == 0) {
                break;
            }
        }

        // The queue has just shrunk, so isBlocked may have turned false; the processor is told to
        // go on.
        mApplication.getEventProcessor().startProcessing();

        // Assumes consecutive event ids: events 100 to 104 give a count of 5.
        doDispatching(channelMessage, startEventId, (int) (endEventId - startEventId + 1));
    }

    private void doDispatching(QChannelMessage<QEventResult> channelMessage,
                               long startEventId, int eventCount) {
        if (log.isDebugEnabled()) {
            log.debug("Start dispatching ({}) results [{}] of events [{}]",
                    channelMessage.getItemCount(), EventIdUtils.range(channelMessage),
                    EventIdUtils.range(startEventId, eventCount));
        }

        QRPCClient client = getRpcClient();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) throws Throwable {
                client.connect();
                return channelMessage.send(client);
            }

            @Override
            protected void onFinish(Boolean success) {
                prepareDispatching();
            }

            @Override
            protected void onFailure(Throwable error) {
                // The logger wants a different event, so the batch is not retried as is.
                if (error instanceof InvalidEventIdException) {
                    long expectedEventId = ((InvalidEventIdException)error).getExpectedId();

                    log.warn("The result logger expects results of event [{}], not [{}]",
                            expectedEventId, EventIdUtils.range(startEventId, eventCount));

                    EventResult result = mSentResults.peek();
                    // Example: history holds events 90 to 104 and the logger expects 97; events 90
                    // to 96 are dropped and 97 to 104 go back ahead of the queued results. If the
                    // oldest kept event is not below the expected one, it cannot be resent.
                    if (result != null && result.getEventId() < expectedEventId) {
                        // Results of the expected event have been sent to the logger before.
                        // Retry to dispatch un-dispatched results.
                        mSentResults.poll();
                        while (!mSentResults.isEmpty() &&
                                mSentResults.peek().getEventId() < expectedEventId) {
                            mSentResults.poll();
                        }

                        mSentResults.addAll(mResults);
                        mResults = mSentResults;
                        mSentResults = new LinkedList<>();

                        prepareDispatching();
                    } else {
                        // The expected results are no longer kept, so reload from a snapshot.
                        mApplication.restart(expectedEventId);
                    }
                } else {
                    // Other failures resend the same message after two seconds.
                    log.warn("Failed to dispatch ({}) results [{}] of events [{}] to {}",
                            channelMessage.getItemCount(), EventIdUtils.range(channelMessage),
                            EventIdUtils.range(startEventId, eventCount), mRemoteNode);

                    mApplication.getHandler().postDelayed(() -> doDispatching(
                            channelMessage, startEventId, eventCount), 2000);
                }
            }
        }.execute();
    }
}
