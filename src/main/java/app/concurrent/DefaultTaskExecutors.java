/*
 * Supplies the executors that TaskExecutors defines. Main-thread work goes through a Handler bound
 * to the main Looper. Background work goes through one SerialExecutor built over the caller's
 * delegate, and that same instance is also passed in to build the scheduler.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import app.executor.SerialExecutor;

import h9.H_2;
import h9.p0_2;

import java.util.concurrent.Executor;

public class DefaultTaskExecutors implements TaskExecutors {
  /**
   * Built once from the main Looper, so posted runnables run on the UI thread whichever thread
   * calls execute.
   */
  final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final Executor mainExecutor;
  private final SerialExecutor backgroundExecutor;
  private final H_2 scheduler;

  public DefaultTaskExecutors(Executor delegateBackgroundExecutor) {
    // this executor simply posts tasks to the main handler
    this.mainExecutor = new Executor() {
      @Override
      public void execute(Runnable command) {
        mainHandler.post(command);
      }
    };
    this.backgroundExecutor = new SerialExecutor(delegateBackgroundExecutor);
    // The scheduler is built from the SerialExecutor that getBackgroundExecutor returns, not from
    // the raw delegate.
    this.scheduler = p0_2.b(backgroundExecutor);
  }

  @Override
  public H_2 getScheduler() {
    return scheduler;
  }

  @Override
  public Executor getMainExecutor() {
    return mainExecutor;
  }

  @Override
  public SerialExecutor getBackgroundExecutor() {
    return backgroundExecutor;
  }

  @Override
  public void executeOnMainThread(Runnable task) {
    MainThreadPoster.post(this, task);
  }
}
