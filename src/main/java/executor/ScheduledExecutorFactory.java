/*
 * Contract for building a ScheduledExecutorService from a type code, a thread factory and a size.
 */
package executor;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ScheduledExecutorFactory {

    ScheduledExecutorService newScheduledExecutor(int type, ThreadFactory factory,int size);

}
