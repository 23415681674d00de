/*
 * Turns a Snapshot into a zip archive, either by zipping its whole directory (CLONE) or by
 * building a reduced manifest that holds only the selected notes and folders (SELECTIVE). For a
 * selective snapshot, selectEntries expands chosen folders through collectDescendants,
 * partitionEntries merges each entry into a fresh manifest database in a staging directory via
 * mergeNote, and buildZipEntries packs that manifest, a snapshot.json metadata file and the
 * surviving note files. Every outcome is reported as a Result rather than an exception.
 */
package com.selrovia.writenow.data.snapshot;

import static com.google.common.base.Preconditions.checkNotNull;

import app.camera.CameraSession;
import app.file.FileUtils;
import app.log.Logger;
import app.manifest.ManifestDatabaseManager;
import app.manifest.ManifestDatabaseMerger;
import app.model.Attachment;
import app.model.Note;
import app.snapshot.SnapshotMetadata;
import app.stage.Stage;
import app.stage.StageManager;

import com.selrovia.writenow.data.AppStoragePaths;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import android.content.Context;
import android.util.LongSparseArray;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

/** Responsible for creating and writing snapshots to disk. */
public class SnapshotCreator {
    private static final String TAG = "SnapshotCreator";

    private final Context context;

    private SnapshotCreator(Context context) {
        this.context = checkNotNull(context);
    }

    public static SnapshotCreator create(Context context) {
        return new SnapshotCreator(context);
    }

    /**
     * Collects the selected entries, expanding each selected folder with all of its descendants.
     */
    private Set selectEntries(Snapshot snapshot, ManifestDatabaseManager manager) {
        // Note objects are kept as given, Note objects of type 1 are kept, and those of
        // type 2 are kept together with all their descendants; any other object or entry type is
        // dropped. A folder is added before its descendants, and the set iterates in insertion
        // order, so later processing meets a folder before its contents.
        ImmutableSet.Builder entries = ImmutableSet.builder();
        for (Object obj : snapshot.getEntries()) {
            if (obj instanceof Attachment) {
                entries.add(obj);
            } else if (obj instanceof Note) {
                Note directoryEntry = (Note) obj;
                switch (directoryEntry.getType()) {
                    case 1: // note
                        entries.add(directoryEntry);
                        break;
                    case 2: // folder
                        entries.add(directoryEntry);
                        entries.addAll(collectDescendants(directoryEntry, manager));
                        break;
                }
            }
        }
        return entries.build();
    }

    /** Writes the snapshot as an archive to the given stream. */
    public Result write(Snapshot snapshot, OutputStream stream) {
        // Dispatches on the type fixed at construction; UNKNOWN is only the fall-through after the
        // switch.
        switch (snapshot.getType()) {
            case CLONE: return writeCloneSnapshot(snapshot, stream);
            case SELECTIVE: return writeSelectiveSnapshot(snapshot, stream);
        }
        return Result.UNKNOWN;
    }

    private Result writeCloneSnapshot(Snapshot snapshot, OutputStream stream) {
        // A missing manifest, or a directory in its place, rejects the source before anything is
        // written.
        if (hasNoManifest(snapshot))
            return Result.INVALID_SOURCE;

        CameraSession.begin();

        // The metadata is written into the snapshot directory itself so writeDirectory packs it as
        // snapshot.json, the path SnapshotReader.validate requires; the finally block removes it
        // again whether zipping succeeds or throws.
        File tempMetadataFile = new File(snapshot.getDirectory(), "snapshot.json");
        if (!SnapshotMetadata.save(context, tempMetadataFile, snapshot)) {
            Logger.info(TAG, "Failed to create snapshot metadata file");
            CameraSession.end();
            return Result.OUTPUT_FAILED;
        }

        try {
            ZipUtil.pack(snapshot.getDirectory(), stream);
        }
        catch (Exception ex) {
            CameraSession.end();
            return Result.OUTPUT_FAILED;
        }
        finally {
            FileUtils.deleteQuietly(tempMetadataFile);
        }

        CameraSession.end();

        return Result.SUCCESS;
    }

    private File createSnapshotFile(Snapshot snapshot) {
        // Returns null instead of throwing when the snapshots directory or the file cannot be
        // created; writeToFile turns that null into INVALID_TARGET.
        File snapshotsDirectory = null;
        try {
            snapshotsDirectory = FileUtils.ensureDirectory(
                AppStoragePaths.getSnapshotsDir(context));
        } catch (IOException ex) {
            Logger.error(TAG, "Unable to create snapshot directory", ex);
            return null;
        }

        // The name depends only on the timestamp through getDisplayName, not on the nonce.
        String filename = FileUtils.addExtension(snapshot.getDisplayName(), "snapshot");
        File snapshotFile = new File(snapshotsDirectory, filename);
        try {
            FileUtils.ensureFile(snapshotFile);
        } catch (IOException ex) {
            Logger.error(TAG, "Unable to create snapshot file", ex);
            return null;
        }

        return snapshotFile;
    }

    public Pair writeToFile(Snapshot snapshot) {
        File snapshotFile = createSnapshotFile(snapshot);
        if (snapshotFile == null)
            return new Pair<>(Result.INVALID_TARGET, null);

        // The file is paired with the result even when write reports a failure, so callers must
        // check the Result; an IOException from opening or closing the stream yields
        // INVALID_TARGET with no file.
        try (OutputStream stream = new FileOutputStream(snapshotFile)) {
            Result result = write(snapshot, stream);
            return new Pair<>(result, snapshotFile);
        } catch (IOException ex) {
            return new Pair<>(Result.INVALID_TARGET, null);
        }
    }

    private Result writeSelectiveSnapshot(Snapshot snapshot, OutputStream stream) {
        if (hasNoManifest(snapshot))
            return Result.INVALID_SOURCE;

        // The stage supplies a scratch directory for the temporary manifest and metadata, and is
        // handed back to StageManager in the finally block once archiving ends.
        StageManager manager = StageManager.getInstance(context);
        Stage stage = manager.createStage();
        if (stage == null) {
            Logger.info(TAG, "Failed to obtain stage to perform selection snapshot");
            return Result.INVALID_TARGET;
        }
        File stageDir = stage.getFile();

        CameraSession.begin();

        File tempManifestFile = new File(stageDir, "manifest/manifest.db");
        ManifestDatabaseManager temporaryManager = new ManifestDatabaseManager(context, tempManifestFile);
        ManifestDatabaseManager snapshotManager  = new ManifestDatabaseManager(context, getManifestFile(snapshot));

        // Selection must precede partitioning, since only the expanded selection is merged; both
        // managers are closed before the temporary manifest file is read into the archive.
        Set entries = selectEntries(snapshot, snapshotManager);
        MergeResult mergeResult = partitionEntries(snapshot, snapshotManager, temporaryManager, entries);
        snapshotManager.close();
        temporaryManager.close();

        // EMPTY depends on the expanded selection, not on what merged, so a selection whose every
        // entry was skipped still produces an archive and SUCCESS_WITH_SKIPPED.
        if (entries.isEmpty()) {
            manager.finishStage(stage);
            CameraSession.end();
            return Result.EMPTY;
        }

        File tempMetadataFile = new File(stageDir, "snapshot.json");
        if (!SnapshotMetadata.save(context, tempMetadataFile, snapshot)) {
            Logger.info(TAG, "Failed to create snapshot metadata file");
            manager.finishStage(stage);
            CameraSession.end();
            return Result.OUTPUT_FAILED;
        }

        try {
            ZipEntrySource[] archiveEntries = buildZipEntries(
                tempManifestFile, tempMetadataFile, MergeResult.getFiles(mergeResult));
            ZipUtil.pack(archiveEntries, stream);
        }
        catch (Exception ex) {
            Logger.error(TAG, "Failed to create snapshot", ex);
            CameraSession.end();
            return Result.OUTPUT_FAILED;
        }
        finally {
            StageManager.getInstance(context).finishStage(stage);
        }

        CameraSession.end();

        // Skipped entries do not fail the write; their files are just absent from the archive, and
        // this status tells the caller so.
        if (MergeResult.getSkipped(mergeResult).size() > 0) {
            return Result.SUCCESS_WITH_SKIPPED;
        }

        return Result.SUCCESS;
    }

    private static ZipEntrySource[] buildZipEntries(File tempManifestFile, File tempMetadataFile, List notes) {
        // Two fixed slots for the manifest and metadata plus one per note file, so three merged
        // notes give five entries. The paths match what SnapshotReader.validate expects, and notes
        // sit flat at the archive root by file name.
        ZipEntrySource[] entries = new ZipEntrySource[2 + notes.size()];
        int i = 0;
        entries[i++] = new FileSource("manifest/manifest.db", tempManifestFile);
        entries[i++] = new FileSource("snapshot.json", tempMetadataFile);
        for (Object n : notes) {
            File file = (File) n;
            entries[i++] = new FileSource(file.getName(), file);
        }
        return entries;
    }

    /**
     * Looks the note up by identifier in the source manifest; a missing row, a missing note file
     * in the snapshot directory or a failed merge each return null, which partitionEntries records
     * as skipped.
     */
    private File mergeNote(
        Snapshot snapshot,
        ManifestDatabaseManager snapshotManager,
        ManifestDatabaseManager tempManager,
        LongSparseArray rootIdMap,
        String filename) {
        Attachment NoteEntity = snapshotManager.getNoteTable().getNote(filename);
        if (NoteEntity == null) {
            Logger.info(TAG, "Merge note " + filename + ", source NoteEntity not found");
            return null;
        }

        File noteFile = new File(snapshot.getDirectory(), NoteEntity.getFileName());
        if (!noteFile.exists()) {
            Logger.info(TAG, "Merge note " + filename + ", source file not valid");
            return null;
        }

        if (!ManifestDatabaseMerger.mergeNote(snapshotManager, tempManager, rootIdMap, filename)) {
            return null;
        }

        return noteFile;
    }

    private static File getManifestFile(Snapshot snapshot) {
        return new File(snapshot.getDirectory(), "manifest/manifest.db");
    }

    private static boolean hasNoManifest(Snapshot snapshot) {
        File manifest = getManifestFile(snapshot);
        // Existence alone is not enough: a directory at the manifest path also counts as no
        // manifest.
        return !manifest.exists() || !manifest.isFile();
    }

    public enum Result {
        SUCCESS,
        SUCCESS_WITH_SKIPPED,
        /** Success but no notes or folders were selected */
        EMPTY,
        /** The source snapshot is invalid, cannot find needed files */
        INVALID_SOURCE,
        /** Failed to create or open the target file */
        INVALID_TARGET,
        /** An error occurred while writing to the target file */
        OUTPUT_FAILED,
        UNKNOWN
    }

    private MergeResult partitionEntries(
        Snapshot snapshot,
        ManifestDatabaseManager snapshotManager,
        ManifestDatabaseManager tempManager,
        Set entries) {
        ImmutableList.Builder files = ImmutableList.builder();
        ImmutableSet.Builder skipped = ImmutableSet.builder();
        // One root id map per snapshot is shared by every note and folder merge below; entries
        // arrive in selection order, which places each folder before its contents.
        LongSparseArray rootIdMap = ManifestDatabaseMerger.createRootIdMap();
        for (Object obj : entries) {
            if (obj instanceof Attachment) {
                Attachment NoteEntity = (Attachment) obj;
                // A Note is merged by its identifier, whereas a Note note below is
                // merged by its name; both reach mergeNote's identifier lookup.
                File file = mergeNote(snapshot, snapshotManager, tempManager, rootIdMap, NoteEntity.getNoteId());
                if (file == null) {
                    skipped.add(obj);
                } else {
                    files.add(file);
                }
            } else if (obj instanceof Note) {
                Note directoryEntry = (Note) obj;
                switch (directoryEntry.getType()) {
                    case 1: // note
                        File file = mergeNote(snapshot, snapshotManager, tempManager, rootIdMap, directoryEntry.getLabel());
                        if (file == null) {
                            skipped.add(directoryEntry);
                        } else {
                            files.add(file);
                        }
                        break;
                    case 2: // folder
                        // A folder merge adds no file to the archive; only its failure is
                        // recorded.
                        if (!ManifestDatabaseMerger.mergeFolder(snapshotManager, tempManager, rootIdMap, directoryEntry.getId())) {
                            skipped.add(directoryEntry);
                        }
                        break;
                }
            }
        }
        return new MergeResult(files.build(), skipped.build());
    }

    private Set collectDescendants(Note directoryEntry, ManifestDatabaseManager manager) {
        ImmutableSet.Builder entries = ImmutableSet.builder();
        // Walks depth-first with an explicit stack instead of recursion and leaves out the
        // starting folder, which selectEntries adds. For folder A holding note n and subfolder B
        // with note m, the result is n, B and m; a null child list counts as no children.
        Stack stack = new Stack();
        stack.push(directoryEntry);
        while (!stack.empty()) {
            Note current = (Note) stack.pop();
            List children = manager.getChildEntries(current.getId(), 3, false, false);
            if (children != null) {
                for (Note child : (List<Note>) children) {
                    switch (child.getType()) {
                        case 1: // note
                            entries.add(child);
                            break;
                        case 2: // folder
                            entries.add(child);
                            stack.push(child);
                            break;
                    }
                }
            }
        }
        return entries.build();
    }

    private static class MergeResult {
        private final List files;
        private final Set skipped;

        private MergeResult(List files, Set skipped) {
            this.files = files;
            this.skipped = skipped;
        }

        static Set getSkipped(MergeResult result) {
            return result.skipped;
        }

        static List getFiles(MergeResult result) {
            return result.files;
        }
    }
}
