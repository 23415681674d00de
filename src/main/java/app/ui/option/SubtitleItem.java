/*
 * An immutable option row pairing a title with a second line of text and an enabled flag, created
 * through of.
 */
package app.ui.option;

public class SubtitleItem implements OptionItem {
    private final String title;
    private final String subtitle;
    private final boolean enabled;

    private SubtitleItem(String title, String subtitle, boolean enabled) {
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
    }

    public static SubtitleItem of(String title, String subtitle, boolean enabled) {
        return new SubtitleItem(title, subtitle, enabled);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returned as given; of performs no null check, so this may be null.
     */
    public String getSubtitle() {
        return subtitle;
    }
}
