package app.ui.item;

import app.model.Attachment;

/**
 * Pairs an attachment with a fixed trashed flag, which stays apart from the mutable selected flag.
 */
public class CheckableItem extends SelectableItem {

    private final Attachment item;
    private final boolean trashed;

    public CheckableItem(Attachment item, boolean trashed) {
        this.item = item;
        this.trashed = trashed;
    }

    public Attachment getItem() {
        return item;
    }

    public boolean isTrashed() {
        return trashed;
    }
}
