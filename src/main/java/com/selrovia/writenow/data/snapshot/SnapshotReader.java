/*
 * Loads a snapshot archive and applies it to storage. open obtains a staging directory, extracts
 * the archive into it and validates the manifest and snapshot.json, which sets opened and
 * metadata; commit then replaces app storage wholesale with the staged copy, while mergeInto folds
 * the staged manifest and note files into an existing directory. release returns the stage and
 * clears the open state, and the checkState guards reject commit, merging and getSnapshotDirectory
 * before a successful open.
 */
package com.selrovia.writenow.data.snapshot;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import app.camera.CameraSession;
import app.file.FileUtils;
import app.log.Logger;
import app.manifest.DirectoryTable;
import app.manifest.ManifestDatabaseManager;
import app.manifest.ManifestDatabaseMerger;
import app.model.Attachment;
import app.model.Note;
import app.snapshot.SnapshotMetadata;
import app.stage.Stage;
import app.stage.StageManager;

import com.selrovia.writenow.data.AppStoragePaths;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.content.Context;
import android.util.LongSparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import android.util.ArraySet;

import org.zeroturnaround.zip.ZipUtil;

public class SnapshotReader {
    private static final String TAG = "SnapshotReader";

    private final Context context;
    /**
     * Set by open and read by every later call; opened becomes true only when validate succeeds.
     */
    private Stage stage;
    private boolean opened;
    private SnapshotMetadata metadata;

    private SnapshotReader(Context context) {
        this.context = context;
    }

    /**
     * Walks the snapshot manifest depth-first from the root folder, merging each folder and each
     * note (by name) into the target manifest through one shared root id map. Note files are
     * gathered during the walk and moved only afterwards. Per-entry failures are logged and the
     * walk continues; false is returned only when either manifest file is missing.
     */
    private boolean mergeSnapshot(File snapshotDir, File targetDir) {
        File snapshotManifest = new File(snapshotDir, "manifest/manifest.db");
        File currentManifest  = new File(targetDir,   "manifest/manifest.db");
        if (!snapshotManifest.exists() || !currentManifest.exists()) {
            Logger.info(TAG, "Merge: Source or target manifest files do not exist");
            return false;
        }

        CameraSession.begin();

        ManifestDatabaseManager snapshotManager = new ManifestDatabaseManager(context, snapshotManifest);
        ManifestDatabaseManager currentManager = new ManifestDatabaseManager(context, currentManifest);

        Set failedEntries = new ArraySet();
        Set noteFiles = new ArraySet();
        LongSparseArray rootIdMap = ManifestDatabaseMerger.createRootIdMap();

        Stack stack = new Stack();
        stack.push(DirectoryTable.rootFolder);
        while(!stack.isEmpty()) {
            Note entry = (Note) stack.pop();
            switch (entry.getType()) {
                case 1: { // note
                    if (ManifestDatabaseMerger.mergeNote(
                        snapshotManager,
                        currentManager,
                        rootIdMap,
                        entry.getLabel())) {
                        Attachment note = entry.getAttachment();
                        if (note == null) {
                            Logger.info(TAG, "Merge: Note entity for " + entry.getLabel());
                            failedEntries.add(entry);
                        } else {
                            // The file name comes from the archive's own manifest, so the path is
                            // kept only if its canonical form lies strictly inside the snapshot
                            // directory; a name climbing out with .. is rejected.
                            File file = new File(snapshotDir, note.getFileName());
                            if (isWithin(snapshotDir, file)) {
                                noteFiles.add(file);
                            } else {
                                Logger.info(TAG, "Merge: Note file outside snapshot for " + entry.getLabel());
                                failedEntries.add(entry);
                            }
                        }
                    } else {
                        Logger.info(TAG, "Merge: Failed to merge note " + entry.getLabel());
                        failedEntries.add(entry);
                    }
                    break;
                }
                case 2: { // folder
                    if (!ManifestDatabaseMerger.mergeFolder(
                        snapshotManager,
                        currentManager,
                        rootIdMap,
                        entry.getId())) {
                        Logger.info(TAG, "Merge: Failed to merge folder " + entry.getLabel());
                        failedEntries.add(entry);
                    }
                    List children = snapshotManager.getChildEntries(
                        entry.getId(), 3, false, false);
                    if (children == null) {
                        Logger.info(TAG, "Merge: Failed to fetch children of " + entry.getLabel());
                    } else {
                        // Children are pushed after the folder's own merge, so a parent is merged
                        // before any of its contents.
                        stack.addAll(children);
                    }
                    break;
                }
            }
        }

        for (Object obj : noteFiles) {
            File file = (File) obj;
            try {
                // Each file keeps its name and lands flat in the target directory; a failed move
                // is logged and the loop continues.
                FileUtils.moveFile(file, new File(targetDir, file.getName()));
            } catch (IOException ex) {
                Logger.info(TAG, "Merge: Failed to copy over note file");
            }
        }

        snapshotManager.close();
        currentManager.close();

        CameraSession.end();

        return true;
    }

    public static SnapshotReader create(Context context) {
        return new SnapshotReader(context);
    }

    /**
     * Checks in order the manifest, the presence of snapshot.json, that it parses, and its client
     * version; the first failure decides the result. The floor is inclusive: 17 gives
     * CLIENT_VERSION_UNSUPPORTED, 18 passes. metadata stays set after a later failure, but opened
     * only becomes true on full success.
     */
    private Result validate(File snapshotDirectory) {
        File manifestFile = new File(snapshotDirectory, "manifest/manifest.db");
        if (!manifestFile.exists()) {
            Logger.info(TAG, "Validate failed, no manifest database found");
            return Result.INVALID_INPUT;
        }

        File snapshotMetaFile = new File(snapshotDirectory, "snapshot.json");
        if (!snapshotMetaFile.exists()) {
            Logger.info(TAG, "Validate failed, no snapshot metadata (snapshot.json) found");
            return Result.INVALID_INPUT;
        }

        metadata = SnapshotMetadata.fromFile(snapshotMetaFile);
        if (!metadata.isValid()) {
            Logger.info(TAG, "Validate failed, failed to parse snapshot metadata");
            return Result.INVALID_INPUT;
        }

        if (metadata.getClientVersion() < 18) {
            Logger.info(TAG, "Validate failed, client version too low, minimum is 18");
            return Result.CLIENT_VERSION_UNSUPPORTED;
        }

        opened = true;
        return Result.SUCCESS;
    }

    /**
     * Copies the staged snapshot to a separate named directory, removes snapshot.json from the
     * copy, deletes app storage and renames the copy into its place; copying first means app
     * storage is deleted only after the copy succeeded. Any IOException is reported to Crashlytics
     * and returns false.
     */
    public boolean commit() {
        checkState(isOpened());
        checkNotNull(metadata);

        File snapshotDir = getSnapshotDirectory();
        String tempName = FileUtils.joinWithDash("notes", metadata.getSnapshotId());
        // The snapshot id comes from the archive's metadata, so the name is checked to be a single
        // path component before use.
        if (!isSingleName(tempName)) {
            Logger.info(TAG, "Commit failed, snapshot id is not a valid directory name");
            return false;
        }
        File tempDir = AppStoragePaths.getInternalFile(context, tempName);

        try {
            FileUtils.copyFile(snapshotDir, tempDir);
            FileUtils.deleteRecursively(new File(tempDir, "snapshot.json"));
            FileUtils.deleteRecursively(AppStoragePaths.getNotesDir(context));
            FileUtils.renameFile(tempDir, AppStoragePaths.getNotesDir(context));
            // The manifest helper for that path still holds the deleted file open.
            new ManifestDatabaseManager(context).closeDatabase();
        }
        catch (IOException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }

        return true;
    }

    private static boolean isSingleName(String name) {
        return name != null
            && !name.isEmpty()
            && !name.equals(".")
            && !name.equals("..")
            && name.indexOf('/') < 0
            && name.indexOf('\\') < 0
            && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. The appended
     * separator excludes the base itself and stops a sibling such as /x/snap2/a counting as inside
     * /x/snap; an IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Works whether or not open succeeded; the stage is returned only if one was obtained.
     */
    public void release() {
        if (stage != null) {
            StageManager.getInstance(context).finishStage(stage);
        }
        opened = false;
        metadata = null;
    }

    public File getSnapshotDirectory() {
        checkState(isOpened());
        return checkNotNull(stage).getFile();
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean mergeInto(File dir) {
        checkState(isOpened());
        return mergeSnapshot(getSnapshotDirectory(), dir);
    }

    public boolean mergeIntoAppStorage() {
        return mergeInto(AppStoragePaths.getNotesDir(context));
    }

    /**
     * The stage is stored before extraction so release can hand it back even when extraction or
     * validation fails; a missing stage and a failed extraction both report INVALID_INPUT.
     */
    public Result open(InputStream inputStream) {
        StageManager manager = StageManager.getInstance(context);
        stage = manager.createStage();
        if (stage == null) {
            Logger.info(TAG, "Failed to obtain stage to open snapshot input stream");
            return Result.INVALID_INPUT;
        }
        try {
            ZipUtil.unpack(inputStream, stage.getFile());
        } catch (Exception ex) {
            Logger.error(TAG, "Error while opening input stream", ex);
            return Result.INVALID_INPUT;
        }
        return validate(stage.getFile());
    }

    public enum Result {
        SUCCESS,
        INVALID_INPUT,
        CLIENT_VERSION_UNSUPPORTED
    }
}
