/*
 * The home screen's jobs from the program's start (MainApplication, then the launcher): the list
 * shows the stored folders and notes, the add button opens the composer, and a folder tap opens
 * the folder while Back returns to the parent.
 */
package com.selrovia.writenow.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.composer.ComposerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Attachment;
import app.model.Note;
import app.notes.db.NotesDatabase;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void storeFolderAndNotes() {
        Context context = RuntimeEnvironment.getApplication();
        NotesDatabase db = new NotesDatabase(context);
        long work = db.directoryTable().upsertFolder(Note.newBuilder().setLabel("Work").setParentId(0).setType(2).build());
        addNote(db, "note-1", "Shopping list", 0);
        addNote(db, "note-2", "Meeting notes", work);
    }

    private static void addNote(NotesDatabase db, String id, String title, long folder) {
        db.noteTable().upsertNote(Attachment.newBuilder().setNoteId(id).setFileName(id + ".wnx").setTitle(title).build());
        db.directoryTable().upsertNote(id, folder);
    }

    @Test
    public void startListsFoldersAndNotes() {
        HomeActivity home = start();
        settle(() -> rows(home).size() == 2);
        assertEquals(List.of("Work", "Shopping list"), rows(home));
    }

    @Test
    public void addButtonOpensComposer() {
        HomeActivity home = start();
        home.findViewById(R.id.home_fab).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void folderTapOpensItAndBackReturns() {
        HomeActivity home = start();
        settle(() -> rows(home).contains("Work"));
        row(home, "Work").performClick();
        settle(() -> rows(home).contains("Meeting notes"));
        assertEquals(List.of("Meeting notes"), rows(home));

        home.getOnBackPressedDispatcher().onBackPressed();
        settle(() -> rows(home).contains("Work"));
        assertTrue(rows(home).contains("Shopping list"));
    }

    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The home list's row titles, top to bottom. */
    private static List<String> rows(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.home_grid);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.home_row_title)).getText().toString());
        return titles;
    }

    private static View row(HomeActivity home, String title) {
        RecyclerView list = home.findViewById(R.id.home_grid);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.home_row_title)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Database work runs on background threads and reports to the main looper: wait for it. */
    private static void settle(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
