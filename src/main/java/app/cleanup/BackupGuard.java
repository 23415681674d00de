/*
 * Reports backup activity as busy while a static counter, raised by acquire and lowered by
 * release, is positive or scheduled backup work is running.
 */
package app.cleanup;

import android.content.Context;

import com.selrovia.writenow.cloud.backup.worker.BackupWorkScheduler;

public abstract class BackupGuard {
  private static volatile int activeCount;

  public static synchronized void acquire() {
    activeCount++;
  }

  public static synchronized void release() {
    activeCount--;
  }

  public static boolean isBusy(Context context) {
    return activeCount > 0 || BackupWorkScheduler.isWorkRunning(context);
  }
}
