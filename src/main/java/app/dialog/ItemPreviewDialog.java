/*
 * Fills a MessageDialog with a folder picker that starts at parentId, a select button that reports
 * the picker's selected entry, and a cancel button. The caller still has to show the dialog.
 */
package app.dialog;

import com.selrovia.writenow.R;

import tasks.DisposableBag;
import app.model.Note;
import app.ui.dialog.FolderPickerItem;

public abstract class ItemPreviewDialog {
    public static MessageDialog configure(MessageDialog dialog, DisposableBag bag, long parentId, ResultCallback callback) {
        FolderPickerItem picker = FolderPickerItem.createForFolder(dialog, bag, parentId);
        dialog.setTitle(R.string.page_preview_title);
        dialog.addContent(picker);
        dialog.setPositiveButton(R.string.common_select, clickedDialog -> {
            if (callback != null) {
                // The selection is read when the button is pressed, which comes after the dialog
                // has been dismissed by default.
                callback.onResult(picker.getPresenter().getCurrentEntity());
            }
        });
        dialog.setNegativeButton(R.string.common_cancel, null);
        return dialog;
    }


    public interface ResultCallback {
        void onResult(Note result);
    }
}
