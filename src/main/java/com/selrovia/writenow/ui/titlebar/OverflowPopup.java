/*
 * Shows a list of labelled items in a card inside a popup window anchored to a view, and reports
 * the id of the tapped item through OnItemSelectedListener. The card and list are built once in
 * the constructor; setItems swaps in a new adapter; show creates the window on first use and
 * places it over the anchor. An anchor must be set before show, or nothing is displayed. setWidth
 * discards the window so the next show rebuilds it at the new width.
 */
package com.selrovia.writenow.ui.titlebar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.cardview.widget.CardView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.text.UiTextView;

import java.util.List;

import app.ui.util.DimensionUtils;

public class OverflowPopup {
    private final Context context;
    private final FrameLayout container;
    private final ListView listView;
    private OnItemSelectedListener selectionListener;
    private PopupWindow popupWindow;
    private View anchor;
    private int width;
    private int gravity;

    public OverflowPopup(Context context) {
        this.context = context;

        // The card sits inside a plain frame with margins, and that frame becomes the popup
        // window's content.
        container = new FrameLayout(context);

        CardView card = new CardView(context);
        card.setCardElevation(context.getResources().getDimension(2131165791));
        card.setCardBackgroundColor(UiColor.CARD_WASH.value());
        card.setRadius(context.getResources().getDimension(2131165790));

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A transparent selector and no divider, scrollbar or overscroll leave each item's look to
        // the inflated row layout.
        listView.setSelector(context.getResources().getDrawable(android.R.color.transparent));
        listView.setCacheColorHint(Color.TRANSPARENT);

        card.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(
                DimensionUtils.getDimenPixelSize(context, 2131166021),
                DimensionUtils.getDimenPixelSize(context, 2131166021),
                DimensionUtils.getDimenPixelSize(context, 2131166021),
                DimensionUtils.getDimenPixelSize(context, 2131166023)
                );

        container.addView(card, lp);

        // Defaults are start alignment and a width from a dimension resource, until setGravity or
        // setWidth changes them.
        gravity = Gravity.START;
        width = DimensionUtils.getDimenPixelSize(context, 2131165793);
    }

    /**
     * Dismisses before reporting, so the listener runs with the popup closed. Items the adapter
     * reports as not enabled never get here, because the list does not click them.
     */
    private void onItemClick(final ItemAdapter adapter, final AdapterView parent, final View view, final int position, final long id) {
        dismiss();

        PopupItem item = adapter.getItem(position);

        if (item != null && selectionListener != null) {
            selectionListener.onSelected(item.id);
        }
    }

    public static PopupItem createItem(int id, int labelRes) {
        return new PopupItem(id, labelRes);
    }

    /**
     * Does nothing if the window was never created or is already closed.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setAnchor(View view) {
        anchor = view;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * A new adapter is created on every call, and the click listener captures that adapter so
     * clicks resolve against the current list.
     */
    public void setItems(List<PopupItem> items) {
        ItemAdapter adapter = new ItemAdapter(context, items);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(adapter, parent, view, position, id));
    }

    public void setSelectionListener(OnItemSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * Takes a dimension resource id, not pixels. Clearing popupWindow forces show to create a new
     * window with the new width.
     */
    public void setWidth(int widthDimenRes) {
        width = (int) context.getResources().getDimension(widthDimenRes);
        popupWindow = null;
    }

    /**
     * The window is created once, as focusable and touchable outside, and reused on later calls.
     */
    public void show() {
        if (anchor == null) return;

        if (popupWindow == null) {
            popupWindow = new PopupWindow(container, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        int xOffset = 0;
        // A negative y offset equal to the anchor's height pulls the drop-down up from below the
        // anchor so the popup covers it.
        int yOffset = -anchor.getHeight();

        // End- and right-aligned popups line up with the anchor's right edge.
        if (gravity == Gravity.START) {
            xOffset = 0;
        } else if (gravity == Gravity.END || gravity == Gravity.RIGHT) {
            // Example: a 48 px anchor and a 200 px popup give xOffset -152, so the popup extends
            // left from the anchor's right edge.
            xOffset = anchor.getWidth() - width;
        }

        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    public interface OnItemSelectedListener {
        void onSelected(int id);
    }

    /**
     * Holds the id reported on selection and a string resource for the label. Items start enabled;
     * the adapter dims and disables those that are not.
     */
    public static class PopupItem {
        private final int id;
        private final int label;
        private boolean enabled;

        PopupItem(int id, int label) {
            this.id = id;
            this.label = label;
            enabled = true;
        }
    }

    /**
     * Rows are inflated once and reused, with an ItemHolder stored in the view tag so child
     * lookups are not repeated.
     */
    private class ItemAdapter extends ArrayAdapter<PopupItem> {
        ItemAdapter(Context context, List<PopupItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopupItem item = getItem(position);

            // For a null item the recycled view is returned unchanged.
            if (item == null) {
                return convertView;
            }

            ItemHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(2131492927, parent, false);

                holder = new ItemHolder();
                holder.container = convertView.findViewById(R.id.drop_down_menu_row_container);
                holder.labelView = convertView.findViewById(R.id.drop_down_menu_row_label);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // Disabled items are shown at half opacity.
            holder.container.setEnabled(item.enabled);
            holder.labelView.setText(getContext().getString(item.label));
            holder.labelView.setAlpha(item.enabled ? 1f : 0.5f);

            return convertView;
        }

        /**
         * Returning false makes the list ignore taps on disabled or null items.
         */
        @Override
        public boolean isEnabled(int position) {
            PopupItem item = getItem(position);
            return item != null && item.enabled;
        }
    }

    private static class ItemHolder {
        FrameLayout container;
        UiTextView labelView;
    }
}
