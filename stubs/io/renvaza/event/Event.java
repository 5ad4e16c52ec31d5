// Stand-in for the framework's Event: an event with its sequence id and its time.
package io.renvaza.event;

public interface Event {
    long getEventId();

    long getTime();
}
