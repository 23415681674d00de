/*
 * Fills a ModalDialog with a single text field and returns it unshown. The create button asks the
 * explorer to make a folder with the typed name.
 */
package app.dialog;

import com.selrovia.writenow.R;

import app.explorer.FolderExplorer;

import app.ui.picker.InputField;

public abstract class NewFolderDialog {

    public static ModalDialog showNewFolderDialog(ModalDialog dialog, FolderExplorer explorer) {
        final InputField inputField = InputField.createText(dialog.getContext().getString(R.string.new_folder_hint));
        dialog.setTitle(R.string.new_folder_title);
        dialog.addContent(inputField);
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.setPositiveButton(R.string.button_create, (modal) -> {
            onCreateClicked(explorer, inputField, modal);
        });
        return dialog;
    }

    private static void onCreateClicked(FolderExplorer explorer, InputField inputField, ModalDialog dialog) {
        // The text is read when the button is pressed. If dismissOnClick is on, the dialog is
        // already dismissed by then.
        String folderName = inputField.getText();
        notifyFolderName(explorer, folderName);
    }

    private static void notifyFolderName(FolderExplorer explorer, String folderName) {
        // Null or empty names are dropped silently, but a whitespace-only name such as "  " still
        // reaches the explorer.
        if (folderName == null || folderName.isEmpty()) {
            return;
        }
        explorer.createNewFolder(folderName);
    }
}
