/*
 * Prepares camera capture: a uniquely named JPEG in the app's pictures directory, and an
 * ACTION_IMAGE_CAPTURE intent that writes the photo into it.
 */
package com.selrovia.writenow.composer.module.image.picker;

import app.file.FileUtils;
import app.file.FilenameGenerator;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.nowpad.delegate.ActivityForResultDelegateActivity;

import java.io.File;
import java.io.IOException;

abstract class CameraCaptureUtil {

    // create intent & provide permissions
    public static Intent createCaptureIntent(Context context, File imageFile) {
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Uri uri = AppStoragePaths.getShareUri(context, imageFile);
        // The URI goes both into EXTRA_OUTPUT and into ClipData, since grant flags apply to URIs
        // carried by the intent. Write access lets the camera app save the photo.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        captureIntent.setClipData(ClipData.newRawUri("Captured photo", uri));
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return ActivityForResultDelegateActivity.withGrantUriPermissionsFor(captureIntent, MediaStore.EXTRA_OUTPUT);
    }

    // create file handle
    public static File createCaptureFile(Context context) {
        // Returns null when the directory or file can't be created or no unique name is found;
        // startCapture treats null as failure.
        try {
            File imageDir = FileUtils.ensureDirectory(AppStoragePaths.getImportsDir(context));
            String imageFileName = FilenameGenerator.generateUniqueName(imageDir, "image", "jpg");
            if (imageFileName != null) {
                return FileUtils.ensureFile(new File(imageDir, imageFileName));
            }
        }
        catch (IOException e) {
            // Falls through to null.
        }
        return null;
    }

}
