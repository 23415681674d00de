package app.data.trash;

import android.content.Context;

import app.model.Attachment;
import app.model.Note;
import app.model.Typed;
import app.notes.db.DirectoryTable;
import app.notes.db.NotesDatabase;
import app.file.FileUtils;

import com.selrovia.writenow.data.EntityActionBroadcast;
import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.data.encryption.EncryptionKeyStore;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/** Helpers for trashing, deleting and moving notes, folders and attachments. */
public abstract class EntryTrashHelper {

    private static boolean isActive(NotesDatabase notesDb, long id) {
        Note note = notesDb.directoryTable().findFolder(id);
        return note != null && !note.isTrashed();
    }

    /**
     * Deleting the root node removes every folder and document beneath it.
     */
    public static boolean emptyTrash(Context context, NotesDatabase notesDb) {
        return deleteItem(context, notesDb, DirectoryTable.trashFolder);
    }

    private static boolean setNodeTrashed(NotesDatabase notesDb, Note note, boolean trashed) {
        return trashed ? notesDb.directoryTable().moveToTrash(note, true) : notesDb.directoryTable().restoreFromTrash(note, -1L);
    }

    private static boolean setTrashed(NotesDatabase notesDb, String name, boolean trashed) {
        return trashed ? notesDb.directoryTable().moveToTrashByIdentifier(name, true)
                : notesDb.directoryTable().restoreFromTrash(notesDb.directoryTable().findNote(name), -1L);
    }

    private static Note findNode(NotesDatabase notesDb, Attachment attachment) {
        return notesDb.directoryTable().findNote(attachment.getNoteId());
    }

    /**
     * The value -1 means no id was resolved, so the fallback is used.
     */
    private static long resolveId(long fallbackId, long resolvedId) {
        return resolvedId != -1 ? resolvedId : fallbackId;
    }

    public static boolean trashByName(NotesDatabase notesDb, String name, boolean trashed) {
        if (setTrashed(notesDb, name, trashed)) {
            EntityActionBroadcast.broadcastNoteAction(notesDb.getContext(), EntityActionBroadcast.Action.TRASHED, name);
            return true;
        }
        return false;
    }

    /**
     * Marks a note, folder (with its contents) or attachment as trashed.
     *
     * @param item the note, folder or attachment
     * @return {@code true} if the operation completed without errors
     */
    public static boolean trashItem(NotesDatabase notesDb, Typed item) {
        if (item instanceof Note) {
            Note note = (Note) item;
            switch (note.getType()) {
                case 1: // document
                    if (setTrashed(notesDb, note.getLabel(), true)) {
                        EntityActionBroadcast.broadcastNoteAction(notesDb.getContext(),
                                EntityActionBroadcast.Action.TRASHED, note.getLabel());
                        return true;
                    }
                    break;

                // The folder itself is moved to the trash, and its descendants are marked trashed
                // in place during the walk below, so a restore brings the whole tree back.
                case 2: // folder
                    boolean result = setNodeTrashed(notesDb, note, true);
                    if (!result) {
                        return false;
                    }
                    // An explicit stack keeps deep folder trees from growing the call stack; one
                    // failure makes the result false but the walk still finishes.
                    Stack<Note> stack = new Stack<>();
                    pushChildren(notesDb, stack, note.getId());
                    while (!stack.empty()) {
                        Note next = stack.pop();
                        switch (next.getType()) {
                            case 1:
                                result &= notesDb.directoryTable().moveToTrash(next, false);
                                break;
                            case 2:
                                pushChildren(notesDb, stack, next.getId());
                                result &= notesDb.directoryTable().moveToTrash(next, false);
                                break;
                        }
                    }
                    // The folder broadcast is sent even when some descendants failed.
                    EntityActionBroadcast.broadcastFolderAction(notesDb.getContext(),
                            EntityActionBroadcast.Action.TRASHED, note.getId());
                    return result;
            }
        } else if (item instanceof Attachment) {
            Attachment attachment = (Attachment) item;
            if (setTrashed(notesDb, attachment.getNoteId(), true)) {
                EntityActionBroadcast.broadcastNoteAction(notesDb.getContext(),
                        EntityActionBroadcast.Action.TRASHED, attachment.getNoteId());
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes a note/folder/attachment entity.
     *
     * @param context application context (required for encryption and broadcasts)
     * @param notesDb notes database
     * @param item    the note, folder or attachment
     * @return {@code true} if deletion succeeded
     */
    public static boolean deleteItem(Context context, NotesDatabase notesDb, Typed item) {
        // Collects only the entities that were really removed, so one broadcast can report all of
        // them, even after a partial failure.
        List<Typed> changes = new ArrayList<>();
        boolean result = deleteInto(context, notesDb, changes, item);
        EntityActionBroadcast.broadcastEntityChanges(context, EntityActionBroadcast.Action.DELETED, changes);
        return result;
    }

    private static boolean deleteInto(Context context, NotesDatabase notesDb, List<Typed> changes, Typed item) {
        boolean result = false;
        // Each call opens its own key store and commits it after the delete, including the nested
        // calls made for documents.
        EncryptionKeyStore keyStore = EncryptionKeyStore.create(context);
        if (item instanceof Note) {
            result = deleteNode(context, notesDb, keyStore, changes, (Note) item);
        } else if (item instanceof Attachment) {
            result = deleteFile(context, notesDb, keyStore, changes, (Attachment) item);
        }
        keyStore.commit();
        return result;
    }

    private static boolean deleteNode(Context context, NotesDatabase notesDb, EncryptionKeyStore keyStore, List<Typed> changes, Note note) {
        if (note.getType() == 1) {
            // Falls back to finding the attachment by label when the note carries no attachment.
            Attachment attachment = note.getAttachment() != null ? note.getAttachment() :
                    notesDb.noteTable().getNote(note.getLabel());
            return attachment != null && deleteFile(context, notesDb, keyStore, changes, attachment);
        } else if (note.getType() == 2) {
            boolean result = true;
            Stack<Note> stack = new Stack<>();
            stack.push(note);
            while (!stack.empty()) {
                Note child = stack.pop();
                switch (child.getType()) {
                    // Documents go through deleteInto, which gets a fresh key store and adds the
                    // attachment to changes.
                    case 1:
                        result &= deleteInto(context, notesDb, changes, child);
                        break;
                    case 2:
                        // Children are pushed before the folder row is deleted, so they are still
                        // found under its id.
                        pushChildren(notesDb, stack, child.getId());
                        boolean deleted = notesDb.directoryTable().deleteFolder(child.getId());
                        if (deleted) {
                            changes.add(child);
                        }
                        result &= deleted;
                        break;
                }
            }
            return result;
        }
        return false;
    }

    private static boolean deleteFile(Context context, NotesDatabase notesDb, EncryptionKeyStore keyStore, List<Typed> changes, Attachment attachment) {
        // The file goes first, then the key is recorded, then the row is deleted; an IOException
        // stops the database delete.
        try {
            FileUtils.deleteRecursively(NoteDataManager.getNotesFile(context, attachment.getFileName()));
            keyStore.deleteKey(attachment.getNoteId());
            boolean result = notesDb.removeNote(attachment.getNoteId());
            if (result) {
                changes.add(attachment);
            }
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    private static void pushChildren(NotesDatabase notesDb, Stack<Note> stack, long parentId) {
        List<Note> children = notesDb.directoryTable().listChildren(parentId);
        if (children != null) {
            for (Note child : children) {
                stack.push(child);
            }
        }
    }

    /**
     * Moves an entity.
     *
     * @param notesDb  notes database
     * @param item     the note, folder or attachment
     * @param parentId the id of the new parent
     * @return the id of the parent the entity ended up in, or -1 if the move failed
     */
    public static long moveItem(NotesDatabase notesDb, Typed item, long parentId) {
        long result = moveInternal(notesDb, item, parentId);
        if (result != -1) {
            EntityActionBroadcast.broadcastEntityChanges(notesDb.getContext(), EntityActionBroadcast.Action.MOVED,
                    ImmutableList.of(item));
        }
        return result;
    }

    private static long moveInternal(NotesDatabase notesDb, Typed item, long parentId) {
        DirectoryTable notesDao = notesDb.directoryTable();
        if (item instanceof Note) {
            Note note = (Note) item;
            // Prefers the note's current parent (read from getTrashOriginId) when it is still
            // active; otherwise the target must be active.
            if (isActive(notesDb, note.getTrashOriginId())) {
                // If the current (old) parent is not excluded or deleted we can use that as the
                // target which should ideally be the new target as well
                parentId = note.getTrashOriginId();
            } else if (!isActive(notesDb, parentId)) {
                // If either the source or target have been deleted/excluded the move is invalid
                return -1;
            }
            // If we are trying to move a folder
            if (item.getType() == 2) {
                // Check to see if the destination folder has a collision
                long oldId = -1;
                Note collisionFolder = notesDao.findFolderByName(note.getLabel(), parentId, false);
                // If a folder with the same label already exists at the target, its contents are
                // merged into it and the source folder is deleted.
                if (collisionFolder != null) {
                    oldId = note.getId();
                    parentId = collisionFolder.getId();
                } else if (!notesDao.moveToParentId(note, parentId)) {
                    // If there was no collision and the move was unsuccessful
                    return -1;
                }
                List<Note> children = notesDao.listChildren(note.getId());
                if (children == null) {
                    return -1;
                }
                for (Note child : children) {
                    if (collisionFolder != null) {
                        // Each child's origin (read by getTrashOriginId above) becomes the existing
                        // folder, so the move with parentId -1 lands it there.
                        child = Note.toBuilder(child)
                                .setTrashOriginId(collisionFolder.getId())
                                .build();
                    }
                    // Recursively move the children of the old note
                    if (moveInternal(notesDb, child, -1) < 0) {
                        return -1;
                    }
                }
                // If there was a collision, move the children and delete the old note
                if (oldId > 0) {
                    notesDao.deleteFolder(oldId);
                }
                return resolveId(note.getTrashOriginId(), parentId);
            } else if (item.getType() == 1) {
                // We are moving a document, so try to perform the move
                if (notesDao.moveToParentId(note, parentId)) {
                    return resolveId(note.getTrashOriginId(), parentId);
                }
            }
        } else if (item instanceof Attachment) {
            // Attempt to locate the associated note
            Note note = findNode(notesDb, (Attachment) item);
            if (note == null) {
                return -1;
            }
            if (isActive(notesDb, note.getTrashOriginId())) {
                parentId = note.getTrashOriginId();
            } else if (!isActive(notesDb, parentId)) {
                return -1;
            }
            // If the move was successful
            if (notesDao.moveToParentId(note, parentId)) {
                return resolveId(note.getTrashOriginId(), parentId);
            }
        }
        return -1;
    }
}
