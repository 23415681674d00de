/*
 * Contract for reaching a main-thread executor, a background executor and a scheduler, and for
 * posting work to the main thread.
 */
package app.concurrent;

import h9.H_2;

import java.util.concurrent.Executor;

public interface TaskExecutors {
  H_2 getScheduler();

  Executor getMainExecutor();

  ExecutorWrapper getBackgroundExecutor();

  void executeOnMainThread(Runnable task);
}
