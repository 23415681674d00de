/*
 * An immutable option row holding a title, start and end padding, a text color and an enabled
 * flag. The static factories fill in the color and the flag, so callers pick a style rather than a
 * color.
 */
package app.ui.option;

import com.selrovia.writenow.ui.color.UiColor;

public class LabelItem implements OptionItem {
    private final String title;
    private final int paddingStart;
    private final int paddingEnd;
    private final UiColor color;
    private final boolean enabled;

    private LabelItem(String title, int paddingStart, int paddingEnd, UiColor color, boolean enabled) {
        this.title = title;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.color = color;
        this.enabled = enabled;
    }

    /**
     * Plain label: secondary body color, always enabled.
     */
    public static LabelItem of(String title, int paddingStart, int paddingEnd) {
        return create(title, paddingStart, paddingEnd, UiColor.BODY_SECONDARY, true);
    }

    public static LabelItem create(String title, int paddingStart, int paddingEnd, UiColor color, boolean enabled) {
        return new LabelItem(title, paddingStart, paddingEnd, color, enabled);
    }

    /**
     * Picks BLUE when shouldHighlight is true and BODY_SECONDARY otherwise, and stays enabled as
     * in of, so toggling the flag changes only the color.
     */
    public static LabelItem ofHighlighted(String title, int paddingStart, int paddingEnd, boolean shouldHighlight) {
        UiColor color = shouldHighlight ? UiColor.BLUE : UiColor.BODY_SECONDARY;
        return LabelItem.create(title, paddingStart, paddingEnd, color, true);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public int getPaddingStart() {
        return paddingStart;
    }

    public int getPaddingEnd() {
        return paddingEnd;
    }

    public UiColor getColor() {
        return color;
    }
}
