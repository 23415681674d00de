/*
 * Holds the app's colors, drawables, resource ids and font as static fields that views read when
 * they are built or drawn. setTheme fills them; only DEFAULT_THEME assigns anything, and any other
 * value leaves every field as it was, which before the first call means 0 or null. The font is
 * loaded from the app's assets through ApplicationBase.getContext, so that context must exist when
 * setTheme runs.
 */
package com.selrovia.writenow.userinterface.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.ApplicationBase;

public class ThemeManager {
    public static final int DEFAULT_THEME = 1;

    public static int HEADER_BACKGROUND_COLOR;
    public static int HEADER_TEXT_COLOR;
    public static int HEADER_BAR_TEXT_COLOR;
    public static int BODY_BACKGROUND_COLOR;
    public static int BODY_TEXT_COLOR;
    public static int BODY_LINE_COLOR;
    public static int SUB_BODY_BACKGROUND_COLOR;
    public static int INACTIVE_TEXT_COLOR;
    public static int HIGHLIGHT_COLOR;
    public static int SELECTOR_COLOR;
    public static int THUMB_RESOURCE;
    public static int STANDARD_BUTTON_RESOURCE;
    public static int UNIFORM_BUTTON_RESOURCE;
    public static int TEXT_EDITOR_BASELINE_OFFSET;
    public static float FONT_SIZE_SCALE;

    public static Drawable DIVIDER_DRAWABLE;
    public static Drawable SELECTOR_DRAWABLE;

    public static final String FONT_KG_FALL_YOU = "fonts/KGFallForYou.otf";
    public static final String FONT_ROBOTO = "fonts/Roboto.ttf";
    public static final String FONT_GARAMOND = "fonts/Garamond.otf";
    public static final String FONT_SET_FIRE_TO_THE_RAIN = "fonts/SetFireToTheRain.ttf";
    public static final Typeface FONT_DEFAULT = Typeface.DEFAULT;

    public static Typeface FONT;
    public static String FONT_NAME;

    public static void setTheme(int theme) {
        if (theme == DEFAULT_THEME) {
            HEADER_BACKGROUND_COLOR = 0xffaa5500;
            HEADER_TEXT_COLOR = Color.WHITE;
            BODY_BACKGROUND_COLOR = 0xffffff99;
            BODY_TEXT_COLOR = Color.BLACK;
            BODY_LINE_COLOR = 0xffaa5500;
            SUB_BODY_BACKGROUND_COLOR = 0xffffcc66;
            HIGHLIGHT_COLOR = 0xffff9933;
            SELECTOR_COLOR = 0xffff9933;
            INACTIVE_TEXT_COLOR = 0xff999999;
            THUMB_RESOURCE = R.drawable.default_thumb;
            STANDARD_BUTTON_RESOURCE = R.drawable.default_standard_button;
            UNIFORM_BUTTON_RESOURCE = R.drawable.default_uniform_button;
            TEXT_EDITOR_BASELINE_OFFSET = 5;
            FONT_SIZE_SCALE = 1f;

            DIVIDER_DRAWABLE = buildColor(0xff9a4205);
            // SELECTOR_COLOR has to be assigned above, since its value is read here.
            SELECTOR_DRAWABLE = buildColor(SELECTOR_COLOR);

            FONT = Typeface.createFromAsset(ApplicationBase.getContext().getAssets(), FONT_KG_FALL_YOU);
        }
    }

    /**
     * Draws the color into a 1 by 1 bitmap and wraps it in a drawable, which stretches the single
     * pixel over whatever bounds it is drawn in. Each call makes a new drawable, but the two
     * static ones are shared by every view that uses them.
     */
    public static Drawable buildColor(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(color);
        return new BitmapDrawable(bitmap);
    }
}
