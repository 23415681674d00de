/*
 * The notes manifest: both database layers open files/notes/manifest/manifest.db on one schema, so
 * what one layer writes the other lists.
 */
package app.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.model.Attachment;
import app.model.Note;
import app.notes.db.NotesDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bothLayersShareOneSchema() {
        ManifestDatabaseManager manifest = new ManifestDatabaseManager(context);
        long folderId = manifest.getDirectoryTable().upsertEntry(
                Note.newBuilder().setParentId(0L).setType(2).setLabel("Lists").build());
        assertTrue(manifest.getNoteTable().upsertNote(Attachment.newBuilder().setNoteId("note-a")
                .setFileName("note-a.wnx").setTitle("Groceries").setSearchText("milk bread").build()));
        assertTrue(manifest.getDirectoryTable().upsertNote("note-a", folderId));

        NotesDatabase notes = new NotesDatabase(context);
        List<Note> children = notes.listFolderChildren(folderId, 2, false, false);
        assertEquals(1, children.size());
        assertEquals("note-a", children.get(0).getLabel());
        assertEquals("Groceries", children.get(0).getAttachment().getTitle());

        List<Note> root = manifest.getChildEntries(0L, 2, false, false);
        assertEquals(1, root.size());
        assertEquals("Lists", root.get(0).getLabel());
    }
}
