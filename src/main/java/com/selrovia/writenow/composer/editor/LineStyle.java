/*
 * Holds the ruled-line geometry and paint settings: line height, spacing extra and multiplier,
 * stroke width, colour and top padding. A style is only made through LineStyleBuilder, which
 * mutates one instance in place through static setters. build returns that same instance, so
 * calling with* after build changes a style that is already in use. create measures a UiTextInput
 * with a given text appearance to derive the line height.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.selrovia.writenow.ui.text.UiTextInput;

public class LineStyle {

    /**
     * These values are read by position, so index 0 must stay the extra spacing and index 1 the
     * multiplier.
     */
    private static final int[] lineSpacingAttrs = {
            android.R.attr.lineSpacingExtra,
            android.R.attr.lineSpacingMultiplier};

    /**
     * These defaults apply to any builder that does not set a field; topPadding defaults to 0.
     */
    private float lineHeight = 1f;
    private float extraSpacing = 0f;
    private float multiplier = 1f;
    private float strokeWidth = 1f;
    private int lineColor = Color.TRANSPARENT;
    private int topPadding;

    public static LineStyleBuilder newBuilder() {
        return new LineStyleBuilder();
    }

    private LineStyle() {}

    public static LineStyleBuilder create(Context context, int styleId) {
        UiTextInput textInput = new UiTextInput(context);
        textInput.setTextAppearance(context, styleId);

        float extraSpacing = textInput.getLineSpacingExtra();
        float multiplier = textInput.getLineSpacingMultiplier();

        // The fallback path runs only when the input reports exactly the default spacing (extra 0,
        // multiplier 1).
        if (extraSpacing == 0f && multiplier == 1f) {
            // fall back to reading the line spacing attributes of the style directly
            TypedArray a = context.obtainStyledAttributes(styleId, lineSpacingAttrs);
            extraSpacing = a.getDimensionPixelSize(0, 0);
            multiplier = a.getFloat(1, 1f);
            a.recycle();

            int lineHeight = textInput.getLineHeight();

            // In this path the height is computed as multiplier × line height + extra; for
            // example, 1 × 40 + 4 = 44.
            return LineStyle
                    .newBuilder()
                    .withLineHeight(multiplier * lineHeight + extraSpacing)
                    .withExtraSpacing(extraSpacing)
                    .withMultiplier(multiplier);
        }

        // Otherwise the input's own getLineHeight is used as it is, and the spacing values are
        // only stored.
        return LineStyle
                .newBuilder()
                .withLineHeight(textInput.getLineHeight())
                .withExtraSpacing(extraSpacing)
                .withMultiplier(multiplier);
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public static class LineStyleBuilder {

        /**
         * A single instance is created per builder, and every with* call writes into it.
         */
        private final LineStyle style = new LineStyle();

        private LineStyleBuilder() {

        }

        public LineStyle build() {
            return style;
        }

        public LineStyleBuilder withLineHeight(float lineHeight) {
            LineStyle.setLineHeight(style, lineHeight);
            return this;
        }

        public LineStyleBuilder withExtraSpacing(float extraSpacing) {
            LineStyle.setExtraSpacing(style, extraSpacing);
            return this;
        }

        public LineStyleBuilder withMultiplier(float multiplier) {
            LineStyle.setMultiplier(style, multiplier);
            return this;
        }

        public LineStyleBuilder withLineColor(int lineColor) {
            LineStyle.setLineColor(style, lineColor);
            return this;
        }

        public LineStyleBuilder withStrokeWidth(float strokeWidth) {
            LineStyle.setStrokeWidth(style, strokeWidth);
            return this;
        }

        public LineStyleBuilder withTopPadding(int topPaddingPx) {
            LineStyle.setTopPadding(style, topPaddingPx);
            return this;
        }
    }

    /**
     * These setters are package-private, so other classes in this package can change a style after
     * it has been built.
     */
    static void setLineHeight(LineStyle style, float lineHeight) {
        style.lineHeight = lineHeight;
    }

    static void setExtraSpacing(LineStyle style, float extraSpacing) {
        style.extraSpacing = extraSpacing;
    }

    static void setMultiplier(LineStyle style, float multiplier) {
        style.multiplier = multiplier;
    }

    static void setLineColor(LineStyle style, int lineColor) {
        style.lineColor = lineColor;
    }

    static void setStrokeWidth(LineStyle style, float strokeWidth) {
        style.strokeWidth = strokeWidth;
    }

    static void setTopPadding(LineStyle style, int topPadding) {
        style.topPadding = topPadding;
    }

}
