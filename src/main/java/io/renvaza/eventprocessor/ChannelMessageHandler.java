/*
 * Turns incoming QRPC channel messages of the application's event type into event batches,
 * decoding each from a byte range with the application's event factory. It passes them to the
 * current event processor, or refuses them with error code 1 when there is none.
 */
package io.renvaza.eventprocessor;

import io.renvaza.event.QChannelMessage;
import io.renvaza.event.QEvent;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCMessageHandler;
import io.renvaza.qrpc.QRPCServerSession;
import io.renvaza.rpc.Session;

class ChannelMessageHandler implements QRPCMessageHandler<QChannelMessage<QEvent>> {
    protected final EventProcessorApp mApplication;

    ChannelMessageHandler(EventProcessorApp app) {
        mApplication = app;
    }

    @Override
    public Integer getMessageType() {
        return mApplication.getEventMessageType();
    }

    @Override
    public QChannelMessage<QEvent> createMessage(byte[] buffer, int offset, int length) {
        return new QChannelMessage<>(buffer, offset, length, mApplication.getEventFactory());
    }

    @Override
    public void handleMessage(Session session, QChannelMessage<QEvent> message) {
        EventProcessor processor = mApplication.getEventProcessor();
        if (processor != null) {
            processor.onMessage((QRPCServerSession) session, message);
        } else {
            // Code 1 is also what EventProcessor.onMessage sends while stopped, so the sender sees
            // one refusal code whether the processor is missing or not running.
            session.send(new QRPCError(message, 1));
        }
    }
}
