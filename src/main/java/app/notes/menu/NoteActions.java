/*
 * Builds the long-press menus for notes and folders as list dialogs and turns each chosen option
 * into a call on a NoteListener or a follow-up dialog. A note's menu starts at openNoteMenu,
 * which looks up the note's reminder on a background task so the menu can offer either an
 * add-reminder or a change-reminder row. Folder menus open directly through showFolderMenu. Both
 * menus hand the picked option to applyOption, which switches on the option id rather than its
 * list position, and then dismiss themselves. Move, rename and details each open their own
 * MessageDialog, and background and picker work is given the listener's tasks.
 */
package app.notes.menu;

import app.export.ExportController;

import app.model.Attachment;
import app.model.Note;
import app.model.Typed;

import app.util.TimeUtils;

import android.content.Context;
import android.text.TextUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.reminders.Reminder;
import com.selrovia.writenow.reminders.RemindersDatabase;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

import tasks.AsyncTask;
import app.dialog.DialogFactories;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.ui.dialog.FolderPickerItem;
import app.ui.dialog.TextInputPanel;
import app.ui.helpers.NoteInfoDialog;

public abstract class NoteActions {

    /**
     * Maps an option id to its action: 1 select, 2 move through the folder picker, 3 trash, 4
     * exportNote, 5 rename, 6 details, 7 reminder. Ids not listed fall through and do nothing.
     * Cases 4, 6 and 7 act only on a Attachment and case 5 only on a Note, so an option that
     * reaches the other item type is ignored. The folder argument is only used as the base path
     * for the move picker.
     */
    private static void applyOption(Context context, NoteListener listener, ListOption option,
                                    Note folder, Typed item) {
        switch (option.getId()) {
            case 1:
                listener.onSelect(item);
                break;
            case 2:
                moveOne(context, listener, folder, item);
                break;
            case 3:
                listener.onTrash(item);
                break;
            case 4:
                if (item instanceof Attachment) {
                    exportNote(context, (Attachment) item);
                }
                break;
            case 5:
                if (item instanceof Note) {
                    showRenameDialog(context, listener, (Note) item);
                }
                break;
            case 6:
                if (item instanceof Attachment) {
                    showDetails(context, listener, (Attachment) item);
                }
                break;
            case 7:
                if (item instanceof Attachment) {
                    // The payload is set only when a reminder already exists, so for an
                    // add-reminder row this cast yields null and the listener receives a null
                    // reminder.
                    Reminder reminder = (Reminder) option.getTag();
                    listener.onReminder((Attachment) item, reminder);
                }
                break;
        }
    }

    private static void exportNote(Context context, Attachment note) {
        // A locked note stops here after the dialog is shown, and nothing is loaded for it.
        if (note.isEncrypted()) {
            DialogHelper.showDialog(context, R.string.dialog_title_delete, R.string.dialog_message_delete,
                    2131886172);
            return;
        }

        // Otherwise the work goes to an ExportController, which loads the note's file by id
        // asynchronously using a dialog factory built from the same context.
        ExportController controller = ExportController.create(context, null);
        controller.loadFileAsync(DialogFactories.create(context), note.getNoteId());
    }

    private static void showNoteMenu(Context context, NoteListener listener, Note folder, Attachment note, Reminder reminder) {

        // The reminder row always has id 7. With an existing reminder, its subtitle shows the
        // formatted delivery time and the reminder travels as payload for applyOption; otherwise
        // the row only offers to add one.
        ListOption.ListOptionBuilder reminderOption = ListOption.builder()
                .setId(7)
                .setIcon(Icon.menu(Icon.BELL));
        if(reminder != null) {
            reminderOption.setTitle(context.getString(R.string.menu_change_reminder))
                    .subtitle(TimeUtils.formatDateTime(reminder.getDeliveryTime()))
                    .setTag(reminder);

        } else {
            reminderOption.setTitle(context.getString(R.string.menu_add_reminder));
        }
        // Rows appear in this order, which is independent of their ids, so rows can be reordered
        // or inserted without any change to applyOption.
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder()
                        .setId(1)
                        .setIcon(Icon.menu(Icon.CHECK))
                        .setTitle(context.getString(R.string.select_multiple))
                        .build(),
                ListOption.builder()
                        .setId(2)
                        .setIcon(Icon.menu(Icon.FOLDER_OUTLINE))
                        .setTitle(context.getString(R.string.move_to_folder))
                        .build(),
                ListOption.builder()
                        .setId(3)
                        .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                        .setTitle(context.getString(R.string.menu_move_to_trash))
                        .build(),
                reminderOption.build(),
                ListOption.builder()
                        .setId(4)
                        .setIcon(Icon.menu(Icon.EXPORT))
                        .setTitle(context.getString(R.string.menu_export))
                        .build(),
                ListOption.builder()
                        .setId(6)
                        .setIcon(Icon.menu(Icon.INFO))
                        .setTitle(context.getString(R.string.menu_info))
                        .build()
        );

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(note.getTitle());
        // The option is applied before this dialog is dismissed, so any follow-up dialog it opens
        // is created while the menu is still showing.
        dialog.addContent(ListModalExtension.create(options, (option, position) -> {
            applyOption(context, listener, option, folder, note);
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Opens the folder menu with select, rename, move and trash rows. basePath, not the folder
     * itself, is where the move picker starts.
     */
    public static void showFolderMenu(Context context, NoteListener listener, Note basePath, Note folder) {
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder()
                        .setId(1)
                        .setIcon(Icon.menu(Icon.CHECK))
                        .setTitle(context.getString(R.string.select_multiple))
                        .build(),
                ListOption.builder()
                        .setId(5)
                        .setIcon(Icon.menu(Icon.PENCIL_OUTLINE))
                        .setTitle(context.getString(R.string.menu_rename))
                        .build(),
                ListOption.builder()
                        .setId(2)
                        .setIcon(Icon.menu(Icon.FOLDER_OUTLINE))
                        .setTitle(context.getString(R.string.move_to_folder))
                        .build(),
                ListOption.builder()
                        .setId(3)
                        .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                        .setTitle(context.getString(R.string.menu_move_to_trash))
                        .build()
        );

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(folder.getLabel());
        dialog.addContent(ListModalExtension.create(options, (option, position) -> {
            applyOption(context, listener, option, basePath, folder);
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Wraps the single item in a fixed-size list so that one item goes through the same flow as a
     * multi-item move.
     */
    public static void moveOne(Context context, NoteListener listener, Note basePath, Typed item) {
        showFolderPicker(context, listener, basePath, Arrays.asList(item));
    }

    public static void showFolderPicker(Context context, NoteListener listener, Note basePath, List items) {
        MessageDialog dialog = new MessageDialog(context);
        // The picker is rooted at the path of basePath and is given the listener's lifecycle
        // owner.
        FolderPickerItem folderPicker = FolderPickerItem.createForFolder(dialog, listener.getTasks(), basePath.getId());
        dialog.setTitle(R.string.move_to_folder);
        dialog.addContent(folderPicker);
        // The selected folder is read when OK is pressed, not when the dialog opens. The cancel
        // button has no handler.
        dialog.setPositiveButton(R.string.action_ok,
                v -> listener.onMove(items, folderPicker.getPresenter().getCurrentEntity()));
        dialog.setNegativeButton(R.string.action_cancel, null);
        dialog.show();
    }

    private static void showDetails(Context context, NoteListener listener, Attachment note) {
        NoteInfoDialog.showEntryDialog(context,
                listener.getTasks(),
                new MessageDialog(context),
                note);
    }

    /**
     * Entry point for a note's menu. The reminder is looked up by note id in a new
     * RemindersDatabase on a background task, and showNoteMenu is called only from the success
     * callback, so this path shows no menu unless the lookup succeeds.
     */
    public static void openNoteMenu(Context context, NoteListener listener, Note folder, Attachment note) {
          AsyncTask.create(() -> {
              RemindersDatabase database = new RemindersDatabase(context);
              return Optional.fromNullable(database.getTable().findByNoteId(note.getNoteId()));
          })
                  .onSuccess(result ->
                    showNoteMenu(context, listener, folder, note, ((Optional<Reminder>) result).orNull()))
                  .run(listener.getTasks());

    }

    public static void showRenameDialog(Context context, NoteListener listener, Note folder) {
        MessageDialog dialog = new MessageDialog(context);
        TextInputPanel textInput = TextInputPanel.createWithHint(folder.getLabel(),
                dialog.getContext().getString(R.string.hint_name));
        dialog.setTitle(2131886629);
        dialog.addContent(textInput);
        dialog.setNegativeButton(R.string.action_cancel, null);
        // Saving with an empty name, or with the name the folder already has, returns without
        // calling onRename, so the listener hears only of real renames.
        dialog.setPositiveButton(R.string.action_save, v -> {
            String input = textInput.getInputText();
            if(TextUtils.isEmpty(input) || input.equals(folder.getLabel())) {
                return;
            }

            listener.onRename(folder, input);
        });
        dialog.show();
    }
}
