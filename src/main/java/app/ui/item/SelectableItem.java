/*
 * Base for list items, carrying one mutable selected flag that starts false.
 */
package app.ui.item;

public abstract class SelectableItem {

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Package-private, so only classes in this package can extend it.
     */
    SelectableItem() {
    }

}
