/*
 * Hosts a checklist inside the composer. The element inflates a DragLinearLayout and hands it to a
 * ChecklistController together with an anonymous host that routes controller callbacks back here;
 * it also turns toolbar taps and menu picks into controller calls. When a row gains focus, the
 * element claims composer focus and installs its own option-sheet toolbar, whose counter item is
 * rebuilt from the controller's checked and total counts. Losing focus starts a 50 ms timer that
 * hands the toolbar back unless focus returns first. attachTo must run before anything that
 * touches the controller or layout, because both fields stay null until then.
 */
package com.selrovia.writenow.composer.element.checklist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import app.ui.util2.ClipboardHelper;

import app.content.ChecklistContent;
import app.content.NoteContent;

import app.dialog.DialogHelper;
import app.dialog.ModalDialog;

import app.editor.text.TextElement;

import app.element.BaseElement;

import app.ui.dialog.ImageItem;

import app.ui.option.LabelItem;
import app.ui.option.OptionItem;
import app.ui.option.OptionSheet;
import app.ui.option.SubtitleItem;

import preferences.PreferenceKeys;

import preferences.PrefsStore;

import app.action.ActionSource;

import app.util.CountdownTimer;

public class ChecklistElement extends BaseElement {
    /**
     * Created in attachTo; every row operation, count and content snapshot goes through it.
     */
    private ChecklistController presenter;
    /**
     * Inflated in attachTo and returned as this element's view; the host also reaches it through
     * layoutOf to check for an active drag.
     */
    private DragLinearLayout layout;
    /**
     * Built lazily on first focus and reused afterwards; compared by identity with the toolbar's
     * current config to tell whether this element's sheet is on screen.
     */
    private ActionSource toolbarConfig;

    private ChecklistElement(Context context) {
        super(context);
    }

    /**
     * Package-visible static bridges to private members; the anonymous host created in attachTo
     * calls them.
     */
    static DragLinearLayout layoutOf(ChecklistElement element) {
        return element.layout;
    }

    static ActionSource toolbarConfigOf(ChecklistElement element) {
        return element.toolbarConfig;
    }

    static void updateToolbarOf(ChecklistElement element) {
        element.updateToolbar();
    }

    static void showRowMenuOf(ChecklistElement element, ChecklistRow row) {
        element.showRowMenu(row);
    }

    static void refreshCounterOf(ChecklistElement element) {
        element.refreshCheckedCounter();
    }

    /**
     * The element has no layout or controller until the composer calls attachTo.
     */
    public static ChecklistElement create(Context context) {
        return new ChecklistElement(context);
    }

    public static boolean isChecklistElement(BaseElement element) {
        return element instanceof ChecklistElement;
    }


    /**
     * True means the counter shows checked/total and false means a percentage. The value is read
     * from shared preferences, not stored per element, so every checklist reads the same setting.
     */
    private boolean isCheckedCounterShown() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.checklistShowCheckedCounterAsFraction);
    }

    private SubtitleItem buildCheckedCounter() {
        // toolbar item showing how many rows are checked, as a fraction or a percentage
        int[] counts = this.presenter.countChecked();
        // countChecked returns the pair {checked, total}.
        int checkedCount = counts[0];
        int totalCount = counts[1];
        String displayText;

        if (this.isCheckedCounterShown()) {
            displayText = checkedCount + "/" + totalCount;
        } else {
            if (totalCount > 0) {
                // Float division then truncation: 2 of 3 checked gives 66.66..., shown as 66%, and
                // all checked gives 100%.
                int percentageText = (int) (((float) checkedCount) / totalCount * 100.0F);
                displayText = percentageText + "%";
            } else {
                // An empty list gets its own branch and reads 0%.
                displayText = "0%";
            }
        }

        // The first argument is the key that onToolbarAction matches and that
        // refreshCheckedCounter uses to replace this item in place.
        return SubtitleItem.of("checkedCounter", displayText, true);
    }

    private void onToolbarAction(OptionItem actionItem) {
        String title = actionItem.getTitle();

        // Dispatches on the item title, which for these items is the key passed to LabelItem.of or
        // SubtitleItem.of in updateToolbar, so the keys there and the cases here must match;
        // unknown keys do nothing.
        switch (title) {
            case "checkedCounter":
                this.toggleCheckedCounter();
                break;
            case "newRow":
                this.presenter.addItemAfterFocus();
                break;
            case "moreOptions":
                this.showContextMenu();
                break;
            case "selectAll":
                this.presenter.selectAllText();
                break;
            default:
                break;
        }
    }

    /**
     * Context-menu picks carry no row, so the row-specific actions in performMenuAction are
     * skipped.
     */
    private void onContextMenuAction(int checkedItemCount, ModalDialog dialog, ListOption option,
                                     ListOptionsSection optionsSection) {
        this.performMenuAction(option.getItemId(), checkedItemCount, null);
        dialog.dismiss();
    }

    /**
     * checkedItemCount is the count captured when the menu was built, not a fresh one.
     */
    private void onRowMenuAction(int checkedItemCount, ChecklistRow row, ModalDialog dialog,
                                 ListOption option, ListOptionsSection optionsSection) {
        this.performMenuAction(option.getItemId(), checkedItemCount, row);
        dialog.dismiss();
    }

    private void showNuxIfNeeded() {
        // Shown once: the flag is cleared right after the dialog is requested, so later attaches
        // skip it.
        if (PrefsStore.getBoolean(getContext(), PreferenceKeys.checklistReorderNuxShouldShow)) {
            DialogHelper.showDialogWithContents(getContext(),
                    R.string.element_checklist_nux_title, R.string.element_checklist_nux_message,
                    R.string.button_got_it, null, ImageItem.ofResource(R.drawable.graphic_nux_checklist));
            PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.checklistReorderNuxShouldShow, false).apply();
        }
    }

    /**
     * Item ids are shared by showRowMenu and showContextMenu: 1 edit, 2 remove checked, 3 delete
     * the whole element, 4 copy row text, 5 remove row, 6 check all. Ids 1, 4 and 5 need a row and
     * do nothing when row is null.
     */
    private void performMenuAction(int itemId, int checkedItemCount, ChecklistRow row) {
        switch (itemId) {
            case 1:
                if (row != null) {
                    // An idle composer is switched to input mode first so the focused row can take
                    // typing.
                    if (this.getComposer().isIdle()) {
                        this.getComposer().enterInputMode();
                    }

                    row.focusAtEnd();
                }
                break;
            case 2:
                this.removeCheckedRows(checkedItemCount);
                break;
            case 3:
                this.removeSelf();
                break;
            case 4:
                if (row != null) {
                    // Copies the full row text, not the shortened label shown in the menu.
                    ClipboardHelper.copyText(this.context, row.getEditableText().toString());
                    this.showPopover(PopoverBannerConfig.builder().setStyle(
                            PopoverBanner.Style.SUCCESS)
                            .setIconRes(Icon.banner(Icon.SUCCESS)).setTitle(
                                    this.getString(R.string.clipboard_copied)).build());
                }
                break;
            case 5:
                if (row != null) {
                    this.presenter.removeItem(row);
                }
                break;
            case 6:
                this.presenter.updateCheckAll();
                break;
            default:
                break;
        }
    }

    /**
     * removedItemCount comes from the menu's checked count and only selects and fills the plural
     * message.
     */
    private void removeCheckedRows(int removedItemCount) {
        this.presenter.removeCheckedItems();
        this.showPopover(PopoverBannerConfig.builder().setStyle(PopoverBanner.Style.SUCCESS)
                .setIconRes(Icon.banner(Icon.SUCCESS))
                .setTitle(String.format(context.getResources()
                        .getQuantityString(R.plurals.element_checklist_removed_checked_items,
                                removedItemCount), removedItemCount)).build());
    }

    /**
     * Row menu, in order: copy and remove (only for non-empty text), edit, remove checked (only
     * when some are checked) and delete all.
     */
    private void showRowMenu(ChecklistRow list) {
        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        String editableText = list.getEditableText().toString();

        // The label is cut to 15 characters, trimmed and suffixed, so "Buy groceries today"
        // becomes "Buy groceries t...".
        if (editableText.length() > 15) {
            editableText = editableText.substring(0, 15).trim() + "...";
        }

        // Shortened text always ends in "...", so only a row with empty text skips copy and
        // remove.
        if (!TextUtils.isEmpty(editableText)) {
            options.add(new ListOption[]{ListOption.builder().setItemId(4).setIcon(Icon.menu(Icon.COPY))
                    .setTitle(String.format(this.getString(R.string.menu_copy_content), editableText))
                    .build(), ListOption.builder().setItemId(5).setIcon(Icon.menu(Icon.CLOSE))
                    .setTitle(String.format(this.getString(R.string.menu_remove_content),
                            editableText)).build()});
        }

        options.add(ListOption.builder().setItemId(1).setIcon(Icon.menu(Icon.PENCIL_OUTLINE))
                .setTitle(this.getString(R.string.menu_edit)).build());
        int[] counts = this.presenter.countChecked();
        int checkedItemCount = counts[0];
        int totalItemCount = counts[1];

        if (checkedItemCount > 0) {
            options.add(ListOption.builder().setItemId(2).setIcon(Icon.menu(Icon.CHECKED_LIST))
                    .setTitle(this.getString(R.string.menu_remove_checked_items)).build());
        }

        options.add(ListOption.builder().setItemId(3).setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                .setTitle(this.getString(R.string.menu_delete_all)).build());
        ModalDialog dialog = this.createDialog();
        // The title is formatted with the checked and total counts, in that order.
        dialog.setTitle(
                String.format(this.getString(R.string.element_checklist_context_menu_title),
                        checkedItemCount, totalItemCount));
        // The lambda captures this row and the count taken above and passes both on to
        // performMenuAction.
        dialog.addContent(ListOptionsSection.create(options.build(),
                (option, listOptionsSection) -> this.onRowMenuAction(checkedItemCount, list, dialog,
                        option, listOptionsSection)));
        dialog.show();
    }

    /**
     * Toolbar "more options" menu: check all, remove checked when any are checked, and delete all;
     * no row is attached.
     */
    private void showContextMenu() {
        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        options.add(ListOption.builder().setItemId(6).setIcon(Icon.menu(Icon.CHECK_ALL))
                .setTitle(this.getString(R.string.element_checklist_menu_check_all_label)).build());
        int[] counts = this.presenter.countChecked();
        int checkedItemCount = counts[0];
        int totalItemCount = counts[1];

        if (checkedItemCount > 0) {
            options.add(ListOption.builder().setItemId(2).setIcon(Icon.menu(Icon.CHECKED_LIST))
                    .setTitle(this.getString(R.string.menu_remove_checked_items)).build());
        }

        options.add(ListOption.builder().setItemId(3).setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                .setTitle(this.getString(R.string.menu_delete_all)).build());
        ModalDialog dialog = this.createDialog();
        dialog.setTitle(
                String.format(this.getString(R.string.element_checklist_context_menu_title),
                        checkedItemCount, totalItemCount));
        dialog.addContent(ListOptionsSection.create(options.build(),
                (option, listOptionsSection) -> this.onContextMenuAction(checkedItemCount, dialog,
                        option, listOptionsSection)));
        dialog.show();
    }


    /**
     * Skips the update when another element's toolbar is showing, so only this element's sheet
     * receives the new counter item.
     */
    private void refreshCheckedCounter() {
        if (this.getCore().getToolbar().getCurrentConfig() == this.toolbarConfig) {
            this.getCore().getToolbar().passToCurrentContent("checkedCounter", this.buildCheckedCounter());
        }
    }

    /**
     * Flips the shared preference and redraws this element's counter; other checklists pick up the
     * change on their next refresh.
     */
    private void toggleCheckedCounter() {
        PrefsStore.edit(this.getContext()).putBoolean(PreferenceKeys.checklistShowCheckedCounterAsFraction,
                !this.isCheckedCounterShown()).apply();
        this.refreshCheckedCounter();
    }

    private void updateToolbar() {
        // check to make sure the current element is the one that's focused
        if (this.getComposer().getFocusedElement() != this) {
            return;
        }

        // Built once per element; the counter item baked in here can be stale later, which is why
        // refreshCheckedCounter runs after every setConfig below.
        if (this.toolbarConfig == null) {

            this.toolbarConfig = OptionSheet.newBuilder().addItem(LabelItem.of("newRow",
                    Icon.toolbar(Icon.ADD), R.string.element_checklist_toolbar_add_label)).addItem(
                    LabelItem.of("selectAll", Icon.toolbar(Icon.SELECT_ALL),
                            R.string.element_checklist_toolbar_select_all_label)).addItem(
                    LabelItem.of("moreOptions", Icon.toolbar(Icon.MORE_HORIZONTAL),
                            R.string.element_checklist_toolbar_more_options_label))
                    .addItem(this.buildCheckedCounter()).selectListener((actionItem) -> this.onToolbarAction(
                            actionItem)).build();
        }

        // The cached sheet is installed on each focus, then the counter is replaced with current
        // counts.
        this.getCore().getToolbar().setConfig(this.toolbarConfig);
        this.refreshCheckedCounter();
    }

    public void addRow() {
        this.presenter.addItemAfterFocus();
    }

    public void addTextRow(String text) {
        this.presenter.appendTextToFocused(text);
    }

    /**
     * Moves out of the checklist upward or downward, carrying optional text (null means just move
     * the cursor). Any other direction fails the precondition with IllegalArgumentException.
     */
    void insertTextRow(int direction, String text) {
        // add text to adjacent text field with a newline or create a new paragraph if no field exists
        Preconditions.checkArgument(
                direction == View.FOCUS_UP || direction == View.FOCUS_DOWN);

        if (direction == View.FOCUS_UP) {
            BaseElement previous = this.previous();

            if (TextElement.isTextElement(previous)) {
                TextElement previousText = (TextElement) previous;
                // The neighbour is inflated before its text is touched.
                previous.onInflate();

                if (text != null) {
                    // The cursor lands at the start of the added text: previous "abc" plus "\nxy"
                    // gives length 6, minus 2, so position 4, just before x.
                    previousText.appendString("\n" + text);
                    previousText.setCursor(
                            previousText.getText().length() - text.length());
                } else {
                    previousText.moveCursorToEnd();
                }
            } else {
                // no text element above, so create one
                TextElement createdTextElement = this.getComposer().insertTextAround(this,
                        true);

                if (text != null) {
                    createdTextElement.appendString(text);
                }

                createdTextElement.moveCursorToStart();
            }
        } else {
            BaseElement next = this.next();
            TextElement nextText;

            if (TextElement.isTextElement(next)) {
                nextText = (TextElement) next;
                next.onInflate();

                if (text != null) {
                    // The text is added with a trailing newline so it stays on its own line.
                    nextText.insertText(text + "\n");
                }
            } else {
                // no text element below, so create one
                nextText = this.getComposer().insertTextAround(this, false);

                if (text != null) {
                    nextText.appendString(text + "\n");
                }
            }

            // Both downward branches end with the cursor at the start of the element below.
            nextText.moveCursorToStart();
        }
    }

    public void focusLastRow() {
        this.presenter.focusLastRow();
    }

    public void mergeFrom(ChecklistElement other) {
        this.presenter.mergeFrom(other);
    }

    @Override
    protected void bindContent(NoteContent content) {
        // Content must be a ChecklistContent; any other NoteContent fails the cast with
        // ClassCastException.
        this.presenter.replaceSnapshot((ChecklistContent) content);
    }

    @Override
    protected NoteContent commitContent() {
        return this.presenter.exportSnapshot();
    }

    @Override
    protected void attachTo(ViewGroup container) {
        // Inflated with attachToRoot false: the composer receives the layout through createView
        // instead of it being added to container here.
        this.layout = (DragLinearLayout) LayoutInflater.from(this.context).inflate(
                R.layout.element_checklist, container, false);
        // The composer's view serves as the scroll container for drags.
        this.layout.setContainerScrollView(this.getComposer().getView());
        // The host routes controller events to the composer, the toolbar and the menus.
        this.presenter = new ChecklistController(this.layout,
                new ChecklistController.ChecklistHost() {
                    // Pending toolbar reset after focus leaves; null when none is pending.
                    private CountdownTimer timer;

                    // Runs when the timer fires and calls applyToolbarConfig only if this
                    // element's sheet is still showing, so a toolbar installed meanwhile by
                    // another element is left alone.
                    private void resetIfCurrent() {
                        this.timer = null;
                        if (ChecklistElement.this.getCore().getToolbar().getCurrentConfig() ==
                                ChecklistElement.toolbarConfigOf(ChecklistElement.this)) {
                            ChecklistElement.this.getCore().applyToolbarConfig();
                        }
                    }

                    private void cancelTimer() {
                        if (this.timer != null) {
                            this.timer.cancel();
                            this.timer = null;
                        }
                    }

                    // Restarts rather than stacks: any earlier pending reset is cancelled first.
                    private void scheduleReset() {
                        this.cancelTimer();
                        this.timer = CountdownTimer.create(50L, () -> this.resetIfCurrent());

                        this.timer.start();
                    }

                    @Override
                    public void showItemMenu(ChecklistRow row) {
                        ChecklistElement.showRowMenuOf(ChecklistElement.this, row);
                    }

                    @Override
                    public void onItemsChanged() {
                        // Every row or check change refreshes the counter and tells the composer
                        // the content changed.
                        ChecklistElement.refreshCounterOf(ChecklistElement.this);
                        ChecklistElement.this.getComposer().notifyContentChanged();
                    }

                    @Override
                    public UiColorScheme getColorScheme() {
                        return ChecklistElement.this.getCore().getThemeProvider().getColorScheme();
                    }

                    @Override
                    public void insertTextRow(int direction, String text) {
                        ChecklistElement.this.insertTextRow(direction, text);
                    }

                    @Override
                    public void onContentChanged() {
                        ChecklistElement.updateToolbarOf(ChecklistElement.this);
                    }

                    @Override
                    public void onFocusCleared() {
                        // Composer focus is released at once but the toolbar reset is delayed;
                        // onFocusGained cancels it, so moving between rows within 50 ms keeps the
                        // checklist toolbar. No reset is scheduled while a row is being dragged.
                        ChecklistElement.this.getComposer().unsetFocus(ChecklistElement.this);

                        if (!ChecklistElement.layoutOf(ChecklistElement.this).isDragging()) {
                            this.scheduleReset();
                        }
                    }

                    @Override
                    public boolean isNowpad() {
                        return ChecklistElement.this.getCore().getClientType() ==
                                ComposerClientType.NOWPAD;
                    }

                    // Read mode maps to an idle composer and editable to a busy one.
                    @Override
                    public boolean isReadMode() {
                        return ChecklistElement.this.getComposer().isIdle();
                    }

                    @Override
                    public boolean isEditable() {
                        return ChecklistElement.this.getComposer().isBusy();
                    }

                    @Override
                    public void insertElement(BaseElement element) {
                        ChecklistElement.this.insertAfter(element);
                    }

                    @Override
                    public void removePanel() {
                        // When this element is current, focus first goes to the text element
                        // above, created if needed, before the element removes itself.
                        if (ChecklistElement.this.isCurrent()) {
                            this.insertTextRow(View.FOCUS_UP, null);
                        }

                        ChecklistElement.this.removeSelf();
                    }

                    @Override
                    public void onFocusGained() {
                        // Cancels a reset left by a row that just lost focus, then claims focus;
                        // updateToolbar proceeds only after setFocusedElement names this element.
                        this.cancelTimer();
                        ChecklistElement.this.getComposer().setFocusedElement(ChecklistElement.this);
                        ChecklistElement.updateToolbarOf(ChecklistElement.this);
                    }
                });
        this.showNuxIfNeeded();
    }

    @Override
    public View createView() {
        // Returns the layout built in attachTo, so attachTo must have run first.
        return this.layout;
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // The drag container is set only after the base class holds the view.
        this.layout.setDragContainer(this.getView());
    }

    @Override
    public void onInflate() {
        this.presenter.handleBackspace();
    }

    @Override
    public void onStateChanged(int state) {
        // Composer state changes are passed to the controller to apply to its rows.
        this.presenter.applyModeToItems(state);
    }

    @Override
    public void onColorSchemeChanged(UiColorScheme scheme) {
        this.presenter.applyColorScheme(scheme);
    }
}
