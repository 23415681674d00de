/*
 * Binds a folder's units (notes and subfolders) to list rows and tracks which of them are selected
 * while manage mode is on. The adapter is built over the folder's contents list and keeps that
 * same list in its own field, so selection counting and getSelectedUnits read the units the rows
 * show. The selection flag lives on each unit. selectedCount is a running tally that row
 * checkboxes and allSelection update, and countSelectedUnits rebuilds it from the flags. Every
 * notifyDataSetChanged, including those from setManageMode and allSelection, also reports the item
 * count to an optional listener.
 */
package com.selrovia.writenow.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.userinterface.components.NoteCheckbox;

import java.util.ArrayList;

public class BrowserAdapter extends ArrayAdapter<Unit> {
	private Context context;
	private Folder folder;
	private ArrayList<Unit> contents;
	private boolean manageMode;
	/**
	 * The checkbox callback never lowers this below zero, and allSelection overwrites it directly.
	 */
	private int selectedCount;
	private OnDataSetChangedListener onDataSetChangedListener;
	
	public BrowserAdapter(Context context, int layoutResourceId, Folder folder) {
		super(context, layoutResourceId, folder.getContents());
		this.context = context;
		this.folder = folder;
		contents = folder.getContents();
		// Starts the tally from the selection flags the units already carry, so units that were
		// already selected are counted from the first use.
		countSelectedUnits();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A fresh row is inflated and its child views are looked up only once. The holder stored
		// as the tag lets recycled rows skip those lookups, and the text sizes are set only here
		// because they do not vary per item.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_list_row, parent, false);
			
			holder = new ViewHolder();
			holder.checkbox = (NoteCheckbox) convertView.findViewById(R.id.item_list_row_checkbox);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_list_row_icon);
			holder.info = (TextView) convertView.findViewById(R.id.item_list_row_info);
			holder.topText = (TextView) convertView.findViewById(R.id.item_list_row_top_text);
			holder.bottomText = (TextView) convertView.findViewById(R.id.item_list_row_bottom_text);
			
			SharedFunctions.buildTextView(holder.topText, 22);
			SharedFunctions.buildTextView(holder.bottomText, 18);
			SharedFunctions.buildTextView(holder.info, 16);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Guards against a recycled row being asked for a position past the current count; such a
		// row is returned unchanged.
		if (position < this.getCount()) {
			final Unit thisUnit = this.getItem(position);
			
			if (thisUnit != null) {
				if (manageMode) {
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.checkbox.setBackgroundColor(Color.TRANSPARENT);
					holder.checkbox.setFocusable(false);
					holder.checkbox.setChecked(thisUnit.isSelected());
					// The listener is replaced on every bind because a recycled row may now show a
					// different unit. It writes the flag to that unit and adjusts the tally
					// without a full recount.
					holder.checkbox.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {
						@Override public void onChecked(boolean checked) {
							thisUnit.setSelected(checked);
							
							if (checked) selectedCount++;
							else if (selectedCount > 0) selectedCount--;
						}
					});
				} else {
					holder.checkbox.setVisibility(View.GONE);
				}
				
				if (thisUnit instanceof Note) {
					Note note = (Note) thisUnit;
					
					holder.icon.setImageResource(note.isPasswordProtected() ? R.drawable.lock : Note.getNoteTypeIconResource(note.getType(), false));
					holder.topText.setText(note.getTitle());
					holder.bottomText.setText(note.isPasswordProtected() ? "(locked)" : note.getPreview());
					holder.info.setText(note.getCachedTimeStamp());
				} else if (thisUnit instanceof Folder) {
					Folder folder = (Folder) thisUnit;
					
					holder.icon.setImageResource(R.drawable.folder);
					holder.topText.setText(folder.getName());
					holder.bottomText.setText(folder.getPreview());
					// Shows the content count with a plural suffix: a count of 1 gives "1 item"
					// and 3 gives "3 items".
					holder.info.setText(SharedFunctions.formatNumber(folder.getContentCount() + "") + " item" + (folder.getContentCount() == 1 ? "" : "s"));
				}
			}
		}
		
		return convertView;
	}
	
	public void setManageMode(boolean manageMode) {
		this.manageMode = manageMode;
		notifyDataSetChanged();
	}
	
	/**
	 * Passing true rebuilds the tally from the units before returning it; false returns the
	 * running tally as it stands.
	 */
	public int getSelectedUnitsCount(boolean countAgain) {
		if (countAgain) countSelectedUnits();
		return selectedCount;
	}
	
	public void countSelectedUnits() {
		selectedCount = 0;
		
		for (int i = 0; i < contents.size(); i++) {
			if (contents.get(i).isSelected()) {
				selectedCount++;
			}
		}
	}
	
	public ArrayList<Unit> getSelectedUnits() {
		ArrayList<Unit> list = new ArrayList<Unit>();
		
		for (int i = 0; i < contents.size(); i++) {
			Unit unit = contents.get(i);
			if (unit.isSelected()) list.add(unit);
		}
		
		return list;
	}
	
	public Folder getFolder() {
		return folder;
	}
	
	/**
	 * Sets every unit's flag, then sets the tally straight to the list size or zero instead of
	 * recounting, and refreshes the rows so the checkboxes match.
	 */
	public void allSelection(boolean select) {
		for (int i = 0; i < contents.size(); i++) {
			Unit unit = contents.get(i);
			unit.setSelected(select);
		}
		
		if (select) selectedCount = contents.size();
		else selectedCount = 0;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Reorders the folder's note section in place. The rows are not refreshed here, so the caller
	 * has to call notifyDataSetChanged.
	 */
	public void sortNotes(int sortMethod) {
		folder.sortNotes(sortMethod);
	}
	
	public interface OnDataSetChangedListener {
		public void onDataSetChanged(int size);
	}
	
	public void setOnDataSetChangedListener(OnDataSetChangedListener onDataSetChangedListener) {
		this.onDataSetChangedListener = onDataSetChangedListener;
	}
	
	/**
	 * Besides the normal refresh, hands the current item count to the registered listener, if
	 * there is one.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		if (onDataSetChangedListener != null) {
			onDataSetChangedListener.onDataSetChanged(getCount());
		}
	}

	static class ViewHolder {
		TextView topText;
		TextView bottomText;
		TextView info;
		ImageView icon;
		NoteCheckbox checkbox;
	}
}
