// Stand-in for the framework's ControlFlow: blocks run one after another, each calling next()
// when it is done; then the listener runs.
package io.renvaza.os;

import java.util.LinkedList;
import java.util.Queue;

public class ControlFlow {
    public interface Block {
        void run(ControlFlow flow);
    }

    public interface Listener {
        void onFinish(ControlFlow context, Throwable throwable);
    }

    private final Queue<Block> mBlocks = new LinkedList<>();
    private Listener mListener;

    public ControlFlow __block(Block block) {
        mBlocks.add(block);
        return this;
    }

    public void execute() {
        execute(null);
    }

    public void execute(Listener listener) {
        mListener = listener;
        next();
    }

    /** Called by the running block when it is done. */
    public void next() {
        Block block = mBlocks.poll();
        if (block != null) {
            block.run(this);
        } else if (mListener != null) {
            mListener.onFinish(this, null);
        }
    }
}
