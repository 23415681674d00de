/*
 * Builds the long-press menus for folders (Note) and attachments, and turns each chosen option id
 * into an operation on a shared FileOperations. Both menus send the tapped option's id through
 * performAction, which runs simple operations directly and opens a follow-up dialog for move,
 * rename and details. Export is handled locally: encrypted attachments get an explanation dialog
 * and the rest go to ExportLauncher. No state is kept between calls, so every dialog captures what
 * it needs in its lambdas.
 */
package app.ui.actions;

import app.dialog.DialogFactories;
import app.dialog.DialogHelper;
import app.dialog.ModalDialog;
import app.export.ExportLauncher;
import app.model.Attachment;
import app.model.Note;
import app.model.Typed;
import app.ui.picker.FolderPickerView;
import app.ui.picker.InputField;
import app.ui.util2.DetailsDialog;

import android.content.Context;
import android.text.TextUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * Stateless dialog/menu launchers that delegate real work to a {@link FileOperations}.
 */
public abstract class ItemMenus {

    // Action ids: 1 select, 2 move, 3 delete, 4 export, 5 rename, 6 details.
    private static void performAction(Context context, FileOperations fileOperations, int action, Note currentFolder,
            Typed item) {
        // Ids the switch does not list are ignored. So is an id whose item has the wrong type: id
        // 4 on a Note does nothing.
        switch (action) {
            case 1:
                fileOperations.select(item);
                break;
            case 2:
                moveItem(context, fileOperations, currentFolder, item);
                break;
            case 3:
                fileOperations.delete(item);
                break;
            case 4:
                // Export needs an attachment id, so folders cannot be exported through this path.
                if (item instanceof Attachment) {
                    exportItem(context, (Attachment) item);
                }
                break;
            case 5:
                // Only folders can be renamed; an Attachment given id 5 is skipped.
                if (item instanceof Note) {
                    showRenameDialog(context, fileOperations, (Note) item);
                }
                break;
            case 6:
                if (item instanceof Attachment) {
                    showDetails(context, fileOperations, (Attachment) item);
                }
                break;
            default:
                break;
        }
    }

    private static void exportItem(Context context, Attachment attachment) {
        // Encrypted attachments are never passed to the exporter; the user only sees an
        // explanation with a single acknowledge button.
        if (attachment.isEncrypted()) {
            DialogHelper.showDialog(context, R.string.home_export_encrypted_title,
                    R.string.home_export_encrypted_message, R.string.button_got_it);
        } else {
            // The attachment is identified to the exporter by id only, not by the object.
            ExportLauncher.create(context, null).export(DialogFactories.getFactory(context), attachment.getId());
        }
    }

    // region Dialogs and menus

    public static void showSelectionMenu(Context context, FileOperations fileOperations, Note currentFolder, Note contextFolder) {
        // The folder menu offers ids 1, 5, 2 and 3 in that display order. The list order, not the
        // id, decides where each option appears.
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder().setId(1)
                        .setIcon(Icon.menu(Icon.CHECK))
                        .setTitle(context.getString(R.string.menu_select))
                        .build(),
                ListOption.builder().setId(5)
                        .setIcon(Icon.menu(Icon.PENCIL_OUTLINE))
                        .setTitle(context.getString(R.string.menu_rename))
                        .build(),
                ListOption.builder().setId(2)
                        .setIcon(Icon.menu(Icon.FOLDER_OUTLINE))
                        .setTitle(context.getString(R.string.menu_move))
                        .build(),
                ListOption.builder().setId(3)
                        .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                        .setTitle(context.getString(R.string.menu_delete))
                        .build());

        ModalDialog dialog = new ModalDialog(context);
        dialog.setTitle(contextFolder.getName());
        // The folder being pressed, not the folder being browsed, is the item acted on;
        // currentFolder only seeds the move picker.
        dialog.setContent(ListOptionsSection.create(options, (option, section) -> {
            performAction(context, fileOperations, option.getId(), currentFolder, contextFolder);
            // Dismissal happens after the action runs, so a follow-up dialog opened by move or
            // rename is created while this menu is still showing.
            dialog.dismiss();
        }));
        dialog.show();
    }

    public static void moveItem(Context context, FileOperations fileOperations, Note currentFolder, Typed item) {
        // A single item is wrapped so that single and multi-item moves share one picker path.
        showMovePicker(context, fileOperations, currentFolder, Arrays.asList(item));
    }

    public static void showMovePicker(Context context, FileOperations fileOperations, Note currentFolder, List<Typed> items) {
        ModalDialog dialog = new ModalDialog(context);
        // The picker starts at the folder the user is browsing and reads the folder tree from the
        // same repository that FileOperations uses.
        FolderPickerView picker = FolderPickerView.create(dialog, fileOperations.getRepository(), currentFolder.getId());
        dialog.setTitle(R.string.menu_move);
        dialog.setContent(picker);
        // The target folder is read when the button is pressed, not when the dialog is built, so
        // the picker's final selection wins.
        dialog.setPositiveButton(R.string.button_choose, pressedDialog ->
                fileOperations.move(items, picker.getSelection().getFolderId()));
        // Cancel has no handler, so no move is made.
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();
    }

    private static void showDetails(Context context, FileOperations fileOperations, Attachment attachment) {
        ModalDialog dialog = new ModalDialog(context);
        // The empty ModalDialog is handed to DetailsDialog, which fills and presents it from the
        // repository data.
        DetailsDialog.show(context, fileOperations.getRepository(), dialog, attachment);
    }

    public static void showItemMenu(Context context, FileOperations fileOperations, Note currentFolder, Attachment attachment) {
        // The attachment menu uses ids 1, 2, 3, 4 and 6; rename (5) is left out because
        // performAction only renames Notes.
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder().setId(1)
                        .setIcon(Icon.menu(Icon.CHECK))
                        .setTitle(context.getString(R.string.menu_select))
                        .build(),
                ListOption.builder().setId(2)
                        .setIcon(Icon.menu(Icon.FOLDER_OUTLINE))
                        .setTitle(context.getString(R.string.menu_move))
                        .build(),
                ListOption.builder().setId(3)
                        .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                        .setTitle(context.getString(R.string.menu_delete))
                        .build(),
                ListOption.builder().setId(4)
                        .setIcon(Icon.menu(Icon.EXPORT))
                        .setTitle(context.getString(R.string.menu_export))
                        .build(),
                ListOption.builder().setId(6)
                        .setIcon(Icon.menu(Icon.INFO))
                        .setTitle(context.getString(R.string.menu_details))
                        .build());

        ModalDialog dialog = new ModalDialog(context);
        dialog.setTitle(attachment.getTitle());
        // The attachment itself is the item, so export (4) and details (6) pass their instanceof
        // checks.
        dialog.setContent(ListOptionsSection.create(options, (option, section) -> {
            performAction(context, fileOperations, option.getId(), currentFolder, attachment);
            dialog.dismiss();
        }));
        dialog.show();
    }

    public static void showRenameDialog(Context context, FileOperations fileOperations, Note folder) {
        ModalDialog dialog = new ModalDialog(context);
        // The field is prefilled with the current name, and the hint text shows only once the
        // field is cleared.
        InputField inputField = InputField.create(folder.getName(),
                dialog.getContext().getString(R.string.new_folder_hint));

        dialog.setTitle(R.string.home_rename_folder_title);
        dialog.setContent(inputField);
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.setPositiveButton(R.string.button_rename, pressedDialog -> {
            String newName = inputField.getText();
            // If the folder is "Work", then submitting "" or "Work" returns before any rename, and
            // submitting "Projects" calls rename. Whitespace is not trimmed, so " Work" counts as
            // a new name.
            if (TextUtils.isEmpty(newName) || newName.equals(folder.getName())) {
                return;
            }
            // The new name goes to FileOperations unchanged; this code does no check for
            // duplicates or invalid characters.
            fileOperations.rename(folder, newName);
        });
        dialog.show();
    }

    // endregion
}
