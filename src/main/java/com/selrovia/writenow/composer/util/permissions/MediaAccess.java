package com.selrovia.writenow.composer.util.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Access to the device's pictures for the in-app image grid: full, partial (Android 14's "selected
 * photos") or none, and the permissions that ask for it on this Android version.
 */
public final class MediaAccess {
    public enum VisualAccess { FULL, PARTIAL, NONE }

    private MediaAccess() {}

    public static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= 34) {
            return new String[] {Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        } else if (Build.VERSION.SDK_INT >= 33) {
            return new String[] {Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static VisualAccess getVisualAccess(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (granted(context, Manifest.permission.READ_MEDIA_IMAGES)) {
                return VisualAccess.FULL;
            }
            if (Build.VERSION.SDK_INT >= 34
                    && granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                return VisualAccess.PARTIAL;
            }
            return VisualAccess.NONE;
        }
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE) ? VisualAccess.FULL : VisualAccess.NONE;
    }

    public static boolean hasVisualAccess(Context context) {
        return getVisualAccess(context) != VisualAccess.NONE;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
