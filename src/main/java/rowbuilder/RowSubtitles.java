/*
 * The current value of a setting, shown as text at the end of its row.
 */
package rowbuilder;

public final class RowSubtitles implements RowWidget {
    private final String text;

    private RowSubtitles(String text) {
        this.text = text;
    }

    public static RowSubtitles of(String text) {
        return new RowSubtitles(text);
    }

    public String getText() {
        return text;
    }
}
