/*
 * Displays a note's checklist items in a list with a collapsible button bar, and lets the user
 * edit them in two modes. In edit mode a tap opens an edit dialog and a long press toggles an
 * item. In view mode a tap toggles an item, and a long press, or a double tap on an empty list,
 * switches back to edit mode. Each change is reported through the NotePad parent's setChangesMade.
 * load fills the adapter from a note and picks the mode, and prepare writes the items back into
 * that note as text. setParent must come before load, because load and most handlers dereference
 * the parent.
 */
package com.selrovia.writenow.userinterface.body;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.notepad.NotePad;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.StretchAnimation;
import com.selrovia.writenow.userinterface.components.ThemeManager;

import java.util.ArrayList;

public class ChecklistBody extends LinearLayout implements NoteBody {
	private Note note;

	private Context context;
	private NotePad parent;

	private ChecklistView checklist;
	private ChecklistView.ChecklistAdapter adapter;
	private NoteButtonBar buttonBar;
	private TextView emptyText;
	
	private NoteDialog clearChecklistMsg;
	private NoteDialog newItemDialog;

	/**
	 * Index where the next new item is inserted; -1 means append at the end. The edit dialog's
	 * "New Item" button sets it to the item after the one being edited, and chained inserts
	 * advance it by one.
	 */
	private int insertItemPosition;

	private boolean viewMode;
	/**
	 * tapped and tapTimer remember the first tap of a possible double tap on the empty list in
	 * view mode.
	 */
	private long tapTimer;
	private boolean tapped;
	
	/**
	 * Milliseconds allowed between the two taps of a double tap.
	 */
	private static int DOUBLE_TAP_TIMER = 500;
	/**
	 * Natural height of the button bar, used as the open target when it is animated or set
	 * directly.
	 */
	private int buttonBarOpenHeight;

	// constructor
	public ChecklistBody(final Context context) {
		super(context);
		this.context = context;

		viewMode = false;
		insertItemPosition = -1;

		setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);

		// create views
		View view = inflate(context, R.layout.checklist_body, null);
		checklist = (ChecklistView) view.findViewById(R.id.checklist_body_view);
		checklist.setBody(this);
		adapter = checklist.getAdapter();
		checklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Clears the pressed highlight left on the tapped row.
				view.setBackgroundColor(Color.TRANSPARENT);

				if (viewMode == false) {
					// edit this item
					final NoteDialog editItemDialog = new NoteDialog(context,
							"Edit Item", "Edit this item below:", true, true);
					editItemDialog.setIcon(R.drawable.edit_item_white);
					editItemDialog.setCheckboxText("Checked off");
					editItemDialog.setInputText(adapter.getItem(position)
							.getItemName());
					editItemDialog.setCheckboxChecked(adapter.getItem(position).isChecked());
					editItemDialog.setPositiveButton("OK",
							new NoteDialog.OnClickListener() {

								@Override
								public void onClick(View view, String input,
										boolean checked, boolean inputChanged) {

									ChecklistItem item = adapter
											.getItem(position);
									item.setItemName(input);
									item.setChecked(checked);

									adapter.notifyDataSetChanged();

									// Relabels the bar's Check All button from the adapter's
									// areHalfChecked result.
									setCheckedAll(adapter.areHalfChecked());

									getNotePadParent().setChangesMade(true);
								}
							});

					editItemDialog.setNegativeButton("New Item",
							new NoteDialog.OnClickListener() {

								@Override
								public void onClick(View view, String input,
										boolean checked,
										boolean inputChanged) {
									ChecklistItem item = adapter
											.getItem(position);
									item.setItemName(input);
									item.setChecked(checked);

									adapter.notifyDataSetChanged();

									// Edits the item, then queues a new one right after it;
									// editing position 2 inserts the new item at 3.
									insertItemPosition = position + 1;
									showNewItemDialog();
									
									setCheckedAll(adapter.areHalfChecked());

									getNotePadParent().setChangesMade(true);

								}
							});
					editItemDialog.show();
				} else {
					// toggle checked status when in view mode
					adapter.getItem(position).setChecked(
							!adapter.getItem(position).isChecked());

					adapter.notifyDataSetChanged();

					getNotePadParent().setChangesMade(true);
				}

			}

		});

		checklist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
							long id) {
				if (viewMode == true) {
					// switch to edit mode
					editMode();
				} else {
					// toggle checked status when in edit mode
					ChecklistItem item = adapter.getItem(position);
					item.setChecked(!item.isChecked());

					adapter.notifyDataSetChanged();

					setCheckedAll(adapter.areHalfChecked());

					getNotePadParent().setChangesMade(true);
				}

				// Returning true consumes the long press, so onItemClick does not also fire for
				// the same gesture.
				return true;
			}
		});

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only reacts to ACTION_DOWN in view mode with no items, when the empty text is
				// showing.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& viewMode == true && adapter.getCount() == 0) {
					// A first tap, or a tap more than 500 ms after the previous one, starts the
					// timer. A second tap within the window enters edit mode. For example, taps at
					// 1000 and 1300 ms switch modes, while a tap at 1700 ms just restarts the
					// timer.
					if (tapped != true
							|| (tapped == true && (System.currentTimeMillis() - tapTimer) > DOUBLE_TAP_TIMER)) {
						tapped = true;
						tapTimer = System.currentTimeMillis();
					} else {
						tapped = false;
						tapTimer = 0;
						editMode();
					}
					// Consuming ACTION_DOWN keeps the rest of the gesture coming to this listener.
					return true;
				}

				return false;
			}
		});

		buttonBar = (NoteButtonBar) view
				.findViewById(R.id.checklist_body_button_bar);
		buttonBar
				.setPositiveButton("New Item", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resets any pending insert position so the dialog appends to the end.
						insertItemPosition = -1;
						showNewItemDialog();
					}

				});
		buttonBar
			.setNegativeButton("Check All", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getNotePadParent().setChangesMade(true);
					adapter.toggleCheckAll();
				}
				
			});

		buttonBar.enableBottomDivider();

		// measure(0, 0) passes an unspecified size spec, so the bar reports its natural height
		// before any layout pass.
		buttonBar.measure(0, 0);
		buttonBarOpenHeight = buttonBar.getMeasuredHeight();
		
		emptyText = (TextView) view.findViewById(R.id.checklist_body_empty_text);
		SharedFunctions.buildTextView(emptyText, 24);
		emptyText.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		emptyText.setTextColor(ThemeManager.INACTIVE_TEXT_COLOR);
		emptyText.setText(Html.fromHtml("<b>This checklist is empty.</b><br/><small>Tap here to edit.</small>"));
		emptyText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(viewMode){
					editMode();
				}
			}
			
		});


		
		clearChecklistMsg = new NoteDialog(context,
				"Clear Checklist", "Are you sure you want to clear this checklist?",
				false, false);
		clearChecklistMsg.setIcon(R.drawable.clear_white);
		clearChecklistMsg.setPositiveButton("Yes",
				new NoteDialog.OnClickListener() {

					@Override
					public void onClick(View view, String input,
							boolean checked, boolean inputChanged) {

						clearNote();
					}
				});
		clearChecklistMsg.setNegativeButton("No", null);

		// The list shows emptyText in its place whenever the adapter has no items.
		checklist.setEmptyView(emptyText);
		addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		buttonBar.getLayoutParams().height = 0;
		// The constructor ends in edit mode: viewMode is false, so editMode sets the bar to its
		// open height directly, with no animation.
		editMode();
	}

	// show new item dialog
	private void showNewItemDialog() {
		// A fresh dialog is built on each call. The negative button calls this method again, so
		// the user can enter several items in a row.
		newItemDialog = new NoteDialog(context, "New Item",
				"Please enter the new item:", true, true);
		newItemDialog.setIcon(R.drawable.add_item_white);
		newItemDialog.setCheckboxText("Checked");
		newItemDialog.setPositiveButton("OK",
				new NoteDialog.OnClickListener() {

					@Override
					public void onClick(View view, String input,
							boolean checked, boolean inputChanged) {
						// An empty input on OK adds nothing and leaves the insert position
						// unchanged.
						if (input.length() > 0) {
							if (insertItemPosition != -1) {
								adapter.insert(new ChecklistItem(input, checked),
										insertItemPosition);
							} else {
								adapter.add(new ChecklistItem(input, checked));
							}
							// Later "New Item" presses on the bar start again from appending.
							insertItemPosition = -1;
							getNotePadParent().setChangesMade(true);
						}
					}
				});
		newItemDialog.setNegativeButton("New Item",
				new NoteDialog.OnClickListener() {

					@Override
					public void onClick(View view, String input,
							boolean checked, boolean inputChanged) {
						// Inserts, then advances the position so the next chained item follows
						// this one; a position of 3 inserts at 3 and becomes 4.
						if (insertItemPosition != -1) {
							adapter.insert(new ChecklistItem(input, checked),
									insertItemPosition);
							insertItemPosition++;
						} else {
							adapter.add(new ChecklistItem(input, checked));
						}
						showNewItemDialog();
					}
				});
		newItemDialog.show();
	}
	
	// set listener for allowing item re-ordering
	public void setDragListener(ChecklistView.DragListener listener) {
		checklist.setDragListener(listener);
	}

	// set the adapter's item list
	public void setItems(ArrayList<ChecklistItem> items) {
		// Replaces the adapter's contents with the given items, keeping their order.
		adapter.clear();

		for (int i = 0; i < items.size(); i++) {
			adapter.add(items.get(i));
		}
	}

	// gets the checklist's items
	public ArrayList<ChecklistItem> getItems() {
		ArrayList<ChecklistItem> list = new ArrayList<ChecklistItem>();
		for (int i = 0; i < adapter.getCount(); i++) {
			list.add(adapter.getItem(i));
		}
		return list;
	}

	// turns checklist into text for saving
	// separator = item separator
	public String listToString(String separator, String checkedChar) {
		// Joins items with the separator, adding checkedChar after checked names and no separator
		// after the last item. Milk (checked) and Eggs with prepare's arguments give "Milk✓¬
		// Eggs"; an empty list gives "".
		ArrayList<ChecklistItem> items = adapter.getItemsList();
		String output = "";
		for (int i = 0; i < items.size(); i++) {
			output = output
					+ items.get(i).getItemName()
					+ (items.get(i).isChecked() ? checkedChar : "")
					+ (i == items.size() - 1 ? "" : separator);
		}
		return output;
	}
	
	public void setCheckedAll(boolean checkedAll){
		buttonBar.setNegativeButtonText(checkedAll ? "Uncheck All" : "Check All");
	}

	// creates a list of items based on newline text separations
	public static ArrayList<ChecklistItem> convertTextToList(String text) {
		// Each non-empty line becomes an unchecked item, so "a\n\nb" yields two items.
		String[] items = text.split("\n");
		ArrayList<ChecklistItem> output = new ArrayList<ChecklistItem>();
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > 0) {
				output.add(new ChecklistItem(items[i]));
			}
		}
		return output;
	}

	// returns the parent of this checklist
	private NotePad getNotePadParent() {
		return parent;
	}

	// returns the current mode
	public boolean getViewMode() {
		return viewMode;
	}

	// implement NoteBody interface: switch this into view mode
	@Override
	public void viewMode() {

		// The bar collapses with an animation only when it is open and the body is coming from edit
		// mode. When already in view mode, the height is set to 0 directly.
		if (buttonBar.getLayoutParams().height != 0
				&& viewMode == false) {
			buttonBar.startAnimation(new StretchAnimation(buttonBar, true, 500,
					buttonBarOpenHeight, 0));
		} else if (viewMode == true) {
			buttonBar.getLayoutParams().height = 0;
			buttonBar.requestLayout();
		}
		// The flag is set only after the branch above, because the branch needs the previous mode.
		viewMode = true;
		checklist.setViewMode(viewMode);
		emptyText.setText(Html
				.fromHtml("<b>This checklist is empty.</b><br/><small>Tap here to edit.</small>"));
		adapter.notifyDataSetChanged();
		if (parent != null) {
			// The parent is null until setParent, so the call is skipped when the mode changes
			// before that.
			parent.onSwitchMode(true);
		}
	}

	// implement NoteBody interface: switch this into edit mode
	@Override
	public void editMode() {
		// Animates the bar open only when coming from view mode with the bar not already open; in
		// edit mode the height is set directly.
		if (buttonBar.getLayoutParams().height != buttonBarOpenHeight
				&& viewMode == true) {
			buttonBar.startAnimation(new StretchAnimation(buttonBar, true, 500,
					0, buttonBarOpenHeight));
		} else if (viewMode == false) {
			buttonBar.getLayoutParams().height = buttonBarOpenHeight;
		}
		viewMode = false;
		checklist.setViewMode(viewMode);
		emptyText.setText(Html.fromHtml("<b>This checklist is empty.</b><br/><small>Tap \"New Item\" to make an entry.</small>"));
		adapter.notifyDataSetChanged();
		
		// Refreshes the Check All label, which only edit mode shows.
		setCheckedAll(adapter.areHalfChecked());
		if (parent != null) {
			parent.onSwitchMode(false);
		}
	}

	// implement NoteBody interface: ask the user to confirm clearing the checklist
	@Override
	public void requestClear() {
		clearChecklistMsg.show();
	}

	// implement NoteBody interface: load a note instance into this view
	@Override
	public void load(Note note) {
		// Notes of other types are ignored and leave the body unchanged.
		if (note.getType() == Note.TYPE_CHECKLIST_NOTE) {
			this.note = note;
			// With no data, the adapter keeps its current items; otherwise each data entry is cast
			// to ChecklistItem.
			if (note.getData() != null) {
				ArrayList<ChecklistItem> newList = new ArrayList<ChecklistItem>();
				for (int i = 0; i < note.getDataSize(); i++) {
					newList.add((ChecklistItem) note.getData(i));
				}
				setItems(newList);
			}
			// A stored note (id other than -1) opens in view mode, unless the parent's original
			// note is of another type; a new note opens in edit mode.
			if (note.getId() != -1
					&& (parent.getOriginalNote() == null || parent
							.getOriginalNote().getType() == Note.TYPE_CHECKLIST_NOTE)) {
				viewMode();
			} else {
				editMode();
			}
		}
	}

	// implement NoteBody interface: perform cleanup, and return prepared note
	@Override
	public Note prepare() {
		// Serializes with "¬ " between items and "✓" after checked names, then has the note
		// rebuild its data. It needs a prior load, since note is only set there.
		note.setRawData(listToString("\u00ac ", "\u2713"));
		note.updateData();

		// Marks the pad as saved once the note reflects the current list.
		parent.setChangesMade(false);

		return note;
	}

	// implement NoteBody interface: assign parent and link parent to this
	// object
	@Override
	public void setParent(NotePad parent) {
		this.parent = parent;
		// Passes the parent on to the list view as well, when that view exists.
		if(checklist != null){
			checklist.setParent(parent);
		}
	}

	// implement NoteBody interface: clear the current note (for reuse)
	@Override
	public void clearNote() {
		// Empties the list, forces edit mode so the user can add items, resets the title, and
		// flags the pad as changed.
		adapter.clear();
		editMode();
		parent.resetTitle();
		parent.setChangesMade(true);
	}

	// implement NoteBody interface: destroy the current note
	@Override
	public void destory() {
		// Drops both references. After this, load and clearNote fail with a NullPointerException
		// until setParent is called again, and prepare fails until load is called again.
		note = null;
		parent = null;
	}

	// implement NoteBody interface: gets whether the body has any data stored
	@Override
	public boolean isEmpty() {
		return adapter.getCount() == 0;
	}

	// implement NoteBody interface: returns information content
	@Override
	public String getInformation() {
		if (adapter != null) {
			int total = adapter.getCount();
			int completed = adapter.countCheckedItems();
			String output = "";
			
			output += "Total: " + SharedFunctions.formatNumber("" + total) + "\n";
			// The percentage is completed over total, rounded; 3 of 4 gives 75%. With no items,
			// 0.0/0 is NaN and Math.round(NaN) returns 0, so it reads 0%.
			output += "Checked: " + SharedFunctions.formatNumber("" + completed) + " out of " + SharedFunctions.formatNumber("" + total) + " (" + Math.round(((double)completed/total) * 100) + "%)\n";
			
			return output;
		} else {
			return "no information available\n";
		}
	}

}
