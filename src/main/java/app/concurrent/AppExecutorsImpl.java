/*
 * Builds the app executors from one supplied disk executor. Main work is posted to a Handler on
 * the main looper, and background work goes through a serial executor wrapping the disk executor.
 * The reminder scheduler is created from that same serial executor.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import scheduling.ReminderScheduler;
import scheduling.ReminderSchedulers;

import java.util.concurrent.Executor;

import executors.SerialExecutorImpl;

public class AppExecutorsImpl implements AppExecutors {
    final Handler mainHandler;
    private final Executor mainExecutor;
    private final SerialExecutorImpl backgroundExecutor;
    private final ReminderScheduler reminderScheduler;
    public AppExecutorsImpl(Executor diskExecutor) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.mainExecutor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                // Posting queues the runnable on the main looper even when called from the main
                // thread, so it never runs inline.
                AppExecutorsImpl.this.mainHandler.post(runnable);
            }
        };
        this.backgroundExecutor = new SerialExecutorImpl(diskExecutor);
        this.reminderScheduler = ReminderSchedulers.from(this.backgroundExecutor);
    }
    @Override
    public Executor getMainExecutor() {
        return this.mainExecutor;
    }
    @Override
    public void execute(Runnable command) {
        AppExecutorsDefaults.execute(this, command);
    }
    @Override
    public ReminderScheduler getReminderScheduler() {
        return this.reminderScheduler;
    }
    @Override
    public SerialExecutorImpl getBackgroundExecutor() {
        return this.backgroundExecutor;
    }
}
