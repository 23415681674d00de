package app.concurrent;

import scheduling.ReminderScheduler;

import java.util.concurrent.Executor;

/**
 * Bundles main, background and reminder scheduling access behind one dependency.
 */
public interface AppExecutors {
    Executor getMainExecutor();
    SerialExecutor getBackgroundExecutor();
    void execute(Runnable command);
    ReminderScheduler getReminderScheduler();
}
