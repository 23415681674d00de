/*
 * Copies folders and notes from a source manifest into a target manifest. It tracks an id map from
 * source folder ids to target folder ids, and callers are expected to reuse one map across calls,
 * seeded by createRootIdMap. Before a note or folder is copied, mergeFolderChain collects the
 * unmerged source ancestors with findSourceParentStack. It then recreates those ancestors from the
 * top down using upsertEntry, so a same-named folder under the same target parent is reused rather
 * than duplicated. Every failure is logged and reported as false, and rows already written stay in
 * place.
 */
package app.manifest;

import app.model.Attachment;
import app.model.Note;
import app.log.Logger;

import android.util.LongSparseArray;
import android.util.Pair;

import java.util.Stack;

public abstract class ManifestDatabaseMerger {
    /**
     * Both roots map to themselves, so entries directly under a root need no ancestor work, and
     * ancestor walks stop as soon as they reach one.
     */
    public static LongSparseArray<Long> createRootIdMap() {
        // Root folders
        LongSparseArray<Long> rootIds = new LongSparseArray<>();
        rootIds.put(0, 0L);
        rootIds.put(1, 1L);
        return rootIds;
    }

    // Returns pair, Pair<Stack<Note>, Long>
    // - Stack<Note> is a stack with first item being direct parent folder of source entity, namely "directoryEntry.parentId".
    // - Pair.second is the target parent id to map the last Note on the stack into.
    private static Pair<Stack<Note>,Long> findSourceParentStack(ManifestDatabaseManager sourceDatabase, Note sourceFolder, LongSparseArray<Long> idMap) {
        // The stack starts with the entry's direct parent. The loop then pushes ancestors until
        // one is found in idMap. Example: for a note in C, where C is in B, B is in A, A is in
        // root 0 and only 0 is mapped, the stack ends as [C, B, A] with A on top, and the target
        // parent is 0.
        Note parentFolder = sourceDatabase.getDirectoryTable().getFolderById(sourceFolder.getParentId());
        if (parentFolder == null) {
            Logger.log("ManifestDatabaseMerger", "Initial source parent folder not found");
            return null;
        }
        Stack<Note> parents = new Stack<>();
        parents.push(parentFolder);

        // Traverse up the chain until the first parent that is already merged (could be root (0))
        long targetParentId;
        while (true) {
            // If the top of the stack is a root, the target parent becomes 0, even when the root
            // on the stack is 1.
            if (DirectoryTable.isRootId(parents.peek().getId())) {
                targetParentId = 0L;
                break;
            }
            parentFolder = sourceDatabase.getDirectoryTable().getFolderById(parents.peek().getParentId());
            if (parentFolder == null) {
                // This aught not to occur, but if so, signal it
                Logger.log("ManifestDatabaseMerger", "Source parent folder not found");
                return null;
            }
            // Found?
            Long targetIdRef = idMap.get(parentFolder.getId());
            // The mapped ancestor is not pushed, because it already exists in the target. Its
            // target id becomes the parent of the topmost pushed folder.
            if (targetIdRef != null) {
                targetParentId = targetIdRef.longValue();
                break;
            }
            // Add to stack
            parents.push(parentFolder);
        }

        return new Pair<>(parents, targetParentId);
    }
    
    private static boolean isMerged(long folder, LongSparseArray<Long> idMap) {
        return idMap.get(folder) != null;
    }

    /**
     * Does nothing and returns true if this folder is already mapped. Otherwise it ensures the
     * ancestors exist, upserts the folder under its mapped parent, and records the folder's target
     * id. A later call for the same folder then returns at once.
     */
    public static boolean mergeFolder(ManifestDatabaseManager sourceDatabase, ManifestDatabaseManager targetDatabase, LongSparseArray<Long> idMap, long folder) {
        if (isMerged(folder, idMap))
            return true;

        Note folderEntry = sourceDatabase.getDirectoryTable().getFolderById(folder);
        if (folderEntry == null) {
            Logger.log("ManifestDatabaseMerger", "Merge folder " + folder + ", unable to fetch source folder");
            return false;
        }

        // Merge the folder chain leading up to this folder.
        if (!mergeFolderChain(sourceDatabase, targetDatabase, idMap, folderEntry)) {
            Logger.log("ManifestDatabaseMerger", "Merge folder " + folder + ", unable to merge folders");
            return false;
        }

        // Folder parent should be merged by now
        Long targetParentIdRef = idMap.get(folderEntry.getParentId());
        if (targetParentIdRef == null) {
            Logger.log("ManifestDatabaseMerger", "Merge folder " + folder + ", merge did not make parent folder");
            return false;
        }
        // Upsert folder
        long targetFolder = targetDatabase.getDirectoryTable().upsertEntry(Note.newBuilder()
                .setParentId(targetParentIdRef)
                .setLabel(folderEntry.getLabel())
                .setType(2)
                .build());
        if (targetFolder == -1L) {
            Logger.log("ManifestDatabaseMerger", "Merge folder " + folder + ", failed to insert folder to target");
            return false;
        }
        idMap.put(folderEntry.getId(), targetFolder);

        return true;
    }

    /**
     * The note-table upsert runs before the folder chain. If a later step fails, the note row
     * stays in the target while its directory row is missing.
     */
    public static boolean mergeNote(ManifestDatabaseManager sourceDatabase, ManifestDatabaseManager targetDatabase, LongSparseArray<Long> idMap, String noteIdentifier) {
        // Get the full entity
        Attachment note = sourceDatabase.getNoteTable().getNote(noteIdentifier);
        if (note == null) {
            Logger.log("ManifestDatabaseMerger", "Merge note " + noteIdentifier + ", source NoteEntity not found");
            return false;
        }
        Note noteEntry = sourceDatabase.getDirectoryTable().getNoteByIdentifier(note.getNoteId());
        if (noteEntry == null) {
            Logger.log("ManifestDatabaseMerger", "Merge note " + noteIdentifier + ", source DirectoryEntity not found");
            return false;
        }

        // Upsert note into the target notes table
        if (!targetDatabase.getNoteTable().upsertNote(note)) {
            Logger.log("ManifestDatabaseMerger", "Merge note " + noteIdentifier + ", unable to upsert to notes table");
            return false;
        }

        // Chain merge parents, return if failed
        if (!mergeFolderChain(sourceDatabase, targetDatabase, idMap, noteEntry)) {
            Logger.log("ManifestDatabaseMerger", "Merge note " + noteIdentifier + ", unable to merge folders");
            return false;
        }
        // Parent folder should have been added by the chain merge.
        Long targetParentIdRef = idMap.get(noteEntry.getParentId());
        if (targetParentIdRef == null) {
            Logger.log("ManifestDatabaseMerger", "Merge note " + noteIdentifier + ", target parent was not merged");
            return false;
        }
        // Upsert note into the target directory table
        if (!targetDatabase.getDirectoryTable().upsertNote(note.getNoteId(), targetParentIdRef)) {
            Logger.log("ManifestDatabaseMerger", "Merge note " + noteIdentifier + ", unable to upsert to directory table");
            return false;
        }

        return true;
    }
    
    /**
     * Returns true at once when the entry's direct parent is already mapped. Every folder created
     * here is added to idMap, so the caller can read the parent's target id afterwards.
     */
    private static boolean mergeFolderChain(ManifestDatabaseManager sourceDatabase, ManifestDatabaseManager targetDatabase, LongSparseArray<Long> idMap, Note sourceEntity) {
        if (isMerged(sourceEntity.getParentId(), idMap))
            return true;
        Pair<Stack<Note>,Long> pair = findSourceParentStack(sourceDatabase, sourceEntity, idMap);
        if (pair == null)
            return false;
        Stack<Note> parents = pair.first;
        long targetEntityParentId = pair.second.longValue();
        // The starting target parent must exist in the target. The root ids always resolve because
        // getFolderById returns the static root entries for them.
        Note lastTargetFolder = targetDatabase.getDirectoryTable().getFolderById(targetEntityParentId);
        if (lastTargetFolder == null) {
            Logger.log("ManifestDatabaseMerger", "Failed to resolve parent directory entity expected in target manifest");
            return false;
        }
        
        // Work from the topmost unmerged ancestor (top of stack) down to the direct parent of the source entity.
        while (!parents.isEmpty()) {
            // Pops from the topmost unmerged ancestor down to the direct parent. A root id is
            // skipped because it is never created.
            Note parentEntry = parents.pop();
            if (DirectoryTable.isRootId(parentEntry.getId()))
                continue;
            
            // Ensure that the parent folder exists in target manifest database
            lastTargetFolder = Note.newBuilder()
                .setParentId(targetEntityParentId)
                .setLabel(parentEntry.getLabel())
                .setType(2)
                .setTrashTimestamp(0L)
                .setTrashOriginId(0L)
                .build();
            long newTargetEntityParentId = targetDatabase.getDirectoryTable().upsertEntry(lastTargetFolder);
            if (newTargetEntityParentId == -1L) {
                Logger.log("ManifestDatabaseMerger", "Unable to create new folder in target manifest");
                return false;
            }
            // The new id is recorded and becomes the parent for the next popped folder, which
            // builds the chain one level deeper on each pass.
            idMap.put(parentEntry.getId(), newTargetEntityParentId);
            targetEntityParentId = newTargetEntityParentId;
        }

        return true;
    }
}
