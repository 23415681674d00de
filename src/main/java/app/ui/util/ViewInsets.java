/*
 * Pads a view by the window's system-bar and keyboard insets on the sides named in a bit mask
 * (LEFT 1, TOP 2, RIGHT 4, BOTTOM 8), and asks for the insets again.
 */
package app.ui.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class ViewInsets {
    public static final int LEFT = 1;
    public static final int TOP = 2;
    public static final int RIGHT = 4;
    public static final int BOTTOM = 8;

    private ViewInsets() {
    }

    /** then, when not null, gets the insets after the padding is set. */
    public static void apply(View view, int sides, View.OnApplyWindowInsetsListener then) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding((sides & LEFT) != 0 ? bars.left : 0,
                    (sides & TOP) != 0 ? bars.top : 0,
                    (sides & RIGHT) != 0 ? bars.right : 0,
                    (sides & BOTTOM) != 0 ? bars.bottom : 0);
            if (then != null) {
                then.onApplyWindowInsets(v, insets.toWindowInsets());
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
