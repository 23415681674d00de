/*
 * Builds a dropdown menu: a list of labelled rows inside a rounded card, held in a frame and shown
 * in a PopupWindow placed over an anchor view. Callers supply items, anchor, gravity, width and a
 * listener, then call show. The popup is created on the first show and reused until setWidth
 * clears it. Tapping an enabled row closes the popup and then passes that row's id to the
 * listener. Rows are built by an adapter that reuses row views and dims disabled items.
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

public class MenuItems
{
    public static class MenuItem2
    {
        private final int itemId;
        private final int labelResId;
        /**
         * The adapter reads this both to dim the label and to refuse clicks through isEnabled.
         */
        private boolean enabled;

        MenuItem2(int itemId, int labelResId)
        {
            this.itemId = itemId;
            this.labelResId = labelResId;
            this.enabled = true;
        }
    }

    /**
     * Receives the id of the picked row, after the popup has already been dismissed.
     */
    public interface MenuItemFactory
    {
        void onItemSelected(int itemId);
    }

    private class MenuAdapter extends ArrayAdapter<MenuItem2>
    {
        MenuAdapter(Context context, List<MenuItem2> items)
        {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MenuItem2 item = getItem(position);
            // With no item, the recycled view is returned unchanged, which may be null.
            if (item == null)
            {
                return convertView;
            }

            MenuRowHolder holder;
            View view = convertView;
            // A row is inflated only when there is no recycled view; its holder is stored in the
            // tag so later reuse skips the findViewById lookups.
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(MenuItems.this.context);
                view = inflater.inflate(R.layout.drop_down_menu_row, parent, false);

                holder = new MenuRowHolder();
                holder.container = view.findViewById(R.id.drop_down_menu_row_container);
                holder.label = view.findViewById(R.id.drop_down_menu_row_label);

                view.setTag(holder);
            }
            else
            {
                holder = (MenuRowHolder)view.getTag();
            }

            holder.container.setEnabled(item.enabled);
            holder.label.setText(getContext().getString(item.labelResId));
            // Disabled rows keep their text but draw it at half opacity.
            holder.label.setAlpha(item.enabled ? 1.0f : 0.5f);

            return view;
        }

        /**
         * Returning false makes the ListView ignore taps on that row, so onItemClick only receives
         * enabled items.
         */
        @Override
        public boolean isEnabled(int position)
        {
            MenuItem2 item = getItem(position);
            return (item != null) && item.enabled;
        }
    }

    private static class MenuRowHolder
    {
        FrameLayout container;
        UiTextView label;
    }

    private final Context context;
    private final FrameLayout container;
    private final ListView listView;

    /**
     * Created lazily in show; setWidth sets it to null so the next show builds a popup with the
     * new width.
     */
    private PopupWindow popupWindow;
    private MenuItemFactory itemSelectedListener;

    private View anchor;
    /**
     * Only START/LEFT and END/RIGHT change the horizontal offset; any other value leaves the menu
     * at offset 0, like START.
     */
    private int gravity;
    /**
     * Pixel width, used both as the popup width and in the right-alignment offset.
     */
    private int width;

    public static MenuItem2 createItem(int tag, int labelResId)
    {
        return new MenuItem2(tag, labelResId);
    }

    public MenuItems(Context context)
    {
        this.context = context;

        container = new FrameLayout(context);

        CardView cardView = new CardView(context);
        cardView.setCardElevation(context.getResources().getDimension(R.dimen.menu_elevation));
        cardView.setCardBackgroundColor(UiColor.CARD_WASH.value());
        cardView.setRadius(context.getResources().getDimension(R.dimen.menu_corner_radius));

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setSelector(context.getResources().getDrawable(android.R.color.transparent));
        listView.setCacheColorHint(Color.TRANSPARENT);

        cardView.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The frame margins surround the card: u1 on left, top and right, and u2 at the bottom.
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                DimensionUtils.getDimenPixelSize(context, R.dimen.u1),
                DimensionUtils.getDimenPixelSize(context, R.dimen.u1),
                DimensionUtils.getDimenPixelSize(context, R.dimen.u1),
                DimensionUtils.getDimenPixelSize(context, R.dimen.u2)
        );
        container.addView(cardView, params);

        gravity = Gravity.START;
        width = DimensionUtils.getDimenPixelSize(context, R.dimen.menu_width_default);
    }

    public void dismiss()
    {
        if ((popupWindow != null) && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
    }

    /**
     * The popup is dismissed before the listener runs, so the listener sees the menu already
     * closed.
     */
    private void onItemClick(MenuAdapter adapter, AdapterView<?> parent, View view, int position, long id)
    {
        dismiss();
        MenuItem2 item = adapter.getItem(position);
        if (item != null)
        {
            if (itemSelectedListener != null)
            {
                itemSelectedListener.onItemSelected(item.itemId);
            }
        }
    }

    public void setAnchor(View anchor)
    {
        this.anchor = anchor;
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    public void setItems(List<MenuItem2> items)
    {
        MenuAdapter adapter = new MenuAdapter(context, items);
        listView.setAdapter(adapter);
        // The lambda holds this call's adapter, so positions are resolved against the list from
        // the latest setItems.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(adapter, parent, view, position, id);
        });
    }

    public void setOnItemSelectedListener(MenuItemFactory listener)
    {
        itemSelectedListener = listener;
    }

    /**
     * Takes a dimension resource id, not pixels; the cast drops any fractional pixel.
     */
    public void setWidth(int widthResId)
    {
        width = (int)context.getResources().getDimension(widthResId);
        popupWindow = null;
    }

    public void show()
    {
        // With no anchor set, show does nothing.
        if (anchor == null) return;

        if (popupWindow == null)
        {
            popupWindow = new PopupWindow(container, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // A background combined with outside-touchable lets a tap outside the popup close it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        // Shifting up by the anchor's height puts the popup's top level with the anchor's top, so
        // the menu covers the anchor instead of appearing below it.
        int yOffset = -anchor.getHeight();
        int xOffset = 0;
        switch (gravity)
        {
            case Gravity.LEFT:
            case Gravity.START:
                xOffset = 0;
                break;
            case Gravity.RIGHT:
            case Gravity.END:
                // This lines up the right edges: for an anchor 400 px wide and a menu 280 px wide,
                // xOffset is 120.
                xOffset = anchor.getWidth() - width;
                break;
        }
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }
}
