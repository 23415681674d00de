/*
 * Trash mode of the home screen. While open, it owns a FolderExplorer sheet rooted at the
 * trash folder and configures the title bar. Long-press menus, confirmation dialogs and the
 * overflow menu lead to restore, delete or empty actions. Each action runs its query through
 * submitTask as an AsyncTask, and a result handler then shows a success or warning banner. Restore
 * can chain: when no folder resolves, the user picks one and the restore runs again with that
 * folder. The sheet exists only between onOpen and onClose.
 */
package app.home.modal;

import android.view.View;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.ui.dialog.FolderPickerItem;

import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.OverflowPopup;
import com.selrovia.writenow.ui.titlebar.TitleBar;
import com.google.common.collect.ImmutableList;

import app.manifest.DirectoryTable;

import app.ui.item.EntityItem;
import app.ui.item.CheckableItem;
import app.ui.item.SelectableItem;

import app.model.Note;
import app.model.Typed;
import app.model.Attachment;

import app.explorer.FolderExplorer;

import tasks.AsyncTask;

import app.data.trash.EntryTrashHelper;

import java.util.List;

public class TrashModal extends BaseModal {

    /**
     * Created in onOpen and nulled in onClose; handleBack, showRestoreResult and showDeleteResult
     * dereference it directly, so they assume the modal is open.
     */
    private FolderExplorer sheet;
    /**
     * Overflow-menu callback; buildOptions produces only id 1, the one case onOptionPicked
     * handles.
     */
    private final OverflowPopup.OnItemSelectedListener overflowListener = TrashModal.this::onOptionPicked;

    public TrashModal(HomeFragment fragment, Listener listener) {
        super(fragment, listener);
    }

    /**
     * The query runs in the task; showEmptyResult receives its Boolean once it completes.
     */
    private void startEmptyTrash() {
        submitTask(AsyncTask.of(this::emptyTrash)
                .onResult(this::showEmptyResult));
    }

    /**
     * Unwraps the model behind a list item; any other item type yields null, which
     * onItemMenuSelected skips.
     */
    private Typed entryOf(SelectableItem item) {
        if (item instanceof EntityItem) {
            return ((EntityItem) item).getEntity();
        }
        if (item instanceof CheckableItem) {
            return ((CheckableItem) item).getItem();
        }
        return null;
    }

    /**
     * A Note of kind 2 gives its own name and one of kind 1 gives its note's title; any
     * other kind or type gives "", so a banner title still formats.
     */
    private String nameOf(Typed item) {
        if (item instanceof Note) {
            if (item.getType() == 2) {
                return ((Note) item).getLabel();
            }
            if (item.getType() == 1) {
                return ((Note) item).getAttachment().getTitle();
            }
        } else if (item instanceof Attachment) {
            return ((Attachment) item).getTitle();
        }
        return "";
    }

    private String titleOf(SelectableItem item) {
        if (item instanceof EntityItem) {
            return nameOf(((EntityItem) item).getEntity());
        }
        if (item instanceof CheckableItem) {
            return nameOf(((CheckableItem) item).getItem());
        }
        return "";
    }

    /**
     * The popup item id 1 here must match the case in onOptionPicked.
     */
    private List buildOptions() {
        return ImmutableList.of(OverflowPopup.createItem(1, 2131886934));
    }

    // --- actions (background) ---
    private Boolean emptyTrash() {
        return EntryTrashHelper.emptyTrash(getFragment().getContext(), getFragment().getDataModel().getRepository());
    }

    /**
     * A true result shows a success banner and dismisses the modal; a false result shows a warning
     * and leaves the trash open.
     */
    private void showEmptyResult(Boolean empty) {
        if (empty) {
            getFragment().getPopoverHost().show(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.TRASH))
                    .setTitle(getFragment().getString(2131886653))
                    .build());
            dismiss();
        } else {
            getFragment().getPopoverHost().show(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                    .setTitle(getFragment().getString(2131886651))
                    .setMessage(getFragment().getString(2131886650))
                    .build());
        }
    }

    /**
     * Unknown ids are ignored.
     */
    private void onOptionPicked(int id) {
        if (id == 1) {
            showRestoreInfo();
        }
    }

    /**
     * A true result shows a success banner naming the entry; a false result shows a generic
     * warning.
     */
    private void showDeleteResult(Typed entry, Boolean deleted) {
        if (deleted) {
            sheet.reload();
            getFragment().getPopoverHost().show(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.TRASH))
                    .setTitle(getFragment().getString(2131886658, nameOf(entry)))
                    .build());
        } else {
            getFragment().getPopoverHost().show(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                    .setTitle(getFragment().getString(2131886656))
                    .setMessage(getFragment().getString(2131886650))
                    .build());
        }
    }

    private Boolean deleteFromTrash(Typed entry) {
        return EntryTrashHelper.deleteItem(getFragment().getContext(), getFragment().getDataModel().getRepository(), entry);
    }

    /**
     * selectedFolderId of -1 means no target was chosen; the query's result is handed to
     * showRestoreResult as parentId.
     */
    private Long restoreItem(Typed entry, long selectedFolderId) {
        return EntryTrashHelper.moveItem(getFragment().getDataModel().getRepository(), entry, selectedFolderId);
    }

    /**
     * Dismiss runs first so the trash sheet is released before navigating; the clicked view is
     * unused.
     */
    private void restoreAndClose(Long parentId, View v) {
        dismiss();
        getFragment().getDataModel().loadEntityById(parentId);
    }

    /**
     * Three outcomes. A parentId other than -1 refreshes the sheet and shows a banner whose click
     * opens that folder. Otherwise, when no folder was requested, the folder picker opens.
     * Otherwise a warning is shown. Example: restoreToRoot passes -1; if the query also returns
     * -1, the picker opens. The user picks folder 7 and restoreTo(entry, 7) runs; if that also
     * returns -1, the warning shows instead of another picker, so the chain ends.
     */
    private void showRestoreResult(Typed entry, long selectedFolderId, Long parentId) {
        if (parentId != -1) {
            sheet.reload();
            getFragment().getPopoverHost().show(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.SUCCESS))
                    .setTitle(getFragment().getString(2131886664, nameOf(entry)))
                    .setMessage(getFragment().getString(2131886663))
                    .setClickListener(v -> restoreAndClose(parentId, v))
                    .build());
        } else if (selectedFolderId == -1) {
            // No folder was given, so let the user pick one
            showRestoreDialog(entry);
        } else {
            getFragment().getPopoverHost().show(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                    .setTitle(getFragment().getString(2131886660, nameOf(entry)))
                    .setMessage(getFragment().getString(2131886659))
                    .build());
        }
    }

    private void onBackClicked(View clickedView) {
        getFragment().handleBack();
    }

    private void onEmptyClicked(View clickedView) {
        confirmEmptyTrash();
    }

    /**
     * Back is not consumed at the trash root, so the host handles it; otherwise the sheet moves up
     * one folder and the event is consumed.
     */
    @Override
    public boolean handleBack() {
        if (sheet.isAtRoot()) return false;
        sheet.goUp();
        return true;
    }

    /**
     * Supplies the overflow menu's items to the title bar.
     */
    private List optionList() {
        return buildOptions();
    }

    // --- dialog callbacks ---
    private void onEmptyConfirm(MessageDialog dialog) {
        startEmptyTrash();
    }

    /**
     * Option 1 restores with no target folder, and option 2 asks for delete confirmation. The menu
     * dialog is dismissed in every case, including a null entry or an unknown id.
     */
    private void onItemMenuSelected(SelectableItem item, MessageDialog dialog,
            ListOption option, ListModalExtension ext) {
        Typed entry = entryOf(item);
        if (entry != null) {
            switch (option.getId()) {
                case 1:
                    restoreToRoot(entry);
                    break;
                case 2:
                    confirmDelete(entry);
                    break;
            }
        }
        dialog.dismiss();
    }

    private void onDeleteConfirmed(Typed entry, MessageDialog dialog) {
        deleteEntry(entry);
    }

    /**
     * Restores into the folder currently selected in the picker; that id is not -1, so a failure
     * ends in the warning branch.
     */
    private void onFolderRestoreChosen(Typed entry, FolderPickerItem picker,
            MessageDialog dialog) {
        restoreTo(entry, picker.getPresenter().getCurrentEntity().getId());
    }

    /**
     * The null guard matters because this runs from onOpen only after the sheet is built; section
     * 4 is hidden and the sheet is rooted at the trash folder.
     */
    private void configureSheet() {
        if (sheet != null) {
            sheet.setSortMode(4, false);
            sheet.setRoot(DirectoryTable.trashFolder);
        }
    }

    /**
     * deleteFromTrash runs in the task; its Boolean selects the banner.
     */
    private void deleteEntry(Typed entry) {
        submitTask(AsyncTask.of(() -> deleteFromTrash(entry))
                .onResult(deleted -> showDeleteResult(entry, deleted)));
    }

    private void restoreToRoot(Typed entry) {
        restoreTo(entry, -1);
    }

    /**
     * Shared by both restore paths; selectedFolderId is captured so showRestoreResult can tell a
     * picker retry from a root restore.
     */
    private void restoreTo(Typed entry, long selectedFolderId) {
        submitTask(AsyncTask.of(() -> restoreItem(entry, selectedFolderId))
                .onResult(parentId -> showRestoreResult(entry, selectedFolderId, parentId)));
    }

    /**
     * The back button goes through the fragment's handleBack, which reaches this modal's
     * handleBack override; the left button starts the empty-trash confirmation.
     */
    private void setupToolbar() {
        TitleBar bar = getTitleBar();
        bar.setTitle(2131886666);
        bar.setBackButton(Icon.toolbar(Icon.BACK), 2131886698, v -> onBackClicked(v));
        bar.setLeftButton(Icon.titleBar(Icon.EMPTY_TRASH), 2131886704, v -> onEmptyClicked(v));
        bar.setOverflowMenu(2131165793,
                () -> optionList(),
                overflowListener);
    }

    /**
     * Folders are entered in place; notes return false so the host handles the click.
     */
    @Override
    public boolean onItemClicked(SelectableItem item) {
        if (item instanceof EntityItem) {
            getFragment().getDataModel().openEntity(((EntityItem) item).getEntity());
            return true;
        }
        return false;
    }

    /**
     * Always consumed, so long-press never falls through to the host.
     */
    @Override
    public boolean onItemLongClicked(SelectableItem item) {
        showItemMenu(item);
        return true;
    }

    /**
     * Only the positive button has a handler; it starts the background empty-trash task. The
     * negative button's null just closes.
     */
    private void confirmEmptyTrash() {
        DialogHelper.showDialogWithListeners(
                getFragment().getContext(),
                2131886654,
                2131886652,
                2131886166,
                dialog -> onEmptyConfirm(dialog),
                2131886161,
                null);
    }

    /**
     * Option ids 1 and 2 must match the switch in onItemMenuSelected; dialog is final so the
     * selection lambda can dismiss it.
     */
    private void showItemMenu(SelectableItem item) {
        ImmutableList options = ImmutableList.of(
                ListOption.builder()
                        .setId(1)
                        .setIcon(Icon.menu(Icon.RESTORE))
                        .setTitle(getFragment().getString(2131886933))
                        .build(),
                ListOption.builder()
                        .setId(2)
                        .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                        .setTitle(getFragment().getString(2131886919))
                        .build());
        final MessageDialog dialog = new MessageDialog(getFragment().getContext());
        dialog.setTitle(titleOf(item));
        dialog.addContent(ListModalExtension.create(options, (option, ext) -> onItemMenuSelected(item, dialog, option, ext)));
        dialog.show();
    }

    private void confirmDelete(Typed entry) {
        DialogHelper.showDialogWithListeners(
                getFragment().getContext(),
                2131886919,
                2131886657,
                2131886166,
                dialog -> onDeleteConfirmed(entry, dialog),
                2131886161,
                null);
    }

    /**
     * The picker starts at folder 0, and Cancel has no handler, so the entry simply stays in the
     * trash.
     */
    private void showRestoreDialog(Typed entry) {
        final MessageDialog dialog = new MessageDialog(getFragment().getContext());
        final FolderPickerItem picker = FolderPickerItem.createForFolder(
                dialog, getFragment().getTaskRunner(), 0L);
        dialog.setTitle(getFragment().getString(2131886665));
        dialog.addContent(picker);
        dialog.setPositiveButton(2131886162, clicked -> onFolderRestoreChosen(entry, picker, clicked));
        dialog.setNegativeButton(2131886161, null);
        dialog.show();
    }

    private void showRestoreInfo() {
        DialogHelper.showDialog(
                getFragment().getContext(),
                2131886662,
                2131886661,
                2131886172);
    }

    @Override
    public FolderExplorer getSheet() {
        return sheet;
    }

    /**
     * The message is chosen from the data model's isRoot state at the moment the host asks.
     */
    @Override
    public SurfaceModalParams getModalParams() {
        return SurfaceModalParams.builder()
                .setIconRes(Icon.modal(Icon.TRASH_OUTLINE))
                .setMessage(getFragment().getString(getFragment().getDataModel().isAtRoot() ?
                        2131886649 :
                        2131886655))
                .build();
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    protected void onOpen() {
        // A new sheet is built on every open, because onClose releases and nulls it; it must exist
        // before configureSheet runs.
        sheet = new FolderExplorer(getFragment().getContext(), getFragment().getTaskRunner());
        sheet.setIncludeTrash(true);
        sheet.setRootName(getFragment().getString(2131886666));
        applyColors(UiColor.ACCENT_ESCAPE.value(), UiColor.ACCENT_ESCAPE_DARK.value(), UiColor.WASH_ESCAPE.value());

        setupToolbar();

        configureSheet();

        refreshHost();
    }

    @Override
    protected void onClose() {
        // Guarded, so a close without a prior open does nothing.
        if (sheet != null) {
            sheet.close();
            sheet = null;
        }
    }
}
