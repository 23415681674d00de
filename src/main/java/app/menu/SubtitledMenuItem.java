/*
 * Immutable menu entry that carries a title, a subtitle and a highlight flag, each set once
 * through create and then only read.
 */
package app.menu;

public class SubtitledMenuItem implements MenuEntry {
    private final String title;
    private final String subtitle;
    private final boolean highlighted;

    private SubtitledMenuItem(String title, String subtitle, boolean highlighted) {
        this.title = title;
        this.subtitle = subtitle;
        this.highlighted = highlighted;
    }

    /**
     * Passes the values through unchanged, so a null title or subtitle is stored as given.
     */
    public static SubtitledMenuItem create(String title, String subtitle, boolean highlighted) {
        return new SubtitledMenuItem(title, subtitle, highlighted);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
