/*
 * Shared backup helpers: the default Drive folder name, the selectable backup intervals, and the
 * mapping from backup error codes to remark strings.
 */
package com.selrovia.writenow.cloud.backup;

import android.content.Context;

import com.selrovia.writenow.R;

import util.AppNameProvider;
import util.TextUtils2;

public abstract class BackupHelper {
    /**
     * Backup interval choices in hours, ascending from 12 up to 336 (14 days).
     */
    public static final int[] intervalHours = {12, 24, 36, 48, 72, 96, 120, 144, 168, 336};

    public static String buildFolderName(Context context) {
        // The app name is embedded in the folder name, and the result is capped at 100 characters,
        // the same limit BackupFlows sets on its name fields.
        return TextUtils2.truncate(String.format("Write Now Backups (%s)", AppNameProvider.getAppName(context)), 100);
    }

    // Maps a backup error code to its remark string, or 0 when the code is unknown.
    public static int remarkForError(int error) {
        switch (error) {
            case 1:
                return R.string.cloud_backup_remark_unexpected_error;
            case 2:
                return R.string.cloud_backup_remark_account_not_authenticated;
            case 3:
                return R.string.cloud_backup_remark_backup_folder_not_enrolled;
            case 4:
                return R.string.cloud_backup_remark_snapshot_failed;
            case 5:
                return R.string.cloud_backup_remark_cloud_not_enough_space;
            case 6:
            // Codes 6, 7 and 8 all map to the same sync-failed remark.
            case 7:
            case 8:
                return R.string.cloud_backup_remark_sync_failed;
            case 9:
                return R.string.cloud_backup_remark_backup_folder_storage_limit;
            case 10:
                return R.string.cloud_backup_remark_upload_failed;
            case 11:
                return R.string.cloud_backup_remark_client_version_ineligible;
        }

        return 0;
    }
}
