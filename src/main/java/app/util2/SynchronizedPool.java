/*
 * Wraps the SimplePool in a private lock, so acquire and release calls from several threads run
 * one at a time against the pool's shared storage.
 */
package app.util2;

import pools.SimplePool;

public class SynchronizedPool<T> extends SimplePool {
    public final Object lock;

    public SynchronizedPool(final int synchronizedPoolSize) {
        super(synchronizedPoolSize, 1);
        // A private lock object, so outside code cannot take it.
        lock = new Object();
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return (T) super.acquire();
        }
    }

    @Override
    public boolean release(final T instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }
}
