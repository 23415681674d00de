/*
 * Builds a settings row, or edits one in place: create(id) starts a new row and of(row) wraps an
 * existing one, as RowGroup hands it to bindRow. edit() opens the row for changes and build()
 * returns it.
 */
package rowbuilder;

import android.view.View;

import rows.SettingsRow;

public class RowBuilder {
    private final SettingsRow row;

    private RowBuilder(SettingsRow row) {
        this.row = row;
    }

    public static RowBuilder create(int id) {
        return new RowBuilder(new SettingsRow(id));
    }

    public static RowBuilder of(SettingsRow row) {
        return new RowBuilder(row);
    }

    public RowBuilder edit() {
        return this;
    }

    public RowBuilder title(String title) {
        row.setTitle(title);
        return this;
    }

    public RowBuilder subtitle(String subtitle) {
        row.setSubtitle(subtitle);
        return this;
    }

    public RowBuilder setWidget(RowWidget widget) {
        row.setWidget(widget);
        return this;
    }

    public RowBuilder enabled(boolean enabled) {
        row.setEnabled(enabled);
        return this;
    }

    public RowBuilder checked(boolean checked) {
        row.setChecked(checked);
        return this;
    }

    public RowBuilder onClick(View.OnClickListener onClick) {
        row.setOnClick(onClick);
        return this;
    }

    public SettingsRow build() {
        return row;
    }
}
