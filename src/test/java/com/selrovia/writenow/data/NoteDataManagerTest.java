/*
 * The note store: a new note is written to the notes directory and the manifest, read back by id,
 * found by a prefix search, and trashed and restored through the manifest; an empty new note is
 * not written; a note in a trashed folder is trashed with it and comes back with it. A note with
 * an element of an unknown type loads only in part, and a folder browser asked for a folder that
 * is gone stays where it was.
 */
package com.selrovia.writenow.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.content.Note;
import app.content.TextContent;
import app.data.trash.EntryTrashHelper;
import app.explorer.FolderExplorer;
import app.notes.db.NotesDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tasks.DisposableBag;

@RunWith(RobolectricTestRunner.class)
public class NoteDataManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String createAndSave(String title, String body) {
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        Note note = store.getNote();
        note.setTitle(title);
        note.getContents().add(TextContent.of(body));
        assertTrue(store.save());
        String noteId = note.getNoteId();
        store.close();
        return noteId;
    }

    @Test
    public void savedNoteIsReloadedAndFoundByPrefix() {
        String noteId = createAndSave("Groceries", "milk and bread");

        NoteDataManager store = new NoteDataManager(context);
        assertEquals(NoteDataManager.OK, store.loadByName(noteId));
        assertEquals("Groceries", store.getNote().getTitle());
        assertEquals("milk and bread", store.getNote().getContents().get(0).getFullText());
        assertFalse(store.isUnsaved());
        store.close();

        NotesDatabase database = new NotesDatabase(context);
        assertEquals(1, database.noteTable().searchNotes("bre").size());
        assertEquals(0, database.noteTable().searchNotes("read").size());
    }

    @Test
    public void emptyNewNoteIsNotWritten() {
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        assertFalse(store.save());
        store.close();
        assertTrue(new NotesDatabase(context).listAllNotes().isEmpty());
    }

    @Test
    public void deletedNoteGoesToTrashAndIsRestored() {
        String noteId = createAndSave("Plans", "trip");

        NoteDataManager store = new NoteDataManager(context);
        assertEquals(NoteDataManager.OK, store.loadByName(noteId));
        assertTrue(store.trashAndClose());
        NotesDatabase database = new NotesDatabase(context);
        assertTrue(database.directoryTable().findNote(noteId).isTrashed());

        store = new NoteDataManager(context);
        assertEquals(NoteDataManager.OK, store.loadByName(noteId));
        assertTrue(store.moveToFolder(0L));
        assertFalse(database.directoryTable().findNote(noteId).isTrashed());
        store.close();
    }

    @Test
    public void noteInTrashedFolderIsTrashedAndRestoredWithIt() {
        NotesDatabase database = new NotesDatabase(context);
        long folderId = database.directoryTable().upsertFolder(app.model.Note.newBuilder()
                .setLabel("Trips").setParentId(0).setType(2).build());
        String noteId = createAndSave("Plans", "trip");
        assertTrue(database.directoryTable().moveByIdentifier(noteId, folderId));

        assertTrue(EntryTrashHelper.trashItem(database, database.directoryTable().findFolder(folderId)));
        assertTrue(database.directoryTable().findNote(noteId).isTrashed());

        assertEquals(0L, EntryTrashHelper.moveItem(database, database.directoryTable().findFolder(folderId), -1L));
        assertFalse(database.directoryTable().findNote(noteId).isTrashed());
        assertEquals(folderId, database.directoryTable().findNote(noteId).getParentId());
    }

    @Test
    public void noteWithAnUnknownElementTypeLoadsInPart() {
        Note note = new Note("partial", 12, context.getResources(), null);
        note.load("{\"minClientVersion\":12,\"title\":\"Trip\",\"created\":1,\"lastModified\":1,"
                + "\"content\":[{\"type\":\"video\"}]}");
        assertEquals(2, note.getLoadState());
    }

    @Test
    public void explorerStaysInItsFolderWhenAMissingFolderIsLoaded() throws InterruptedException {
        FolderExplorer explorer = new FolderExplorer(context, new DisposableBag());
        explorer.loadEntityById(4242L);
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(explorer.isAtRoot());
    }
}
