/*
 * Presents the children of a DragLinearLayout as an indexed list of ChecklistRow objects, where a
 * row's index is its child position. Lookups go through getChildAt, so a position outside the
 * range yields null instead of throwing. The iteration helpers skip such null rows.
 */
package com.selrovia.writenow.composer.element.checklist;

import com.google.common.base.Preconditions;

/**
 * A ChecklistRowList is a collection of ChecklistRow instances that supports the addition of new rows
 * and traversal using either insertion or reverse insertion order.
 */
class ChecklistRowList {
    private final DragLinearLayout layout;

    private ChecklistRowList(DragLinearLayout layout) {
        // A null layout fails here with NullPointerException.
        this.layout = Preconditions.checkNotNull(layout);
    }

    private static void invokeAction(ChecklistRow row, int index,
                                     RowAction action) {
        if (row != null) {
            action.accept(row, index);
        }
    }

    public static ChecklistRowList wrap(DragLinearLayout layout) {
        return new ChecklistRowList(layout);
    }

    /**
     * Hands the row and its checkbox to the layout's addDragView at the given index; a null row is
     * rejected.
     */
    public void addRow(ChecklistRow row, int index) {
        this.layout.addDragView(Preconditions.checkNotNull(row), row.getCheckBox(),
                index);
    }

    public void removeAllRows() {
        this.layout.removeAllViews();
    }

    public void forEachAscending(RowAction action) {
        Preconditions.checkNotNull(action);

        // The row count is read again on each pass.
        for (int i = 0; i < this.getRowCount(); i++) {
            invokeAction(this.getRow(i), i, action);
        }
    }

    public void forEachDescending(RowAction action) {
        Preconditions.checkNotNull(action);

        // Walking from the end means an action that removes the row it is given does not shift the
        // rows still to visit.
        for (int i = this.getRowCount() - 1; i >= 0; i--) {
            invokeAction(this.getRow(i), i, action);
        }
    }

    public int indexOfRow(ChecklistRow row) {
        return this.layout.indexOfChild(row);
    }

    public ChecklistRow getLastRow() {
        return this.getRow(this.getRowCount() - 1);
    }

    public ChecklistRow getPreviousRow(ChecklistRow row) {
        // For the first row this asks for index -1 and returns null; getNextRow on the last row
        // likewise returns null.
        return this.getRow(this.layout.indexOfChild(row) - 1);
    }

    public ChecklistRow getRow(int index) {
        // Children are cast to ChecklistRow, so a child of any other type throws
        // ClassCastException.
        return (ChecklistRow) this.layout.getChildAt(index);
    }

    public ChecklistRow getNextRow(ChecklistRow row) {
        return this.getRow(this.layout.indexOfChild(row) + 1);
    }

    public int getRowCount() {
        return this.layout.getChildCount();
    }

    public DragLinearLayout getLayout() {
        return this.layout;
    }

    public boolean isSingleRow() {
        return (this.getRowCount() == 1);
    }

    public void removeRow(ChecklistRow row) {
        this.layout.removeView(row);
    }

    public interface RowAction {
        void accept(ChecklistRow row, int index);
    }
}
