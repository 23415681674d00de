/*
 * Multi-select mode: tapping an item toggles its selected flag, and the title bar shows the
 * selected count, a delete action and a menu with select all, move and export. Selected rows are
 * read back from the adapter as model objects, entities from EntityItem and items from
 * CheckableItem, and handed to the folder action controller, the move picker or the export
 * launcher. onConfirm snapshots the selection as ids, and reset reapplies it to whatever rows the
 * adapter then holds, so a selection can be restored after the items are replaced. Exit ends
 * adapter selection and clears every row.
 */
package app.home.mode;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.titlebar.MenuItems;
import com.selrovia.writenow.ui.titlebar.TitleBar;

import android.view.View;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.actions.ItemMenus;
import app.ui.item.CheckableItem;
import app.ui.item.EntityItem;
import app.ui.item.SelectableItem;
import app.model.Attachment;
import app.model.Note;
import app.model.Typed;

import app.dialog.DialogFactories;

import util.CountFormat;

import export.ExportLauncher;

public class SelectionMode extends HomeMode {
    /**
     * Built once and shared by all instances; ids 1 to 3 match the cases in onMenuAction.
     */
    private static final List selectionMenu = buildMenu();
    /**
     * Note ids captured by snapshotSelection and used once by applySelection, which sets it back
     * to null.
     */
    private Set selectedIds;
    /**
     * Holds getNoteId values of selected Attachments; applySelection matches them against
     * CheckableItem rows.
     */
    private Set selectedFolderIds;
    private final MenuItems.MenuItemFactory itemListener = this::onMenuAction;

    public SelectionMode(HomeFragment fragment, ModeListener listener) {
        super(fragment, listener);
    }

    /**
     * Keeps adapter order; a selected row of any other type is skipped.
     */
    private List selectedItems() {
        ImmutableList.Builder<Typed> selected = ImmutableList.builder();
        List<SelectableItem> items = getStore().getItems();
        for (SelectableItem item : items) {
            if (item.isSelected()) {
                if (item instanceof EntityItem) {
                    selected.add(((EntityItem) item).getEntity());
                } else if (item instanceof CheckableItem) {
                    selected.add(((CheckableItem) item).getItem());
                }
            }
        }
        return selected.build();
    }

    private static List buildMenu() {
        ImmutableList.Builder<MenuItems.MenuEntry> builder = ImmutableList.builder();
        builder.add(new MenuItems.MenuEntry[]{
                MenuItems.create(1, R.string.menu_select_all),
                MenuItems.create(2, R.string.menu_move),
                MenuItems.create(3, R.string.menu_export),
        });
        return builder.build();
    }

    /**
     * Unknown ids fall through and do nothing.
     */
    private void onMenuAction(int action) {
        switch (action) {
            case 1:
                toggleSelectAll();
                return;
            case 2:
                moveSelected();
                return;
            case 3:
                exportItems();
                return;
            default:
        }
    }

    private void onBackClick(View view) {
        hide();
    }

    private void onDeleteClick(View view) {
        deleteSelected();
    }

    private static List getMenu() {
        return selectionMenu;
    }

    /**
     * Each EntityItem is selected exactly when its entity id is in the snapshot, and each
     * CheckableItem when its note id is; a null set leaves that kind of row as it was.
     */
    private void applySelection() {
        for (SelectableItem item : (List<SelectableItem>) getStore().getItems()) {
            if ((item instanceof EntityItem) && selectedIds != null) {
                Long id = ((EntityItem) item).getEntity().getId();
                item.setSelected(selectedIds.contains(id));
            } else if ((item instanceof CheckableItem) && selectedFolderIds != null) {
                String name = ((CheckableItem) item).getItem().getNoteId();
                item.setSelected(selectedFolderIds.contains(name));
            }
        }
        // Clearing both sets makes a second reset without a new snapshot change nothing.
        selectedIds = null;
        selectedFolderIds = null;
    }

    private void moveSelected() {
        List items = selectedItems();
        // An empty selection returns before the picker opens; delete and export do the same.
        if (items.isEmpty()) {
            return;
        }
        ItemMenus.showMovePicker(getFragment().getActivity(), getFragment().getFolderActionController(),
                getFragment().getExplorerModel().getCurrentEntity(), items);
    }

    private void deleteSelected() {
        List items = selectedItems();
        if (items.isEmpty()) {
            return;
        }
        getFragment().getFolderActionController().deleteItems(items);
    }

    private void updateUi() {
        // canSelect is called only for its side effect of rewriting the count in the title; its
        // return value is dropped.
        canSelect();
        getStore().notifyChanged();
    }

    private void snapshotSelection() {
        selectedIds = new HashSet();
        selectedFolderIds = new HashSet();
        for (Typed item : (List<Typed>) selectedItems()) {
            if (item instanceof Note) {
                selectedIds.add(((Note) item).getId());
            } else if (item instanceof Attachment) {
                selectedFolderIds.add(((Attachment) item).getNoteId());
            }
        }
    }

    private void toggleSelectAll() {
        // Clears all when every row is selected, otherwise selects all: 3 of 5 selected gives 5,
        // and 5 of 5 gives none.
        setAllSelected(countSelected() != getStore().getItemCount());
    }

    private void setAllSelected(boolean selected) {
        for (SelectableItem item : (List<SelectableItem>) getStore().getItems()) {
            item.setSelected(selected);
        }
        // Refreshes the count title and the adapter after the bulk change.
        updateUi();
    }

    private int countSelected() {
        int count = 0;
        for (SelectableItem item : (List<SelectableItem>) getStore().getItems()) {
            count += item.isSelected() ? 1 : 0;
        }
        return count;
    }

    private void exportItems() {
        List items = selectedItems();
        if (items.isEmpty()) {
            return;
        }
        ExportLauncher.create(getFragment().getActivity(), getFragment().getTaskQueue(), null)
                .export(DialogFactories.getFactory(getFragment().getActivity()), items);
    }

    @Override
    public boolean onConfirm() {
        snapshotSelection();
        // Takes the snapshot but returns false, leaving confirm unconsumed.
        return false;
    }

    @Override
    public boolean onItemClick(SelectableItem item) {
        // Toggles the flag and refreshes the count; the click is always consumed.
        item.setSelected(!item.isSelected());
        updateUi();
        return true;
    }

    @Override
    protected void onCreateContent() {
        TitleBar titleBar = getTitleBar();
        titleBar.setNavigation(Icon.toolbar(Icon.BACK), R.string.label_close, this::onBackClick);
        titleBar.setAction(Icon.titleBar(Icon.TRASH), R.string.menu_delete, this::onDeleteClick);
        titleBar.setMenu(R.dimen.menu_width_default, SelectionMode::getMenu, itemListener);
        // Adapter enters selection before the first refresh, so the title starts at the current
        // count.
        getStore().beginSelection();
        updateUi();
    }

    @Override
    protected void onExit() {
        getStore().endSelection();
        // Clearing every row also rewrites the title through updateUi.
        setAllSelected(false);
    }

    @Override
    public boolean canSelect() {
        // Formats the selected count with CountFormat into the title string; the mode always
        // reports it can select.
        getTitleBar().setTitle(String.format(getFragment().getResources().getString(R.string.home_title_selected_count),
                CountFormat.format(countSelected())));
        return true;
    }

    @Override
    public void reset() {
        // Reapplies the last snapshot to the current rows, then refreshes title and list.
        applySelection();
        updateUi();
    }
}
