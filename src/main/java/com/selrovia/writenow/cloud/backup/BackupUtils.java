/*
 * Static helpers for cloud backup: the default backup folder name, the offered backup intervals,
 * and the mapping from backup error codes to message string resources.
 */
package com.selrovia.writenow.cloud.backup;

import app.config.FeatureFlags;
import app.util.DeviceNames;
import app.util.TextFormatter;

import android.content.Context;

import com.selrovia.writenow.R;

public abstract class BackupUtils {

    /**
     * Backup intervals in hours, from 12 up to 336, which is 14 days.
     */
    public static final int[] frequencyHours = new int[]{12, 24, 36, 48, 72, 96, 120, 144, 168, 336};

    public static String defaultFolderName(Context context) {
        String name = String.format("Write Now Backups (%s)", DeviceNames.getDeviceName(context));
        // Truncated to 100 characters, the same limit the folder-name inputs and
        // createBackupFolder apply.
        return TextFormatter.truncate(name, 100);
    }

    /**
     * Returns 0 for an unknown code, so callers must treat 0 as no message; codes 6, 7 and 8 share
     * one message.
     */
    public static int messageIdForCode(int errorCode) {
        switch (errorCode) {
            case 1:
            case 100:
            case 101:
            case 102:
                // Codes 1 and 100 to 102 get their message from the fallback, which depends on a
                // feature flag.
                return fallbackMessageIdForCode(errorCode);
            case 2:
                return R.string.backup_error_code_2;
            case 3:
                return R.string.backup_error_code_3;
            case 4:
                return R.string.backup_error_code_4;
            case 5:
                return R.string.backup_error_code_5;
            case 6:
            case 7:
            case 8:
                return R.string.backup_error_code_6;
            case 9:
                return R.string.backup_error_code_9;
            case 10:
                return R.string.backup_error_code_10;
            case 11:
                return R.string.backup_error_code_11;
            default:
                return 0;
        }
    }

    private static int fallbackMessageIdForCode(int errorCode) {
        // With the flag off, all four codes get the generic message; with it on, code 1 still
        // falls to the generic default.
        if (FeatureFlags.isBackupMessagesEnabled()) {
            switch (errorCode) {
                case 100:
                    return R.string.backup_error_code_100;
                case 101:
                    return R.string.backup_error_code_101;
                case 102:
                    return R.string.backup_error_code_102;
                default:
                    return R.string.backup_error_generic;
            }
        } else {
            return R.string.backup_error_generic;
        }
    }
}
