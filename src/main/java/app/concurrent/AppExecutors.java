/*
 * Declares the app's shared executors: a main executor, a serial background executor, a reminder
 * dispatcher and direct execute.
 */
package app.concurrent;

import java.util.concurrent.Executor;

import kotlinx.coroutines.CoroutineDispatcher;

public interface AppExecutors {
    Executor getMainExecutor();
    SerialExecutor getBackgroundExecutor();
    void execute(Runnable command);
    CoroutineDispatcher getReminderScheduler();
}
