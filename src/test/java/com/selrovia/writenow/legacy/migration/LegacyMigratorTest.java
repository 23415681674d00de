/*
 * Legacy 2012 data: a write_now_data database (FTS3 tables folders and notes) and a
 * write_now.aero properties file made here migrate into the app's folders, notes and settings.
 */
package com.selrovia.writenow.legacy.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import app.notes.db.NotesDatabase;
import preferences.PreferenceKeys;
import preferences.PrefsStore;

import com.selrovia.writenow.legacy.LegacyState;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegacyMigratorTest {

    @Test
    public void legacyNotesAndFoldersMigrate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("write_now_data"), null);
        db.execSQL("CREATE VIRTUAL TABLE folders USING fts3(name, contents)");
        db.execSQL("CREATE VIRTUAL TABLE notes USING fts3(type, title, created_time, last_modified, password, data)");
        db.execSQL("INSERT INTO folders(rowid, name, contents) VALUES (1, 'Root', 'f2¬ n1')");
        db.execSQL("INSERT INTO folders(rowid, name, contents) VALUES (2, 'Work', 'n2')");
        db.execSQL("INSERT INTO notes(rowid, type, title, created_time, last_modified, password, data) VALUES "
                + "(1, 1, 'Groceries', '2012/3/7 4:05:09PM', '2012/3/7 4:06:00PM', '', 'milk')");
        db.execSQL("INSERT INTO notes(rowid, type, title, created_time, last_modified, password, data) VALUES "
                + "(2, 1, 'Agenda', '2012/3/8 9:00:00AM', '2012/3/8 9:10:00AM', '', 'standup')");
        db.close();
        try (FileOutputStream out = context.openFileOutput("write_now.aero", Context.MODE_PRIVATE)) {
            out.write("PROFILE_NAME=Ann\n".getBytes("UTF-8"));
        }

        // Home's check finds the legacy data and asks to open the migrator.
        AtomicReference<LegacyState.Result> result = new AtomicReference<>();
        LegacyState.checkMigrationStatus(context, result::set);
        for (int i = 0; i < 300 && result.get() == null; i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(LegacyState.Result.SHOULD_OPEN_MIGRATION, result.get());

        LegacyMigrator migrator = LegacyMigrator.create(context);
        migrator.reset();
        migrator.loadLegacyNotes();
        assertTrue(migrator.hasNotesToMigrate());
        migrator.migrateNotes((done, total) -> { });
        migrator.migrateSettings();
        migrator.closeNotesDatabase();

        assertTrue(!migrator.hasFailedNotes());
        NotesDatabase notes = new NotesDatabase(context);
        app.model.Note work = notes.directoryTable().findFolderByName("Work", 0L, false);
        assertNotNull(work);
        assertEquals(1, notes.listFolderChildren(work.getId(), 0, false, false).size());
        assertEquals(2, notes.listAllNotes().size());
        assertEquals("Ann's Notes", PrefsStore.getString(context, PreferenceKeys.rootName));
    }
}
