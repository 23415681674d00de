/*
 * Carries out the note and folder operations that the home list's menus and modes ask for:
 * select, move, trash, rename and reminders. Database work runs as AsyncTasks in the owner's
 * DisposableBag (getTasks), and each result comes back on the main thread through the
 * Callback, which the home fragment turns into banners.
 */
package app.notes.menu;

import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.reminders.Reminder;
import com.selrovia.writenow.reminders.ReminderDialogs;
import com.selrovia.writenow.reminders.RemindersManager;

import java.util.List;

import app.data.trash.EntryTrashHelper;
import app.dialog.MessageDialog;
import app.model.Attachment;
import app.model.Note;
import app.model.Typed;
import app.notes.db.NotesDatabase;
import com.selrovia.writenow.data.EntityActionBroadcast;
import tasks.AsyncTask;
import tasks.DisposableBag;

public class NoteListener {

    public interface Callback {
        void onMoved(int count, int total, Note folder);
        void onRemoved(int count, int total);
        void onReminderSet(Reminder reminder);
        void onReminderFailed();
        void onMoveResult(boolean success);
        void onItemSelected(Typed item);
    }

    private final Context context;
    private final DisposableBag tasks;
    private Callback callback;

    public NoteListener(Context context, DisposableBag tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public DisposableBag getTasks() {
        return tasks;
    }

    public void onSelect(Typed item) {
        if (callback != null)
            callback.onItemSelected(item);
    }

    public void onTrash(Typed item) {
        delete(java.util.Collections.singletonList(item));
    }

    /** Moves every item to the trash; the callback hears how many of them were trashed. */
    public void delete(List items) {
        AsyncTask.of(() -> {
            NotesDatabase db = new NotesDatabase(context);
            int count = 0;
            for (Object item : items) {
                if (EntryTrashHelper.trashItem(db, (Typed) item))
                    count++;
            }
            return count;
        }).onResult((count) -> {
            if (callback != null)
                callback.onRemoved((Integer) count, items.size());
        }).addTo(tasks);
    }

    /** Moves every item into the folder; the callback hears how many of them were moved. */
    public void onMove(List items, Note folder) {
        AsyncTask.of(() -> {
            NotesDatabase db = new NotesDatabase(context);
            int count = 0;
            for (Object item : items) {
                boolean moved = item instanceof Note
                        ? db.directoryTable().moveToParentId((Note) item, folder.getId())
                        : db.directoryTable().moveByIdentifier(((Attachment) item).getNoteId(), folder.getId());
                if (moved)
                    count++;
            }
            if (count > 0)
                EntityActionBroadcast.broadcastEntityChanges(context, EntityActionBroadcast.Action.MOVED, items);
            return count;
        }).onResult((count) -> {
            if (callback != null)
                callback.onMoved((Integer) count, items.size(), folder);
        }).addTo(tasks);
    }

    /** Renames the folder in place; a refused name (one its parent already holds) is reported as a failed move. */
    public void onRename(Note folder, String name) {
        AsyncTask.of(() -> {
            boolean renamed = new NotesDatabase(context).directoryTable().renameFolder(folder.getId(), folder.getParentId(), name);
            if (renamed)
                EntityActionBroadcast.broadcastFolderAction(context, EntityActionBroadcast.Action.UPDATED, folder.getId());
            return renamed;
        }).onResult((renamed) -> {
            if (!(Boolean) renamed && callback != null)
                callback.onMoveResult(false);
        }).addTo(tasks);
    }

    /** Opens the reminder dialog for the note: a new reminder, or the given one to change. */
    public void onReminder(Attachment note, Reminder reminder) {
        ReminderDialogs.ReminderHost host = new ReminderDialogs.ReminderHost() {
            @Override
            public MessageDialog getDialog() {
                return new MessageDialog(context);
            }

            @Override
            public void startIntent(Intent intent) {
                context.startActivity(intent);
            }

            @Override
            public void saveParams(Reminder params) {
                boolean saved = new RemindersManager(context).saveReminder(params);
                if (callback == null)
                    return;
                if (saved)
                    callback.onReminderSet(params);
                else
                    callback.onReminderFailed();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void notifyRemoved() {
            }
        };
        if (reminder != null)
            ReminderDialogs.editNote(context, note, reminder, host);
        else
            ReminderDialogs.showForNote(context, note, host);
    }
}
