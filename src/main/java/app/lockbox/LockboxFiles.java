/*
 * Resolves the lockbox database path: a file named lockbox.db under the app's internal lockbox
 * location, used by LockboxDatabaseHelper.
 */
package app.lockbox;

import android.content.Context;

import com.selrovia.writenow.data.AppStoragePaths;

import java.io.File;

/*package*/
abstract class LockboxFiles {
    static File getDatabaseFile(Context context) {
        return new File(
                AppStoragePaths.getInternalFile(context, "lockbox"),
                "lockbox" + ".db"
        );
    }
}
