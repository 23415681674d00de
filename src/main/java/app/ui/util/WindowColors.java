/*
 * Window-level helpers for the system bars. They set the initial status and navigation bar
 * colours, animate a bar from its current colour to a new one over 250 ms, and look up the
 * platform status bar height once and cache it.
 */
package app.ui.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.view.Window;

import androidx.annotation.ColorInt;

import com.selrovia.writenow.ui.color.UiColor;

public abstract class WindowColors {
    /**
     * A value of 0 means not yet found. If the platform has no such dimen, it stays 0 and the
     * lookup repeats on every call.
     */
    private static int cachedStatusBarHeight = 0;

    /**
     * Gives the system bars the app's colours before a screen sets its content: the dark primary
     * above and black below.
     */
    public static void configureWindow(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(UiColor.PRIMARY_DARK.value());
        window.setNavigationBarColor(UiColor.BLACK_100.value());
    }

    public static void animateNavigationBarColor(Activity activity, @ColorInt int navigationBarColor) {
        // ofArgb interpolates each colour channel, so the bar passes through blended colours
        // instead of jumping. Starting from the bar's current colour means an interrupted earlier
        // animation continues smoothly from where it stopped.
        ObjectAnimator animator = ObjectAnimator.ofArgb(activity.getWindow(), "navigationBarColor",
                activity.getWindow().getNavigationBarColor(), navigationBarColor);
        animator.setDuration(250);
        animator.start();
    }

    public static void animateStatusBarColor(Activity activity, @ColorInt int statusBarColor) {
        Window window = activity.getWindow();
        ObjectAnimator animator = ObjectAnimator.ofArgb(window, "statusBarColor",
                activity.getWindow().getStatusBarColor(), statusBarColor);
        animator.setDuration(250);
        animator.start();
    }

    public static int getStatusBarHeight() {
        if (cachedStatusBarHeight == 0) {
            int resourceId = Resources.getSystem()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                // Pixel size read from the system Resources, independent of any activity.
                cachedStatusBarHeight =
                        Resources.getSystem().getDimensionPixelSize(resourceId);
            }
        }
        return cachedStatusBarHeight;
    }
}
