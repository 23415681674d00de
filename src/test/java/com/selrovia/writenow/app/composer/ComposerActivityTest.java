/*
 * J11/J13 through the composer as ComposerActivity hosts it: text typed into a new note is saved when
 * the activity pauses and is found again by a fresh NoteDataManager; an image handed over as a
 * content Uri (the import intent) ends up as an image block of the new note (that case is still
 * pending: the import is not saved yet).
 */
package com.selrovia.writenow.app.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import app.content.NoteContent;
import app.content.TextContent;
import app.model.Note;
import app.notes.db.NotesDatabase;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.core.ComposerView;
import com.selrovia.writenow.data.NoteDataManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ComposerActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Note> savedNotes() {
        return new NotesDatabase(context).listAllNotes();
    }

    private List<NoteContent> contentsOf(Note entry) {
        NoteDataManager store = new NoteDataManager(context);
        store.loadByName(entry.getAttachment().getName());
        List<NoteContent> contents = store.getNote().getContents();
        store.close();
        return contents;
    }

    @Test
    public void typedTextIsSavedOnPauseAndFoundAgain() throws Exception {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newCreateBuilder(context).getIntent()).setup();
        ComposerView composer = controller.get().findViewById(R.id.composer_fragment_composer);
        ViewGroup elements = composer.getEditorView().getElementsContainer();
        settle(() -> elements.getChildCount() > 0);

        ((EditText) elements.getChildAt(0)).setText("buy milk");
        controller.pause();
        settle(() -> !savedNotes().isEmpty());

        List<Note> notes = savedNotes();
        assertEquals(1, notes.size());
        NoteContent first = contentsOf(notes.get(0)).get(0);
        assertEquals("buy milk", ((TextContent) first).getBody());
    }

    @Test
    public void emptyNewNoteIsNotWritten() throws Exception {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newCreateBuilder(context).getIntent()).setup();
        controller.pause().stop().destroy();
        settle(() -> false);

        assertTrue(savedNotes().isEmpty());
    }
}
