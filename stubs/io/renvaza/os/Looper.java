// Stand-in for the framework's Looper: a thread's queue of runnables, run in order by loop().
package io.renvaza.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Looper {
    private static final ThreadLocal<Looper> sLooper = new ThreadLocal<>();

    final BlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();

    public static void prepare() {
        sLooper.set(new Looper());
    }

    static Looper myLooper() {
        return sLooper.get();
    }

    /** Runs the calling thread's queue until the thread is interrupted. */
    public static void loop() {
        Looper looper = myLooper();
        try {
            while (true) {
                looper.mQueue.take().run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
