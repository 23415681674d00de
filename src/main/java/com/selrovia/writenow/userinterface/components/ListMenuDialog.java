/*
 * Builds a titled dialog that lists menu items, each row showing an icon and a title, and reports
 * which row was tapped. The constructor builds every view, so setIcon only changes the header
 * icon's image. The header is a RelativeLayout with the icon on the left and the title beside it,
 * and the list sits underneath. MenuAdapter inflates and fills one row per item, and a tap hands
 * the view, position and item to the caller's listener before the dialog closes.
 */
package com.selrovia.writenow.userinterface.components;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;

import java.util.ArrayList;

public class ListMenuDialog extends Dialog
{
	private Context context;
	private RelativeLayout layout;
	private TextView title;
	private ImageView icon;
	private MenuAdapter adapter;
	private ListView list;
	private ArrayList<ListDialogMenuItem> items;
	
	public ListMenuDialog(Context context, String title, ArrayList<ListDialogMenuItem> items, final OnItemClickListener itemListener)
	{
		super(context);
		this.context = context;
		this.items = items;
		
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		layout = new RelativeLayout(this.context);
		icon = new ImageView(this.context);
		
		icon.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
		icon.setPadding(15, 15, 15, 15);
		icon.setId(R.id.list_menu_dialog_icon);
		
		this.title = new TextView(this.context);
		
		SharedFunctions.buildTextView(this.title, 25);
		
		this.title.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
		this.title.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
		this.title.setPadding(0, 15, 15, 15);
		this.title.setEllipsize(TextUtils.TruncateAt.END);
		this.title.setText(title);
		this.title.setId(R.id.list_menu_dialog_title);
		
		// The adapter is built on the same list the caller passed in, so each row reflects the
		// ListDialogMenuItem at its position.
		adapter = new MenuAdapter(this.context, R.layout.menu_item_row, this.items);
		
		list = new ListView(this.context);
		
		list.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		// Matching the cache hint to the background keeps the list from showing a different color
		// behind rows while it scrolls.
		list.setCacheColorHint(ThemeManager.BODY_BACKGROUND_COLOR);
		list.setAdapter(adapter);
		list.setSelector(ThemeManager.SELECTOR_DRAWABLE);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The listener may be null, and the dialog still closes after any tap, so every
				// selection ends the menu.
				if(itemListener != null)
					itemListener.onItemClick(view, position, adapter.getItem(position));
					
				dismiss();
			}
		});
		
		list.setId(R.id.list_menu_dialog_list);
		
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// These rules refer to ids that must already be set on the title and icon. Aligning both
		// edges of the icon to the title makes the icon exactly as tall as the title, so the two
		// form one header strip.
		iconParams.addRule(RelativeLayout.ALIGN_TOP, R.id.list_menu_dialog_title);
		iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.list_menu_dialog_title);
		
		titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.list_menu_dialog_icon);
		// Placing the list below the title also places it below the icon, because the icon spans
		// the same rows as the title.
		listParams.addRule(RelativeLayout.BELOW, R.id.list_menu_dialog_title);
		
		layout.addView(icon, iconParams);
		layout.addView(this.title, titleParams);
		layout.addView(list, listParams);
		
		setContentView(layout);
	}
	
	public void setIcon(int iconResource)
	{
		icon.setImageResource(iconResource);
	}
	
	class MenuAdapter extends ArrayAdapter<ListDialogMenuItem>
	{
		private Context context;
		
		public MenuAdapter(Context context, int textId, ArrayList<ListDialogMenuItem> items)
		{
			super(context, textId, items);
			this.context = context;
		}
		
		/**
		 * Recycled rows arrive as convertView with their ViewHolder in the tag. This avoids
		 * repeated inflation and findViewById calls, so only a new row pays for those lookups.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if(convertView == null)
			{
				final LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				convertView = inflater.inflate(R.layout.menu_item_row, parent, false);
	
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.menu_item_icon);
				holder.title = (TextView)convertView.findViewById(R.id.menu_item_title);
				
				// The text style is set only when the row is first inflated, and recycled rows
				// keep it.
				SharedFunctions.buildTextView(holder.title, 24);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}		
			
			ListDialogMenuItem item = getItem(position);
			
			if(null != item)
			{
				holder.icon.setImageResource(item.getIconResource());
				holder.title.setText(item.getTitle());
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches the two child views of a row so a recycled row can be refilled without searching its
	 * views again.
	 */
	static class ViewHolder
	{
		ImageView icon;
		TextView title;
	}
	
	/**
	 * The callback receives the chosen item itself as well as its position, so the caller does not
	 * need its own copy of the list.
	 */
	public interface OnItemClickListener
	{
		public void onItemClick(View view, int position, ListDialogMenuItem dialogItem);
	}
}
