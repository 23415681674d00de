/*
 * Describes a sheet of options assembled by OptionSheetBuilder. The builder writes into a single
 * OptionSheet through the package-level static setters and hands it out from build. Items are kept
 * twice: as an ordered list and as a map keyed by each item's title, which getItem uses. The
 * ActionSource methods expose the sheet's dismiss listener, cancelable flag and title.
 */
package app.ui.option;

import android.view.View;

import app.action.ActionSource;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class OptionSheet implements ActionSource {
    private String title;
    /**
     * Set only by build; until then both collections are null.
     */
    private ImmutableList items;
    private ImmutableMap itemsByKey;
    private boolean cancelable;
    private OptionSelectListener selectListener;
    private View.OnClickListener dismissListener;

    static void setCancelable(OptionSheet optionSheet, boolean cancelable) {
        optionSheet.cancelable = cancelable;
    }

    static void setSelectListener(OptionSheet optionSheet, OptionSelectListener selectListener) {
        optionSheet.selectListener = selectListener;
    }

    static void setItems(OptionSheet optionSheet, ImmutableList items) {
        optionSheet.items = items;
    }

    static void setDismissListener(OptionSheet optionSheet, View.OnClickListener dismissListener) {
        optionSheet.dismissListener = dismissListener;
    }

    static void setTitle(OptionSheet optionSheet, String title) {
        optionSheet.title = title;
    }

    static void setItemsByKey(OptionSheet optionSheet, ImmutableMap itemsByKey) {
        optionSheet.itemsByKey = itemsByKey;
    }

    public static OptionSheetBuilder newBuilder() {
        return new OptionSheetBuilder();
    }

    @Override
    public View.OnClickListener getClickListener() {
        return dismissListener;
    }

    /**
     * Reports the cancelable flag, which stays false unless the builder's cancelable() was called.
     */
    @Override
    public boolean isEnabled() {
        return cancelable;
    }

    @Override
    public String getLabel() {
        return title;
    }

    /**
     * Looks the item up by its exact title; an unknown title yields null.
     */
    public OptionItem getItem(String key) {
        return (OptionItem) itemsByKey.get(key);
    }

    public OptionSelectListener getSelectListener() {
        return selectListener;
    }

    public ImmutableList getItems() {
        return items;
    }

    private OptionSheet() {
    }

    public static class OptionSheetBuilder {
        private final OptionSheet sheet;
        private final ImmutableList.Builder itemsBuilder;
        private final ImmutableMap.Builder keyedBuilder;

        private OptionSheetBuilder() {
            // Every builder call writes straight into this one sheet, so build returns the same
            // instance each time it is called.
            sheet = new OptionSheet();
            itemsBuilder = ImmutableList.builder();
            keyedBuilder = ImmutableMap.builder();
        }

        public OptionSheetBuilder addItem(OptionItem item) {
            itemsBuilder.add(item);
            // Titles are map keys, so adding two items with the same title makes
            // ImmutableMap.Builder.build throw IllegalArgumentException inside build.
            keyedBuilder.put(item.getTitle(), item);
            return this;
        }

        /**
         * Freezes the items collected so far into the list and the title map. Listeners, title and
         * the cancelable flag were already written directly to the sheet.
         */
        public OptionSheet build() {
            OptionSheet.setItems(sheet, itemsBuilder.build());
            OptionSheet.setItemsByKey(sheet, keyedBuilder.build());
            return sheet;
        }

        public OptionSheetBuilder cancelable() {
            OptionSheet.setCancelable(sheet, true);
            return this;
        }

        public OptionSheetBuilder selectListener(OptionSelectListener listener) {
            OptionSheet.setSelectListener(sheet, listener);
            return this;
        }

        public OptionSheetBuilder dismissListener(View.OnClickListener listener) {
            OptionSheet.setDismissListener(sheet, listener);
            return this;
        }

        public OptionSheetBuilder title(String title) {
            OptionSheet.setTitle(sheet, title);
            return this;
        }
    }
}
