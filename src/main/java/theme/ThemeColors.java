/*
 * Carries a colour scheme's accent onto standard widgets: the underline, selection and links of a
 * text field, the bar of a progress indicator, or the fill of any other view such as a button.
 */
package theme;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

public abstract class ThemeColors {

    public static void apply(View view, UiColorScheme scheme) {
        int accent = scheme.getAccentColor().value();
        ColorStateList accentList = ColorStateList.valueOf(accent);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setHighlightColor(ColorUtils.setAlphaComponent(accent, 0x66));
            text.setLinkTextColor(accent);
            text.setBackgroundTintList(accentList);
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminateTintList(accentList);
            ((ProgressBar) view).setProgressTintList(accentList);
        } else {
            view.setBackgroundTintList(accentList);
        }
    }
}
