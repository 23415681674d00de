/*
 * Deletes files older than two days from the app cache directory by walking it depth-first with an
 * explicit stack. startCleanup starts the sweep through AsyncTask only when the cleaning flag is
 * unset and BackupGuard reports no backup activity. The success callback clears the flag.
 */
package app.cleanup;

import android.content.Context;
import android.text.format.DateUtils;

import com.selrovia.writenow.data.AppStoragePaths;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Stack;

import app.util.TimeUtils;

import app.file.FileUtils;

import tasks.AsyncTask;

public class TempFileCleaner {
  private static TempFileCleaner instance;

  private boolean cleaning;

  private TempFileCleaner() {}

  public static TempFileCleaner getInstance() {
    if (instance == null) {
      instance = new TempFileCleaner();
    }
    return instance;
  }

  private Optional cleanCacheDir(Context context) {
    cleanDirectory(AppStoragePaths.getCacheFile(context, ""));
    return Optional.absent();
  }

  private void onCleanupFinished(Optional none) {
    cleaning = false;
  }

  /**
   * Uses a strict greater-than against 2 * DAY_IN_MILLIS = 172,800,000. A file last touched
   * exactly two days ago stays, and one touched three days ago is deleted.
   */
  private void deleteIfStale(File file) {
    long age = TimeUtils.elapsedSince(file.lastModified());
    if (age > 2 * DateUtils.DAY_IN_MILLIS) {
      FileUtils.deleteQuietly(file);
    }
  }

  /**
   * Directories are only traversed and never deleted, so folders that become empty remain. A null
   * listFiles result skips that directory.
   */
  private void cleanDirectory(File directory) {
    Stack<File> files = new Stack<>();
    files.add(directory);
    while (!files.isEmpty()) {
      File f = files.pop();
      if (f.isDirectory()) {
        // Add children files
        File[] children = f.listFiles();
        if (children != null) {
          files.addAll(Lists.newArrayList(children));
        }
      } else if (f.isFile()) {
        deleteIfStale(f);
      }
    }
  }

  public synchronized void startCleanup(final Context context) {
    if (cleaning || BackupGuard.isBusy(context)) return;

    cleaning = true;
    AsyncTask.create(() -> cleanCacheDir(context))
        .onSuccess(this::onCleanupFinished)
        .execute();
  }
}
