/*
 * Wraps a Provider so that its value is computed once and the same object is returned to every
 * caller, using double-checked locking on volatile fields.
 */
package app.scoped;

import com.google.common.base.Preconditions;

public final class ScopedProvider implements Provider {
    /**
     * A sentinel object to indicate that value hasn't been initialized
     */
    private static final Object UNINITIALIZED = new Object();

    /**
     * Delegate that supplies the value. Once the value has been computed, the delegate
     * is set to 'null'.
     */
    private volatile Provider delegate;

    /**
     * The cached result of delegate.get().
     */
    private volatile Object instance = UNINITIALIZED;

    private ScopedProvider(Provider delegate) {
        this.delegate = delegate;
    }

    /**
     * A null delegate is rejected first, and an existing ScopedProvider is returned unchanged, so
     * repeated wrapping never adds layers.
     */
    public static Provider provider(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        if (delegate instanceof ScopedProvider) {
            // Avoid scoped providers to nest.
            return delegate;
        }
        return new ScopedProvider(delegate);
    }

    /**
     * Handles a delegate that called back into this provider: if that inner call already stored a
     * value, the outer result must be the same object, or it throws.
     */
    private static Object resolveReentrant(Object currentInstance, Object newInstance) {
        if (currentInstance != UNINITIALIZED) {
            if (currentInstance != newInstance) {
                throw new IllegalStateException("Scoped provider was invoked recursively returning "
                        + "different results: " + currentInstance + " & " + newInstance + ". "
                        + "This is likely due to a circular dependency.");
            }
        }
        return newInstance;
    }

    @Override
    public Object get() {
        // The volatile field is read once into a local, so the fast path costs a single read.
        Object instance = this.instance;
        if (instance == UNINITIALIZED) {
            synchronized (this) {
                instance = this.instance;
                if (instance == UNINITIALIZED) {
                    instance = delegate.get();
                    this.instance = resolveReentrant(this.instance, instance);
                    // Dropping the delegate lets it be collected; it is never called again because
                    // instance no longer holds the sentinel.
                    delegate = null;
                }
            }
        }
        return instance;
    }
}
