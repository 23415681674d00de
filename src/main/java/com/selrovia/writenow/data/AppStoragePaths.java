package com.selrovia.writenow.data;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Helper that provides location getter methods for app files
 * on internal and external storage.
 */
public abstract class AppStoragePaths {

    // Internal storage directories

    public static File getFilesFile(Context context, String name) {
        return getInternalFile(context, name);
    }

    public static File getInternalFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Subdirectory for compressed note archives.
     */
    public static File getNotesDir(Context context) {
        return getFilesFile(context, "notes");
    }

    /**
     * Subdirectory for Stage sandboxes.
     */
    public static File getStagesDir(Context context) {
        return getFilesFile(context, "stages");
    }


    // Cache directories

    public static File getCacheFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static File getSnapshotsDir(Context context) {
        return getCacheFile(context, "snapshots");
    }

    public static File getExportsDir(Context context) {
        return getCacheFile(context, "exports");
    }


    // External cache directory

    public static File getExternalCacheFile(Context context, String name) {
        return new File(context.getExternalCacheDir(), name);
    }

    public static File getImportsDir(Context context) {
        return getExternalCacheFile(context, "imports");
    }


    // Utility function

    /**
     * Shorthand for FileProvider's getUriForFile() function
     */
    public static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "com.selrovia.writenow.provider", file);
    }
}
