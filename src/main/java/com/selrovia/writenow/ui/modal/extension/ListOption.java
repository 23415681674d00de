/*
 * Describes one row of a modal option list and builds it fluently: the builder owns one instance
 * from construction, each setter writes straight into it and returns the builder, and build hands
 * that same object out. Several getters and builder methods are alternate names for the same
 * field, so callers can use either form. A null checked state marks a row with no toggle. Once
 * built, the option stays mutable through its public setters, so a click handler can change it in
 * place before the list is redrawn.
 */
package com.selrovia.writenow.ui.modal.extension;

public class ListOption {

    public enum DescriptionStyle {
        NORMAL,
        WARNING,
    }

    private String title;
    private int iconResId;
    private boolean enabled;
    private int itemId;
    private Object tag;
    private String description;
    private DescriptionStyle descriptionStyle;
    private boolean dismissOnSelect;
    private boolean singleLine;
    /**
     * Three states: null means the row has no toggle, while true or false is the toggle's
     * position.
     */
    private Boolean checked;

    public static ListOption.ListOptionBuilder builder() {
        return new ListOption.ListOptionBuilder();
    }

    /**
     * Private, so instances come only from builder(). Defaults are an empty title, NORMAL
     * description style, enabled and single-line. The icon id and item id start at 0, and
     * description, tag and checked start as null.
     */
    private ListOption() {
        title = "";
        descriptionStyle = DescriptionStyle.NORMAL;
        enabled = true;
        singleLine = true;
    }

    public String getDescription() {
        return description;
    }

    public DescriptionStyle getDescriptionStyle() {
        return descriptionStyle;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getItemId() {
        return itemId;
    }

    /** Same as getItemId, under the name dialog callers use. */
    public int getId() {
        return itemId;
    }

    public int getIconRes() {
        return iconResId;
    }

    public boolean isActive() {
        return enabled;
    }

    public DescriptionStyle getStyle() {
        return descriptionStyle;
    }

    public Object getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDismissOnSelect() {
        return dismissOnSelect;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    /** A row without a toggle reads as unchecked. */
    public boolean isChecked() {
        return checked != null && checked;
    }

    /**
     * Returns the raw tri-state value; the list adapter uses null here to hide the switch, unlike
     * isChecked, which folds null into false.
     */
    public Boolean getChecked() {
        return checked;
    }

    public void setDismissOnSelect(boolean dismissOnSelect) {
        this.dismissOnSelect = dismissOnSelect;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionStyle(DescriptionStyle descriptionStyle) {
        this.descriptionStyle = descriptionStyle;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /**
     * Package-private, like setTag, so outside this package the id and tag can be set only through
     * the builder.
     */
    void setItemId(int itemId) {
        this.itemId = itemId;
    }

    void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    /**
     * Any call makes the row a toggle row, because checked becomes non-null, and no setter here
     * turns it back to null.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Flips true to false and false to true, but leaves null as null, so a row without a toggle
     * never gains one this way.
     */
    public void toggleChecked() {
        checked = checked != null ? !checked : null;
    }

    public static class ListOptionBuilder {
        /**
         * Final and created in the constructor, so every setter call edits this single object.
         */
        private final ListOption option;

        private ListOptionBuilder() {
            option = new ListOption();
        }

        /**
         * Returns the same instance each time, so setters called on the builder after build still
         * change the option already handed out.
         */
        public ListOption build() {
            return option;
        }

        public ListOption.ListOptionBuilder setDismissOnSelect(boolean dismissOnSelect) {
            option.setDismissOnSelect(dismissOnSelect);
            return this;
        }

        public ListOption.ListOptionBuilder setDescription(String description) {
            option.setDescription(description);
            return this;
        }

        public ListOption.ListOptionBuilder setDescriptionStyle(DescriptionStyle descriptionStyle) {
            option.setDescriptionStyle(descriptionStyle);
            return this;
        }

        public ListOption.ListOptionBuilder setEnabled(boolean enabled) {
            option.setEnabled(enabled);
            return this;
        }

        public ListOption.ListOptionBuilder setIconResId(int iconResId) {
            option.setIconResId(iconResId);
            return this;
        }

        /**
         * Delegates to setIconResId, so both names end in the same field.
         */
        public ListOption.ListOptionBuilder setIcon(int iconResId) {
            return setIconResId(iconResId);
        }

        /**
         * Delegates to setItemId, as the short id method below does.
         */
        public ListOption.ListOptionBuilder setId(int itemId) {
            return setItemId(itemId);
        }

        /*
         * The short names below are the ones many callers build options with; each sets the same
         * field as its set* form (subtitle is the description, selected the checked state).
         */
        public ListOption.ListOptionBuilder id(int itemId) {
            return setItemId(itemId);
        }

        public ListOption.ListOptionBuilder icon(int iconResId) {
            return setIconResId(iconResId);
        }

        public ListOption.ListOptionBuilder title(String title) {
            return setTitle(title);
        }

        public ListOption.ListOptionBuilder label(String title) {
            return setTitle(title);
        }

        public ListOption.ListOptionBuilder subtitle(String description) {
            return setDescription(description);
        }

        public ListOption.ListOptionBuilder selected(boolean checked) {
            return setChecked(checked);
        }

        public ListOption.ListOptionBuilder style(DescriptionStyle descriptionStyle) {
            return setDescriptionStyle(descriptionStyle);
        }

        public ListOption.ListOptionBuilder setItemId(int itemId) {
            option.setItemId(itemId);
            return this;
        }

        public ListOption.ListOptionBuilder setTag(Object objectTag) {
            option.setTag(objectTag);
            return this;
        }

        public ListOption.ListOptionBuilder setTitle(String title) {
            option.setTitle(title);
            return this;
        }

        public ListOption.ListOptionBuilder setSingleLine(boolean singleLine) {
            option.setSingleLine(singleLine);
            return this;
        }

        public ListOption.ListOptionBuilder setChecked(boolean checked) {
            option.setChecked(checked);
            return this;
        }
    }
}
