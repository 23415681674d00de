/*
 * Sends broadcasts about changes to notes and folders, such as update, move, trash, delete, open
 * and close. Each dispatch sends one implicit broadcast and one explicit broadcast addressed to
 * each listed receiver class, all with the same action and id extras. Note ids go in "note_ids" as
 * a String array and folder ids go in "folder_ids" as a Long array. Receivers map the intent
 * action back to an Action with fromIntentAction and read note ids back with getNoteIds.
 */
package com.selrovia.writenow.data;

import app.util.WriteNowIntents;

import app.model.Attachment;
import app.model.Note;
import app.model.Typed;

import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.data.notification.PinnedNoteEntityActionObserver;
import com.selrovia.writenow.nowpad.observer.NowPadNoteEntityActionObserver;
import com.selrovia.writenow.reminders.RemindersNoteEntityActionBroadcastReceiver;
import com.selrovia.writenow.widget.note.NoteWidgetEntityActionBroadcastReceiver;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Manages dispatching notification messages for entity actions.
 */
public abstract class EntityActionBroadcast {

    /**
     * Each constant's intent action string is what receivers match on.
     */
    public enum Action {
        UPDATED("com.selrovia.writenow.data.ENTITY_UPDATED"),
        MOVED("com.selrovia.writenow.data.ENTITY_MOVED"),
        TRASHED("com.selrovia.writenow.data.ENTITY_TRASHED"),
        DELETED("com.selrovia.writenow.data.ENTITY_DELETED"),
        OPENED("com.selrovia.writenow.data.ENTITY_NOTE_OPENED"),
        CLOSED("com.selrovia.writenow.data.ENTITY_NOTE_CLOSED");

        String intentAction;

        Action(String action) {
            this.intentAction = action;
        }

        public String getIntentAction() {
            return intentAction;
        }

        public boolean is(String otherIntentAction) {
            return getIntentAction().equals(otherIntentAction);
        }

        /**
         * Returns null for any string outside the six actions.
         */
        public static Action fromIntentAction(String action) {
            switch (action) {
                case "com.selrovia.writenow.data.ENTITY_UPDATED":
                    return UPDATED;
                case "com.selrovia.writenow.data.ENTITY_MOVED":
                    return MOVED;
                case "com.selrovia.writenow.data.ENTITY_TRASHED":
                    return TRASHED;
                case "com.selrovia.writenow.data.ENTITY_DELETED":
                    return DELETED;
                case "com.selrovia.writenow.data.ENTITY_NOTE_OPENED":
                    return OPENED;
                case "com.selrovia.writenow.data.ENTITY_NOTE_CLOSED":
                    return CLOSED;
            }
            return null;
        }

    }

    /**
     * Every dispatch sends one broadcast per entry, so five in total: one implicit, then one
     * explicit to each class.
     */
    private static final Class[] receiverClasses = new Class[] {

            null, // null represents all receivers
            NoteWidgetEntityActionBroadcastReceiver.class,
            PinnedNoteEntityActionObserver.class,
            RemindersNoteEntityActionBroadcastReceiver.class,
            NowPadNoteEntityActionObserver.class
    };

    /**
     * Notes give their own id, and directory entries give a note id or a folder id by type. Items
     * of other types, and entries of other types, are dropped. Example: a Note "a" and a folder
     * entry with id 7 yield note_ids ["a"] and folder_ids [7].
     */
    public static void broadcastEntityChanges(Context context, Action action, List<Typed> items) {

        ImmutableList.Builder noteIdsBuilder = ImmutableList.builder();
        ImmutableList.Builder folderIdsBuilder = ImmutableList.builder();

        for (Typed item : items) {
            if (item instanceof Attachment) {
                Attachment note = (Attachment) item;
                noteIdsBuilder.add(note.getNoteId());

            } else if (item instanceof Note) {
                Note entry = (Note) item;
                // 1: note entry, 2: folder entry
                switch (entry.getType()) {
                    case 1:
                        noteIdsBuilder.add(entry.getLabel());
                        break;
                    case 2:
                        folderIdsBuilder.add(entry.getId());
                        break;
                }
            }
        }

        sendToReceivers(context, action, noteIdsBuilder.build(), folderIdsBuilder.build());
    }

    /**
     * An extra is added only when its list is non-null and non-empty, so receivers must handle a
     * missing key. An empty dispatch still sends every broadcast, without ids.
     */
    private static void sendToReceivers(Context context, Action action,
                                        List<String> noteIds,
                                        List<Long> folderIds) {
        for (Class receiverClass : receiverClasses) {
            Intent intent = createIntent(context, receiverClass, action);

            if (noteIds != null && !noteIds.isEmpty()) {
                intent.putExtra("note_ids",
                        noteIds.toArray(new String[0]));
            }
            if (folderIds != null && !folderIds.isEmpty()) {
                // Stored as a Serializable Long array, not a primitive long array.
                intent.putExtra("folder_ids",
                        folderIds.toArray(new Long[0]));
            }
            context.sendBroadcast(intent);
        }
    }

    public static void broadcastFolderAction(Context context, Action action, long folderId) {
        // Sends no note ids.
        sendToReceivers(context, action, null, ImmutableList.of(folderId));
    }

    public static void broadcastNoteAction(Context context, Action action, String noteId) {
        sendToReceivers(context, action, ImmutableList.of(noteId), null);
    }


    /**
     * With a null class, no component is set and the broadcast goes to every matching receiver.
     */
    private static Intent createIntent(Context context, Class receiverClass, Action action) {
        Intent intent = WriteNowIntents.createWriteNowIntent(action.getIntentAction());

        if (receiverClass != null) {
            intent.setClass(context, receiverClass);
        }

        return intent;
    }

    /**
     * Returns an empty array when "note_ids" is absent, which is the case for folder-only
     * dispatches.
     */
    public static String[] getNoteIds(Intent intent) {
        String[] noteIds;
        if (intent.hasExtra("note_ids")) {
            noteIds = intent.getStringArrayExtra("note_ids");
        } else {
            noteIds = new String[] {};
        }
        return noteIds;
    }

}
