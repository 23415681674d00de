/*
 * Hands out the process-wide scheduled-executor factory; the field is volatile, so every thread
 * reads the latest published reference.
 */
package executor;

public abstract class ExecutorProvider {

    private static final ScheduledExecutorFactory DEFAULT_FACTORY = new DefaultScheduledExecutorFactory();
    private static volatile ScheduledExecutorFactory factory = DEFAULT_FACTORY;

    public static ScheduledExecutorFactory getFactory() {
        return factory;
    }

}
