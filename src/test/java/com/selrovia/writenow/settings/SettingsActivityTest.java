/*
 * The settings screen as the program opens it: the groups are built by reflection and listed in
 * their order, and tapping a toggle row writes its preference and shows the new state; the Export
 * row shows its size, and "Wipe recovery keys", once confirmed, empties the key store.
 */
package com.selrovia.writenow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.data.encryption.EncryptionKeyStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
    }

    /** Binds the row at a position into a fresh view, as the list does when it scrolls to it. */
    private View bind(int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) bind(i).findViewById(R.id.s11_row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsTheGroupsInOrder() {
        List<String> titles = titles();
        int general = titles.indexOf(activity.getString(R.string.settings_general_section));
        int storage = titles.indexOf(activity.getString(R.string.title_storage));
        int security = titles.indexOf(activity.getString(R.string.title_security));
        int privacy = titles.indexOf(activity.getString(R.string.title_privacy));
        assertTrue(titles.toString(), general >= 0 && general < storage && storage < security && security < privacy);
    }

    /** The value at the end of a row, once the row's background task has answered. */
    private String valueOf(int position) throws InterruptedException {
        for (int i = 0; i < 500 && ((TextView) bind(position).findViewById(R.id.s11_row_value)).getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) bind(position).findViewById(R.id.s11_row_value)).getText().toString();
    }

    @Test
    public void exportRowShowsItsSizeOnAFreshInstall() throws InterruptedException {
        // No export has made the exports directory yet.
        assertEquals("0 B", valueOf(titles().indexOf(activity.getString(R.string.label_export))));
    }

    @Test
    public void toggleRowWritesItsPreference() {
        boolean before = PrefsStore.getBoolean(activity, PreferenceKeys.editorLinesEnabled);
        int position = titles().indexOf(activity.getString(R.string.settings_general_show_lines_title));

        bind(position).performClick();

        assertNotEquals(before, PrefsStore.getBoolean(activity, PreferenceKeys.editorLinesEnabled));
        Switch toggle = bind(position).findViewById(R.id.s11_row_toggle);
        assertEquals(!before, toggle.isChecked());
    }

    @Test
    public void wipeRowClearsTheStoredKeysOnOkay() throws InterruptedException {
        // Opening the key store creates its table; a key row is then written as a backup leaves it.
        EncryptionKeyStore.create(activity).deleteKey("note-1").commit();
        File file = new File(AppStoragePaths.getInternalFile(activity, "lockbox"), "lockbox.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO Secrets VALUES (?, ?, ?, ?, ?)",
                new Object[]{"note-1", "EncryptionKey", "alias-1", 0, "c2VjcmV0"});

        bind(titles().indexOf(activity.getString(R.string.label_wipe_encryption_keys))).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();

        for (int i = 0; i < 500 && DatabaseUtils.queryNumEntries(db, "Secrets") > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Secrets"));
        db.close();
    }
}
