/*
 * Sets up a MessageDialog with a single text input plus cancel and save buttons; saving passes
 * non-empty text to the item list. The dialog is returned without being shown.
 */
package app.dialog;

import com.selrovia.writenow.R;

import app.explorer.FolderExplorer;
import app.ui.dialog.TextInputPanel;

public abstract class TextEntryDialog {
    public static MessageDialog configure(MessageDialog dialog, FolderExplorer itemList) {
        TextInputPanel textInputPanel = TextInputPanel.createText(dialog.getContext().getString(R.string.page_content_hint));
        
        dialog.setTitle(R.string.page_content_title);
        dialog.addContent(textInputPanel);

        dialog.setNegativeButton(R.string.common_cancel, null);
        dialog.setPositiveButton(R.string.common_save, clickedDialog -> saveText(itemList, textInputPanel.getInputText()));

        return dialog;
    }

    private static void saveText(FolderExplorer itemList, String text) {
        // Null or empty input is dropped silently, although the positive button has already
        // dismissed the dialog.
        if (text == null || text.isEmpty()) {
            return;
        }

        itemList.createNewFolder(text);
    }
}
