/*
 * Activity that hosts a single NotePad editor and adapts its surrounding controls to the notepad's
 * state. onCreate wires the NotePad to a NotePadManager and a NotePadParentHelper, which carries
 * out menu options. It then adds a two-page swipeable information strip to the notepad's header
 * bar and, from the intent extras, either opens an existing note, creates one of a requested type,
 * or creates one of the default type. The bottom button bar is rebuilt by restoreButtonBar
 * whenever the notepad reports a notification or mode switch, or the helper overrides the finish
 * button. The paused and openedTimestamp fields let onResume reload the note when its
 * last-modified stamp changed while the activity was paused.
 */
package com.selrovia.writenow.main.notepad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.datamanagement.TimeManager;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.ListDialogMenuItem;
import com.selrovia.writenow.userinterface.components.ListMenuDialog;
import com.selrovia.writenow.userinterface.components.ListMenuDialog.OnItemClickListener;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.ScreenIndexBar;
import com.selrovia.writenow.userinterface.components.ShakeScanner;
import com.selrovia.writenow.userinterface.components.ShakeScanner.ShakeListener;
import com.selrovia.writenow.userinterface.components.SnappingHorizontalScroller;
import com.selrovia.writenow.userinterface.components.ThemeManager;

import java.util.ArrayList;

public class NoteEditorActivity extends Activity implements NotePadParent{

	private NotePad notePad;
	private NotePadManager notePadManager;
	private NotePadParentHelper helper;
	
	private HeaderBar headerBar;
	private SnappingHorizontalScroller informationScroller;
	private TextView primaryInformation;
	private TextView secondaryInformation;
	
	private PinnedNoteManager pinnedNoteManager;
	
	private NoteButtonBar buttonBar;
	private ShakeScanner shakeScanner;
	
	/**
	 * Set by onPause and cleared only when onResume actually reloads the note, so it stays true
	 * across resumes that find no change.
	 */
	private boolean paused = false;
	
	/**
	 * Last-modified stamp of the note as it was opened; assigned only when an existing note is
	 * loaded in onCreate or reloaded in onResume.
	 */
	private String openedTimestamp = "";
	
	/**
	 * Shared by the header quick action; after the helper toggles the hotspot pin, the icon is
	 * refreshed to match the new pin state.
	 */
	private OnClickListener pinToHotspotListener = new OnClickListener()
	{
		public void onClick(View view)
		{
			helper.doOptionAction(NotePadParentHelper.OPTION_PIN_HOTSPOT);
			updatePinQuickAction();
		}//end onClick(View view)
	};//end pinToHotspotListener
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Loads the settings store before any Private.getInt call below, such as the shake and
		// default note type reads.
		Private.load();
		// Android requires window features to be requested before setContentView, so this must
		// stay above the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_editor_activity);
		
		// get the notepad view
		notePad = (NotePad)findViewById(R.id.note_editor_activity_notepad);
		
		// Registers this activity as the NotePadParent so onNotify, onSwitchMode and the other
		// callbacks below reach it.
		notePad.setParent(this);
		notePad.setHeaderBarTitle("more options");
		notePad.setHeaderBarOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showOptionsMenu();
			}//end onClick(View arg0)
		});
		
		notePadManager = new NotePadManager(this, notePad);
		// The helper takes the manager, so the manager must be built first.
		helper = new NotePadParentHelper(this, notePadManager);
		pinnedNoteManager = notePad.getPinnedNoteManager();
		headerBar = notePad.getHeaderBar();
		
		// build information views
		
		primaryInformation = new TextView(this);
		SharedFunctions.buildTextView(primaryInformation, 18);
		primaryInformation.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
		// Tapping the first page rewrites both pages with current figures.
		primaryInformation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateInformation();
			}//end onClick(View arg0)
		});
		
		secondaryInformation = new TextView(this);
		SharedFunctions.buildTextView(secondaryInformation, 18);
		secondaryInformation.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
		
		LinearLayout primaryLayout = new LinearLayout(this);
		LinearLayout secondaryLayout = new LinearLayout(this);
		
		// One params object with 10-pixel side margins is shared by both page layouts.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = 10;
		params.leftMargin = 10;
		
		primaryLayout.addView(primaryInformation, params);
		secondaryLayout.addView(secondaryInformation, params);
		
		// Page one holds the body information, page two the created, modified and view-count
		// lines.
		informationScroller = new SnappingHorizontalScroller(this);
		informationScroller.addView(primaryLayout);
		informationScroller.addView(secondaryLayout);
		
		// Fills the pages before the scroller's height is calculated on the next line; the second
		// page is set only if the notepad already has a note.
		updateInformation();
		
		LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, informationScroller.calculateViewHeight());
		headerBar.addBlockView(informationScroller, infoParams);
		
		ScreenIndexBar screenIndexBar = new ScreenIndexBar(this);
		// The index bar follows the scroller so it can show which information page is in view.
		screenIndexBar.setHorizontalScroller(informationScroller);
		
		LinearLayout.LayoutParams screenIndexParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerBar.addBlockView(screenIndexBar, screenIndexParams);
		
		shakeScanner = new ShakeScanner(this);
		// The listener is attached only when the setting equals 1; otherwise the scanner exists
		// without a listener but is still stopped in onDestroy.
		if(Private.getInt(Key.SHAKE_TO_CLEAR) == 1)
		{
			shakeScanner.setShakeListener(new ShakeListener() {
				@Override
				public void onShake() {
					notePad.requestClearBody();
				}//end onShake()
			});
		}//end if
		
		buttonBar = (NoteButtonBar)findViewById(R.id.note_editor_activity_button_bar);
		buttonBar.enableTopDivider();
		
		// Gives the button bar its initial Save/Close or Done layout before any note is loaded.
		restoreButtonBar(helper.getDefaultFinishButtonListener());
		
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null)
		{
			// -3 and -1 are the defaults when the extras lack "load" and "new_type". Extras {load:
			// 5} open note 5; {new_type: 2} create a note of type 2; neither, or no extras at all,
			// create a note of the default type.
			int load = bundle.getInt("load", -3);
			int newType = bundle.getInt("new_type", -1);
			notePad.setFolder(bundle.getInt("folder", DataManager.ROOT_FOLDER));
			
			if(load != -3)
			{
				updateInformation();
				notePadManager.openNote(load);
				// Records the opened note among recent notes and keeps its stamp so onResume can
				// detect later edits.
				DataManager.updateRecentNotes(getApplicationContext(), notePad.getNote());
				openedTimestamp = notePad.getNote().getLastModified();
			}//end if
			else if(newType != -1)
			{
				notePadManager.newNote(newType);
			}//end else if
			else
			{
				notePadManager.newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
			}//end else
			
		}//end outer if
		else
		{
			notePadManager.newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
		}//end outer else
		
		// Passes true on first launch; the reload path in onResume passes false.
		notePad.postLaunch(true);
		
		updatePinQuickAction();
	}//end onCreate(Bundle savedInstanceState)
	
	/**
	 * Builds the menu from current state: Edit appears only in view mode, and both pin entries
	 * switch between pin and unpin labels. Every chosen item's id is handed to
	 * helper.doOptionAction.
	 */
	private void showOptionsMenu()
	{
		ArrayList<ListDialogMenuItem> menuItems = new ArrayList<ListDialogMenuItem>();
		
		if(notePad.isInViewMode())
		{
			menuItems.add(new ListDialogMenuItem("Edit", R.drawable.rename, NotePadParentHelper.OPTION_EDIT));
		}//end if
		
		menuItems.add(new ListDialogMenuItem("Change note type", R.drawable.change, NotePadParentHelper.OPTION_CHANGE_TYPE));
		menuItems.add(new ListDialogMenuItem("Set password", R.drawable.password, NotePadParentHelper.OPTION_SET_PASSWORD));
		PinnedNoteManager pinnedNoteManager = new PinnedNoteManager(getApplicationContext());
		if(!pinnedNoteManager.contains(notePad.getNote().getId()))
		{
			menuItems.add(new ListDialogMenuItem("Pin to notification", R.drawable.pin_to_notification, NotePadParentHelper.OPTION_PIN_NOTIFICATION));
		}//end if
		else
		{
			menuItems.add(new ListDialogMenuItem("Unpin from notifications", R.drawable.pin_to_notification, NotePadParentHelper.OPTION_PIN_NOTIFICATION));
		}//end else
		
		// Only one note id can be the hotspot pin; when it matches this note, the unpin entry is
		// offered.
		if(notePad.getNote().getId() != Private.getInt(Key.PINNED_NOTE_ID))
		{
			menuItems.add(new ListDialogMenuItem("Pin to hotspot", R.drawable.pin, NotePadParentHelper.OPTION_PIN_HOTSPOT));
		}//end if
		else
		{
			menuItems.add(new ListDialogMenuItem("Unpin from hotspot", R.drawable.unpin, NotePadParentHelper.OPTION_PIN_HOTSPOT));
		}//end else

		menuItems.add(new ListDialogMenuItem("Delete", R.drawable.trash, NotePadParentHelper.OPTION_DELETE));
		menuItems.add(new ListDialogMenuItem("Share & Export", R.drawable.share, NotePadParentHelper.OPTION_SHARE));
		menuItems.add(new ListDialogMenuItem("Information", R.drawable.info, NotePadParentHelper.OPTION_INFORMATION));
		
		ListMenuDialog menuDialog = new ListMenuDialog(this, "More Options", menuItems, new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, ListDialogMenuItem item) {
				helper.doOptionAction(item.getId());
			}//end onItemClick(View view, int position, ListDialogMenuItem item)
		});//end new ListMenuDialog(this, "More Options", menuItems)
		
		menuDialog.setIcon(R.drawable.more_options_white);
		menuDialog.show();
	}//end showOptionsMenu()
	
	/**
	 * In view mode the bar shows only a Done button; in edit mode it shows Save plus a Close that
	 * routes through helper.close. The given listener always becomes the positive button's action.
	 */
	private void restoreButtonBar(OnClickListener listener)
	{
		if(notePad.isInViewMode())
		{
			buttonBar.setPositiveButton("Done", listener);
			buttonBar.removeNegativeButton();
		}//end if
		else
		{
			buttonBar.setPositiveButton("Save", listener);
			buttonBar.setNegativeButton("Close", new OnClickListener() {
				@Override
				public void onClick(View view) {
					helper.close();
				}//end onClick(View view)
			});
		}//end else
	}//end restoreButtonBar(OnClickListener listener)
	
	public void onBackPressed()
	{
		// Back follows the same close path as the Close button rather than finishing directly.
		helper.close();
	}//end onBackPressed()
	
	private void updatePinQuickAction()
	{
		// Picks the unpin icon when this note is the stored hotspot pin and the pin icon
		// otherwise.
		notePad.setQuickAction1(Private.getInt(Key.PINNED_NOTE_ID) == notePad.getNote().getId() ? R.drawable.unpin_white : R.drawable.pin_white, pinToHotspotListener);
	}//end updatePinQuickAction()
	
	private void updateInformation()
	{
		// Null checks are needed because onCreate calls this before a note is loaded.
		if(primaryInformation != null)
		{
			primaryInformation.setText(notePad.getBodyInformation() + "tap to refresh\n");
		}//end outer if
		
		if(notePad != null && notePad.getNote() != null)
		{
			Note note = notePad.getNote();
			String info = "";
			info += "created: " + TimeManager.transcribeDate(note.getCreatedTime(), TimeManager.TRANSCRIBE_FULL) + "\n";
			info += "last modified: " + TimeManager.transcribeDate(note.getLastModified(), TimeManager.TRANSCRIBE_FULL) + "\n";
			// A note viewed once reads "viewed: 1 time"; one viewed three times reads "viewed: 3
			// times".
			info += "viewed: " +SharedFunctions.formatNumber(note.getViews() + "") + " " + (note.getViews() == 1 ? "time" : "times") + "\n";
			secondaryInformation.setText(info + "\n");
		}//end if
	}//end updateInformation()
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The hardware menu key opens the same menu as tapping the header bar.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			showOptionsMenu();
			return true;
		}//end if
		
		return super.onKeyUp(keyCode, event);
	}//end onKeyUp(int keyCode, KeyEvent event)
	
	protected void onResume()
	{
		if(notePad.getNote() != null)
		{
			updatePinQuickAction();
			
			// check for changes and update accordingly
			if(paused && notePad.getNote().getId() != -1 && !notePad.getNote().getLastModified().equals(openedTimestamp))
			{
				notePadManager.openNote(notePad.getNote().getId());
				notePad.postLaunch(false);
				openedTimestamp = notePad.getNote().getLastModified();
				paused = false;
			}//end if
		}//end if
		
		super.onResume();
	}//end onResume()
	
	protected void onDestroy()
	{
		// Shuts down the notepad and the shake scanner before the activity is torn down.
		notePad.terminate();
		shakeScanner.stopScanning();
		super.onDestroy();
	}//end onDestroy()
	
	protected void onPause()
	{
		paused = true;
		
		super.onPause();
	}//end onPause()

	// NotePadParent implementation
	public void onNotify(int notification)
	{
		// A missing note turns the bar into a Yes/No prompt: Yes clears the errors and starts a
		// default-type note, No finishes the activity. The soft keyboard is kept hidden during the
		// prompt.
		if(notification == NotePad.NOTIFICATION_NOTE_NOT_FOUND)
		{
			buttonBar.setPositiveButton("Yes", new OnClickListener() {
				@Override
				public void onClick(View view) {
					notePad.clearErrors();
					notePad.newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
				}//end onClick(View view)
			});//end buttonBar.setPositiveButton("Yes", new OnClickListener()
			buttonBar.setNegativeButton("No", new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					close();
				}//end onClick(View arg0)
				
			});//end buttonBar.setNegativeButton("No", new OnClickListener()
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}//end outer if
		else if(notification == NotePad.NOTIFICATION_PASSWORD_NOT_AUTHENTICATED)
		{
			// After a failed password, Try Again shows the prompt again and Close finishes the
			// activity.
			buttonBar.setPositiveButton("Try Again", new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					notePad.showPasswordPromptMsg(false);
				}//end onClick(View arg0)
				
			});//end buttonBar.setPositiveButton("Try Again", new OnClickListener()
			buttonBar.setNegativeButton("Close", new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					close();
				}//end onClick(View arg0)
				
			});//end buttonBar.setNegativeButton("Close", new OnClickListener()
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}//end else if
		else
		{
			// Any other notification returns the bar to its normal layout for the current mode.
			restoreButtonBar(helper.getDefaultFinishButtonListener());
		}//end outer else
	}//end onNotify(int notification)
	
	public void onSwitchMode(boolean viewMode)
	{
		// The mode is read back from the notepad inside restoreButtonBar rather than from the
		// argument.
		restoreButtonBar(helper.getDefaultFinishButtonListener());
	}//end onSwitchMode(boolean viewMode)
	
	public void close()
	{
		finish();
	}//end close()
	
	// NotePadParentImplementation
	public void onActionFinished(int action)
	{
		// Only the hotspot pin changes the quick action icon, so other finished actions need no
		// refresh here.
		if(action == NotePadParentHelper.OPTION_PIN_HOTSPOT)
		{
			updatePinQuickAction();
		}//end if
	}//end onActionFinished(int action)
	
	public void overrideFinishButton(OnClickListener listener)
	{
		// Lets the helper give the positive button a temporary action; restoreFinishButton puts
		// the default listener back.
		restoreButtonBar(listener);
	}//end overrideFinishButton(OnClickListener listener)
	
	public void restoreFinishButton()
	{
		restoreButtonBar(helper.getDefaultFinishButtonListener());
	}//end restoreFinishButton()
	
	@Override
	public Context getContext() {
		return this;
	}//end getContext()

}//end class NoteEditorActivity
