/*
 * Shows a list of ListOption rows inside a modal and reports row clicks to a listener. createView
 * wraps the options in a private ArrayAdapter that inflates or recycles row views and binds each
 * option's icon, title, description and toggle. A click looks the option up through the adapter
 * and passes it, with this section, to the listener. The listener can change the option and call
 * refresh to redraw the rows. The adapter field is filled only by createView, so refresh does
 * nothing before the view exists.
 */
package com.selrovia.writenow.ui.modal.extension;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Preconditions;

import java.util.List;

import app.ui.picker.ColorSchemeBinder;
import app.ui.picker.ModalExtension;

import app.ui.util.LayoutUtils;

/**
 * A convenience class that renders an {@link ListView} with {@link ListOption} rows.
 */
public class ListOptionsSection implements ModalExtension {

    /**
     * Raw list handed straight to the adapter, so adding or removing options later shows up on the
     * next refresh; must not be null.
     */
    private final List options;
    private final ListOptionsSection.OnOptionClickListener listener;
    /**
     * Null until createView runs and replaced on each later call, so refresh notifies only the
     * most recently created list.
     */
    private ListOptionsSection.ListOptionAdapter adapter;

    private ListOptionsSection(List options, ListOptionsSection.OnOptionClickListener listener) {
        this.options = Preconditions.checkNotNull(options);
        this.listener = listener;
    }

    public static ListOptionsSection create(List options, ListOptionsSection.OnOptionClickListener listener) {
        return new ListOptionsSection(options, listener);
    }

    /**
     * Reads the option from the clicking view's own adapter rather than the field, so it matches
     * the list that was actually clicked. Clicks are ignored when no listener was given.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener == null) {
            return;
        }

        ListOptionsSection.ListOptionAdapter adapter = (ListOptionsSection.ListOptionAdapter) parent.getAdapter();
        ListOption listOption = adapter.getItem(position);
        listener.onOptionClick(listOption, this);
    }

    @Override
    public int getSpacing() {
        // No extra gap is requested around this section.
        return 0;
    }

    /**
     * Inflates a new list view that shows the options.
     *
     * @param inflater           An inflater associated with the parent.
     * @param nullableRootParent The container the returned view is meant for.
     * @return the new list view.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup nullableRootParent) {
        Context context = inflater.getContext();
        ListView listView = new ListView(context);
        adapter = new ListOptionsSection.ListOptionAdapter(context, options);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        listView.setSelector(context.getResources().getDrawable(android.R.color.transparent));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        return listView;
    }

    @Override
    public void applyColorScheme(UiColorScheme colorScheme) {
        ColorSchemeBinder.applyColorScheme(this, colorScheme);
    }

    /**
     * Redraws every visible row from the current option state, for example after a listener calls
     * toggleChecked; before createView it does nothing.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnOptionClickListener {
        void onOptionClick(ListOption option, ListOptionsSection section);
    }

    private static class ListOptionAdapter extends ArrayAdapter<ListOption> {

        private ListOptionAdapter(Context context, List<ListOption> data) {
            super(context, 0, data);
        }

        /**
         * Recycled rows keep the previous row's state, so every property, visibility included, is
         * set in both directions here. A row whose option is null is left as it was.
         */
        private void bindRow(ListOptionsSection.ListOptionAdapter.ViewHolder holder, int position) {
            ListOption item = getItem(position);
            if (item == null) {
                return;
            }

            boolean isItemEnabled = isEnabled(position);
            holder.icon.setImageResource(item.getIconResId());
            // An icon id of 0 counts as "no icon" and removes the icon from the layout.
            holder.icon.setVisibility(item.getIconResId() != 0 ? View.VISIBLE : View.GONE);
            holder.title.setText(item.getTitle());
            holder.title.setSingleLine(item.isSingleLine());
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            // Enabled state comes from the adapter's isEnabled, so the colors always match what
            // the list treats as enabled.
            holder.title.setTextColor((isItemEnabled ? UiColor.BODY_PRIMARY : UiColor.BODY_PRIMARY_DISABLED).value());
            holder.description.setText(item.getDescription());
            holder.description.setMaxLines(3);
            holder.description.setEllipsize(TextUtils.TruncateAt.END);
            holder.description.setTextColor(descriptionColor(item, isItemEnabled).value());
            // A null or empty description hides the second line entirely.
            holder.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
            // The switch is shown only for options whose checked state is non-null, and its
            // position follows the same null-as-false rule as isChecked.
            holder.toggle.setVisibility(item.getChecked() != null ? View.VISIBLE : View.GONE);
            holder.toggle.setChecked(item.getChecked() != null && item.getChecked());
        }

        /**
         * Disabled rows always get the disabled secondary color, whatever their style. Enabled
         * rows get red for WARNING and the normal secondary color otherwise; for example, an
         * enabled NORMAL option uses BODY_SECONDARY.
         */
        private UiColor descriptionColor(ListOption option, boolean isItemEnabled) {
            if (isItemEnabled) {
                switch (option.getDescriptionStyle()) {
                    case WARNING:
                        return UiColor.RED;
                    default:
                        return UiColor.BODY_SECONDARY;
                }
            }
            return UiColor.BODY_SECONDARY_DISABLED;
        }

        /**
         * Forces the row container to match the parent's width once it has layout params, then
         * asks for a new layout.
         */
        private static void fillWidth(ListOptionsSection.ListOptionAdapter.ViewHolder holder) {
            holder.container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.container.requestLayout();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListOptionsSection.ListOptionAdapter.ViewHolder holder;
            // A row view is inflated and its holder built only when nothing can be recycled. Later
            // rows reuse the holder stored in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ui_dialog_list_options_row, parent, false);
                holder = new ListOptionsSection.ListOptionAdapter.ViewHolder();
                holder.container = convertView.findViewById(R.id.ui_dialog_list_options_row_container);
                holder.icon = convertView.findViewById(R.id.ui_dialog_list_options_row_icon);
                holder.title = convertView.findViewById(R.id.ui_dialog_list_options_row_title);
                holder.description = convertView.findViewById(R.id.ui_dialog_list_options_row_description);
                holder.toggle = convertView.findViewById(R.id.ui_dialog_list_options_toggle_switch);
                convertView.setTag(holder);
                // Effectively final copy, because the lambda cannot capture holder, which is
                // assigned on both branches.
                ListOptionsSection.ListOptionAdapter.ViewHolder newHolder = holder;
                LayoutUtils.runAfterLayout(holder.container, () -> fillWidth(newHolder));
            } else {
                holder = (ListOptionsSection.ListOptionAdapter.ViewHolder) convertView.getTag();
            }

            bindRow(holder, position);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            ListOption item = getItem(position);
            return item != null && item.isEnabled();
        }

        private static class ViewHolder {
            ViewGroup container;
            ImageView icon;
            UiTextView title;
            UiTextView description;
            SwitchCompat toggle;
        }
    }
}
