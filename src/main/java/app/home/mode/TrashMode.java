/*
 * Trash browser: the mode creates its own FolderExplorer over the trash, with trash included,
 * rooted at EntryTable.ROOT and sort mode 4, and exposes it as the surface, while back moves up
 * one folder until the root. A long press opens a two-option menu to restore or permanently delete
 * the row, and the title bar offers empty-trash plus a menu entry for restore information. Each
 * database change runs as an AsyncTask passed to the listener, and its result callback reloads the
 * explorer or hides the mode and shows a success or warning banner. A restore first tries parent
 * -1; if that fails, a folder picker opens, and the retry uses the chosen folder's id. The
 * explorer exists only between onCreateContent and onExit.
 */
package app.home.mode;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverSpec;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.MenuItems;
import com.selrovia.writenow.ui.titlebar.TitleBar;

import android.view.View;

import com.google.common.collect.ImmutableList;

import java.util.List;

import db.EntryTable;
import app.dialog.DialogHelper;
import app.dialog.ModalDialog;
import app.explorer.FolderExplorer;
import app.ui.item.CheckableItem;
import app.ui.item.EntityItem;
import app.ui.item.SelectableItem;
import app.model.Attachment;
import app.model.Note;
import app.model.Typed;
import app.ui.picker.FolderPickerView;
import tasks.AsyncTask;
import app.data.trash.EntryTrashHelper;

public class TrashMode extends HomeMode {
    /**
     * Present only while the mode is shown: created in onCreateContent, closed and set to null in
     * onExit.
     */
    private FolderExplorer banner;
    /**
     * Menu id 1 opens the restore information dialog; other ids do nothing.
     */
    private final MenuItems.MenuItemFactory pageListener = this::onRestoreInfoChoice;

    public TrashMode(HomeFragment fragment, ModeListener listener) {
        super(fragment, listener);
    }

    private void emptyTrash() {
        // performEmptyTrash does the work; its Boolean result is handed to onEmptyTrashResult.
        AsyncTask task = AsyncTask.of(this::performEmptyTrash)
                .then(this::onEmptyTrashResult);
        notifyResult(task);
    }

    private void onRestoreInfoChoice(int choice) {
        if (choice == 1) {
            showRestoreInfo();
        }
    }

    /**
     * Returns the restored entry's id, or -1 on failure as onRestoreResult reads it.
     */
    private Long restoreNow(Typed item, long parentId) {
        return EntryTrashHelper.restore(getFragment().getNotesDatabase(), item, parentId);
    }

    private Boolean performEmptyTrash() {
        return EntryTrashHelper.emptyTrash(getFragment().getContext(), getFragment().getNotesDatabase());
    }

    private void onEmptyTrashResult(Boolean success) {
        // On success the banner shows and the mode hides itself; on failure it stays open with a
        // warning.
        if (success) {
            getFragment().getBannerManager().show(PopoverSpec.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.TRASH))
                    .setTitle(getFragment().getString(R.string.home_trash_empty_trash_success_title))
                    .build());
            hide();
        } else {
            getFragment().getBannerManager().show(PopoverSpec.builder()
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                    .setTitle(getFragment().getString(R.string.home_trash_empty_trash_failed_title))
                    .setSubtitle(getFragment().getString(R.string.home_trash_empty_trash_failed_subtitle))
                    .build());
        }
    }

    private void onRestoreResult(Typed item, long now, Long result) {
        Long maybeRestoredId = result;
        // Any value other than -1 is the restored entry's id: the explorer reloads, and tapping
        // the success banner opens that entry.
        if (maybeRestoredId != -1) {
            banner.reloadRoot();
            getFragment().getBannerManager().show(PopoverSpec.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.SUCCESS))
                    .setTitle(getFragment().getString(R.string.home_trash_restore_success_title, itemName(item)))
                    .setSubtitle(getFragment().getString(R.string.home_trash_restore_success_subtitle))
                    .setOnClick(v -> onRestoreUndo(maybeRestoredId, v))
                    .build());
        } else {
            // Only the first try, made with no target folder, falls back to the picker; a failed
            // retry to a chosen folder just warns, so the picker cannot reopen in a loop.
            if (now == -1) {
                // Restoring without a target folder failed; let the user pick one
                showRestoreDialog(item);
            } else {
                getFragment().getBannerManager().show(PopoverSpec.builder()
                        .setStyle(PopoverBanner.Style.WARNING)
                        .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                        .setTitle(getFragment().getString(R.string.home_trash_restore_failed_title, itemName(item)))
                        .setSubtitle(getFragment().getString(R.string.home_trash_restore_failed_subtitle))
                        .build());
            }
        }
    }

    private void onRestoreUndo(Long clickedId, View v) {
        // Leaves trash mode, then loads the restored entry by id in the home explorer model.
        hide();
        getFragment().getExplorerModel().loadEntityById(clickedId);
    }

    private void onDeleteResult(Typed item, Boolean result) {
        if (result) {
            // Reload so the deleted entry no longer appears in the trash listing.
            banner.reloadRoot();
            getFragment().getBannerManager().show(PopoverSpec.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.TRASH))
                    .setTitle(getFragment().getString(
                            R.string.home_trash_permanently_delete_success_title,
                            itemName(item)))
                    .build());
        } else {
            // The failure subtitle reuses the empty-trash failure string.
            getFragment().getBannerManager().show(PopoverSpec.builder()
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                    .setTitle(getFragment().getString(R.string.home_trash_permanently_delete_failed_title))
                    .setSubtitle(getFragment().getString(R.string.home_trash_empty_trash_failed_subtitle))
                    .build());
        }
    }

    private Boolean deleteItem(Typed item) {
        return EntryTrashHelper.permanentlyDelete(getFragment().getContext(), getFragment().getNotesDatabase(), item);
    }

    private void onCloseClick(View v) {
        // Goes through the fragment's back handling rather than calling hide directly.
        getFragment().onBackPressed();
    }

    private void onEmptyClick(View v) {
        showEmptyDialog();
    }

    private void onEmptyConfirm(ModalDialog modal) {
        // Runs only after the user confirms the dialog opened by the title bar action.
        emptyTrash();
    }

    private List getMenuItems() {
        return restoreMenu();
    }

    /**
     * Gives an empty title for rows that are neither EntityItem nor CheckableItem.
     */
    private String itemNameOf(SelectableItem item) {
        if (item instanceof EntityItem) {
            return itemName(((EntityItem) item).getEntity());
        }
        if (item instanceof CheckableItem) {
            return itemName(((CheckableItem) item).getItem());
        }
        return "";
    }

    /**
     * Null for other row types; onOptionPicked then only dismisses the menu.
     */
    private Typed extractItem(SelectableItem item) {
        if (item instanceof EntityItem) {
            return ((EntityItem) item).getEntity();
        }
        if (item instanceof CheckableItem) {
            return ((CheckableItem) item).getItem();
        }
        return null;
    }

    private void onOptionPicked(SelectableItem item, ModalDialog modal, ListOption option, ListOptionsSection section) {
        Typed entry = extractItem(item);
        if (entry == null) {
            modal.dismiss();
            return;
        }
        // Id 1 restores and id 2 asks for delete confirmation; the modal is dismissed on every
        // path, unknown ids included.
        switch (option.getItemId()) {
            case 1:
                restore(entry);
                break;
            case 2:
                showDeleteDialog(entry);
                break;
        }
        modal.dismiss();
    }

    private void onDeleteConfirm(Typed entry, ModalDialog modal) {
        confirmDelete(entry);
    }

    private void onRestoreChoose(Typed entry, FolderPickerView picker, ModalDialog modal) {
        // Retries the restore into whichever folder the picker is showing when Choose is pressed.
        restoreTo(entry, picker.getExplorer().getCurrentFolder().getId());
    }

    private void configureBanner() {
        if (banner != null) {
            // Null check lets this run safely if the explorer is missing; it sorts and roots the
            // listing at the top of the trash.
            banner.setSortMode(4, false);
            banner.setRoot(EntryTable.ROOT);
        }
    }

    private void confirmDelete(Typed item) {
        // Deletion runs as a task; onDeleteResult receives the same item to name it in the banner.
        AsyncTask task = AsyncTask.of(() -> deleteItem(item))
                .then(result -> onDeleteResult(item, result));
        notifyResult(task);
    }

    private void restore(Typed item) {
        // -1 means no target folder, and onRestoreResult checks the same value to decide whether
        // to offer the picker.
        restoreTo(item, -1L);
    }

    private void restoreTo(Typed item, long now) {
        // Passes now through to onRestoreResult so the callback knows whether this was the first
        // try or a picked folder.
        AsyncTask task = AsyncTask.of(() -> restoreNow(item, now))
                .then(result -> onRestoreResult(item, now, result));
        notifyResult(task);
    }

    private List restoreMenu() {
        return ImmutableList.of(MenuItems.create(1, R.string.menu_restore_an_item));
    }

    private void setupTitleBar() {
        TitleBar titleBar = getTitleBar();
        titleBar.setTitle(R.string.home_trash_title);
        titleBar.setNavigation(Icon.toolbar(Icon.BACK), R.string.label_close, this::onCloseClick);
        titleBar.setAction(Icon.titleBar(Icon.EMPTY_TRASH), R.string.label_empty_trash, this::onEmptyClick);
        // Menu entries are supplied through getMenuItems, which always returns the single
        // restore-info entry.
        titleBar.setMenu(R.dimen.menu_width_default, this::getMenuItems, pageListener);
    }

    private void showEmptyDialog() {
        // A null cancel listener means Cancel only closes the dialog.
        DialogHelper.showDialogWithButtons(getFragment().getContext(),
                R.string.home_trash_empty_trash_title,
                R.string.home_trash_empty_trash_message,
                R.string.button_delete, this::onEmptyConfirm,
                R.string.button_cancel, null
        );
    }

    private void showItemMenu(SelectableItem item) {
        ImmutableList<ListOption> menu = ImmutableList.of(
                ListOption.builder()
                        .setItemId(1)
                        .setIconResId(Icon.menu(Icon.RESTORE))
                        .setTitle(getFragment().getString(R.string.menu_restore))
                        .build(),
                ListOption.builder()
                        .setItemId(2)
                        .setIconResId(Icon.menu(Icon.TRASH_OUTLINE))
                        .setTitle(getFragment().getString(R.string.menu_permanent_delete))
                        .build()
        );
        ModalDialog modal = new ModalDialog(getFragment().getContext());
        // Titled with the row's name, which is empty for unknown row types.
        modal.setTitle(itemNameOf(item));
        // The lambda captures the modal so the picked option can dismiss it.
        modal.addContent(ListOptionsSection.create(menu, (o, s) -> {
            onOptionPicked(item, modal, o, s);
        }));
        modal.show();
    }

    private void showDeleteDialog(Typed item) {
        DialogHelper.showDialogWithButtons(getFragment().getContext(),
                R.string.menu_permanent_delete,
                R.string.home_trash_permanently_delete_message,
                R.string.button_delete, m -> {
                    onDeleteConfirm(item, m);
                },
                R.string.button_cancel, null
        );
    }

    private void showRestoreDialog(Typed item) {
        ModalDialog modal = new ModalDialog(getFragment().getContext());
        FolderPickerView picker = FolderPickerView.create(modal, getFragment().getTaskQueue(), 0L);
        modal.setTitle(getFragment().getString(R.string.home_trash_restore_title));
        modal.addContent(picker);
        // The choose button hands the picker to onRestoreChoose, which reads its current folder.
        modal.setPositiveButton(R.string.button_choose, m -> {
            onRestoreChoose(item, picker, m);
        });
        modal.setNegativeButton(R.string.button_cancel, null);
        modal.show();
    }

    private void showRestoreInfo() {
        DialogHelper.showDialog(getFragment().getContext(),
                R.string.home_trash_restore_info_title,
                R.string.home_trash_restore_info_message,
                R.string.button_got_it
        );
    }

    @Override
    protected void onCreateContent() {
        // A new explorer is built each time the mode is shown, replacing any earlier one.
        banner = new FolderExplorer(getFragment().getContext(), getFragment().getTaskQueue());
        banner.setIncludeTrash(true);
        banner.setRootName(getFragment().getString(R.string.home_trash_title));
        notifyColors(
                UiColor.ACCENT_ESCAPE.value(),
                UiColor.ACCENT_ESCAPE_DARK.value(),
                UiColor.WASH_ESCAPE.value()
        );
        setupTitleBar();
        configureBanner();
    }

    @Override
    protected void onExit() {
        // The guard makes onExit do nothing when no explorer exists, and nulling it lets
        // getModalParams treat the mode as at root.
        if (banner != null) {
            banner.close();
            banner = null;
        }
    }

    @Override
    public boolean canSelect() {
        return true;
    }

    @Override
    public boolean handleBack() {
        // At the root back is left unconsumed; elsewhere the explorer goes up one folder and back
        // is consumed.
        if (banner.isAtRoot()) {
            return false;
        }
        banner.goUp();
        return true;
    }

    @Override
    public FolderExplorer getSurface() {
        return banner;
    }

    /**
     * Type 2 notes use their label and type 1 notes their attachment's title; other types give an
     * empty name.
     */
    private String itemName(Typed item) {
        if (item instanceof Note) {
            if (item.getType() == 2) {
                return ((Note) item).getLabel();
            } else if (item.getType() == 1) {
                return ((Note) item).getAttachment().getTitle();
            }
        } else if (item instanceof Attachment) {
            return ((Attachment) item).getTitle();
        }
        return "";
    }

    @Override
    public SurfaceModalParams getModalParams() {
        return SurfaceModalParams.builder()
                .setIconResId(Icon.modal(Icon.TRASH_OUTLINE))
                .setPrompt(getFragment().getString(banner == null || banner.isAtRoot()
                        ? R.string.home_trash_empty
                        : R.string.home_trash_folder_empty))
                .build();
    }

    @Override
    public boolean onItemClick(SelectableItem item) {
        // Only EntityItem rows open in the explorer model; other rows return false, leaving the
        // click unconsumed.
        if (!(item instanceof EntityItem)) {
            return false;
        }
        getFragment().getExplorerModel().openEntity(((EntityItem) item).getEntity());
        return true;
    }

    @Override
    public boolean onItemLongPress(SelectableItem item) {
        // Any row opens the restore/delete menu, and the press is always consumed.
        showItemMenu(item);
        return true;
    }
}
