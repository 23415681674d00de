/*
 * Maps each named text style to a style resource id, which setStyle on UiTextInput and UiTextView
 * passes to setTextAppearance.
 */
package com.selrovia.writenow.ui.text;

public enum UiTextStyle {
    TITLE(2131952172),
    TITLE_INVERSE(2131952173),
    SUBHEAD(2131952170),
    SUBHEAD_SECONDARY(2131952171),
    BODY_1(2131952154),
    BODY_1_SECONDARY(2131952155),
    BODY_2(2131952156),
    BODY_2_SECONDARY(2131952157),
    BODY_2_SECONDARY_INVERSE(2131952158),
    CAPTION_SECONDARY(2131952161);

    private final int mStyle;

    UiTextStyle(int style) {
        mStyle = style;
    }

    public int getStyle() {
        return mStyle;
    }
}
