/*
 * Shows the note and folder tree as a row of horizontally snapping screens, one list screen per
 * opened folder, with a title naming the current folder and a header bar that opens option menus.
 * onCreate builds the views, the fixed dialogs and the root screen, then runs license, first-run,
 * feedback, update and service checks. The adapters list holds one BrowserAdapter per screen, in
 * the same order as the scroller's child views. currentAdapter is the one in view and is also
 * handed to operationProcessor, so every screen switch or folder open updates both. A shared
 * manageMode flag puts every adapter into selection mode and changes which menus are offered.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.LicenseManager;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.datamanagement.TimeManager;
import com.selrovia.writenow.datamanagement.UpdateManager;
import com.selrovia.writenow.main.BrowserAdapter;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.Unit;
import com.selrovia.writenow.main.notepad.NoteEditorActivity;
import com.selrovia.writenow.service.ServiceManager;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.ListDialogMenuItem;
import com.selrovia.writenow.userinterface.components.ListMenuDialog;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.NoteProgressDialog;
import com.selrovia.writenow.userinterface.components.ScreenIndexBar;
import com.selrovia.writenow.userinterface.components.SnappingHorizontalScroller;
import com.selrovia.writenow.userinterface.components.ThemeManager;
import com.selrovia.writenow.userinterface.components.TitleHeader;
import com.selrovia.writenow.userinterface.components.UnitSelectorDialog;

import java.util.ArrayList;

public class BrowserActivity extends Activity {
	
	// ACTIVITY COMPONENT
	private TitleHeader title;
	private HeaderBar header;
	/**
	 * Text view inside headerScroller, created in setupHeaderScroller rather than taken from the
	 * layout.
	 */
	private TextView info;
	
	// COMBINED COMPONENTS
	private SnappingHorizontalScroller scroller;
	/**
	 * Second snapping scroller, placed inside the header bar; it hosts info and drives a
	 * ScreenIndexBar.
	 */
	private SnappingHorizontalScroller headerScroller;
	
	// MISC
	private ArrayList<BrowserAdapter> adapters;
	/**
	 * Adapter of the screen in view; item taps, menus, sorting and operationProcessor all act on
	 * it.
	 */
	private BrowserAdapter currentAdapter;
	
	private OperationProcessor operationProcessor;
	
	/**
	 * Set true near the end of onCreate; onResume refreshes lists and title only when it is true.
	 */
	private boolean ready;
	/**
	 * When true, every adapter shows selection state and the header opens the manage menu instead
	 * of the normal one.
	 */
	private boolean manageMode;
	
	// DIALOG MESSAGES
	private ListMenuDialog newItemMsg, sortMsg, moreOptionsMsg, actionsMsg;
	/**
	 * confirmDeleteMsg is rebuilt for each delete request; the other two are built once in
	 * onCreate.
	 */
	private NoteDialog confirmDeleteMsg, containsSelfMsg, sameDestinationMsg;
	private NoteDialog licenseExpiredMsg, feedbackReminderMsg;
	/**
	 * The latest Move To dialog, kept so a folder created from it can refresh its list; null until
	 * the first move.
	 */
	private UnitSelectorDialog folderSelectorDialog;

    /**
	 * Called when the activity is first created.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which is an Android rule for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
        setContentView(R.layout.browser_activity);
        
        // Create and setup title header components.
        title = (TitleHeader) findViewById(R.id.browser_activity_title);
        title.lock();
        title.setQuickAction1(R.drawable.search_white, new View.OnClickListener(){
			public void onClick(View v) {
				onSearchRequested();
			}
        });
        title.setQuickAction2(R.drawable.add_item_white, new View.OnClickListener(){
			public void onClick(View v) {
				newItem();
			}
        });
        title.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Tapping the title renames the folder on screen; the root folder cannot be
				// renamed this way.
				if (currentAdapter.getFolder().getId() != DataManager.ROOT_FOLDER)
					showRenameFolderMsg(currentAdapter.getFolder());
			}
        });
        title.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				// At the root the long press is left unconsumed by returning false; elsewhere it
				// jumps back to the root screen at index 0.
				if (currentAdapter.getFolder().getId() == DataManager.ROOT_FOLDER)
					return false;
				else {
					// Snap scroller back to the first screen.
					scroller.snapToScreen(0, true, true);
					return true;
				}
			}
        });
        
        // Create and setup the header bar view.
        header = (HeaderBar) findViewById(R.id.browser_activity_header_bar);
        header.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showMoreOptions();
			}
        });
        
        // Create the horizontal scroller.
        scroller = (SnappingHorizontalScroller) findViewById(R.id.browser_activity_scroller);
        scroller.setSnapWithOverride(true);
        scroller.setOnScreenSwitchListener(new SnappingHorizontalScroller.OnScreenSwitchListener(){
        	
        	// Index of the screen the drag started from; onScreenSwitched compares the landing
        	// screen with it to decide what to close.
        	private int originScreen;
        	
        	// Called when the scroller is updating, i.e., the user has their finger down
        	// on the screen.
			public void onStartSwitching(int screen) {
				// If we have changed screens...
				if (screen != scroller.getCurrentScreen()) {
					currentAdapter = adapters.get(screen);
					currentAdapter.notifyDataSetChanged();
					operationProcessor.setAdapter(currentAdapter);
					
					// Determine scroll direction to set the appropriate animation.
					if (scroller.getCurrentScreen() > screen)
						title.enablePushRightAnimation();
					else
						title.enablePushLeftAnimation();
					
					updateFolderName();
					
					originScreen = scroller.getCurrentScreen();
				}
			}
			
			// Called when the scroller has finished scrolling the user to the
			// left or right and has set down.
			public void onScreenSwitched(int screen) {
				// Continuing the example: landing on 1 with originScreen 2 calls closeScreen(2),
				// then sets originScreen to 1. Moving forward closes nothing. The loop runs from
				// the highest index down, so the indices still to be removed stay valid after each
				// removal.
				if (screen != originScreen) {
					if (screen < originScreen) {
						// Remove any previous screens.
						for (int i = originScreen; i > screen; i--)
							closeScreen(i);
					}
					
					originScreen = screen;
				}
			}
        });
        // Created before the first openFolder call, because openFolder passes the new adapter to
        // it.
        operationProcessor = new OperationProcessor(this);
        
        // Must exist before openFolder, which scans this list and appends to it; the root screen
        // becomes index 0.
        adapters = new ArrayList<BrowserAdapter>();
        openFolder(DataManager.ROOT_FOLDER);
        updateFolderName();
        
        // Create and setup "New Item" message.
        newItemMsg = new ListMenuDialog(this, "New", SharedFunctions.buildAvailableNoteTypeList(-1, true), new ListMenuDialog.OnItemClickListener(){

			public void onItemClick(View v, int index, ListDialogMenuItem item) {
				// Id -2 marks the "new folder" entry in the list from buildAvailableNoteTypeList.
				// Any other id is sent to the editor as the note type, together with the current
				// folder id.
				if (item.getId() != -2) {
					Intent newNote = new Intent(getApplicationContext(), NoteEditorActivity.class);
					newNote.putExtra("new_type", 
							item.getId());
					newNote.putExtra("folder",
							currentAdapter.getFolder().getId());
					startActivity(newNote);
				} else
					showNewFolderMsg(currentAdapter.getFolder().getId(), true);
			}
        });
        newItemMsg.setIcon(R.drawable.add_item_white);
        
        // Create and setup "Sort Items" message.
        ArrayList<ListDialogMenuItem> sortOptions = new ArrayList<ListDialogMenuItem>();
	    // The order of these entries matters: the tapped position is passed straight to sortNotes.
	    sortOptions.add(new ListDialogMenuItem("Most recent", R.drawable.open_recent));
	    sortOptions.add(new ListDialogMenuItem("Oldest", R.drawable.clock));
	    sortOptions.add(new ListDialogMenuItem("Alphabetical", R.drawable.alphabetical));
	    sortOptions.add(new ListDialogMenuItem("Most viewed", R.drawable.view));
	    sortOptions.add(new ListDialogMenuItem("Last modified", R.drawable.edit_item));
	    sortMsg = new ListMenuDialog(this, "Sort Notes", sortOptions, new ListMenuDialog.OnItemClickListener(){
			public void onItemClick(View v, final int position, ListDialogMenuItem item) {
				// Sorting runs on a worker thread behind a progress dialog that cannot be
				// cancelled. The Handler is created here on the UI thread, so the list refresh and
				// the dismiss run there once the worker posts its empty message.
				final NoteProgressDialog sortingMsg = new NoteProgressDialog(getContext(),
						"Sorting", "Sorting notes, one moment please...");
				sortingMsg.setCancelable(false);
				final Handler finishSort = new Handler(){
					public void handleMessage(Message msg) {
						currentAdapter.notifyDataSetChanged();
						sortingMsg.dismiss();
					}
				};
				final Thread sortWorker = new Thread(new Runnable(){
					public void run() {
						currentAdapter.sortNotes(position);
						finishSort.sendEmptyMessage(0);
					}
				});
				sortingMsg.show();
				sortWorker.start();
			}
	    });
	    sortMsg.setIcon(R.drawable.sort_white);
	    
	    // Create and setup "Contains Self" message.
	    containsSelfMsg = new NoteDialog(this, "Contains Self", "You cannot move a folder into itself, please try again.", false, false);
	    containsSelfMsg.setIcon(R.drawable.error_white);
	    containsSelfMsg.setPositiveButton("OK", null);
	    
	    // Create and setup "Same Destination" message.
	    sameDestinationMsg = new NoteDialog(this, "Same Folder", "You cannot move items into their current folder, please select another folder.", false, false);
	    sameDestinationMsg.setIcon(R.drawable.error_white);
	    sameDestinationMsg.setPositiveButton("OK", null);
	    
	    // Create and setup "License Expired" message.
	    licenseExpiredMsg = new NoteDialog(this, "License Expired", "The licensing on this copy of Write Now has expired. You can continue using your "
	    		+ "notes but will not be able to create new notes or activate the NowPad. Please contact us for more information.", false, false);
	    licenseExpiredMsg.setIcon(R.drawable.error_white);
	    licenseExpiredMsg.setPositiveButton("OK", null);
	    // The negative button is used as a second action that opens ContactUsActivity rather than
	    // as a cancel.
	    licenseExpiredMsg.setNegativeButton("Contact Us", new NoteDialog.OnClickListener(){
			public void onClick(View v, String inputText, boolean checkboxChecked, boolean inputChanged) {
				startActivity(new Intent(getApplicationContext(), ContactUsActivity.class));
			}
	    });
	    
	    // Create and setup "Feedback Reminder" message.
	    feedbackReminderMsg = new NoteDialog(this, "Feedback", "It's been more than 30 days since you installed Write Now. Would you like "
	    		+ "to rate our app?\n\nIt'll take less than a minute!", false, true);
	    feedbackReminderMsg.setIcon(R.drawable.info_white);
	    feedbackReminderMsg.setCheckboxText("Don't remind me again");
	    feedbackReminderMsg.setPositiveButton("Sure", new NoteDialog.OnClickListener(){
			public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				// Stop reminding once the user has agreed to rate.
				Private.set(Key.REMIND_FEEDBACK, 0);
				Private.save();
				
				// Open the market; without a store app the tap does nothing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=com.selrovia.writenow")));
				} catch (ActivityNotFoundException e) {}
			}
	    });
	    feedbackReminderMsg.setNegativeButton("Not Now", new NoteDialog.OnClickListener(){
			public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				// "Not Now" keeps REMIND_FEEDBACK at 1 unless "Don't remind me again" is checked,
				// in which case it stores 0; the value is saved at once.
				int feedback_reminder;
				if (!checkboxChecked)
					feedback_reminder = 1;
				else
					feedback_reminder = 0;
				
				// Update the remind field in Private
				Private.set(Key.REMIND_FEEDBACK, feedback_reminder);
				Private.save();
			}
	    });
	    
	    // Both calls rely on header, which was found from the layout above.
	    updateHeaderBar();
	    setupHeaderScroller();
	    
	    manageMode = false;
		ready = true;
		
	    // If the license check fails, only the expired message is shown, and the first-run,
	    // feedback, update and service steps are all skipped.
	    if (LicenseManager.verify()) {
	    	// Launch the setup introduction on first run.
	    	if (Private.getInt(Key.FIRST_TIME_SETUP) == 1) {
				// On first run the introduction opens in a new task and this activity finishes, so
				// no feedback, update or service step runs.
				Intent i = new Intent(getApplicationContext(), SetupIntroductionActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				
				finish();
			} else {
				if (DataManager.checkForFeedback())
					feedbackReminderMsg.show();
	    		// Check for update.
	    		UpdateManager.checkForUpdate(this, false, new UpdateManager.OnFinishedCheckingListener(){
					public void onFinishedChecking(boolean newVersion) {
						// Nothing special required here.
					}
	    		});
	    		
	    		// Check to see if NowPad was enabled and start the service.
	    		if (Private.getInt(Key.NOWPAD_ENABLED) == 1) {
	    			ServiceManager.startService(getApplicationContext());
	    		}
	    	}
	    } else
	    	licenseExpiredMsg.show();
    }
    
    /**
     * Opens an existing note in the editor: the id goes in "load", while new notes use "new_type".
     * The current folder id is sent in both cases.
     */
    private void openNote(final int id) {
    	Intent openNote = new Intent(getApplicationContext(),
    			NoteEditorActivity.class);
    	openNote.putExtra("load", id);
    	openNote.putExtra("folder",
    			currentAdapter.getFolder().getId());
    	
    	startActivity(openNote);
    }
    
    /**
     * If any open screen already shows folderId, the method returns without changing screens.
     * Otherwise it appends a screen at the end, makes it current and snaps to it.
     */
    private void openFolder(final int folderId) {
    	
    	boolean backTipMessage = false;
    	
    	// Check to see if we have already opened the folder and if it is open,
    	// return.
    	for (int i = 0; i < adapters.size(); i++)
    		if (adapters.get(i).getFolder().getId() == folderId)
    			return;
    	// Else, open the folder by adding a screen and then scroll to it.
		currentAdapter = (BrowserAdapter) addScreen(folderId).getAdapter();
		// A folder opened while managing starts in the same mode as the others.
		currentAdapter.setManageMode(manageMode);
		operationProcessor.setAdapter(currentAdapter);
		// The screen just added is the last one, at index getTotalScreens() - 1.
		scroller.snapToScreen(scroller.getTotalScreens() - 1, true, true);
    	
		// If root directory, play open browser animation.
		if (folderId == DataManager.ROOT_FOLDER)
			openBrowserAnimation();
		// Else, if opening a different folder tip has not been triggered
		// before...
		else
		if (Private.getInt(Key.FOLDER_GO_BACK_TIP_MESSAGE) == 1)
			backTipMessage = true;
		
		if (backTipMessage) {
			// Toss a quick tip message letting user know how to return to
			// previous folder.
			NoteDialog tip = new NoteDialog(this, "Tip", 
					"To go back to the previous folder, just swipe your finger to the right.",
					false, false);
			tip.setIcon(R.drawable.info_white);
			tip.setBottomDialogImage(R.drawable.folder_go_back);
			tip.setPositiveButton("OK", null);
			tip.show();
			
			Private.set(Key.FOLDER_GO_BACK_TIP_MESSAGE, 0);
			Private.save();
		}
    }
    
    /**
     * A null u means "move the current selection"; otherwise only u is moved. Moving into the
     * folder already on screen is refused before anything else is checked.
     */
    private void moveUnits(Unit u, final Folder destination) {
    	if (destination.getId() == currentAdapter.getFolder().getId()) {
    		sameDestinationMsg.show();
    		return;
    	}
    	
    	ArrayList<Unit> units = new ArrayList<Unit>();
    	
    	if (u == null)
			units = currentAdapter.getSelectedUnits();
		else
			units.add(u);
    	
    	// Check to make sure we're not pushing a folder into itself.
		boolean pushingIntoSelf = false;
		// Compares each unit with destination by reference (==), not by id.
		for (int i = 0; i < units.size(); i++) {
			if (units.get(i) == destination) {
				pushingIntoSelf = true;
				break;
			}
		}
		
		if (pushingIntoSelf)
			containsSelfMsg.show();
		else {
			// Set the alternate adapter...
	    	for (int i = 0; i < adapters.size(); i++) {
	    		if (adapters.get(i).getFolder().getId() == destination.getId())
	    			operationProcessor.setAlternateAdapter(adapters.get(i));
	    	}
	    	// The processor receives the move code, the destination id and the list of units.
	    	operationProcessor.manage(OperationProcessor.PROCESS_MOVE, destination.getId(), units);
		}
    }
    
    /**
     * Builds one screen: the adapter is appended to adapters and the view to the scroller, so both
     * keep the same index. The list view is returned, and the caller gets the adapter back from
     * it.
     */
    private ListView addScreen(int folderId) {
    	// Create and setup the custom array adapter.
    	final BrowserAdapter adapter = new BrowserAdapter(this, 
    			R.layout.item_list_row,
    			DataManager.getFolder(folderId));
    	adapters.add(adapter);
    	
		// Create and setup the list view.
		final ListView listView = new ListView(this);
		listView.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		listView.setCacheColorHint(ThemeManager.BODY_BACKGROUND_COLOR);
		listView.setSelector(ThemeManager.UNIFORM_BUTTON_RESOURCE);
		listView.setDivider(ThemeManager.DIVIDER_DRAWABLE);
		listView.setDividerHeight(1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// A tapped Note opens the editor and a tapped Folder opens a new screen; any other
				// Unit type is ignored.
				Unit unit = (Unit) a.getAdapter().getItem(position);
				
				if (unit instanceof Note)
					openNote(unit.getId());
				else
				if (unit instanceof Folder)
					openFolder(unit.getId());
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> a, View v, final int position,
					long id) {
				Unit unit = (Unit) a.getAdapter().getItem(position);
				
				if (unit instanceof Note) {
					// Password-protected notes get no actions menu, only an offer to open the
					// note.
					if (((Note) unit).isPasswordProtected()) {
						NoteDialog md = new NoteDialog(getContext(), "Password Protected",
								"This note is password protected, please open it to perform any changes or actions.",
								false, false);
						md.setIcon(R.drawable.password_white);
						md.setPositiveButton("Open", new NoteDialog.OnClickListener(){
							public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
								openNote(currentAdapter.getItem(position).getId());
							}
						});
						md.setNegativeButton("Cancel", null);
						md.show();
					} else
						showActionsMenu(position);
				} else
				if (unit instanceof Folder)
					showActionsMenu(position);
				
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		
		final TextView emptyView = new TextView(this);
		SharedFunctions.buildTextView(emptyView, 24);
		emptyView.setTextColor(ThemeManager.INACTIVE_TEXT_COLOR);
		emptyView.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setPadding(15, 0, 15, 0); 
		// Tapping the empty message opens the New menu directly.
		emptyView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				newItemMsg.show();
			}
		});
		if (folderId == DataManager.ROOT_FOLDER)
			emptyView.setText(Html.fromHtml("<b>You don't have any notes.</b><br/><small>Tap the here to create one.</small>"));
		else 
			emptyView.setText(Html.fromHtml("<b>This folder is empty.</b><br/><small>Tap here to add a note or folder.</small>"));
		// Starts hidden. onDataSetChanged swaps the two views: a size of 0 hides the list and
		// shows this text, and any other size does the reverse.
		emptyView.setVisibility(View.GONE);
		
		// Setup adapter callbacks to handle empty views.
		adapter.setOnDataSetChangedListener(new BrowserAdapter.OnDataSetChangedListener(){
			public void onDataSetChanged(int dataSize) {
				if (dataSize == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
			}
		});
		
		// Both children are set to FILL_PARENT. Because one is always GONE, the visible one fills
		// the screen.
		LinearLayout parentView = new LinearLayout(this);
		LinearLayout.LayoutParams viewItemAttr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		parentView.addView(listView, viewItemAttr);
		parentView.addView(emptyView, viewItemAttr);
		
		// Add the screen and return the list view.
		scroller.addView(parentView);
		
		return listView;
    }
    
    /**
     * Removes the adapter and the view at the same index, so both lists stay aligned. Callers
     * closing several screens must go from the highest index down.
     */
    private void closeScreen(int pos) {
    	adapters.remove(pos);
    	scroller.removeViewAt(pos);
    }
    
    private void setupHeaderScroller() {
    	info = new TextView(this);
    	SharedFunctions.buildTextView(info, 18);
    	info.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
		// Measuring with 0, the UNSPECIFIED mode, gives the text view a size before the header
		// scroller's height is calculated below.
		info.measure(0, 0);
    	
    	LinearLayout parent = new LinearLayout(this);
    	
    	LinearLayout.LayoutParams infoLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	infoLP.rightMargin = 10;
    	infoLP.leftMargin = 10;
    	
    	parent.addView(info, infoLP);
    	
    	headerScroller = new SnappingHorizontalScroller(this);
    	headerScroller.addView(parent);
    	
    	LinearLayout.LayoutParams headerScrollerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, headerScroller.calculateViewHeight());
    	header.addBlockView(headerScroller, headerScrollerLP);
    	
    	ScreenIndexBar indexBar = new ScreenIndexBar(this);
    	// The index bar is bound to headerScroller, not to the main folder scroller.
    	indexBar.setHorizontalScroller(headerScroller);
    	header.addBlockView(indexBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * The menu is dispatched by index, so entries 0 to 4 must keep this order. Notes add
     * Information at index 5. Folders add "Move selected items here" at index 5 only in manage
     * mode with at least one item selected.
     */
    private void showActionsMenu(final int position) {
    	
    	final Unit item = currentAdapter.getItem(position);
    	ArrayList<ListDialogMenuItem> actions = new ArrayList<ListDialogMenuItem>();
    	actions.add(new ListDialogMenuItem("Open", R.drawable.folder));
    	actions.add(new ListDialogMenuItem("Rename", R.drawable.rename));
    	actions.add(new ListDialogMenuItem("Delete", R.drawable.trash));
    	actions.add(new ListDialogMenuItem("Move", R.drawable.move));
    	actions.add(new ListDialogMenuItem("Share & Export", R.drawable.share));
    	
    	if (item instanceof Note) {
    		final Note thisNote = (Note) item;
    		actions.add(new ListDialogMenuItem("Information", R.drawable.info));
    		
    		actionsMsg = new ListMenuDialog(this, thisNote.getTitle(), actions, new ListMenuDialog.OnItemClickListener(){
    			public void onItemClick(View v, int index, ListDialogMenuItem item) {
    				if (index == 0) {
    					// Open...
    					openNote(thisNote.getId());
    				} else 
    				if (index == 1) {
    					// Rename note...
    					final NoteDialog md = new NoteDialog(getContext(), "Rename", "Enter a new name for this note:", true, false);
		    				md.titleInput();
		    				md.setInputText(thisNote.getTitle());
		    				md.setIcon(R.drawable.rename_white);
		    				md.setInputTextLength(25);
		    				md.setPositiveButton("OK", new NoteDialog.OnClickListener(){
								public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
									// The trimmed title is saved through updateNote with false,
									// then the list is redrawn.
									thisNote.setTitle(input.trim());	
									DataManager.updateNote(thisNote, false);
									currentAdapter.notifyDataSetChanged();
								}
		    				});
		    				md.setNegativeButton("Cancel", null);
		    				md.show();
		    		} else 
		    		if (index == 2) {
		    			// Delete note...
		    			confirmDeleteMsg = new NoteDialog(getContext(), "Delete", "Are you sure you want to delete this note?", false, false);
		    			confirmDeleteMsg.setIcon(R.drawable.trash_white);
		    			confirmDeleteMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
							public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
								// Note deletion goes straight to DataManager and the adapter;
								// folder deletion below goes through operationProcessor instead.
								DataManager.deleteNote(thisNote);
								currentAdapter.remove(thisNote);
							}
		    			});
		    			confirmDeleteMsg.setNegativeButton("No", null);
		    			confirmDeleteMsg.show();
		    		} else 
		    		if (index == 3) {
		    			// Move note...
		    			showMoveMsg(thisNote);
		    		} else
		    		if (index == 4) {
		    			// Share & Export
		    			SharedFunctions.buildShareMenu(getContext(), thisNote, false).show();
		    		} else
		    		if (index == 5) {
		    			// Info...
		    			NoteDialog md = new NoteDialog(getContext(),
	    							thisNote.getTitle(),
		    						"Created on...\n" + TimeManager.transcribeDate(thisNote.getCreatedTime(), TimeManager.TRANSCRIBE_FULL) + "\n"
		    						+ "Last modified...\n" + TimeManager.transcribeDate(thisNote.getLastModified(), TimeManager.TRANSCRIBE_FULL) + "\n"
		    						+ "Last viewed...\n" + TimeManager.transcribeDate(thisNote.getLastRead(), TimeManager.TRANSCRIBE_FULL) + "\n\n"
		    						+ "Viewed " + SharedFunctions.formatNumber("" + thisNote.getViews()) + " " + (thisNote.getViews() != 1 ? "times" : "time"),
		    						false, false);
		    				md.setIcon(R.drawable.info_white);
		    				md.setPositiveButton("OK", null);
		    				md.show();
		    		}
    			}});
    		actionsMsg.setIcon(Note.getNoteTypeIconResource(thisNote.getType(), true));
    		actionsMsg.show();
    	} else if (item instanceof Folder) {
    		
    		// The extra entry is only offered when there is a selection to move.
    		if (manageMode)
    			if (currentAdapter.getSelectedUnitsCount(true) > 0)
    				actions.add(new ListDialogMenuItem("Move selected items here", R.drawable.move_here));
    		
    		final Folder thisFolder = (Folder) item;
    		
    		actionsMsg = new ListMenuDialog(this, thisFolder.getName(), actions, new ListMenuDialog.OnItemClickListener(){
    			public void onItemClick(View v, int index, ListDialogMenuItem item) {
					switch (index) {
						// Open
						case 0:
							openFolder(thisFolder.getId());
						break;
						// Rename
						case 1:
							showRenameFolderMsg(thisFolder);
						break;
						// Delete
						case 2:
							confirmDeleteMsg = new NoteDialog(getContext(), "Delete", "Are you sure you want to delete this folder and its contents?", false, false);
			    			confirmDeleteMsg.setIcon(R.drawable.trash_white);
			    			confirmDeleteMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
				    				public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				    					ArrayList<Unit> units = new ArrayList<Unit>();
				    					units.add(thisFolder);
				    					// A single-folder delete is wrapped in a one-element list;
				    					// -1 is passed as the destination id, as for other
				    					// non-move operations.
				    					operationProcessor.manage(OperationProcessor.PROCESS_DELETE, -1, units);
				    				}
			    			});
			    			confirmDeleteMsg.setNegativeButton("No", null);
			    			confirmDeleteMsg.show();
						break;
						// Move
						case 3:
							showMoveMsg(thisFolder);
						break;
						// Share & Export
						case 4:
							SharedFunctions.buildShareMenu(getContext(), thisFolder, false).show();
						break;
						// Move items here
						case 5:
							// A null unit makes moveUnits take the current selection and move it
							// into this folder.
							moveUnits(null, thisFolder);
						break;
					}
    			}
    		});
    		actionsMsg.setIcon(R.drawable.folder_white);
    		actionsMsg.show();
    	}
    }
    
    /**
     * Called from the New menu with openAfterCreate true, which opens the new folder as a screen.
     * Called from the move selector with false, which refreshes that selector's list instead. In
     * both cases the folder is created under parentId.
     */
    private void showNewFolderMsg(final int parentId, final boolean openAfterCreate) {
    	NoteDialog md = new NoteDialog(this, "New Folder", "Please enter a name for the folder:", true, false);
        md.setIcon(R.drawable.folder_white);
        md.titleInput();
        md.setInputTextLength(25);
        md.setPositiveButton("OK", new NoteDialog.OnClickListener(){
			public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				// An empty name, or one of only spaces, creates nothing.
				if (input.trim().length() != 0) {
					Folder f = new Folder(input.trim());
			    	DataManager.addFolder(f, DataManager.getFolder(parentId));
			    	
			    	// The current list is redrawn, since the new folder may belong to the folder
			    	// on screen.
			    	currentAdapter.notifyDataSetChanged();
			    	
			    	if (openAfterCreate)
			    		openFolder(f.getId());
			    	else {
			    		if (folderSelectorDialog != null)
			    			folderSelectorDialog.refreshList();
			    	}
				}
			}
        });
        md.setNegativeButton("Cancel", null);
        md.show();
    }
    
    private void showRenameFolderMsg(final Folder folder) {
    	final NoteDialog md = new NoteDialog(getContext(), "Rename", "Enter a new name for this folder:", true, false);
	    md.titleInput();
	    md.setInputText(folder.getName());
	    md.setIcon(R.drawable.rename_white);
	    md.setInputTextLength(25);
	    md.setPositiveButton("OK", new NoteDialog.OnClickListener(){
			public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				folder.setName(input.trim());	
				DataManager.updateFolder(folder);
				
				// Refresh the title text unless the root folder is shown.
				if (currentAdapter.getFolder().getId() != DataManager.ROOT_FOLDER) {
					// The same two calls are made in onResume when the title is refreshed.
					title.disableTextSwitcherAnimation();
					updateFolderName();
				}
				currentAdapter.notifyDataSetChanged();
			}
	    });
	    md.setNegativeButton("Cancel", null);
	    md.show();
    }
    
    /**
     * A null source moves the current selection. The selector starts at the current folder. Its
     * action button creates a subfolder of whichever folder it shows, and picking anything other
     * than a Folder is ignored.
     */
    private void showMoveMsg(final Unit source) {
    	folderSelectorDialog = new UnitSelectorDialog(this, UnitSelectorDialog.MODE_SELECT_FOLDER, new UnitSelectorDialog.OnUnitSelectedListener(){
			public void onUnitSelected(Unit unit) {
				if (unit instanceof Folder)
					moveUnits(source, (Folder) unit);
			}
    	});
    	folderSelectorDialog.setActionIcon(R.drawable.add_item_white);
    	folderSelectorDialog.setIcon(R.drawable.move_white);
    	folderSelectorDialog.setTitle("Move To");
    	folderSelectorDialog.setOnActionClickListener(new UnitSelectorDialog.OnActionClickListener(){

			public void onActionClick(Folder f) {
				showNewFolderMsg(f.getId(), false);
			}
    		
    	});
    	folderSelectorDialog.openFolder(currentAdapter.getFolder());
    	folderSelectorDialog.show();
    }
    
    /**
     * Unlike the other menus, the item ids here are OperationProcessor codes and are passed
     * straight to manage. The title counts the units: 1 gives "Share & Export 1 Item" and 3 give
     * "3 Items".
     */
    private void showShareMsg(final ArrayList<Unit> units) {
	    ArrayList<ListDialogMenuItem> moreOptions = new ArrayList<ListDialogMenuItem>();
	    moreOptions.add(new ListDialogMenuItem("Email as Text", R.drawable.email, OperationProcessor.PROCESS_EXPORT_EMAIL_AS_TEXT));
		moreOptions.add(new ListDialogMenuItem("Email as Attachment(s)", R.drawable.paperclip, OperationProcessor.PROCESS_EXPORT_EMAIL_AS_ATTACHMENTS));
		moreOptions.add(new ListDialogMenuItem("Export to SD Card", R.drawable.sd_card, OperationProcessor.PROCESS_EXPORT_SD_CARD));
	    
	    ListMenuDialog manageMsg = new ListMenuDialog(this, "Share & Export " + SharedFunctions.formatNumber("" + units.size()) + " Item" + (units.size() != 1 ? "s" : ""), moreOptions, new ListMenuDialog.OnItemClickListener(){
			public void onItemClick(View v, int position, ListDialogMenuItem item) {
				operationProcessor.manage(item.getId(), -1, units);
			}
	    });
	    manageMsg.setIcon(R.drawable.share_white);
	    manageMsg.show();
    }
    
    /**
     * Played only when the root screen is opened, which happens in onCreate.
     */
    private void openBrowserAnimation() {
    	// Push the header down.
    	RelativeLayout header = (RelativeLayout) findViewById(R.id.browser_activity_header_container);
    	Animation pushDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down);
    	pushDown.setInterpolator(new DecelerateInterpolator());
    	header.startAnimation(pushDown);
    	
    	// Make the scroller invisible, to be made visible later through
    	// a fade-in animation.
		scroller.setVisibility(View.INVISIBLE);
		
		// Start fade-in animation 450ms after push-down was triggered.
		Animation fadeIn = new AlphaAnimation(0, 1);
		// The offset delays the fade so it follows the header push-down. The scroller becomes
		// visible only when the fade starts, so it never flashes at full opacity first.
		fadeIn.setStartOffset(450);
		fadeIn.setDuration(200);
		fadeIn.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation arg0) {
				// Make the scroller visible as we're starting this animation.
				scroller.setVisibility(View.VISIBLE);
			}
			public void onAnimationEnd(Animation arg0) {
				
			}
			public void onAnimationRepeat(Animation arg0) {
				
			}
		});
		scroller.startAnimation(fadeIn);
    }
    
    private void showInformationDialog() {
    	// Per the labels below, pair[0] is the count of folders and pair[1] the count of notes.
    	int[] pair = currentAdapter.getFolder().getContentCountPair();
    	
		NoteDialog md = new NoteDialog(this,
				"Information", "Current path...\n" + currentAdapter.getFolder().getFolderPath() + "\n"
				+ "Folders in this folder...\n" + SharedFunctions.formatNumber("" + pair[0]) + "\n"
				+ "Notes in this folder...\n" + SharedFunctions.formatNumber("" + pair[1]),
				false, false);
		md.setIcon(R.drawable.info_white);
		md.setPositiveButton("Close", null);
		md.show();
	}
    
    /**
     * The header text tells the user which menu a tap will open.
     */
    private void updateHeaderBar() {
    	if (!manageMode)
    		header.setTitle("more options");
    	else
    		header.setTitle("managing - tap here for options");
    }
    
    private void updateFolderName() {
    	// The root screen shows DataManager's root directory name instead of a folder name.
    	if (currentAdapter.getFolder().getId() == DataManager.ROOT_FOLDER) {
    		title.setText(DataManager.getRootDirectoryName());
    	} else
    		title.setText(currentAdapter.getFolder().getName());
    }
    
    private void newItem() {
		// The New menu is offered only while the license verifies.
		if (LicenseManager.verify())
    		newItemMsg.show();
    	else
  		  LicenseManager.showLicenseExpiredMsg(this);
    }
    
    // Handle key events for the activity.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// The menu key opens the same options as tapping the header and consumes the event; all
    	// other keys go to the default handling.
    	switch (keyCode) {
    		// Hook into the user pressing the menu button.
    		case KeyEvent.KEYCODE_MENU:
    			showMoreOptions();
    		return true;
    	}
    	
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
    	// Back first leaves manage mode. It then steps one screen left, for example from screen 2
    	// to 1 of 3. The activity finishes only when a single screen remains.
    	if (manageMode)
    		setManageMode(false);
    	else
    		// Check to see if the horizontal scroller contains more than
    		// one screen/page. If it does, then switch to the previous screen.
    		if (scroller.getTotalScreens() > 1) {
    			scroller.snapToScreen((scroller.getCurrentScreen() - 1), true, true);
    		}
    		// If at the top-most folder in hierarchy, exit.
    		else
    			finish();
    }
    
    /**
     * Rebuilt on every call, so the manage menu's "Select All" or "Deselect All" label matches the
     * selection at that moment.
     */
    private void showMoreOptions() {
    	ArrayList<ListDialogMenuItem> moreOptions = new ArrayList<ListDialogMenuItem>();
		
    	if (!manageMode) {
			moreOptions.add(new ListDialogMenuItem("Manage", R.drawable.edit_item));
			moreOptions.add(new ListDialogMenuItem("Sort", R.drawable.sort));
	    	moreOptions.add(new ListDialogMenuItem("Import from SD Card", R.drawable.sd_card));
	    	moreOptions.add(new ListDialogMenuItem("Settings", R.drawable.more_options));
	    	moreOptions.add(new ListDialogMenuItem("About", R.drawable.info));
	    	
	    	moreOptionsMsg = new ListMenuDialog(this, "More Options", moreOptions, new ListMenuDialog.OnItemClickListener(){
				public void onItemClick(View v, int position, ListDialogMenuItem item) {
					switch (position) {
						// Manage
						case 0:
							setManageMode(true);
						break;
						// Sort
						case 1:
							sortMsg.show();
						break;
						// Import
						case 2:
							startActivity(new Intent(getApplicationContext(), ImportActivity.class));
						break;
						// Settings
						case 3:
							startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
						break;
						// About
						case 4:
							startActivity(new Intent(getApplicationContext(), InformationActivity.class));
						break;
					}
				}
			});
    	} else {
    		final int selectedUnitsCount = currentAdapter.getSelectedUnitsCount(true);
    		boolean selectMode;
			
			// Select mode is determined based on how many items are selected out of the total.
			if ((double) selectedUnitsCount / currentAdapter.getCount() < .5)
				selectMode = true;
			else
				selectMode = false;
			
			moreOptions.add(new ListDialogMenuItem("Delete", R.drawable.trash));
			moreOptions.add(new ListDialogMenuItem("Share & Export", R.drawable.share));
			moreOptions.add(new ListDialogMenuItem("Move To", R.drawable.move));
			moreOptions.add(new ListDialogMenuItem("Sort", R.drawable.sort));
			moreOptions.add(new ListDialogMenuItem((selectMode ? "Select All" : "Deselect All"),
					(selectMode ? R.drawable.checkbox_checked_menu : R.drawable.checkbox_unchecked_menu) ));
			moreOptions.add(new ListDialogMenuItem("Done", R.drawable.check));
	    	
			moreOptionsMsg = new ListMenuDialog(this, "Manage Option", moreOptions, new ListMenuDialog.OnItemClickListener(){
				public void onItemClick(View v, int position, ListDialogMenuItem item) {
					switch (position) {
						// Delete
						case 0:
							// Delete, Share & Export and Move To do nothing when the count taken
							// as the menu was built is 0.
							if (selectedUnitsCount == 0)
								break;
							final ArrayList<Unit> selectedUnits = currentAdapter.getSelectedUnits();
							String message = "Are you sure you want to delete "
								+ SharedFunctions.formatNumber("" + selectedUnits.size()) + " "
								+ (selectedUnits.size() > 1 ? "items" : "item") + "?";
							
			    			confirmDeleteMsg = new NoteDialog(getContext(), "Delete", message, false, false);
			    			confirmDeleteMsg.setIcon(R.drawable.trash_white);
			    			confirmDeleteMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
				    				public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				    					operationProcessor.manage(OperationProcessor.PROCESS_DELETE, -1, selectedUnits);
				    				}
			    			});
			    			confirmDeleteMsg.setNegativeButton("No", null);
			    			confirmDeleteMsg.show();
						break;
						// Share & Export
						case 1:
							if (selectedUnitsCount == 0)
								break;
							showShareMsg(currentAdapter.getSelectedUnits());
						break;
						// Move To
						case 2:
							if (selectedUnitsCount == 0)
								break;
							showMoveMsg(null);
						break;
						// Sort
						case 3:
							sortMsg.show();
						break;
						// (De)Select All
						case 4:
							// Recounts at tap time with argument false and applies the same half
							// rule; allSelection(true) selects everything and false clears it.
							int selectedUnitsCount = currentAdapter.getSelectedUnitsCount(false);
							boolean selectMode;
							
							// Select mode is determined based on how many items are selected out of the total.
							if ((double) selectedUnitsCount / currentAdapter.getCount() < .5)
								selectMode = true;
							else
								selectMode = false;
							
							currentAdapter.allSelection(selectMode);
						break;
						// Done
						case 5:
							setManageMode(false);
						break;
					}
				}
			});
    	}
    	
    	moreOptionsMsg.setIcon(R.drawable.more_options_white);
    	moreOptionsMsg.show();
    }
    
    /**
     * Applies the mode to every open screen, not just the current one. Leaving manage mode also
     * clears every selection, and the header text is updated to match.
     */
    public void setManageMode(boolean flag) {
    	manageMode = flag;
    	for (int i = 0; i < adapters.size(); i++) {
    		adapters.get(i).setManageMode(flag);
    		
    		// Clear all selected units if manage mode is false.
    		if (!flag)
    			adapters.get(i).allSelection(false);
    	}
    	updateHeaderBar();
    }
    
    @Override
    protected void onResume() {
    	// All screens are redrawn on return, since notes may have been changed in other
    	// activities.
    	super.onResume();
    	
    	// Update the lists and title in the activity.
		if (ready) {
			
			if (adapters != null) {
				for (int i = 0; i < adapters.size(); i++)
					adapters.get(i).notifyDataSetChanged();
			}
			
			title.disableTextSwitcherAnimation();
			updateFolderName();
		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Stop any pending update check.
    	UpdateManager.cancelCheck();
    }
    
    /**
     * Lets anonymous listeners reach the activity, since this inside them refers to the listener.
     */
    private Activity getContext() {
    	return this;
    }
}
