/*
 * Loads drawables by id and returns tinted copies, so tinting one icon leaves the shared drawable
 * that other views show untouched.
 */
package app.graphics;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selrovia.writenow.ui.color.UiColor;

public abstract class ColorIconUtils {

    public static Drawable load(Resources resources, int drawableRes) {
        return ResourcesCompat.getDrawable(resources, drawableRes, null);
    }

    public static Drawable tint(Resources resources, int drawableRes, UiColor color) {
        return tint(resources, drawableRes, color.value());
    }

    public static Drawable tint(Resources resources, int drawableRes, @ColorInt int color) {
        Drawable drawable = DrawableCompat.wrap(load(resources, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
