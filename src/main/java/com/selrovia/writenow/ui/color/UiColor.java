/*
 * Fixed palette in which each constant pairs a hardcoded ARGB color int with a color resource id.
 * value() returns the int for code that has no Resources at hand, while get turns a resource id
 * such as res() into a color through Resources. Shade constants come first, followed by aliases
 * and role names that copy values from them, so callers can look colors up by role while the
 * palette stays in one place.
 */
package com.selrovia.writenow.ui.color;

import android.content.res.Resources;

import com.selrovia.writenow.R;

public enum UiColor {

    /**
     * The top byte of each int is alpha; for example 0xDE is 222 of 255, about 87 percent opacity
     * for BLACK_87, and 0xFF is fully opaque.
     */
    BLACK_100(0xFF000000, R.color.uiBlack100),
    BLACK_87(0xDE000000, R.color.uiBlack87),
    BLACK_54(0x85000000, R.color.uiBlack54),
    BLACK_38(0x61000000, R.color.uiBlack38),
    BLACK_12(0x1F000000, R.color.uiBlack12),

    WHITE_100(0xFFFFFFFF, R.color.uiWhite100),
    WHITE_54(0x85FFFFFF, R.color.uiWhite54),
    WHITE_38(0x61FFFFFF, R.color.uiWhite38),
    WHITE_12(0x1FFFFFFF, R.color.uiWhite12),

    AMBER(0xFFFF8F00, R.color.uiComposeMcAmber),
    AMBER_WASH(0xFFFFECB3, R.color.uiComposeMcAmberWash),
    AMBER_LIGHT(0xFFFFC046, R.color.uiComposeMcAmberLight),
    AMBER_DARK(0xFFC56000, R.color.uiComposeMcAmberDark),

    DEFAULT_BROWN(0xFF754737, R.color.uiDefaultBrown),
    DEFAULT_BROWN_DARK(0xFF471F11, R.color.uiDefaultBrownDark),

    RED_50(0xFFFFEBEE, R.color.uiRed50),
    RED_600(0xFFE53935, R.color.uiRed600),
    RED_700(0xFFD32F2F, R.color.uiRed700),
    RED_900(0xFFB71C1C, R.color.uiRed900),
    /**
     * Aliases copy both the int and the resource id of their source, so RED and RED_600 return
     * equal values from both getters. Each alias must be declared after its source, because a
     * constant cannot read one declared later.
     */
    RED(RED_600.value(), RED_600.res()),

    BLUE_50(0xFFE3F2FD, R.color.uiBlue50),
    BLUE_600(0xFF1E88E5, R.color.uiBlue600),
    BLUE_700(0xFF1976D2, R.color.uiBlue700),
    BLUE_900(0xFF0D47A1, R.color.uiBlue900),
    BLUE(BLUE_600.value(), BLUE_600.res()),

    GREEN_50(0xFFE8F5E9, R.color.uiGreen50),
    GREEN_600(0xFF43A047, R.color.uiGreen600),
    GREEN_700(0xFF388E3C, R.color.uiGreen700),
    GREEN_900(0xFF1B5E20, R.color.uiGreen900),
    GREEN(GREEN_600.value(), GREEN_600.res()),

    BLUE_GREY_100(0xFFCFD8DC, R.color.uiBlueGrey100),
    BLUE_GREY_500(0xFF607D8B, R.color.uiBlueGrey500),
    BLUE_GREY_700(0xFF455A64, R.color.uiBlueGrey700),

    PURPLE_50(0xFFF3E5F5, R.color.uiPurple50),
    PURPLE_500(0xFF9C27B0, R.color.uiPurple500),
    PURPLE_700(0xFF7B1FA2, R.color.uiPurple700),

    INDIGO_50(0xFFE8EAF6, R.color.uiIndigo50),
    INDIGO_500(0xFF3F51B5, R.color.uiIndigo500),
    INDIGO_700(0xFF303F9F, R.color.uiIndigo700),

    BURGUNDY_50(0xFFFCE4EC, R.color.uiBurgundy50),
    BURGUNDY_500(0xFF880E4F, R.color.uiBurgundy500),
    BURGUNDY_700(0xFF560027, R.color.uiBurgundy700),

    PINK_50(0xFFFCE4EC, R.color.uiPink50),
    PINK_500(0xFFE91E63, R.color.uiPink500),
    PINK_700(0xFFC2185B, R.color.uiPink700),

    CYAN_50(0xFFE0F7FA, R.color.uiCyan50),
    CYAN_500(0xFF00BCD4, R.color.uiCyan500),
    CYAN_700(0xFF0097A7, R.color.uiCyan700),

    TEAL_50(0xFFE0F2F1, R.color.uiTeal50),
    TEAL_500(0xFF009688, R.color.uiTeal500),
    TEAL_700(0xFF00796B, R.color.uiTeal700),

    DEEP_ORANGE_50(0xFFFBE9E7, R.color.uiDeepOrange50),
    DEEP_ORANGE_500(0xFFFF5722, R.color.uiDeepOrange500),
    DEEP_ORANGE_700(0xFFE64A19, R.color.uiDeepOrange700),

    ORANGE_50(0xFFFFF3E0, R.color.uiOrange50),
    ORANGE_500(0xFFFF9800, R.color.uiOrange500),
    ORANGE_700(0xFFF57C00, R.color.uiOrange700),

    YELLOW_100(0xFFFFF8E1, R.color.uiYellow100),
    YELLOW_700(0xFFFBC02D, R.color.uiYellow700),
    YELLOW_800(0xFFF9A825, R.color.uiYellow800),

    BROWN_50(0xFFEFEBE9, R.color.uiBrown50),
    BROWN_500(0xFF795548, R.color.uiBrown500),
    BROWN_700(0xFF5D4037, R.color.uiBrown700),

    GRAY_50(0xFFEEEEEE, R.color.uiGray50),
    GRAY_500(0xFF757575, R.color.uiGray500),
    GRAY_700(0xFF424242, R.color.uiGray700),

    /**
     * Role constants copy only the int from a shade but name their own resource, so value() and
     * the color loaded through res() come from separate definitions.
     */
    PRIMARY(DEFAULT_BROWN.value(), R.color.uiPrimary),
    PRIMARY_DARK(DEFAULT_BROWN_DARK.value(), R.color.uiPrimaryDark),

    BODY_PRIMARY(BLACK_87.value(), R.color.uiBodyPrimary),
    BODY_PRIMARY_INVERSE(WHITE_100.value(), R.color.uiBodyPrimaryInverse),

    BODY_PRIMARY_DISABLED(BLACK_54.value(), R.color.uiBodyPrimaryDisabled),

    BODY_SECONDARY(BLACK_54.value(), R.color.uiBodySecondary),
    BODY_SECONDARY_DISABLED(BLACK_38.value(), R.color.uiBodySecondaryDisabled),
    BODY_SECONDARY_INVERSE(WHITE_54.value(), R.color.uiBodySecondaryInverse),

    BODY_TERTIARY(BLACK_38.value(), R.color.uiBodyTertiary),
    BODY_TERTIARY_INVERSE(WHITE_38.value(), R.color.uiBodyTertiaryInverse),

    ACCENT(AMBER.value(), R.color.uiComposeAccent),
    ACCENT_DARK(AMBER_DARK.value(), R.color.uiComposeAccentDark),
    WASH(AMBER_WASH.value(), R.color.uiComposeWash),
    CARD_WASH(WHITE_100.value(),R.color.uiComposeCardWash),
    ACCENT_ESCAPE(BLUE_GREY_500.value(), R.color.uiComposeAccentEscape),
    ACCENT_ESCAPE_DARK(BLUE_GREY_700.value(), R.color.uiComposeAccentEscapeDark),
    WASH_ESCAPE(BLUE_GREY_100.value(), R.color.uiComposeWashEscape);

    /**
     * value is the packed color itself; res is an R.color id that must go through get before it
     * can be used as a color.
     */
    private final int value;
    private final int res;

    /**
     * The parameter is a color resource id, not a UiColor. The deprecated single-argument getColor
     * resolves it without a theme, which is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static int get(Resources res, int color) {
        return res.getColor(color);
    }

    UiColor(int val, int res) {
        this.value = val;
        this.res = res;
    }

    public int res() {
        return res;
    }

    public int value() {
        return value;
    }

}
