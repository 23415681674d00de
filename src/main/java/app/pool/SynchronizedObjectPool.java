/*
 * Object pool of at most maxSize idle instances; acquire and release each run under one private
 * lock, so threads can share a pool.
 */
package app.pool;

import androidx.core.util.Pools;

public class SynchronizedObjectPool extends Pools.SimplePool {
    private final Object lock = new Object();

    public SynchronizedObjectPool(int maxSize) {
        super(maxSize);
    }

    @Override
    public boolean release(Object instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
