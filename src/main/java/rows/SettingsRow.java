/*
 * One row of a settings group: a fixed id, title, subtitle, the widget shown at its end (a toggle,
 * a value text or an arrow), enabled and checked states and a click handler. Rows are built and
 * later updated in place through rowbuilder.RowBuilder.
 */
package rows;

import android.view.View;

import rowbuilder.RowWidget;

public class SettingsRow {
    private final int id;
    private String title;
    private String subtitle;
    private RowWidget widget;
    private boolean enabled = true;
    private boolean checked;
    private View.OnClickListener onClick;

    public SettingsRow(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public RowWidget getWidget() {
        return widget;
    }

    public void setWidget(RowWidget widget) {
        this.widget = widget;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public View.OnClickListener getOnClick() {
        return onClick;
    }

    public void setOnClick(View.OnClickListener onClick) {
        this.onClick = onClick;
    }
}
