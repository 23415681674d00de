/*
 * A snapshot that SnapshotCreator writes of a folder and its note is read back by SnapshotReader
 * and merged into another storage: the folder, the note's record and its archive arrive there.
 * Restoring a snapshot in place replaces app storage, and the manifest then lists what it holds.
 * An empty snapshot ends its camera session, so exports are not refused afterwards.
 */
package com.selrovia.writenow.data.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import app.camera.CameraSession;
import app.manifest.ManifestDatabaseManager;
import app.model.Attachment;
import app.model.Note;

import com.selrovia.writenow.data.AppStoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnapshotRoundTripTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void snapshotOfAFolderIsMergedIntoAnotherStorage() throws Exception {
        ManifestDatabaseManager manifest = new ManifestDatabaseManager(context);
        long folderId = manifest.getDirectoryTable().upsertEntry(
                Note.newBuilder().setParentId(0L).setType(2).setLabel("Lists").build());
        manifest.getNoteTable().upsertNote(Attachment.newBuilder().setNoteId("note-a")
                .setFileName("note-a.wnx").setTitle("Groceries").setSearchText("milk").build());
        manifest.getDirectoryTable().upsertNote("note-a", folderId);
        try (FileOutputStream out = new FileOutputStream(new File(AppStoragePaths.getNotesDir(context), "note-a.wnx"))) {
            out.write(new byte[] {1, 2, 3});
        }

        Snapshot snapshot = Snapshot.builderFor(context)
                .entries(manifest.getChildEntries(0L, 3, false, false)).build();
        Pair<SnapshotCreator.Result, File> written = SnapshotCreator.create(context).writeToFile(snapshot);
        assertEquals(SnapshotCreator.Result.SUCCESS, written.first);

        File target = new File(context.getFilesDir(), "other-device");
        ManifestDatabaseManager targetManifest = new ManifestDatabaseManager(context, new File(target, "manifest/manifest.db"));
        assertEquals(0, targetManifest.getChildEntries(0L, 2, false, false).size());
        SnapshotReader reader = SnapshotReader.create(context);
        try (InputStream in = new FileInputStream(written.second)) {
            assertEquals(SnapshotReader.Result.SUCCESS, reader.open(in));
        }
        assertTrue(reader.mergeInto(target));
        reader.release();

        List<Note> root = targetManifest.getChildEntries(0L, 2, false, false);
        assertEquals(1, root.size());
        assertEquals("Lists", root.get(0).getLabel());
        List<Note> notes = targetManifest.getChildEntries(root.get(0).getId(), 2, false, false);
        assertEquals(1, notes.size());
        assertNotNull(notes.get(0).getAttachment());
        assertEquals("Groceries", notes.get(0).getAttachment().getTitle());
        assertTrue(new File(target, "note-a.wnx").isFile());
    }

    @Test
    public void restoreReplacesAppStorage() throws Exception {
        ManifestDatabaseManager manifest = new ManifestDatabaseManager(context);
        manifest.getDirectoryTable().upsertEntry(
                Note.newBuilder().setParentId(0L).setType(2).setLabel("Kept").build());
        Pair<SnapshotCreator.Result, File> written = SnapshotCreator.create(context).writeToFile(
                Snapshot.builderFor(context).entries(manifest.getChildEntries(0L, 3, false, false)).build());
        manifest.getDirectoryTable().upsertEntry(
                Note.newBuilder().setParentId(0L).setType(2).setLabel("Later").build());

        SnapshotReader reader = SnapshotReader.create(context);
        try (InputStream in = new FileInputStream(written.second)) {
            assertEquals(SnapshotReader.Result.SUCCESS, reader.open(in));
        }
        assertTrue(reader.commit());
        reader.release();

        List<Note> root = new ManifestDatabaseManager(context).getChildEntries(0L, 2, false, false);
        assertEquals(1, root.size());
        assertEquals("Kept", root.get(0).getLabel());
    }

    @Test
    public void emptySnapshotEndsItsCameraSession() {
        new ManifestDatabaseManager(context).getDirectoryTable().upsertEntry(
                Note.newBuilder().setParentId(0L).setType(2).setLabel("Lists").build());

        assertEquals(SnapshotCreator.Result.EMPTY, SnapshotCreator.create(context)
                .write(Snapshot.builderFor(context).build(), new ByteArrayOutputStream()));
        assertFalse(CameraSession.isActive(context));
    }
}
