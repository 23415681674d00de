/*
 * Fills a caller-supplied ModalDialog with a folder picker rooted at the given directory id and
 * returns it without showing it. The choose button passes the picker's current entity to the
 * listener, and the cancel button has no listener of its own.
 */
package app.dialog;

import com.selrovia.writenow.R;

import app.model.Note;
import app.ui.picker.FolderPickerView;

import tasks.DisposableBag;

public abstract class FolderChooserDialog {


    public static ModalDialog showFolderChooser(ModalDialog dialog, DisposableBag disposables, long rootDirId, FolderChosenListener listener) {
        FolderPickerView folderPickerView = FolderPickerView.createWithSelection(dialog, disposables, rootDirId);
        dialog.setTitle(R.string.entity_explorer_choose_folder);
        dialog.addContent(folderPickerView);
        dialog.setPositiveButton(R.string.button_choose, (d) -> {
            notifyFolderChosen(listener, folderPickerView, d);
        });
        dialog.setNegativeButton(R.string.button_cancel, null);
        return dialog;
    }

    /**
     * A null listener makes choosing a no-op. The entity is read at click time, so it reflects
     * wherever the user last navigated in the picker.
     */
    private static void notifyFolderChosen(FolderChosenListener listener, FolderPickerView folderPickerView, ModalDialog dialog) {
        if (listener != null) {
            Note currentEntity = folderPickerView.getModel().getCurrentEntity();
            listener.onFolderChosen(currentEntity);
        }
    }

    public interface FolderChosenListener {
        void onFolderChosen(Note folder);
    }
}
