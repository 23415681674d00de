/*
 * Colour schemes a note widget can be drawn in: each names its card background drawable, the
 * colours of the title and of the timestamp/snippet text, and the label the colour picker shows.
 * NoteWidgetPrefs stores the constant's name, so names must stay stable.
 */
package com.selrovia.writenow.widget.ui;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;

public enum WidgetColorScheme {
    LIGHT(R.drawable.widget_card_light, UiColor.BLACK_87, UiColor.BLACK_54, R.string.widget_color_scheme_light),
    BRAND(R.drawable.widget_card_brand, UiColor.WHITE_100, UiColor.WHITE_100, R.string.widget_color_scheme_brand);

    private final int cardBackground;
    private final UiColor titleTextColor;
    private final UiColor snippetTextColor;
    private final int labelRes;

    WidgetColorScheme(int cardBackground, UiColor titleTextColor, UiColor snippetTextColor, int labelRes) {
        this.cardBackground = cardBackground;
        this.titleTextColor = titleTextColor;
        this.snippetTextColor = snippetTextColor;
        this.labelRes = labelRes;
    }

    public int getCardBackground() {
        return cardBackground;
    }

    public UiColor getTitleTextColor() {
        return titleTextColor;
    }

    public UiColor getSnippetTextColor() {
        return snippetTextColor;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
