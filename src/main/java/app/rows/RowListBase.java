/*
 * Base for a list of rows. The constructor loads rows at once, and bindRows walks them, sending
 * each ItemRow to bindItem with its id and every other row to bindRow. Progress, commands,
 * result-returning activity starts, the notes database and the disposable bag all come through the
 * Host. requestReload registers this list with the host.
 */
package app.rows;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Preconditions;

import java.util.List;

import app.items.ItemRow;
import tasks.AsyncTask;
import tasks.DisposableBag;
import app.notes.db.NotesDatabase;

public abstract class RowListBase {

    private final Context context;
    private final Host host;
    private List rows;

    public RowListBase(Context context, Host host) {
        this.context = context;
        this.host = host;
        // loadRows runs inside the constructor, before subclass fields are initialized, so
        // overrides must not depend on their own instance state.
        reloadRows();
    }

    protected void load() {
        bindRows();
        // Progress is hidden after binding even when showProgress was never called.
        host.setProgress(false);
    }

    public void bindRows() {
        // Fails with NullPointerException if loadRows returned null.
        Preconditions.checkNotNull(rows);
        for (Object obj : rows) {
            Row row = (Row) obj;
            if (row instanceof ItemRow) {
                bindItem(((ItemRow) row).getId(), (ItemRow) row);
            } else {
                bindRow(row);
            }
        }
    }

    protected void bindRow(Row row) {}

    protected abstract List loadRows();

    protected abstract void bindItem(int key, ItemRow itemRow);

    protected Context getContext() {
        return context;
    }

    protected NotesDatabase getTransport() {
        return host.getTransport();
    }

    protected String getString(int res) {
        return context.getString(res);
    }

    protected String getFormattedString(int res, Object... args) {
        return context.getString(res, args);
    }

    public List<Row> getRows() {
        return rows;
    }

    protected DisposableBag getToolbox() {
        return host.getToolbox();
    }

    protected void showProgress() {
        host.setProgress(true);
    }

    protected void hideProgress() {
        host.setProgress(false);
    }

    protected void requestReload() {
        host.register(this);
    }

    public void onResume() {}

    public void onPause() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    protected void queueCommand(AsyncTask backgroundTask) {
        host.queueCommand(backgroundTask);
    }

    protected void startActivity(Intent intent) {
        // Plain starts go through the context, while starts that return a result go through the
        // host.
        context.startActivity(intent);
    }

    protected void startActivityForResult(Intent intent, int code) {
        host.startActivityForResult(intent, code);
    }

    public void reloadRows() {
        rows = loadRows();
    }

    public interface Host {
        void startActivityForResult(Intent intent, int code);
        void setProgress(boolean visible);
        DisposableBag getToolbox();
        NotesDatabase getTransport();
        void queueCommand(AsyncTask backgroundTask);
        void register(RowListBase itemList);
    }
}
