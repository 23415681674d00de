package app.ui.item;

import app.model.Attachment;

/**
 * Pairs an attachment with a fixed checked flag, which stays apart from the mutable selected flag.
 */
public class CheckableItem extends SelectableItem {

    private final Attachment item;
    private final boolean checked;

    public CheckableItem(Attachment item, boolean checked) {
        this.item = item;
        this.checked = checked;
    }

    public Attachment getItem() {
        return item;
    }

    public boolean isChecked() {
        return checked;
    }
}
