/*
 * Hosts a checklist as one composer panel. onCreateView inflates a DragLinearLayout and builds a
 * ChecklistController whose Callback links row events back to the composer, the toolbar and the
 * neighbouring text elements. Content moves in and out as ChecklistContent snapshots through
 * setContent and getContent. While a row has focus the panel installs its own cached toolbar
 * config and keeps its checked counter current. When focus leaves, a short timer restores the
 * default toolbar unless another row takes focus first. Row and overflow menus are built as
 * ListOption lists whose ids runAction dispatches.
 */
package com.selrovia.writenow.composer.element.checklist;

import app.util.CountdownTimer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.base.Preconditions;
import com.google.common.collect.j_2;

import panel.ComposerPanel;

import editor.TextElement;

import content.ChecklistContent;
import content.NoteContent;

import app.menu.ActionMenu;
import app.menu.ColoredMenuItem;
import app.menu.MenuEntry;
import app.menu.SubtitledMenuItem;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.ui.dialog.ImageItem;
import app.ui.helpers.Clipboard;

import toolbar.ActionItem;

import preferences.Preference;
import preferences.PreferenceKeys;

public class ChecklistPanel extends ComposerPanel {
    /**
     * Null until onCreateView runs, so the delegating methods need the view to be created first.
     */
    private ChecklistController controller;
    private DragLinearLayout dragLayout;
    /**
     * Built once by rebuildToolbarConfig, then compared by identity with the toolbar's current
     * config to tell whether this panel's toolbar is showing.
     */
    private ActionItem toolbarConfig;

    private ChecklistPanel(Context context) {
        super(context);
    }

    public static ChecklistPanel newInstance(Context context) {
        return new ChecklistPanel(context);
    }

    public static boolean isChecklistPanel(ComposerPanel panel) {
        return panel instanceof ChecklistPanel;
    }

    public void addNewRow() {
        this.controller.addItemAfterFocus();
    }

    @Override
    public View getView() {
        return this.dragLayout;
    }

    public void handleBackspace() {
        this.controller.handleBackspace();
    }

    @Override
    public void focus() {
        this.controller.requestFocus();
    }

    @Override
    protected void onCreateView(ViewGroup containerView) {
        this.dragLayout = (DragLinearLayout)LayoutInflater.from(this.context).inflate(R.layout.element_checklist, containerView, false);
        this.dragLayout.setContainerScrollView(this.getComposer().getScrollView());
        this.controller = new ChecklistController(this.dragLayout, new ChecklistController.Callback() {
            // Holds the pending toolbar reset, or null; cancelReset, scheduleReset and
            // onItemFocused share it.
            private CountdownTimer resetTimer;

            private void cancelReset() {
                CountdownTimer timer = this.resetTimer;
                if (timer != null) {
                    timer.cancel();
                    this.resetTimer = null;
                }
            }

            private void resetToolbar() {
                this.resetTimer = null;
                // Resets only if the toolbar still shows this panel's config, so a toolbar
                // installed by another panel in the meantime is left alone.
                if (ChecklistPanel.this.getClient().getToolbar().getCurrentConfig() == ChecklistPanel.this.toolbarConfig) {
                    ChecklistPanel.this.getClient().resetToolbar();
                }
            }

            // Restores the default toolbar shortly after focus leaves the list
            private void scheduleReset() {
                // Replaces any pending timer with a 50 ms one. When focus moves from row to row,
                // onItemFocused cancels it and this panel's toolbar stays.
                this.cancelReset();
                (this.resetTimer = CountdownTimer.create(50L, () -> this.resetToolbar())).start();
            }

            @Override
            public UiColorScheme getColorScheme() {
                return ChecklistPanel.this.getComposer().getClient().getThemeController().getColorScheme();
            }

            @Override
            public void removePanel() {
                // A focused panel first moves the cursor into the text element above it, or into a
                // newly inserted one, before the panel is removed.
                if (ChecklistPanel.this.isFocused()) {
                    this.insertTextRow(View.FOCUS_UP, null);
                }
                ChecklistPanel.this.remove();
            }

            @Override
            public void onItemsChanged() {
                // Each item change refreshes the toolbar counter before telling the composer that
                // content changed.
                ChecklistPanel.this.refreshCounter();
                ChecklistPanel.this.getComposer().onContentChanged();
            }

            @Override
            public void showToolbar() {
                ChecklistPanel.this.rebuildToolbarConfig();
            }

            @Override
            public void onFocusLost() {
                ChecklistPanel.this.getComposer().onPanelBlurred(ChecklistPanel.this);
                // No reset is scheduled while a row is being dragged.
                if (!ChecklistPanel.this.dragLayout.isDragging()) {
                    this.scheduleReset();
                }
            }

            @Override
            public boolean isSelectionMode() {
                return ChecklistPanel.this.getComposer().isSelectionMode();
            }

            @Override
            public void showItemMenu(ChecklistItemView item) {
                ChecklistPanel.this.showRowMenu(item);
            }

            @Override
            public void insertTextRow(int key, String text) {
                ChecklistPanel.this.insertTextRow(key, text);
            }

            @Override
            public boolean isReadMode() {
                return ChecklistPanel.this.getComposer().isReadMode();
            }

            @Override
            public boolean isNowpad() {
                // True only when the composer client type is NOWPAD.
                return ChecklistPanel.this.getComposer().getClient().getClientType() == ComposerClientType.NOWPAD;
            }

            @Override
            public void onItemFocused() {
                this.cancelReset();
                // Cancelling first stops a reset scheduled by an earlier blur from undoing the
                // toolbar set below.
                ChecklistPanel.this.getComposer().setFocusedPanel(ChecklistPanel.this);
                ChecklistPanel.this.rebuildToolbarConfig();
            }

            @Override
            public void insertElement(ComposerPanel panel) {
                ChecklistPanel.this.insertElement(panel);
            }
        });
        this.maybeShowHint();
    }

    @Override
    public void onViewAttached(View view) {
        super.onViewAttached(view);
        // Drag is enabled from isDragEnabled each time the view is attached.
        this.dragLayout.setDragEnabled(this.isDragEnabled());
    }

    @Override
    public void performAction(int itemId) {
        this.controller.applyModeToItems(itemId);
    }

    @Override
    public void applyColorScheme(UiColorScheme colorScheme) {
        this.controller.applyColorScheme(colorScheme);
    }

    @Override
    protected void setContent(NoteContent snapshot) {
        // Replaces all rows from the snapshot; the cast requires the composer to pass
        // ChecklistContent here.
        this.controller.replaceSnapshot((ChecklistContent)snapshot);
    }

    @Override
    protected NoteContent getContent() {
        return this.controller.exportSnapshot();
    }

    // key is View.FOCUS_UP (33) or View.FOCUS_DOWN (130)
    void insertTextRow(int key, String text) {
        // Any other key fails at once with IllegalArgumentException.
        Preconditions.checkArgument(key == View.FOCUS_UP || key == View.FOCUS_DOWN);
        if (key == View.FOCUS_UP) {
            ComposerPanel previousPanel = this.getPrevious();
            // Upward: an existing text element above gets the text on a new line, with the cursor
            // at its start. For example, "Notes" plus "milk" becomes "Notes\nmilk", length 10, and
            // 10 - 4 puts the cursor at 6. With null text the cursor just moves to the end.
            if (TextElement.isTextElement(previousPanel)) {
                TextElement previousText = (TextElement)previousPanel;
                previousPanel.focus();
                if (text != null) {
                    previousText.appendText("\n" + text);
                    previousText.setCursor(previousText.getText().length() - text.length());
                } else {
                    previousText.moveCursorToEnd();
                }
            } else {
                // With no text element above, one is made by insertTextElement with true and given
                // the text, and the cursor goes to its start.
                TextElement previousText = this.getComposer().insertTextElement(this, true);
                if (text != null) {
                    previousText.appendText(text);
                }
                previousText.moveCursorToStart();
            }
        } else {
            ComposerPanel nextPanel = this.getNext();
            TextElement nextText;
            // Downward: the text plus a newline goes in front of the next text element, or into a
            // new one made with false. Either way the cursor ends at the start, where the inserted
            // text begins.
            if (TextElement.isTextElement(nextPanel)) {
                nextText = (TextElement)nextPanel;
                nextPanel.focus();
                if (text != null) {
                    nextText.prependText(text + "\n");
                }
            } else {
                nextText = this.getComposer().insertTextElement(this, false);
                if (text != null) {
                    nextText.appendText(text + "\n");
                }
            }
            nextText.moveCursorToStart();
        }
    }

    public void bindOther(ChecklistPanel source) {
        // Takes over state from another checklist panel through the controller's mergeFrom.
        this.controller.mergeFrom(source);
    }

    public void submitText(String text) {
        this.controller.submit(text);
    }

    private boolean isCounterAsFraction() {
        return PrefsStore.getBoolean(this.getContext(), PreferenceKeys.checklistShowCheckedCounterAsFraction);
    }

    private void showMoreOptions() {
        // Check all and remove-the-list are always offered; clear-checked appears only when at
        // least one row is checked.
        j_2.a_2 actionsBuilder = j_2.D().a(ListOption.builder().setId(6).setIcon(Icon.menu(Icon.CHECK_ALL)).setTitle(this.getString(R.string.button_check_all)).build());
        // countChecked gives the checked count at index 0 and the total at index 1; both feed the
        // title and the option choice.
        int[] checkCount = this.controller.countChecked();
        int checkedCount = checkCount[0];
        int totalVisibleCount = checkCount[1];
        if (checkedCount > 0) {
            actionsBuilder.a(ListOption.builder().setId(2).setIcon(Icon.menu(Icon.CHECKED_LIST)).setTitle(this.getString(R.string.button_clear_checked_items)).build());
        }
        actionsBuilder.a(ListOption.builder().setId(3).setIcon(Icon.menu(Icon.TRASH_OUTLINE)).setTitle(this.getString(R.string.button_remove_items)).build());
        MessageDialog dialog = this.createDialog();
        dialog.setTitle(String.format(this.getString(R.string.show_checked_title), checkedCount, totalVisibleCount));
        dialog.addContent(ListModalExtension.create(actionsBuilder.k(), (option, extension) -> {
            // checkedCount is captured when the menu is built, so the cleared-items banner reports
            // the count shown in the title.
            this.runAction(option.getId(), checkedCount, null);
            dialog.dismiss();
        }));
        dialog.show();
    }

    private void moveItemTo(int mode) {
        // mode is the option id chosen in showSortMenu.
        this.controller.sortItems(mode);
        this.showBanner(PopoverBannerConfig.builder().setStyle(PopoverBanner.Style.SUCCESS).setIcon(Icon.banner(Icon.SUCCESS)).setTitle(this.getString(R.string.item_reorder_success_message)).build());
    }

    /**
     * Ids match the ListOption ids set in the menus: 1 edit, 2 clear checked, 3 remove the panel,
     * 4 copy, 5 remove the row, 6 check all, 7 sort. The row-specific ids do nothing when item is
     * null, as it is from the overflow menu.
     */
    private void runAction(int action, int checkedCount, ChecklistItemView item) {
        switch (action) {
            case 5: {
                if (item == null) break;
                this.controller.removeItem(item);
                break;
            }
            case 7: {
                this.showSortMenu();
                break;
            }
            case 6: {
                this.controller.updateCheckAll();
                break;
            }
            case 2: {
                this.clearCheckedItems(checkedCount);
                break;
            }
            case 4: {
                if (item == null) break;
                Clipboard.copyText(this.context, item.getText().toString());
                this.showBanner(PopoverBannerConfig.builder().setStyle(PopoverBanner.Style.SUCCESS).setIcon(Icon.banner(Icon.SUCCESS)).setTitle(this.getString(R.string.copy_item_success_message)).build());
                break;
            }
            case 3: {
                this.remove();
                break;
            }
            case 1: {
                if (item == null) break;
                // Leaves read mode before focusing the row and opening the keyboard.
                if (this.getComposer().isReadMode()) {
                    this.getComposer().exitReadMode();
                }
                item.focus();
                break;
            }
        }
    }

    private void showSortMenu() {
        // Option ids 1, 3 and 2 go straight to sortItems through moveItemTo, not to runAction.
        j_2.a_2 actionsBuilder = j_2.D().i(new ListOption[]{ListOption.builder().setId(1).setIcon(Icon.menu(Icon.SORT_ALPHABETICAL)).setTitle(this.getString(R.string.move_mode_alphabetical)).build(), ListOption.builder().setId(3).setIcon(Icon.menu(Icon.DOWN)).setTitle(this.getString(R.string.move_mode_bottom)).build(), ListOption.builder().setId(2).setIcon(Icon.menu(Icon.UP)).setTitle(this.getString(R.string.move_mode_top)).build()});
        MessageDialog dialog = this.createDialog();
        dialog.setTitle(this.getString(R.string.move_mode_title));
        dialog.addContent(ListModalExtension.create(actionsBuilder.k(), (option, extension) -> {
            this.moveItemTo(option.getId());
            dialog.dismiss();
        }));
        dialog.show();
    }

    private void showRowMenu(ChecklistItemView item) {
        j_2.a_2 builder = j_2.D();
        String title = item.getText().toString();
        // Titles longer than 15 characters are cut to 15, trimmed and given "...": "Buy groceries
        // for the week" becomes "Buy groceries f...". An empty item gets no copy or remove option.
        if (title.length() > 15) {
            title = title.substring(0, 15).trim() + "...";
        }
        builder.a(ListOption.builder().setId(1).setIcon(Icon.menu(Icon.PENCIL_OUTLINE)).setTitle(this.getString(R.string.edit_item)).build());
        if (!TextUtils.isEmpty(title)) {
            builder.i(new ListOption[]{ListOption.builder().setId(4).setIcon(Icon.menu(Icon.COPY)).setTitle(String.format(this.getString(R.string.copy_this_item), title)).build(), ListOption.builder().setId(5).setIcon(Icon.menu(Icon.CLOSE)).setTitle(String.format(this.getString(R.string.remove_item), title)).build()});
        }
        int[] checkCount = this.controller.countChecked();
        int checkedCount = checkCount[0];
        int totalVisibleCount = checkCount[1];
        if (checkedCount > 0) {
            builder.a(ListOption.builder().setId(2).setIcon(Icon.menu(Icon.CHECKED_LIST)).setTitle(this.getString(R.string.button_clear_checked_items)).build());
        }
        builder.a(ListOption.builder().setId(3).setIcon(Icon.menu(Icon.TRASH_OUTLINE)).setTitle(this.getString(R.string.button_remove_items)).build());
        MessageDialog dialog = this.createDialog();
        dialog.setTitle(String.format(this.getString(R.string.show_checked_title), checkedCount, totalVisibleCount));
        dialog.addContent(ListModalExtension.create(builder.k(), (option, extension) -> {
            this.runAction(option.getId(), checkedCount, item);
            dialog.dismiss();
        }));
        dialog.show();
    }

    private void onToolbarAction(MenuEntry menuItem) {
        // Keys match those given to ColoredMenuItem.create and buildCounterItem; unknown keys are
        // ignored.
        switch (menuItem.getKey()) {
            case "checkedCounter": {
                this.toggleCounter();
                break;
            }
            case "newRow": {
                this.controller.addItemAfterFocus();
                break;
            }
            case "selectAll": {
                this.controller.selectAllText();
                break;
            }
            case "sortItems": {
                this.showSortMenu();
                break;
            }
            case "moreOptions": {
                this.showMoreOptions();
                break;
            }
        }
    }

    private void clearCheckedItems(int checkedCount) {
        this.controller.removeCheckedItems();
        // Both the plural form and the number come from the count captured when the menu opened.
        this.showBanner(PopoverBannerConfig.builder().setStyle(PopoverBanner.Style.SUCCESS).setIcon(Icon.banner(Icon.SUCCESS)).setTitle(String.format(this.context.getResources().getQuantityString(R.plurals.cleared_item_count_message, checkedCount), checkedCount)).build());
    }

    private void maybeShowHint() {
        Context context = this.getContext();
        Preference.BooleanPreference shouldShowHint = PreferenceKeys.checklistReorderNuxShouldShow;
        // Shown at most once, because the flag is cleared right after the dialog is configured.
        if (PrefsStore.getBoolean(context, shouldShowHint)) {
            DialogHelper.configureDialogWithContents(this.getClient().getActivity(), R.string.nux_reorder_title, R.string.nux_reorder_description, R.string.button_okay, null, ImageItem.ofResource(R.drawable.hint_reorder));
            PrefsStore.edit(this.getContext()).putBoolean(shouldShowHint, false).apply();
        }
    }

    private void rebuildToolbarConfig() {
        // Only the composer's active panel installs its toolbar.
        if (this.getComposer().getActivePanel() != this) {
            return;
        }
        if (this.toolbarConfig == null) {
            // Built lazily on first use and reused after that, so the identity checks in
            // refreshCounter and resetToolbar keep matching.
            this.toolbarConfig = ActionMenu.newBuilder().add(ColoredMenuItem.create("newRow", Icon.toolbar(Icon.ADD), R.string.item_add)).add(ColoredMenuItem.create("selectAll", Icon.toolbar(Icon.SELECT_ALL), R.string.select_all)).add(ColoredMenuItem.create("sortItems", Icon.toolbar(Icon.SORT), R.string.sort_items)).add(ColoredMenuItem.create("moreOptions", Icon.toolbar(Icon.MORE_HORIZONTAL), R.string.more_options)).add(this.buildCounterItem()).setOnItemClickListener(item -> this.onToolbarAction(item)).setForegroundColor(this.getClient().getToolbarForegroundColor()).setBackgroundColor(this.getClient().getToolbarBackgroundColor()).withDefaults().build();
        }
        this.getComposer().getClient().getToolbar().setConfig(this.toolbarConfig);
        this.refreshCounter();
    }

    private void refreshCounter() {
        // Updates the counter item only while this panel's toolbar is the one showing.
        if (this.getClient().getToolbar().getCurrentConfig() == this.toolbarConfig) {
            this.getClient().getToolbar().updateItem("checkedCounter", this.buildCounterItem());
        }
    }

    private void toggleCounter() {
        // Flips the stored preference, so the choice is shared by every panel that reads it, then
        // redraws the counter.
        PrefsStore.edit(this.getContext()).putBoolean(PreferenceKeys.checklistShowCheckedCounterAsFraction, !this.isCounterAsFraction()).apply();
        this.refreshCounter();
    }

    private SubtitledMenuItem buildCounterItem() {
        int[] checkCount = this.controller.countChecked();
        int checkedCount = checkCount[0];
        int totalVisibleCount = checkCount[1];
        // Fraction mode shows checked/total; otherwise a truncated percentage is shown. For
        // example, 3 of 8 gives "3/8" or (int)37.5 = "37%". With no rows the percentage is fixed
        // at 0% instead of dividing by zero.
        String counterText = this.isCounterAsFraction() ? checkedCount + "/" + totalVisibleCount : (totalVisibleCount > 0 ? (int)((float)checkedCount / totalVisibleCount * 100.0f) + "%" : "0%");
        return SubtitledMenuItem.create("checkedCounter", counterText, true);
    }

}
