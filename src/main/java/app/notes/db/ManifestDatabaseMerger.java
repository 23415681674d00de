package app.notes.db;

import android.util.LongSparseArray;
import android.util.Pair;

import java.util.Stack;

import app.model.Attachment;
import app.model.Note;
import app.telemetry.CrashLog;

/** Merges notes and folders from a source manifest database into a target manifest database. */
public abstract class ManifestDatabaseMerger {

    /** An index of NoteEntity and DirectoryEntity IDs. */
    // This is a map of source ID to target ID
    public static LongSparseArray createInitialIdMap() {
        // Source IDs 0 and 1 map to themselves so the two fixed top-level entries are never
        // copied; a lookup of either always resolves and stops the parent walk there.
        LongSparseArray map = new LongSparseArray();
        map.put(0L, 0L);
        map.put(1L, 1L);
        return map;
    }

    /**
     * Returns the unmapped source folders from the note's parent upward, parent on the bottom and
     * the outermost unmapped folder on top, paired with the target ID under which the top one must
     * go; null if any source folder in the chain is missing.
     */
    private static Pair findMissingParents(
            NotesDatabase sourceDb, Note noteFolderEntity,
            LongSparseArray idMap) {
        // Find the source chain of directories from the note's parent directory
        // to the first mapped, i.e. already copied directory.
        long initialSourceParentId = noteFolderEntity.getParentId();
        Note srcParentDirEntity = sourceDb.getManifestTable().findById(initialSourceParentId);
        if (srcParentDirEntity == null) {
            CrashLog.log("ManifestDatabaseMerger","Initial source parent folder not found");
            return null;
        }
        Stack srcParentDirsToRoot = new Stack();
        srcParentDirsToRoot.push(srcParentDirEntity);
        long targetParentId;
        for (;;) {
            // A root stops the walk with target parent 0; the root itself stays on the stack and
            // mergeParentFolders skips it when popping.
            if (DirectoryTable.isRoot(((Note) srcParentDirsToRoot.peek()).getId())) {
                targetParentId = 0;
                break;
            }
            srcParentDirEntity = sourceDb.getManifestTable().findById(
                    ((Note) srcParentDirsToRoot.peek()).getParentId());
            if (srcParentDirEntity == null) {
                // Source parent folder not found.
                CrashLog.log("ManifestDatabaseMerger", "Source parent folder not found");
                return null;
            }
            // Any already mapped ancestor ends the walk, so folders copied by an earlier call are
            // reused instead of duplicated.
            Long existingDstParentId = (Long) idMap.get(srcParentDirEntity.getId());
            if (existingDstParentId != null) {
                // Parent folder exists, no need to copy further up
                targetParentId = existingDstParentId;
                break;
            }
            // Pushing upward means popping later yields the outermost folder first, so each parent
            // exists in the target before its child is inserted.
            srcParentDirsToRoot.push(srcParentDirEntity);
        }
        return new Pair(srcParentDirsToRoot, targetParentId);
    }

    private static boolean isMapped(long srcParentId, LongSparseArray idMap) {
        return (idMap.get(srcParentId) != null);
    }

    /**
     * Merges the given source folder into the target.
     * @returns false if there was a problem merging the folder
     */
    public static boolean mergeFolder(
            NotesDatabase sourceDb,
            NotesDatabase targetDb,
            LongSparseArray idMap,
            long initialSrcFolderId) {
        // An already mapped folder counts as merged, so calling this twice for one folder inserts
        // it only once.
        if (isMapped(initialSrcFolderId, idMap)) return true;
        // Find the source folder
        Note sourceFolderEntity = sourceDb.getManifestTable().findById(initialSrcFolderId);
        if (sourceFolderEntity == null) {
            CrashLog.log("ManifestDatabaseMerger", "Merge folder " + initialSrcFolderId
                    + ", unable to fetch source folder");
            return false;
        }
        // Every ancestor must be mapped before this folder can be inserted, because the insert
        // needs the target ID of its parent.
        if (!mergeParentFolders(sourceDb, targetDb, idMap, sourceFolderEntity)) {
            CrashLog.log("ManifestDatabaseMerger", "Merge folder " + initialSrcFolderId
                    + ", unable to merge folders");
            // Unable to merge entities required to get an ID for the target parent folder
            return false;
        }
        Long targetParentFolderId = (Long) idMap.get(sourceFolderEntity.getParentId());
        if (targetParentFolderId == null) {
            // This should never be true due to how mergeParentFolders() operates
            CrashLog.log("ManifestDatabaseMerger", "Merge folder " + initialSrcFolderId
                    + ", merge did not make parent folder");
            return false;
        }
        // Insert into target database
        long targetFolderId = targetDb.getManifestTable().insert(
                Note.newBuilder()
                        .setParentId(targetParentFolderId)
                        .setLabel(sourceFolderEntity.getLabel())
                        .setType(2)
                        .build());
        // The manifest insert reports failure as -1; the map is written only after a real ID comes
        // back, so a failed folder is retried by the next call.
        if (targetFolderId == -1L) {
            // Failed to insert the folder
            CrashLog.log("ManifestDatabaseMerger", "Merge folder " + initialSrcFolderId
                    + ", failed to insert folder to target");
            return false;
        }
        idMap.put(sourceFolderEntity.getId(), targetFolderId);
        return true;
    }

    /**
     * Merges the given source note into the target.
     * @returns false if there was a problem merging the note
     */
    public static boolean mergeNote(
            NotesDatabase sourceDb,
            NotesDatabase targetDb,
            LongSparseArray idMap,
            String initialNoteId) {
        // Looks the note up by its string ID; its manifest entry is then found by that same ID,
        // not by a numeric ID.
        Attachment srcNote = sourceDb.getNotesTable().getNote(initialNoteId);
        if (srcNote == null) {
            CrashLog.log("ManifestDatabaseMerger", "Merge note " + initialNoteId
                    + ", source NoteEntity not found");
            return false;
        }
        Note srcNoteFolderEntity = sourceDb.getManifestTable().findByName(srcNote.getNoteId());
        if (srcNoteFolderEntity == null) {
            CrashLog.log("ManifestDatabaseMerger", "Merge note " + initialNoteId
                    + ", source DirectoryEntity not found");
            return false;
        }
        // Insert NoteEntity into note table
        if (!targetDb.getNotesTable().upsertNote(srcNote)) {
            CrashLog.log("ManifestDatabaseMerger", "Merge note " + initialNoteId
                    + ", unable to upsert to notes table");
            return false;
        }
        // Merge parent folders, ensuring we have a parent ID.
        if (!mergeParentFolders(sourceDb, targetDb, idMap, srcNoteFolderEntity)) {
            // Unable to merge entities required to get an ID for the target parent folder
            CrashLog.log("ManifestDatabaseMerger", "Merge note " + initialNoteId
                    + ", unable to merge folders");
            return false;
        }
        Long targetParentId = (Long) idMap.get(srcNoteFolderEntity.getParentId());
        if (targetParentId == null) {
            // This should never be true due to how mergeParentFolders() operates
            CrashLog.log("ManifestDatabaseMerger", "Merge note " + initialNoteId
                    + ", target parent was not merged");
            return false;
        }
        // Insert the NoteEntity -> DirectoryEntity mapping into the directory table
        if (!targetDb.getManifestTable().updateParent(srcNote.getNoteId(), targetParentId)) {
            CrashLog.log("ManifestDatabaseMerger", "Merge note " + initialNoteId
                    + ", unable to upsert to directory table");
            return false;
        }
        return true;
    }

    /**
     * Ensures the parent of the given entry has a target ID in the map, creating any missing
     * ancestor folders in the target; the entry itself is not inserted.
     */
    private static boolean mergeParentFolders(
            NotesDatabase sourceDb, NotesDatabase targetDb, LongSparseArray idMap,
            Note noteDirectory) {
        if (isMapped(noteDirectory.getParentId(), idMap)) {
            return true;
        }
        Pair chainResult = findMissingParents(sourceDb, noteDirectory, idMap);
        if (chainResult == null) {
            // There was a problem when finding the parent folder chain
            return false;
        }

        Stack parentChain = (Stack) chainResult.first;
        long targetAncestorId = (long) chainResult.second;

        // Ancestor should be in targetDb
        Note targetAncestor = targetDb.getManifestTable().findById(targetAncestorId);
        if (targetAncestor == null) {
            // Unable to resolve parent dir entity
            CrashLog.log("ManifestDatabaseMerger", "Failed to resolve parent directory entity"
                    + " expected in target manifest");
            return false;
        }

        // Now walk down the chain from the ancestor, adding the target IDs to the index
        while (!parentChain.isEmpty()) {
            // Each folder created in the target becomes the parent of the next one down the chain.
            Note childDirectory = (Note) parentChain.pop();
            // Only a root can be popped as a root here, and it has no target copy; the target root
            // fetched above stays the parent.
            if (DirectoryTable.isRoot(childDirectory.getId())) {
                // Root folders are not copied
                continue;
            }
            // The inserted entry's newChildId becomes the parent ID of the next popped folder.
            targetAncestor = Note.newBuilder()
                    .setParentId(targetAncestorId)
                    .setLabel(childDirectory.getLabel())
                    .setType(2)
                    .setTrashOriginId(0L)
                    .setTrashTimestamp(0L)
                    .build();
            long newChildId = targetDb.getManifestTable().insert(targetAncestor);
            if (newChildId == -1L) {
                // Unable to insert new folder into the target manifest
                CrashLog.log("ManifestDatabaseMerger", "Unable to create new folder in target "
                        + "manifest");
                return false;
            }
            // Mapping each folder as it is created lets a failure part way leave upper folders
            // mapped, so a retry resumes below them.
            idMap.put(childDirectory.getId(), newChildId);
            targetAncestorId = newChildId;
        }
        return true;
    }
}
