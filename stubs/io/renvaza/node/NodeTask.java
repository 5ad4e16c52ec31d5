// Stand-in part: the base of the node tasks. A ControlFlow block, or run alone with execute(); it
// asks the node server on a pool thread, again every 2 s until it has its answer.
package io.renvaza.node;

import io.renvaza.os.AsyncTask;
import io.renvaza.os.ControlFlow;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class NodeTask<R> implements ControlFlow.Block {
    private static final Logger log = LoggerFactory.getLogger(NodeTask.class);

    final NodeApplication<?, ?> mApp;
    final LocalNode mNode;
    private ControlFlow mFlow;

    NodeTask(NodeApplication<?, ?> app, LocalNode node) {
        mApp = app;
        mNode = node;
    }

    /** On a pool thread: the answer, or null while there is none yet. */
    abstract R ask() throws IOException;

    /** On the main thread: false asks again in 2 s, true lets the flow go on. */
    abstract boolean onAnswer(R answer);

    public void execute() {
        run(null);
    }

    @Override
    public void run(ControlFlow flow) {
        mFlow = flow;
        start();
    }

    void askAgainLater() {
        mApp.getHandler().postDelayed(this::start, 2000);
    }

    private void start() {
        new AsyncTask<Void, Void, R>() {
            @Override
            protected R doInBackground(Void... params) throws IOException {
                return ask();
            }

            @Override
            protected void onFinish(R answer) {
                if (answer == null || !onAnswer(answer)) {
                    askAgainLater();
                } else if (mFlow != null) {
                    ControlFlow flow = mFlow;
                    mFlow = null;
                    flow.next();
                }
            }

            @Override
            protected void onFailure(Throwable error) {
                log.warn("{} failed, trying again in 2 s: {}", NodeTask.this.getClass().getSimpleName(), error.toString());
                askAgainLater();
            }
        }.execute();
    }
}
