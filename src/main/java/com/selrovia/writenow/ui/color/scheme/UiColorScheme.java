/*
 * Colour schemes for screens and dialogs that follow a note's colour: each pairs a top (bar) colour,
 * an accent for buttons and progress, and a pale wash for backgrounds, all taken from UiColor.
 * DEFAULT is the app's own scheme; the others carry the names of NoteColor.
 */
package com.selrovia.writenow.ui.color.scheme;

import androidx.core.graphics.ColorUtils;

import com.selrovia.writenow.ui.color.UiColor;

public enum UiColorScheme {
    DEFAULT(UiColor.PRIMARY, UiColor.ACCENT, UiColor.WASH),
    PURPLE(UiColor.PURPLE_700, UiColor.PURPLE_500, UiColor.PURPLE_50),
    INDIGO(UiColor.INDIGO_700, UiColor.INDIGO_500, UiColor.INDIGO_50),
    BLUE(UiColor.BLUE_700, UiColor.BLUE_600, UiColor.BLUE_50),
    CYAN(UiColor.CYAN_700, UiColor.CYAN_500, UiColor.CYAN_50),
    BURGUNDY(UiColor.BURGUNDY_700, UiColor.BURGUNDY_500, UiColor.BURGUNDY_50),
    PINK(UiColor.PINK_700, UiColor.PINK_500, UiColor.PINK_50),
    TEAL(UiColor.TEAL_700, UiColor.TEAL_500, UiColor.TEAL_50),
    GREEN(UiColor.GREEN_700, UiColor.GREEN_600, UiColor.GREEN_50),
    RED(UiColor.RED_700, UiColor.RED_600, UiColor.RED_50),
    DEEP_ORANGE(UiColor.DEEP_ORANGE_700, UiColor.DEEP_ORANGE_500, UiColor.DEEP_ORANGE_50),
    ORANGE(UiColor.ORANGE_700, UiColor.ORANGE_500, UiColor.ORANGE_50),
    YELLOW(UiColor.YELLOW_800, UiColor.YELLOW_700, UiColor.YELLOW_100),
    BROWN(UiColor.BROWN_700, UiColor.BROWN_500, UiColor.BROWN_50),
    BLUE_GREY(UiColor.ACCENT_ESCAPE_DARK, UiColor.ACCENT_ESCAPE, UiColor.WASH_ESCAPE),
    GRAY(UiColor.GRAY_700, UiColor.GRAY_500, UiColor.GRAY_50);

    private final UiColor topColor;
    private final UiColor accentColor;
    private final UiColor washColor;

    UiColorScheme(UiColor topColor, UiColor accentColor, UiColor washColor) {
        this.topColor = topColor;
        this.accentColor = accentColor;
        this.washColor = washColor;
    }

    /** The accent at low alpha, shown behind an image while it loads. */
    public static int accentPlaceholderColor(UiColorScheme scheme) {
        return ColorUtils.setAlphaComponent(scheme.getAccentColor().value(), 0x33);
    }

    public UiColor getTopColor() {
        return topColor;
    }

    public UiColor getAccentColor() {
        return accentColor;
    }

    public UiColor getWashColor() {
        return washColor;
    }
}
