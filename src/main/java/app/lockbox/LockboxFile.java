/*
 * Builds the path of the lockbox database file, lockbox.db inside the lockbox storage directory.
 */
package app.lockbox;

import android.content.Context;

import com.selrovia.writenow.data.AppStoragePaths;

import java.io.File;

abstract class LockboxFile {
  static File getDatabaseFile(Context context) {
    return new File(AppStoragePaths.getInternalFile(context, "lockbox"), "lockbox.db");
  }
}
