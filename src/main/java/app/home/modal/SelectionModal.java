/*
 * Multi-select mode of the home screen. Selection state lives on the controller's SelectableItem
 * objects; the title shows the count. The overflow menu offers select-all toggle, export and
 * export file options, and the left button deletes. Actions collect selected EntityItem and
 * CheckableItem models in list order and do nothing when none are selected. captureSelection and
 * applySelection save the selection while the modal is covered and restore it when it is hidden.
 */
package app.home.modal;

import android.view.View;

import app.dialog.DialogFactories;
import app.notes.menu.NoteActions;

import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.titlebar.OverflowPopup;
import com.selrovia.writenow.ui.titlebar.TitleBar;
import com.google.common.collect.ImmutableList;

import app.export.ExportController;

import app.ui.item.EntityItem;
import app.ui.item.CheckableItem;
import app.ui.item.SelectableItem;

import app.model.Note;
import app.model.Attachment;

import app.util.TextFormatter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Describes how selections are performed in the HomeFragment context.
 */
public class SelectionModal extends BaseModal {

    /**
     * selectedIds receives getId of each selected Note, and selectedNoteIds
     * receives getNoteId of each selected Attachment; both are non-null only between captureSelection and
     * applySelection.
     */
    private Set selectedIds;
    private Set selectedNoteIds;
    private final OverflowPopup.OnItemSelectedListener itemListener = SelectionModal.this::onSelectionAction;
    /**
     * Built once for the class; ids 1 to 3 match the cases in onSelectionAction.
     */
    private static final List menuItems = buildSelectionOptions();

    public SelectionModal(HomeFragment fragment, Listener listener) {
        super(fragment, listener);
    }

    /**
     * Hands the selected models to an ExportController's file options dialog; an empty selection
     * opens nothing.
     */
    private void shareSelected() {
        List selectedEntries = collectSelected();

        if (!selectedEntries.isEmpty()) {
            ExportController controller = ExportController.createWithExecutor(getFragment().requireContext(), getFragment().getTaskRunner(), null);
            controller.showFileOptions(DialogFactories.create(getFragment().requireContext()), selectedEntries);
        }
    }

    /**
     * Only EntityItem and CheckableItem contribute; other selected items, such as sections, are
     * skipped.
     */
    private List collectSelected() {
        ImmutableList.Builder builder = ImmutableList.builder();
        for (SelectableItem item : (List<SelectableItem>) getController().getItems()) {
            if (item.isSelected()) {
                if (item instanceof EntityItem) {
                    builder.add(((EntityItem) item).getEntity());
                } else if (item instanceof CheckableItem) {
                    builder.add(((CheckableItem) item).getItem());
                }
            }
        }

        return builder.build();
    }

    private static List buildSelectionOptions() {
        ImmutableList.Builder builder = ImmutableList.builder();
        builder.add(new OverflowPopup.PopupItem[]{
                OverflowPopup.createItem(1, 2131886940),
                OverflowPopup.createItem(2, 2131886915),
                OverflowPopup.createItem(3, 2131886913),
        });
        return builder.build();
    }

    private void onSelectionAction(int id) {
        switch (id) {
            case 1:
                toggleSelectAll();
                break;
            case 2:
                moveSelected();
                break;
            case 3:
                shareSelected();
                break;
        }
    }

    private void onBackClicked(View clickedView) {
        dismiss();
    }

    private void onDeleteClicked(View clickedView) {
        deleteSelected();
    }

    // Restores the selection captured by captureSelection()
    private void applySelection() {
        for (SelectableItem item : (List<SelectableItem>) getController().getItems()) {
            if (item instanceof EntityItem && selectedIds != null) {
                item.setSelected(selectedIds.contains(((EntityItem) item).getEntity().getId()));
            } else if (item instanceof CheckableItem && selectedNoteIds != null) {
                item.setSelected(selectedNoteIds.contains(((CheckableItem) item).getItem().getNoteId()));
            }
        }
        selectedIds = null;
        selectedNoteIds = null;
    }

    private void moveSelected() {
        List selectedEntries = collectSelected();
        if (!selectedEntries.isEmpty()) {
            NoteActions.showFolderPicker(getFragment().requireContext(), getFragment().getSelection(),
                    getFragment().getDataModel().getCurrentEntity(), selectedEntries);
        }
    }

    private void deleteSelected() {
        List selectedEntries = collectSelected();
        if (!selectedEntries.isEmpty()) {
            getFragment().getSelection().delete(selectedEntries);
        }
    }

    // --- selection ---
    private void refreshSelection() {
        // canClose is called only for its side effect of rewriting the title count; its return
        // value is ignored.
        canClose();
        getController().refresh();
    }

    private void captureSelection() {
        selectedIds = new HashSet();
        selectedNoteIds = new HashSet();
        for (Object obj : collectSelected()) {
            if (obj instanceof Note) {
                selectedIds.add(((Note) obj).getId());
            } else if (obj instanceof Attachment) {
                selectedNoteIds.add(((Attachment) obj).getNoteId());
            }
        }
    }

    /**
     * Example: with 5 items and 3 selected, 3 != 5, so all are selected; with 5 of 5 selected, all
     * are cleared.
     */
    private void toggleSelectAll() {
        boolean selectAll = countSelected() != getController().getItemCount();
        setAllSelected(selectAll);
    }

    private void setAllSelected(boolean selectAll) {
        for (SelectableItem item : (List<SelectableItem>) getController().getItems()) {
            item.setSelected(selectAll);
        }
        refreshSelection();
    }

    private int countSelected() {
        int count = 0;
        for (SelectableItem item : (List<SelectableItem>) getController().getItems()) {
            count += item.isSelected() ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns false so the host continues its own showing logic.
     */
    @Override
    public boolean onShowing() {
        captureSelection();
        return false;
    }

    @Override
    public boolean onItemClicked(SelectableItem item) {
        item.setSelected(!item.isSelected());
        refreshSelection();
        return true;
    }

    @Override
    public boolean canClose() {
        // Recounts every call, so the title tracks the current selection.
        getTitleBar().setTitle(String.format(getFragment().getResources().getString(2131886648), TextFormatter.formatNumber(countSelected())));
        return true;
    }

    @Override
    public void onHidden() {
        // The saved selection is restored before refreshing, so the title count and list reflect
        // it.
        applySelection();
        refreshSelection();
    }

    @Override
    protected void onOpen() {
        TitleBar bar = getTitleBar();
        bar.setBackButton(Icon.toolbar(Icon.BACK), 2131886698, SelectionModal.this::onBackClicked);
        bar.setLeftButton(Icon.titleBar(Icon.TRASH), 2131886903, SelectionModal.this::onDeleteClicked);
        bar.setOverflowMenu(2131165793, () -> {
            return menuItems;
        }, itemListener);

        // Selection mode starts on the controller before the first refresh sets the count title.
        getController().startSelection();
        refreshSelection();
    }

    @Override
    protected void onClose() {
        // Ends controller selection mode, then clears every item's flag (which also refreshes) so
        // the next open starts empty.
        getController().endSelection();
        setAllSelected(false);
        getFragment().clearScrollState();
    }

}
