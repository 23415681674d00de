/*
 * Immutable menu entry that holds a title, icon and label resource ids, a UiColor and a highlight
 * flag. Instances are made only through static factories that fill in defaults, and the getters
 * then read the values back. Every factory ends in createColored, which calls the private
 * constructor.
 */
package app.menu;

import com.selrovia.writenow.ui.color.UiColor;

public class ColoredMenuItem implements MenuEntry {
    private final String title;
    private final int iconRes;
    private final int labelRes;
    private final UiColor color;
    private final boolean highlighted;

    private ColoredMenuItem(String title, int icon, int label, UiColor color, boolean highlighted) {
        this.title = title;
        this.iconRes = icon;
        this.labelRes = label;
        this.color = color;
        this.highlighted = highlighted;
    }

    /**
     * Default entry: BODY_SECONDARY colour, with the highlighted flag set to true.
     */
    public static ColoredMenuItem create(String title, int iconRes, int labelRes) {
        return createColored(title, iconRes, labelRes, UiColor.BODY_SECONDARY, true);
    }

    public static ColoredMenuItem createColored(String title, int iconRes, int labelRes, UiColor color, boolean highlighted) {
        return new ColoredMenuItem(title, iconRes, labelRes, color, highlighted);
    }

    /**
     * The argument is stored as the highlighted flag and picks the colour, BLUE when true and
     * BODY_SECONDARY when false.
     */
    public static ColoredMenuItem createHighlighted(String title, int iconRes, int labelRes, boolean highlighted) {
        return createColored(title, iconRes, labelRes, highlighted ? UiColor.BLUE : UiColor.BODY_SECONDARY, highlighted);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public UiColor getColor() {
        return color;
    }
}
