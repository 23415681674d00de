/*
 * Prepares a camera capture into a new file in the imports directory. createCaptureFile makes the
 * file first, and createCaptureIntent then points an image-capture intent at it; a null file means
 * creation failed.
 */
package com.selrovia.writenow.composer.module.image.picker;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.nowpad.delegate.ActivityForResultDelegateActivity;

import java.io.File;
import java.io.IOException;

import files.AssetIds;
import files.FileUtils2;

/**
 * Helpers for starting a camera capture into a file in the imports directory.
 */
abstract class CameraIntents {

    /**
     * The output extra holds a share URI for targetFile, and withGrantedUri is given that extra's
     * key along with the intent.
     */
    public static Intent createCaptureIntent(Context context, File targetFile) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, AppStoragePaths.getShareUri(context, targetFile));
        return ActivityForResultDelegateActivity.withGrantedUri(captureIntent, MediaStore.EXTRA_OUTPUT);
    }

    public static File createCaptureFile(Context context) {
        try {
            File importDir = FileUtils2.ensureDirectory(AppStoragePaths.getImportsDir(context));
            String fileName = AssetIds.newFileName(importDir, "image", "jpg");
            if (fileName != null) {
                return FileUtils2.ensureFile(new File(importDir, fileName));
            }
        } catch (IOException ignored) {
        }
        // Reached when newFileName returns null or any IOException is thrown, so callers must
        // check for null.
        return null;
    }
}
