/*
 * Picks the overlay window type: the given value below Android 8, and TYPE_APPLICATION_OVERLAY
 * from then on, whatever value was passed.
 */
package app.overlay2;

import android.os.Build;
import android.view.WindowManager;

public abstract class ForegroundTypeCompat {

    public static int resolveWindowType(int windowType) {
        // From API 26 on, overlays must use the application overlay window type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return windowType;
    }
}
