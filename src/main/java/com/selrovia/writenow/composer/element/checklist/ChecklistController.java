/*
 * Drives an editable checklist whose rows live in a draggable layout. It tracks the focused row,
 * turns row, swipe, drag and toolbar events into row inserts, removals, merges and splits, and
 * reports each change to a host. Rows are created here with the controller as their listener, so
 * row events come back through its public methods. Most removals are posted to the layout 50 ms
 * later rather than done at once, and a single remaining row is never removed; the host
 * removes the panel instead. Snapshots convert rows to and from checklist content, and some row actions
 * move the rows below into a new checklist element.
 */
package com.selrovia.writenow.composer.element.checklist;

import app.content.ChecklistContent;
import app.content.TextContent;

import android.content.Context;
import android.view.View;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextInput;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import app.element.BaseElement;

import app.editor.text.TextElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ChecklistController {

    /**
     * Callbacks the controller relies on: it reads editing flags from the host and reports focus,
     * data and structure changes back. When a move runs off either end of the list, the host
     * receives the direction and any text being carried (insertTextRow).
     */
    public interface ChecklistHost {
        UiColorScheme getColorScheme();
        boolean isEditable();
        boolean isReadMode();
        boolean isNowpad();
        void insertTextRow(int direction, String text);
        void onContentChanged();
        void showItemMenu(ChecklistRow item);
        void onFocusCleared();
        void insertElement(BaseElement element);
        void onFocusGained();
        void removePanel();
        void onItemsChanged();
    }

    private final ChecklistRowList itemList;
    private final ChecklistHost host;
    /**
     * Rows whose delayed removal has been posted but has not run yet.
     */
    private final Set<ChecklistRow> pendingRemovals = new HashSet<>();

    /**
     * Row whose text input currently has focus, or null. It is cleared when that row is removed or
     * the list is sorted.
     */
    private ChecklistRow focusedItem;
    /**
     * Row to refocus when a drag ends. It is set by releaseFocus and cleared once used, on sort,
     * or when another row takes focus.
     */
    private ChecklistRow lastFocusedItem;

    public ChecklistController(DragLinearLayout dragLayout, ChecklistHost host) {
        this.itemList = ChecklistRowList.wrap(dragLayout);
        this.host = host;

        dragLayout.setSwipeDirection(DragLinearLayout.Direction.RIGHT);
        dragLayout.setDragListener(new DragLinearLayout.DragListener() {
            @Override
            public void onDragStart() {
                // Focus is dropped, with the selection saved, before rows start moving.
                releaseFocus();
            }

            @Override
            public void onDragEnd() {
                // After the drop the host learns that the order changed, and the row that lost
                // focus at drag start gets it back.
                notifyDataChanged();
                clearLastFocused();
            }
        });
        // A swipe to the right passes the row index to removeItemAt, which ends in scheduleRemoval and
        // removes that row.
        dragLayout.setOnSwipeListener(this::removeItemAt);
    }

    public void setFocusedItem(ChecklistRow item) {
        focusedItem = item;
        // Clearing lastFocusedItem stops a later drag end from pulling focus back to an older row.
        lastFocusedItem = null;
        host.onFocusGained();
    }

    public ChecklistContent exportSnapshot() {
        ImmutableList.Builder<ChecklistContent.ChecklistItem> builder = ImmutableList.builder();

        itemList.forEachAscending((itemView, index) -> {
            // Empty rows are left out of the export.
            String text = itemView.getEditableText().toString();
            if (!text.isEmpty()) {
                builder.add(ChecklistContent.ChecklistItem.of(text, itemView.getCheckBox().isChecked()));
            }
        });

        ImmutableList<ChecklistContent.ChecklistItem> items = builder.build();
        // Returns null, not empty content, when every row is blank; for example, rows "" and "tea"
        // export as one item, while rows "" and "" give null.
        return items.isEmpty() ? null : ChecklistContent.of(items);
    }

    public void removeItem(ChecklistRow item) {
        // Routes through scheduleRemoval with moveFocusUp true, so the row is removed after a short
        // delay, and focus moves up first if it held it.
        scheduleRemoval(item, true);
    }

    public void scheduleRemoval(ChecklistRow item, boolean moveFocusUp) {
        // A focused row hands focus to the row above, or reports FOCUS_UP to the host when it is
        // first, before it goes.
        if (moveFocusUp && item == focusedItem) {
            moveFocus(item, View.FOCUS_UP);
        }

        // The last remaining row is kept and the host removes the whole panel; otherwise the row is
        // removed 50 ms later.
        if (isSingleRemaining()) {
            scheduleHostUpdate();
        } else {
            removeLater(item);
        }
    }

    public int[] countChecked() {
        // Returns {checked, total}; for example, three rows with one ticked gives {1, 3}. A null
        // slot still counts toward the total.
        int checked = 0;
        for (int index = 0; index < itemList.getRowCount(); ++index) {
            ChecklistRow item = itemList.getRow(index);
            if (item != null) {
                checked += item.getCheckBox().isChecked() ? 1 : 0;
            }
        }
        return new int[] {checked, itemList.getRowCount()};
    }

    public void moveFocus(ChecklistRow item, int direction) {
        moveFocus(item, direction, null);
    }

    public UiColorScheme getColorScheme() {
        return host.getColorScheme();
    }

    public Context getContext() {
        return itemList.getLayout().getContext();
    }

    public boolean isEditable() {
        return host.isEditable();
    }

    public void mergeFrom(ChecklistElement other) {
        ChecklistContent content = (ChecklistContent) other.commit();
        if (content != null && !content.getItems().isEmpty()) {
            restoreSnapshot(content);
        }
        // The other panel is removed whether or not it held any items, so its rows end up appended to
        // this list.
        other.removeSelf();
    }

    public boolean isClipboardEnabled() {
        return host.isReadMode();
    }

    public void appendTextToFocused(String text) {
        if (focusedItem != null) {
            focusedItem.appendText(text);
        }
    }

    public void notifyDataChanged() {
        host.onItemsChanged();
    }

    public void applyColorScheme(UiColorScheme scheme) {
        itemList.forEachAscending((item, index) -> item.applyColorScheme(scheme));
    }

    public void clearFocusedItem(ChecklistRow item) {
        if (focusedItem == item) {
            focusedItem = null;
        }
        host.onFocusCleared();
    }

    public void removeCheckedItems() {
        // Walks from the last row to the first and removes every checked row through removeItem; a
        // single remaining row stays.
        itemList.forEachDescending(this::removeIfChecked);
    }

    public void handleBackspace() {
        // A blank last row is reused and focused; otherwise a new row is appended and focused.
        ChecklistRow item = itemList.getLastRow();
        if (item != null && item.isTextEmpty()) {
            item.focusAtEnd();
        } else {
            appendNewItem();
        }
    }

    public void focusLastRow() {
        // Focuses the last row whatever its content; a new row is created only when the list is
        // empty.
        ChecklistRow item = itemList.getLastRow();
        if (item != null) {
            item.focusAtEnd();
        } else {
            appendNewItem();
        }
    }

    public void selectItem(ChecklistRow item) {
        host.showItemMenu(item);
    }

    public void selectAllText() {
        if (focusedItem != null) {
            focusedItem.getTextInput().selectAll();
        }
    }

    public boolean isNowpad() {
        return host.isNowpad();
    }

    public void sortItems(int type) {
        // Release focus before the items are reordered.
        releaseFocus();

        // Each row is paired with its current position so the check-state orders keep the existing
        // order among equal rows.
        List<IndexedItem> entries = new ArrayList<>();
        itemList.forEachAscending((item, index) -> entries.add(new IndexedItem(item, index)));

        switch (type) {
            // Type 1 orders rows by text, ignoring case.
            case 1:
                Collections.sort(entries, (first, second) -> first.item.getEditableText().toString()
                    .compareToIgnoreCase(second.item.getEditableText().toString()));
                break;
            // Type 3 puts unchecked rows first and checked rows last; for example, [A✓, B, C✓]
            // becomes [B, A✓, C✓].
            case 3:
                Collections.sort(entries, (first, second) -> {
                    boolean firstChecked = first.item.getCheckBox().isChecked();
                    boolean secondChecked = second.item.getCheckBox().isChecked();
                    if (firstChecked == secondChecked) {
                        return Integer.compare(first.index, second.index);
                    }
                    return firstChecked ? 1 : -1;
                });
                break;
            // Type 2 puts checked rows first; for example, [A✓, B, C✓] becomes [A✓, C✓, B]. Any
            // other type keeps the current order.
            case 2:
                Collections.sort(entries, (first, second) -> {
                    boolean firstChecked = first.item.getCheckBox().isChecked();
                    boolean secondChecked = second.item.getCheckBox().isChecked();
                    if (firstChecked == secondChecked) {
                        return Integer.compare(first.index, second.index);
                    }
                    return firstChecked ? -1 : 1;
                });
                break;
        }

        // Rows are reinserted in sorted order, and both focus fields are then cleared, so the
        // focus released above is not restored.
        itemList.removeAllRows();
        for (int index = 0; index < entries.size(); ++index) {
            itemList.addRow(entries.get(index).item, index);
        }
        lastFocusedItem = null;
        focusedItem = null;
        notifyDataChanged();
    }

    public void updateCheckAll() {
        int[] counts = countChecked();
        // Checks every row unless all are already checked, in which case all are unchecked. For
        // example, 2 of 3 checked sets all three, while 3 of 3 clears them.
        boolean setChecked = counts[0] != counts[1];
        itemList.forEachAscending((item, index) -> item.setChecked(setChecked));
    }

    public void addNewItemAfter(ChecklistRow item, boolean shouldFocus) {
        insertAfterItem(newItem(), item, shouldFocus);
        notifyDataChanged();
    }

    public void addItemAfterFocus() {
        // With nothing focused, the new row goes to the end of the list instead.
        if (focusedItem != null) {
            addNewItemAfter(focusedItem, true);
        } else {
            appendNewItem();
        }
    }

    public void appendNewItem() {
        insertItemAt(newItem(), itemList.getRowCount(), true);
        notifyDataChanged();
    }

    public void insertAfterItem(ChecklistRow item, ChecklistRow targetItem, boolean shouldFocus) {
        // The row goes just below targetItem, and it takes focus only when shouldFocus is set.
        insertItemAt(item, itemList.indexOfRow(targetItem) + 1, shouldFocus);
        notifyDataChanged();
    }

    public void restoreSnapshot(ChecklistContent content) {
        Iterator iterator = content.getItems().iterator();
        while (iterator.hasNext()) {
            // Rows are appended after any existing ones without taking focus; the host is told
            // once they are all in.
            appendItem(createItem((ChecklistContent.ChecklistItem) iterator.next()));
        }
        host.onContentChanged();
    }

    public boolean handleDeleteKey(ChecklistRow item, boolean shouldMoveText) {
        // Acts only when the caret is at the start of the row. A non-empty row's text is appended
        // to the row above, which takes focus, and the row is then removed. An empty row is
        // removed the way scheduleRemoval handles a focused one. Returns true when the event was
        // consumed.
        if (shouldMoveText && item.isSelectionAtStart()) {
            if (!item.isTextEmpty()) {
                moveFocus(item, View.FOCUS_UP, item.getEditableText().toString());
                scheduleRemoval(item, false);
            } else {
                scheduleRemoval(item, true);
            }
            return true;
        }
        return false;
    }

    public void replaceSnapshot(ChecklistContent content) {
        // Unlike restoreSnapshot alone, existing rows are dropped first.
        itemList.removeAllRows();
        restoreSnapshot(content);
    }

    public void handleItemAction(ChecklistRow item) {
        // Order matters: an empty row has its caret at both start and end, so it is always handled
        // in this first branch.
        if (item.isSelectionAtEnd()) {
            // A blank last row in a list of several is removed, and the host is asked to move
            // focus down past the checklist.
            if (item.isTextEmpty() && itemList.getRowCount() > 1 && itemList.getLastRow() == item) {
                host.insertTextRow(View.FOCUS_DOWN, "");
                scheduleRemoval(item, false);
            } else if (item.isTextEmpty()) {
                // A blank row anywhere else splits the list at this row; see splitListAt.
                splitListAt(item);
            } else {
                addNewItemAfter(item, true);
            }
        } else if (item.isSelectionAtStart()) {
            if (itemList.getLastRow() == item) {
                // A caret at the start of the last row sends its text below the checklist and
                // removes the row.
                host.insertTextRow(View.FOCUS_DOWN, item.getEditableText().toString());
                scheduleRemoval(item, false);
            } else {
                splitListAt(item);
            }
        } else {
            // A caret inside the text splits the row in two.
            splitAtCursor(item);
        }
    }

    public void applyModeToItems(int mode) {
        // Applies the editor mode to every row, from last to first.
        itemList.forEachDescending((item, index) -> applyMode(mode, item, index));
    }

    private ChecklistRow newItem() {
        return createItem(null);
    }

    private ChecklistRow createItem(ChecklistContent.ChecklistItem item) {
        ChecklistRow itemView = new ChecklistRow(getContext());
        if (item != null) {
            itemView.setItem(item.getText(), item.isChecked());
        }
        itemView.bind(this);
        return itemView;
    }

    private void removeLater(final ChecklistRow item) {
        // Runs completeRemoval, which removes the row, on the layout's thread 50 ms later rather than
        // inside the current callback.
        pendingRemovals.add(item);
        itemList.getLayout().postDelayed(() -> completeRemoval(item), 50L);
    }

    private boolean isSingleRemaining() {
        return itemList.isSingleRow() || itemList.getRowCount() - pendingRemovals.size() <= 1;
    }

    private void scheduleHostUpdate() {
        // Uses the same 50 ms delay, here for the host's removePanel.
        itemList.getLayout().postDelayed(host::removePanel, 50L);
    }

    private void moveFocus(ChecklistRow item, int direction, String pendingText) {
        Preconditions.checkArgument(direction == View.FOCUS_UP || direction == View.FOCUS_DOWN);

        // Picks the neighbour in the given direction. When there is none, the host gets the
        // direction and pendingText so it can move past the checklist.
        ChecklistRow targetItem = direction == View.FOCUS_UP
            ? itemList.getPreviousRow(item)
            : itemList.getNextRow(item);

        if (targetItem != null) {
            targetItem.focusAtEnd();
            // Carried text is merged only into the row above, never into the row below.
            if (pendingText != null && direction == View.FOCUS_UP) {
                targetItem.appendText(pendingText);
            }
        } else {
            host.insertTextRow(direction, pendingText);
        }
    }

    private void releaseFocus() {
        if (focusedItem != null) {
            // Remembers the row and its selection so clearLastFocused can restore them after a
            // drag, then parks focus on the layout.
            lastFocusedItem = focusedItem;
            focusedItem.saveSelection();
            focusedItem.clearFocus();
            itemList.getLayout().requestFocus();
        } else {
            lastFocusedItem = null;
        }
    }

    private void applyMode(int mode, ChecklistRow item, int index) {
        switch (mode) {
            // Mode 1 removes blank rows (a lone row makes the host remove the panel) and binds
            // listeners on the rest. Mode 2 detaches listeners, and modes 3 and 4 turn
            // read-only on and off.
            case 1:
                if (item.isTextEmpty()) {
                    if (isSingleRemaining()) {
                        scheduleHostUpdate();
                    } else {
                        removeItem(item);
                    }
                } else {
                    item.attachListeners();
                }
                break;
            case 2:
                item.unbind();
                break;
            case 3:
                item.getTextInput().enableReadOnly();
                break;
            case 4:
                item.getTextInput().disableReadOnly();
                break;
        }
    }

    private void appendItem(ChecklistRow item) {
        insertItemAt(item, itemList.getRowCount(), false);
    }

    private void insertItemAt(ChecklistRow item, int position, boolean shouldFocus) {
        itemList.addRow(item, position);
        if (shouldFocus) {
            item.focusAtEnd();
        }
    }

    private void completeRemoval(ChecklistRow item) {
        pendingRemovals.remove(item);
        itemList.removeRow(item);
        notifyDataChanged();
    }

    private void removeItemAt(int index) {
        removeItem(itemList.getRow(index));
    }

    private void removeIfChecked(ChecklistRow item, int index) {
        if (item.getCheckBox().isChecked()) {
            removeItem(item);
        }
    }

    private void removeIfAfter(int baseIndex, ChecklistRow item, int index) {
        if (index > baseIndex) {
            // Only rows below baseIndex are removed. The caller walks in reverse, so removing a
            // row never shifts a row not yet visited.
            itemList.removeRow(item);
        }
    }

    private void clearLastFocused() {
        if (lastFocusedItem != null) {
            lastFocusedItem.focusText(false);
            lastFocusedItem = null;
        }
    }

    private void splitListAt(ChecklistRow item) {
        ImmutableList.Builder<ChecklistContent.ChecklistItem> builder = ImmutableList.builder();
        // Every row below the given one is copied, with its check state, into new content.
        final int baseIndex = itemList.indexOfRow(item);

        itemList.forEachAscending((currentItem, index) -> {
            if (index > baseIndex) {
                builder.add(ChecklistContent.ChecklistItem.of(currentItem.getEditableText().toString(), currentItem.getCheckBox().isChecked()));
            }
        });

        ImmutableList<ChecklistContent.ChecklistItem> items = builder.build();
        if (items.isEmpty()) {
            // With nothing below, the host just moves focus down.
            host.insertTextRow(View.FOCUS_DOWN, "");
        } else {
            // Otherwise those rows leave this list and go into a new checklist element added to the
            // host. Then a text element seeded with this row's text is added and focused at its
            // start, and finally this row is removed.
            itemList.forEachDescending((currentItem, index) -> removeIfAfter(baseIndex, currentItem, index));

            ChecklistElement checklistPanel = ChecklistElement.create(getContext());
            host.insertElement(checklistPanel);
            checklistPanel.bind(ChecklistContent.of(items));

            TextElement textPanel = TextElement.create(getContext());
            host.insertElement(textPanel);
            textPanel.bind(TextContent.of(item.getEditableText().toString()));
            textPanel.onInflate();
            textPanel.moveCursorToStart();

            scheduleRemoval(item, false);
        }
    }

    private void splitAtCursor(ChecklistRow item) {
        UiTextInput textInput = item.getTextInput();
        String text = item.getEditableText().toString();
        // Text before the selection stays, text after it moves to a new unchecked row below, and
        // any selected text is dropped. For example, "buy milk" with the caret at 4 leaves "buy "
        // and adds "milk". Math.max keeps a negative selection index out of substring.
        String prefix = text.substring(0, Math.max(textInput.getSelectionStart(), 0));
        String suffix = text.substring(Math.max(textInput.getSelectionEnd(), 0));

        textInput.setText(prefix);
        ChecklistRow itemView = createItem(ChecklistContent.ChecklistItem.of(suffix, false));
        insertAfterItem(itemView, item, false);
        // The new row is inserted without focus and then focused with the caret at its start.
        itemView.focusAtStart();
    }

    /**
     * A row plus its position before sorting, used to keep ties in their existing order.
     */
    private static class IndexedItem {
        final ChecklistRow item;
        final int index;

        IndexedItem(ChecklistRow item, int index) {
            this.item = item;
            this.index = index;
        }
    }
}
