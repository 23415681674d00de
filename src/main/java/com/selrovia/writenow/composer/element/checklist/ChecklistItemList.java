/*
 * Wraps a DragLinearLayout so its children read as ChecklistItemView rows, where a row's position
 * is its child order. Lookups go through getChildAt, so an index out of range gives null rather
 * than an exception, and the visitors skip such nulls.
 */
package com.selrovia.writenow.composer.element.checklist;

import com.google.common.base.Preconditions;

class ChecklistItemList {
    private final DragLinearLayout list;

    private ChecklistItemList(DragLinearLayout list) {
        this.list = Preconditions.checkNotNull(list);
    }

    public static ChecklistItemList of(DragLinearLayout list) {
        return new ChecklistItemList(list);
    }

    public void clear() {
        this.list.removeAllViews();
    }

    public ChecklistItemView get(int i) {
        return (ChecklistItemView)this.list.getChildAt(i);
    }

    public ChecklistItemView last() {
        return this.get(this.size() - 1);
    }

    /**
     * On the first row indexOfChild gives 0, so this asks for index -1 and returns null. next on
     * the last row returns null the same way.
     */
    public ChecklistItemView previous(ChecklistItemView current) {
        return this.get(this.list.indexOfChild(current) - 1);
    }

    public ChecklistItemView next(ChecklistItemView current) {
        return this.get(this.list.indexOfChild(current) + 1);
    }

    public int indexOf(ChecklistItemView item) {
        return this.list.indexOfChild(item);
    }

    public void insertAt(ChecklistItemView item, int visualIndex) {
        // Passes the row's checkbox to addDragView along with the row and the target index.
        this.list.addDragView(Preconditions.checkNotNull(item), item.getCheckBox(), visualIndex);
    }

    public void remove(ChecklistItemView item) {
        this.list.removeView(item);
    }

    public int size() {
        return this.list.getChildCount();
    }

    public boolean isSingle() {
        return this.size() == 1;
    }

    public void forEachForward(ItemVisitor visitor) {
        Preconditions.checkNotNull(visitor);
        int n = 0;
        while (n < this.size()) {
            ChecklistItemList.invokeVisitor(this.get(n), n, visitor);
            ++n;
        }
    }

    /**
     * Walking from the end lets a visitor remove the current row without shifting the indexes
     * still to be visited.
     */
    public void forEachReverse(ItemVisitor visitor) {
        Preconditions.checkNotNull(visitor);
        int n = this.size() - 1;
        while (n >= 0) {
            ChecklistItemList.invokeVisitor(this.get(n), n, visitor);
            --n;
        }
    }

    private static void invokeVisitor(ChecklistItemView item, int index, ItemVisitor visitor) {
        if (item == null) {
            return;
        }
        visitor.accept(item, index);
    }

    public DragLinearLayout getLayout() {
        return this.list;
    }

    public static interface ItemVisitor {
        public void accept(ChecklistItemView item, int index);
    }

}
