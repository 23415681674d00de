/*
 * The header row that opens a settings group: its title and an icon (0 for none).
 */
package rows;

public class SectionRow extends SettingsRow {
    private final int icon;

    private SectionRow(String title, int icon) {
        super(0);
        this.icon = icon;
        setTitle(title);
    }

    public static SectionRow of(String title, int icon) {
        return new SectionRow(title, icon);
    }

    public int getIcon() {
        return icon;
    }
}
