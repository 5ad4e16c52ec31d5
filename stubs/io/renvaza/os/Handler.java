// Stand-in for the framework's Handler: posts runnables to the looper of the thread that made it.
package io.renvaza.os;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Handler {
    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor();

    private final Looper mLooper = Looper.myLooper();

    public void post(Runnable r) {
        mLooper.mQueue.add(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        sTimer.schedule(() -> post(r), delayMillis, TimeUnit.MILLISECONDS);
    }
}
