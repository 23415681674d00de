package com.selrovia.writenow.userinterface.body;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.notepad.NotePad;
import com.selrovia.writenow.userinterface.components.ThemeManager;

import java.util.ArrayList;

/**
 * The list of a ChecklistBody: one row per ChecklistItem, drawn with the checkbox images. In edit
 * mode a row is dragged by its left edge (its checkbox) to reorder it; dropped past three quarters
 * of the width, it is deleted.
 */
public class ChecklistView extends ListView {

	public interface DragListener {
		public void startDrag();
		public void stopDrag();
	}

	private ChecklistAdapter adapter;
	private ChecklistBody body;
	private NotePad parent;
	private DragListener dragListener;
	private boolean viewMode;
	private int dragPosition = INVALID_POSITION;

	public ChecklistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ChecklistAdapter(context);
		setAdapter(adapter);
	}

	public void setBody(ChecklistBody body) {
		this.body = body;
	}

	public void setParent(NotePad parent) {
		this.parent = parent;
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setViewMode(boolean viewMode) {
		this.viewMode = viewMode;
	}

	@Override
	public ChecklistAdapter getAdapter() {
		return adapter;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		if (event.getAction() == MotionEvent.ACTION_DOWN && !viewMode && x < getWidth() / 8) {
			dragPosition = pointToPosition(x, (int) event.getY());
			if (dragPosition != INVALID_POSITION && dragListener != null) dragListener.startDrag();
		}
		if (dragPosition == INVALID_POSITION) return super.onTouchEvent(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition(getWidth() / 2, (int) event.getY());
				if (position != INVALID_POSITION && position != dragPosition) {
					ChecklistItem item = adapter.getItem(dragPosition);
					adapter.remove(item);
					adapter.insert(item, position);
					dragPosition = position;
				}
				View row = getChildAt(dragPosition - getFirstVisiblePosition());
				if (row != null) row.setTranslationX(x);
				break;
			case MotionEvent.ACTION_UP:
				if (x > getWidth() * 3 / 4) adapter.remove(adapter.getItem(dragPosition));
				// fall through
			case MotionEvent.ACTION_CANCEL:
				dragPosition = INVALID_POSITION;
				adapter.notifyDataSetChanged();
				if (dragListener != null) dragListener.stopDrag();
				if (parent != null) parent.setChangesMade(true);
				if (body != null) body.setCheckedAll(adapter.areHalfChecked());
				break;
		}
		return true;
	}

	public class ChecklistAdapter extends ArrayAdapter<ChecklistItem> {
		private final ArrayList<ChecklistItem> items;

		private ChecklistAdapter(Context context) {
			this(context, new ArrayList<ChecklistItem>());
		}

		private ChecklistAdapter(Context context, ArrayList<ChecklistItem> items) {
			super(context, 0, items);
			this.items = items;
		}

		public ArrayList<ChecklistItem> getItemsList() {
			return items;
		}

		public int countCheckedItems() {
			int count = 0;
			for (ChecklistItem item : items) {
				if (item.isChecked()) count++;
			}
			return count;
		}

		// true when at least half of the items are checked, so "Check All" becomes "Uncheck All"
		public boolean areHalfChecked() {
			return !items.isEmpty() && countCheckedItems() * 2 >= items.size();
		}

		public void toggleCheckAll() {
			boolean check = !areHalfChecked();
			for (ChecklistItem item : items) {
				item.setChecked(check);
			}
			notifyDataSetChanged();
			if (body != null) body.setCheckedAll(check);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			ChecklistItem item = getItem(position);
			SharedFunctions.buildTextView(row, 22);
			row.setPadding(10, 10, 10, 10);
			row.setCompoundDrawablePadding(10);
			row.setCompoundDrawablesWithIntrinsicBounds(item.isChecked() ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked, 0, 0, 0);
			row.setTextColor(item.isChecked() ? ThemeManager.INACTIVE_TEXT_COLOR : ThemeManager.BODY_TEXT_COLOR);
			row.setText(item.getItemName());
			row.setTranslationX(0);
			return row;
		}
	}
}
