package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests shared by the composer, its elements and the NowPad
 * delegates. Only the permissions not yet granted are requested.
 */
public final class PermissionUtils {
    private PermissionUtils() {}

    public static boolean needsPermission(Context context, String... permissions) {
        return !missing(context, permissions).isEmpty();
    }

    /** An empty result (a cancelled request) counts as not granted. */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Returns false when everything is already granted and no dialog was shown. */
    public static boolean requestMissingFromActivity(Activity activity, int requestCode, String[] permissions) {
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            return false;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return true;
    }

    public static boolean requestMissingFromFragment(Fragment fragment, int requestCode, String[] permissions) {
        List<String> missing = missing(fragment.requireContext(), permissions);
        if (missing.isEmpty()) {
            return false;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return true;
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
