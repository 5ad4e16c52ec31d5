// Stand-in for the framework's QChannelMessage: a message of items for one destination, the event
// id being the id of its first item. Framed as destination id, event id, count, then each item's
// length and bytes.
package io.renvaza.event;

import io.renvaza.qrpc.QRPCClient;
import io.renvaza.qrpc.QRPCResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class QChannelMessage<T extends QChannelMessage.Item> implements Iterable<T> {
    /** An item that writes itself into a message. */
    public interface Item {
        byte[] toBytes();
    }

    private static final int MAX_SIZE = 1024;

    private final int mMessageType;
    private final List<T> mItems = new ArrayList<>();
    private int mDestinationId;
    private long mEventId;
    private int mSize;

    public QChannelMessage(int messageType) {
        mMessageType = messageType;
    }

    public QChannelMessage(byte[] buffer, int offset, int length, Function<byte[], T> factory) {
        this(0);
        ByteBuffer in = ByteBuffer.wrap(buffer, offset, length);
        mDestinationId = in.getInt();
        mEventId = in.getLong();
        for (int count = in.getInt(); count > 0; count--) {
            byte[] item = new byte[in.getInt()];
            in.get(item);
            mItems.add(factory.apply(item));
        }
    }

    public int getDestinationId() {
        return mDestinationId;
    }

    public void setDestinationId(int destinationId) {
        mDestinationId = destinationId;
    }

    public long getEventId() {
        return mEventId;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public int getItemCount() {
        return mItems.size();
    }

    /** Appends the item (every caller forces it in) and returns the room left, 0 when full. */
    public int add(T item, boolean force) {
        mItems.add(item);
        mSize += 4 + item.toBytes().length;
        return Math.max(0, MAX_SIZE - mSize);
    }

    /**
     * Sends the message and waits for the reply: its value, InvalidEventIdException for code 3,
     * an IOException for the other codes.
     */
    public Boolean send(QRPCClient client) throws IOException, InvalidEventIdException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(mDestinationId);
        out.writeLong(mEventId);
        out.writeInt(mItems.size());
        for (T item : mItems) {
            byte[] data = item.toBytes();
            out.writeInt(data.length);
            out.write(data);
        }
        QRPCResult reply = client.call(mMessageType, bytes.toByteArray());
        if (reply.getCode() == 0) {
            return Boolean.valueOf(reply.getText());
        } else if (reply.getCode() == 3) {
            throw new InvalidEventIdException(Long.parseLong(reply.getText()));
        }
        throw new IOException(("Refused with code " + reply.getCode() + " " + reply.getText()).trim());
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }
}
