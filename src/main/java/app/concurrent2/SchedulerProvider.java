/*
 * Gives callers the shared SchedulerFactory, which starts as a DefaultSchedulerFactory; the
 * volatile field means reads from any thread see its latest value.
 */
package app.concurrent2;

public abstract class SchedulerProvider {

    private static final SchedulerFactory DEFAULT_SCHEDULER = new DefaultSchedulerFactory();

    private static volatile SchedulerFactory scheduler = DEFAULT_SCHEDULER;

    public static SchedulerFactory getScheduler() {
        return scheduler;
    }

}
