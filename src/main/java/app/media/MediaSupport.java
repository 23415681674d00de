/*
 * Whether the image tools (gallery image, camera photo) can be offered: images are decoded and
 * compressed in memory, so a device that declares itself low on RAM doesn't get them.
 */
package app.media;

import android.app.ActivityManager;
import android.content.Context;

public final class MediaSupport {

    private MediaSupport() {
    }

    public static boolean isAvailable(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager == null || !activityManager.isLowRamDevice();
    }
}
