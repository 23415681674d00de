/*
 * Action item that describes a menu: a label, a click listener, an enabled flag, an item click
 * listener and a list of MenuEntry entries that is also indexed by title. A Builder fills one
 * private ActionMenu instance through package-level static setters. build() then stores the
 * collected items and the title index on that instance and returns it.
 */
package app.menu;

import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import app.action.ActionSource;

public class ActionMenu implements ActionSource {
    private View.OnClickListener clickListener;
    private String label;
    private boolean enabled;
    /**
     * Index from item title to item, filled by Builder.addItem and read by getItem.
     */
    private ImmutableMap itemsByKey;
    private MenuHeader itemClickListener;
    private ImmutableList items;

    private ActionMenu() { }

    /**
     * The key is the title the item reported when it was added; the stored value is cast back to
     * MenuEntry.
     */
    public MenuEntry getItem(String key) {
        return (MenuEntry) itemsByKey.get(key);
    }

    public ImmutableList getItems() {
        return items;
    }

    public MenuHeader getItemClickListener() {
        return itemClickListener;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public static class Builder {
        private final ImmutableList.Builder itemsBuilder = ImmutableList.builder();
        private final ImmutableMap.Builder itemsByKeyBuilder = ImmutableMap.builder();
        /**
         * The builder owns and mutates this single instance, so build() returns the same object
         * each time, and setters called after build() still change a menu that was already
         * returned.
         */
        private final ActionMenu menu = new ActionMenu();

        public Builder addItem(MenuEntry item) {
            // Each item is recorded twice: in insertion into items for getItems, and under its
            // title for getItem.
            itemsBuilder.add(item);
            itemsByKeyBuilder.put(item.getTitle(), item);
            return this;
        }

        public ActionMenu build() {
            setItems(menu, itemsBuilder.build());
            setItemsByKey(menu, itemsByKeyBuilder.build());
            return menu;
        }

        /**
         * enabled starts as the field default false, so a menu stays disabled unless enable() is
         * called.
         */
        public Builder enable() {
            setEnabled(menu, true);
            return this;
        }

        public Builder setItemClickListener(MenuHeader itemClickListener) {
            ActionMenu.setItemClickListener(menu, itemClickListener);
            return this;
        }

        public Builder setClickListener(View.OnClickListener clickListener) {
            ActionMenu.setClickListener(menu, clickListener);
            return this;
        }

        public Builder setLabel(String label) {
            ActionMenu.setLabel(menu, label);
            return this;
        }

        private Builder() { }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    static void setEnabled(ActionMenu menu, boolean enabled) {
        menu.enabled = enabled;
    }

    static void setItemClickListener(ActionMenu menu, MenuHeader itemClickListener) {
        menu.itemClickListener = itemClickListener;
    }

    static void setItems(ActionMenu menu, ImmutableList items) {
        menu.items = items;
    }

    static void setClickListener(ActionMenu menu, View.OnClickListener clickListener) {
        menu.clickListener = clickListener;
    }

    static void setLabel(ActionMenu menu, String label) {
        menu.label = label;
    }

    static void setItemsByKey(ActionMenu menu, ImmutableMap itemsByKey) {
        menu.itemsByKey = itemsByKey;
    }
}
