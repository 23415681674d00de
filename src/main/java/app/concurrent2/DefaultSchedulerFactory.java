/*
 * Supplies scheduled executors whose threads come from the caller's ThreadFactory. The pool is
 * wrapped as unconfigurable, so callers cannot cast it back to change its pool size or policies.
 */
package app.concurrent2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

final class DefaultSchedulerFactory implements SchedulerFactory {

    @Override
    public final ScheduledExecutorService newScheduledExecutor(int poolSize,
                                                               ThreadFactory factory,
                                                               int category) {
        return Executors.unconfigurableScheduledExecutorService(
                Executors.newScheduledThreadPool(poolSize, factory));
    }

}
