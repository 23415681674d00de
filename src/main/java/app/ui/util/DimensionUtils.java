/*
 * Converts dimension resources and dp values to pixels.
 */
package app.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.DimenRes;

public abstract class DimensionUtils {
    public static int getDimenPixelSize(Context context, @DimenRes int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Uses the system display metrics instead of a Context, and the int cast truncates. At density
     * 2.625, 10 dp gives 26.25 and returns 26.
     */
    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
