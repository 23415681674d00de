/*
 * Base of a settings group: a section of rows in the settings list. The subclass lists its rows
 * in loadRows, which runs on first use and again on reloadRows; bindRows then refreshes each row in
 * place, handing rows built by RowBuilder to bindRow(id, builder) and the others (section and value
 * rows) to bindRow(row). The host passes a RowGroupArgs through which groups share its tasks and
 * database, refresh the list and start activities for a result.
 */
package rows;

import android.content.Context;
import android.content.Intent;

import app.manifest.ManifestDatabaseManager;

import rowbuilder.RowBuilder;

import tasks.AsyncTask;
import tasks.DisposableBag;

import java.util.List;

public abstract class RowGroup {

    public interface RowGroupArgs {
        void addTask(AsyncTask task);

        void reloadGroup(RowGroup group);

        void refreshRows(boolean bindData);

        DisposableBag getAsyncTasks();

        ManifestDatabaseManager getManifestDatabase();

        void startActivityForResult(Intent intent, int requestCode);
    }

    private final Context context;
    private final RowGroupArgs args;
    private List<SettingsRow> rows;

    public RowGroup(Context context, RowGroupArgs args) {
        this.context = context;
        this.args = args;
    }

    protected abstract List<SettingsRow> loadRows();

    protected void bindRow(int id, RowBuilder builder) {
    }

    protected void bindRow(SettingsRow row) {
    }

    public List<SettingsRow> getRows() {
        if (rows == null) {
            reloadRows();
        }
        return rows;
    }

    public void reloadRows() {
        rows = loadRows();
    }

    public void bindRows() {
        for (SettingsRow row : getRows()) {
            if (row.getClass() == SettingsRow.class) {
                bindRow(row.getId(), RowBuilder.of(row));
            } else {
                bindRow(row);
            }
        }
    }

    /**
     * The id that SettingsActivity.createIntent puts in its scroll_to_group extra.
     */
    public String getGroupId() {
        return getClass().toString();
    }

    /** Loads the rows again and shows them. */
    protected void reload() {
        args.reloadGroup(this);
    }

    /** Binds every group's rows again and redraws the list. */
    protected void refresh() {
        args.refreshRows(true);
    }

    /** Redraws the list after rows were changed in place. */
    protected void notifyChanged() {
        args.refreshRows(false);
    }

    protected void track(AsyncTask task) {
        args.addTask(task);
    }

    protected DisposableBag getAsyncTasks() {
        return args.getAsyncTasks();
    }

    protected ManifestDatabaseManager getManifestDatabase() {
        return args.getManifestDatabase();
    }

    protected Context getContext() {
        return context;
    }

    protected String getString(int res, Object... formatArgs) {
        return context.getString(res, formatArgs);
    }

    protected void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    protected void startActivityForResult(Intent intent, int requestCode) {
        args.startActivityForResult(intent, requestCode);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
