// Stand-in for the framework's TimerCommand: the event of a timer tick.
package io.renvaza.event;

public interface TimerCommand extends Event {
}
