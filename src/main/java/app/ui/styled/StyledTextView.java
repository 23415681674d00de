/*
 * Text view that, when the theme attribute textLineHeightEnabled is on according to ThemeHelper,
 * takes its line height from its text appearance style. At construction, a line height set on the
 * view or its default style wins; only when none is found is the textAppearance resource looked up
 * and its line height or fallback applied. setTextAppearance repeats the appearance step for each
 * new style.
 */
package app.ui.styled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.f0_2;

import resources.AttrIds;
import resources.AttrStyleables;
import attributes.ArrayHelper;
import attributes.ThemeHelper;
import theme.StyleResolver;

public class StyledTextView extends f0_2 {
    public StyledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before reaching the superclass, and applyTextStyle later reads
        // its theme through getContext.
        super(StyleResolver.wrapContext(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        // Resources.ID_NULL as the default style resource means only attrs and defStyleAttr supply
        // styled values.
        applyTextStyle(attrs, defStyleAttr, Resources.ID_NULL);
    }

    private void applyLineHeight(Resources.Theme theme, int styleResId) {
        TypedArray lineHeightAttrs =
                theme.obtainStyledAttributes(styleResId, AttrStyleables.TextAppearance);

        int lineHeight = findFirstAttr(getContext(), lineHeightAttrs,
                AttrStyleables.TextAppearance_lineHeight,
                AttrStyleables.TextAppearance_lineHeightFallback);

        // Recycled right after reading, since the typed array is not used again.
        lineHeightAttrs.recycle();

        // A value of -1 means neither attribute was found; 0 is still applied.
        if (lineHeight >= 0) {
            this.setLineHeight(lineHeight);
        }
    }

    private static boolean isThemeEnabled(Context context) {
        return ThemeHelper.resolveBoolean(context, AttrIds.textLineHeightEnabled, true);
    }

    private static int resolveStyleResId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId;
        TypedArray textAppearanceAttrs =
                theme.obtainStyledAttributes(
                        attrs, AttrStyleables.TextView, defStyleAttr, defStyleRes);

        // Gives -1 when the view has no textAppearance, which applyTextStyle uses to skip the
        // lookup.
        styleResId = textAppearanceAttrs.getResourceId(AttrStyleables.TextView_textAppearance, -1);
        textAppearanceAttrs.recycle();

        return styleResId;
    }

    private void applyTextStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();

        if (isThemeEnabled(context)) {
            final Resources.Theme theme = context.getTheme();

            // A line height given on the view itself is kept and not overridden by the appearance.
            if (!hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
                int styleResId = resolveStyleResId(theme, attrs, defStyleAttr, defStyleRes);

                if (styleResId != -1) {
                    this.applyLineHeight(theme, styleResId);
                }
            }
        }
    }

    private static int findFirstAttr(Context context, TypedArray textAppearanceAttrs, int... attrs) {
        int value = -1;

        // Stops at the first non-negative value; if lineHeight is 18 the fallback is never read,
        // and if lineHeight is missing and the fallback is 24 the result is 24.
        for (int i = 0; i < attrs.length && value < 0; i++) {
            value = ArrayHelper.getPixelSize(context, textAppearanceAttrs, attrs[i], -1);
        }

        return value;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme,
            AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray textViewAttrs = theme.obtainStyledAttributes(attrs, AttrStyleables.TextView,
                defStyleAttr, defStyleRes);

        int lineHeight = findFirstAttr(context, textViewAttrs, AttrStyleables.TextView_lineHeight,
                AttrStyleables.TextView_lineHeightFallback);

        textViewAttrs.recycle();

        // Any value found, including 0, counts as present.
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int styleResId) {
        super.setTextAppearance(context, styleResId);

        if (isThemeEnabled(context)) {
            // Applied after super has set the appearance, without the hasLineHeightAttr check, so
            // the new style's line height replaces any earlier one.
            this.applyLineHeight(context.getTheme(), styleResId);
        }
    }
}
