/*
 * Holds the ruling settings (spacing, color, width and a top offset) that ruled layouts and
 * element padding read. Instances come only from Builder, either set field by field or seeded by
 * create from a text appearance resource. build returns the one instance the builder has been
 * filling, so setters called after build still change it.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.selrovia.writenow.ui.text.UiTextInput;

public class EditorStyle {

    /**
     * Order matters: index 0 is read as the extra spacing dimension and index 1 as the multiplier.
     */
    private static final int[] LINE_ATTRS = new int[] {
            android.R.attr.lineSpacingExtra,
            android.R.attr.lineSpacingMultiplier
    };

    private float lineSpacing = 1f;
    private float extraSpacing = 0f;
    private float multiplier = 1f;
    private float lineWidth = 1f;
    private int lineColor = Color.TRANSPARENT;
    private int lineSpacingAttr;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a Builder rather than a style, so callers can still set color, width or offset
     * before calling build.
     */
    public static Builder create(Context context, int textStyleRes) {
        UiTextInput tv = new UiTextInput(context);
        tv.setTextAppearance(context, textStyleRes);
        float extra = tv.getLineSpacingExtra();
        float multi = tv.getLineSpacingMultiplier();
        // When the view reports the default extra of 0 and multiplier of 1, the spacing values are
        // read from the style resource itself.
        if (extra == 0 && multi == 1f) {
            TypedArray attributes = context.obtainStyledAttributes(textStyleRes, LINE_ATTRS);
            float lineSpacingExtra = attributes.getDimensionPixelSize(0, 0);
            // The multiplier is read as a float with a default of 1, and lineSpacing uses it
            // as a factor.
            float lineSpacingMulti = attributes.getFloat(1, 1f);
            // Recycled before returning, since the needed values are already copied into locals.
            attributes.recycle();
            // Spacing is extra plus the scaled line height: extra 4px, line height 20px and
            // multiplier 1.5 give 4 + 30 = 34px.
            return builder()
                    .lineSpacing(lineSpacingExtra + (tv.getLineHeight() * lineSpacingMulti))
                    .extraSpacing(lineSpacingExtra)
                    .multiplier(lineSpacingMulti);
        } else {
            // Here the view's line height alone becomes the spacing, and extra and multiplier are
            // stored as the view reports them.
            return builder()
                    .lineSpacing(tv.getLineHeight())
                    .extraSpacing(extra)
                    .multiplier(multi);
        }
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getLineSpacingAttr() {
        return lineSpacingAttr;
    }

    private EditorStyle() {
    }

    public static class Builder {

        private final EditorStyle style = new EditorStyle();

        public EditorStyle build() {
            return style;
        }

        public Builder lineSpacing(float px) {
            style.lineSpacing = px;
            return this;
        }

        public Builder extraSpacing(float px) {
            style.extraSpacing = px;
            return this;
        }

        public Builder multiplier(float multiplier) {
            style.multiplier = multiplier;
            return this;
        }

        public Builder lineColor(int color) {
            style.lineColor = color;
            return this;
        }

        public Builder lineWidth(float width) {
            style.lineWidth = width;
            return this;
        }

        public Builder lineSpacingAttr(int attr) {
            style.lineSpacingAttr = attr;
            return this;
        }

        private Builder() {
        }
    }
}
