/*
 * Modal extension that shows a list of ListOption rows and reports taps to an ItemClickListener.
 * Each row has an optional icon, a title, an optional description and an optional switch.
 * createView builds a fresh ListView over an OptionAdapter that wraps the options list.
 * refreshList asks that adapter to redraw after the caller changes option state. Inactive options
 * are drawn in disabled colors.
 */
package com.selrovia.writenow.ui.modal.extension;

import app.ui.util.LayoutUtils;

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

import app.ui.dialog.ColorSchemeDefaults;
import app.ui.dialog.ViewItem;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Preconditions;

import java.util.List;

public class ListModalExtension implements ViewItem {
    private final ItemClickListener listener;
    private final List options;
    /**
     * Holds only the adapter from the latest createView call, and is null before the first one.
     */
    private OptionAdapter adapter;

    private ListModalExtension(List options, ItemClickListener listener) {
        // A null options list is rejected with NullPointerException. A null listener is allowed
        // and just makes taps do nothing.
        this.options = Preconditions.checkNotNull(options);
        this.listener = listener;
    }

    public static ListModalExtension create(List options, ItemClickListener listener) {
        return new ListModalExtension(options, listener);
    }

    public interface ItemClickListener {
        void onOptionSelected(ListOption option, ListModalExtension extension);
    }

    private void dispatchItemClick(AdapterView parent, View view, int position, long id) {
        if (this.listener != null) {
            // Reads the option from the clicked list's own adapter at the tapped position. The
            // callback therefore gets the same object the row was drawn from, along with this
            // extension.
            this.listener.onOptionSelected((ListOption) ((OptionAdapter) parent.getAdapter()).getItem(position), this);
        }
    }

    @Override
    public int getLayoutId() {
        // Returning 0 tells ModalExtensionContainer to add no horizontal margin, so the list spans
        // the container's width.
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = inflater.getContext();
        ListView view = new ListView(context);
        // Each call makes a new adapter, so every created view has its own, and refreshList
        // reaches only the most recent one.
        this.adapter = new OptionAdapter(context, this.options);
        view.setAdapter(this.adapter);
        view.setDivider(null);
        view.setVerticalScrollBarEnabled(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setSelector(context.getResources().getDrawable(android.R.color.transparent));
        view.setCacheColorHint(Color.TRANSPARENT);
        view.setOnItemClickListener((adapterView, itemView, position, id) -> ListModalExtension.this.dispatchItemClick(adapterView, itemView, position, id));
        return view;
    }

    @Override
    public void applyColorScheme(UiColorScheme colorScheme) {
        ColorSchemeDefaults.applyDefaultColorScheme(this, colorScheme);
    }

    public void refreshList() {
        // If createView has not run yet there is nothing to refresh, and the call does nothing.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private static class OptionAdapter extends ArrayAdapter {
        private OptionAdapter(Context context, List options) {
            // Resource id 0 is never used for inflation, because getView is overridden and
            // inflates its own row layout.
            super(context, 0, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Holder pattern: a new row is inflated and its child views are looked up once, then
            // stored in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.write_now_modal_extension_list_item, parent, false);
                holder = new ViewHolder();
                holder.container = convertView.findViewById(R.id.optionListContainer);
                holder.icon = convertView.findViewById(R.id.optionIcon);
                holder.title = convertView.findViewById(R.id.optionTitle);
                holder.description = convertView.findViewById(R.id.optionDesc);
                holder.toggle = convertView.findViewById(R.id.optionToggle);
                convertView.setTag(holder);
                // Stretch the row container to the full width of the list.
                LayoutUtils.runAfterLayout(holder.container, () -> {
                    holder.container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    holder.container.requestLayout();
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Binding runs for both fresh and recycled rows. Every property must be set on each
            // call to overwrite whatever the previous item left in the row.
            bindView(holder, position);
            return convertView;
        }

        private void bindView(ViewHolder holder, int position) {
            ListOption item = (ListOption) getItem(position);
            // A null item leaves a recycled row showing its previous contents.
            if (item == null) {
                return;
            }
            boolean optionEnabled = isEnabled(position);
            holder.icon.setImageResource(item.getIconRes());
            // Icon resource 0 means no icon, so the view is collapsed instead of left as an
            // empty slot.
            holder.icon.setVisibility(item.getIconRes() == 0 ? View.GONE : View.VISIBLE);
            holder.title.setText(item.getTitle());
            holder.title.setSingleLine(item.isSingleLine());
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            holder.title.setTextColor((optionEnabled ? UiColor.BODY_PRIMARY : UiColor.BODY_PRIMARY_DISABLED).value());
            holder.description.setText(item.getDescription());
            // Descriptions are capped at three lines and end with an ellipsis past that.
            holder.description.setMaxLines(3);
            holder.description.setEllipsize(TextUtils.TruncateAt.END);
            holder.description.setTextColor(descriptionColor(item, optionEnabled).value());
            holder.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
            // getChecked is a nullable Boolean with three states. Null hides the switch, while
            // TRUE or FALSE shows it in that state; for example, FALSE shows an unchecked switch.
            holder.toggle.setVisibility(item.getChecked() != null ? View.VISIBLE : View.GONE);
            holder.toggle.setChecked(item.getChecked() != null && item.getChecked().booleanValue());
        }

        /**
         * Disabled wins over style. An inactive WARNING option gets BODY_SECONDARY_DISABLED, not
         * RED; only an active WARNING option is red.
         */
        private UiColor descriptionColor(ListOption option, boolean enabled) {
            if (!enabled) {
                return UiColor.BODY_SECONDARY_DISABLED;
            }
            switch (option.getStyle()) {
                case WARNING:
                    return UiColor.RED;
                default:
                    return UiColor.BODY_SECONDARY;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            ListOption item = (ListOption) getItem(position);
            return item != null ? item.isActive() : false;
        }

        private static class ViewHolder {
            ViewGroup container;
            UiTextView description;
            ImageView icon;
            UiTextView title;
            SwitchCompat toggle;

            private ViewHolder() {
            }
        }
    }
}
