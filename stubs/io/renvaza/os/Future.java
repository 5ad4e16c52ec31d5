// Stand-in for the framework's Future: a value set once; get() blocks until it is set.
package io.renvaza.os;

import java.util.concurrent.CompletableFuture;

public class Future<T> extends CompletableFuture<T> {
    public void set(T value) {
        complete(value);
    }

    @Override
    public T get() {
        return join();
    }
}
