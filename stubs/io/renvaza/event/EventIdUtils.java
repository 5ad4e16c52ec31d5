// Stand-in for the framework's EventIdUtils: id ranges as text for logs.
package io.renvaza.event;

public final class EventIdUtils {
    private EventIdUtils() {
    }

    public static String range(long first, long count) {
        return count == 1 ? String.valueOf(first) : first + "-" + (first + count - 1);
    }

    public static String range(QChannelMessage<?> message) {
        return range(message.getEventId(), message.getItemCount());
    }
}
