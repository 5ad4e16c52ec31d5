// Stand-in for the framework's MTimerCommand: a timer tick inside the processor.
package io.renvaza.event;

public class MTimerCommand extends MEvent implements TimerCommand {
    public MTimerCommand(long time) {
        super(time, "");
    }
}
