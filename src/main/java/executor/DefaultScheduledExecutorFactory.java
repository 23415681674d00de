/*
 * Builds a scheduled pool with one core thread made by the given factory, wrapped so callers
 * cannot cast it back and reconfigure it.
 */
package executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

final class DefaultScheduledExecutorFactory implements ScheduledExecutorFactory {

    public final ScheduledExecutorService newScheduledExecutor(int type, ThreadFactory factory,int size) {
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1,factory));
    }

}
