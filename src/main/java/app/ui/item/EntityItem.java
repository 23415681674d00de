/*
 * Wraps one Note as a selectable list item, using the note's label as its name.
 */
package app.ui.item;

import app.model.Note;

public class EntityItem extends SelectableItem {

    private final Note entity;

    public EntityItem(Note entity) {
        this.entity = entity;
    }

    public Note getEntity() {
        return entity;
    }

    public String getName() {
        return entity.getLabel();
    }
}
