// Stand-in for the framework's AsyncTask: doInBackground on a pool thread, then onFinish or
// onFailure on the looper of the thread that called execute.
package io.renvaza.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTask<P, G, R> {
    private static final ExecutorService sPool = Executors.newCachedThreadPool();

    @SuppressWarnings("unchecked")
    protected abstract R doInBackground(P... params) throws Throwable;

    protected void onFinish(R result) {
    }

    protected void onFailure(Throwable error) {
    }

    @SafeVarargs
    public final void execute(P... params) {
        Handler handler = new Handler();
        sPool.execute(() -> {
            try {
                R result = doInBackground(params);
                handler.post(() -> onFinish(result));
            } catch (Throwable e) {
                handler.post(() -> onFailure(e));
            }
        });
    }
}
