/*
 * Builds and shows the confirmation, password, note-type, folder and information dialogs for a
 * note editing screen, and maps option and message ids onto them. The constructor caches the
 * parent's context, the manager's NotePad and its pinned-note manager, then builds most dialogs
 * once for reuse; the change-type and password dialogs are rebuilt on each request so they read
 * the note's current type and password. doOptionAction is the main entry point: based on unsaved
 * changes, emptiness and pin state, it either acts at once through NotePadManager or NotePad, or
 * shows a dialog whose button performs the action. Many paths end in parent.onActionFinished or
 * parent.close, and tempPassword carries the first password entry from the set dialog to the
 * confirm dialog.
 */
package com.selrovia.writenow.main.notepad;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.datamanagement.TimeManager;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.Unit;
import com.selrovia.writenow.main.activities.BrowserActivity;
import com.selrovia.writenow.userinterface.components.ListDialogMenuItem;
import com.selrovia.writenow.userinterface.components.ListMenuDialog;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.UnitSelectorDialog;

// intended to be used in a class that implements NotePadParent
public class NotePadParentHelper {
	
	// options
	public static final int OPTION_NEW = 1;
	/**
	 * Option ids 1 to 11 each select one branch of doOptionAction; SET_PASSWORD, PIN_NOTIFICATION
	 * and PIN_HOTSPOT are also passed back through parent.onActionFinished, but only when the
	 * action completes from a dialog button.
	 */
	public static final int OPTION_SELECT_FOLDER = 2;
	public static final int OPTION_CHANGE_TYPE = 3;
	public static final int OPTION_SET_PASSWORD = 4;
	public static final int OPTION_PIN_NOTIFICATION = 5;
	public static final int OPTION_PIN_HOTSPOT = 6;
	public static final int OPTION_SHARE = 7;
	public static final int OPTION_DELETE = 8;
	public static final int OPTION_VIEW_ALL = 9;
	public static final int OPTION_EDIT = 10;
	public static final int OPTION_INFORMATION = 11;
	
	// messages
	public static final int MESSAGE_CLOSE = 1;
	/**
	 * Message ids 1 to 8 are resolved by getMessage; any other id yields null, which showMessage
	 * ignores. The export dialogs have no id and are shown directly by doOptionAction.
	 */
	public static final int MESSAGE_PIN = 2;
	public static final int MESSAGE_PIN_NOTIFICATION = 3;
	public static final int MESSAGE_PIN_EMPTY = 4;
	public static final int MESSAGE_SAVE_EMPTY = 5;
	public static final int MESSAGE_SAVE_BEFORE_NEW = 6;
	public static final int MESSAGE_DELETE = 7;
	public static final int MESSAGE_SAVE_BEFORE_VIEW_ALL = 8;
	
	// standard stuff
	private NotePadParent parent;
	/**
	 * All four references are assigned once in the constructor and used by every dialog listener
	 * when it fires.
	 */
	private NotePad notePad;
	private Context context;
	private NotePadManager notePadManager;
	private PinnedNoteManager pinnedNoteManager;
	
	// stuff
	private String tempPassword; // for when a password is first set and must be confirmed before code continues
	
	// dialogs
	private NoteDialog closeMsg;
	/**
	 * Built once in buildDialogs and reused on every show; changeTypeListMsg is replaced each time
	 * buildChangeTypeMenu runs.
	 */
	private NoteDialog deleteMsg;
	private NoteDialog pinMsg;
	private NoteDialog pinNotificationMsg;
	private NoteDialog pinEmptyMsg;
	private NoteDialog saveBeforeNewMsg;
	private NoteDialog saveBeforeViewAllMsg;
	private NoteDialog saveEmptyMsg;
	private NoteDialog exportEmptyMsg;
	private NoteDialog saveBeforeExportMsg;
	private ListMenuDialog changeTypeListMsg;
	private UnitSelectorDialog folderSelectorMsg;
	
	/**
	 * Constructs a new NotePadParentHelper.
	 * @param parent NotePadParent to be associated with.
	 * @param notePadManager The NotePadManager associated by the NotePadParent. 
	 */
	public NotePadParentHelper(NotePadParent parent, NotePadManager notePadManager){ 
		
		this.parent = parent;
		// Context must be set before buildDialogs, since every dialog constructor there takes it.
		this.context = parent.getContext();
		this.notePadManager = notePadManager;
		this.notePad = notePadManager.getNotePad();
		this.pinnedNoteManager = notePadManager.getNotePad().getPinnedNoteManager();
		
		// Runs last so the dialogs are built from the fields assigned above.
		buildDialogs();
	}
	
	/**
	 * Builds a list menu of the note types available.
	 */
    public ListMenuDialog buildChangeTypeMenu(){
		
		// Rebuilt on each call so the list is derived from the note's type at that moment.
		changeTypeListMsg = new ListMenuDialog(context, "Change Note Type", 
				SharedFunctions.buildAvailableNoteTypeList(notePad.getType(), false),
				new ListMenuDialog.OnItemClickListener(){
					@Override
					public void onItemClick(View v, int position, ListDialogMenuItem item){
						// The clicked item's id is handed straight to setType as the new note
						// type.
						notePadManager.setType(item.getId());
					}
				});
		changeTypeListMsg.setIcon(R.drawable.change_white);
		
		return changeTypeListMsg;
	}
    
    /**
     * Builds a dialog for the user to set a password.
     */
    public NoteDialog buildPasswordDialog(){
		
		// build no match msg
		final NoteDialog noMatchMsg = new NoteDialog(context, "Non-Matching Passwords", "The passwords you entered did not match, please try again.", false, false);
		// Password flow: the set dialog leads to the confirm dialog, and a match may then lead to
		// the asset disclaimer; a mismatch shows this message instead.
		noMatchMsg.setIcon(R.drawable.error_white);
		noMatchMsg.setPositiveButton("OK", null);
		
		// build asset note disclaimer asking first-time from the user
		final NoteDialog assetDisclaimerMsg = new NoteDialog(context, "Disclaimer", "This type of note is saved on the SD card, anyone accessing the SD card can view, change, or delete them without a password. The password will only be prompted when opening this note from the Write Now app.", false, true);
		assetDisclaimerMsg.setIcon(R.drawable.error_white);
		assetDisclaimerMsg.setCheckboxText("Don't show this again");
		assetDisclaimerMsg.setPositiveButton("OK", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// Stores 1 while the box is unchecked and 0 once it is checked; the confirm step
				// shows the disclaimer only when the stored value is 1, so ticking the box
				// suppresses it afterwards.
				Private.set(Key.ASSET_NOTE_PASSWORD_DISCLAIMER_MESSAGE, !checkboxIsChecked ? 1 : 0);
				Private.save();
			}
		});
		
		// build confirm password msg dialog
		final NoteDialog confirmPasswordMsg = new NoteDialog(context, "Confirm Password", "Please enter the password again to confirm:", true, false);
		confirmPasswordMsg.setIcon(R.drawable.password_white);
		confirmPasswordMsg.passwordInput();
		confirmPasswordMsg.setPositiveButton("OK", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// tempPassword holds the first entry from the set dialog, so the password is
				// stored only when both entries are equal.
				if(input.equals(tempPassword)){
					notePadManager.setPassword(input);
					
					// if the note has assets, a password was set, and the disclaimer has not been turned off
					if(notePad.getNote().hasAssets() && Private.getInt(Key.ASSET_NOTE_PASSWORD_DISCLAIMER_MESSAGE) == 1 && notePad.getPassword().length() > 0){
						assetDisclaimerMsg.show();
					}
					
					// Reported even when the disclaimer is also shown, because the disclaimer's
					// own button does nothing beyond saving its checkbox choice.
					parent.onActionFinished(OPTION_SET_PASSWORD);
				}
				else{ // passwords did not match
					noMatchMsg.show();
				}
			}
		});
		confirmPasswordMsg.setNegativeButton("Cancel", null);
		
		// build set password msg dialog
		final NoteDialog setPasswordMsg = new NoteDialog(context, "Set Password", "Please enter the password to set on this note:", true, false);
		setPasswordMsg.setIcon(R.drawable.password_white);
		setPasswordMsg.passwordInput();
		// Prefilling the current password means pressing OK untouched leaves inputChanged false,
		// so the non-empty branch below does nothing.
		setPasswordMsg.setInputText(notePad.getPassword()); //  load in current password
		setPasswordMsg.setPositiveButton("OK", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// An empty entry clears the password at once with no confirm step; a non-empty
				// entry goes on only when the user has edited the input, and otherwise nothing
				// happens.
				if(input.length() == 0){
					notePadManager.setPassword(input);
					parent.onActionFinished(OPTION_SET_PASSWORD);
				}
				else if(inputChanged){
					// Kept in a field because the confirm listener runs later, in another
					// callback.
					tempPassword = input;
					confirmPasswordMsg.show();
				}
			}
		});
		setPasswordMsg.setNegativeButton("Cancel", null);
		
		// Only the first dialog of the chain is returned; the confirm, mismatch and disclaimer
		// dialogs are reached through its listeners.
		return setPasswordMsg;
	}
    
    /**
     * Pre-builds all note dialogs
     */
    public void buildDialogs(){
		
		// close
		closeMsg = new NoteDialog(context, "Close", "Are you sure you want to close this note? Any unsaved changes will be deleted.", false, false);
		closeMsg.setIcon(R.drawable.clear_white);
		closeMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// Cancel runs before close so unsaved edits are discarded rather than kept.
				notePad.cancel();
				parent.close();
			}
		});
		closeMsg.setNegativeButton("No", null);
		
		// pin
		pinMsg = new NoteDialog(context, "Pin to Hotspot", "In order to pin this note, changes must be saved now. Would you like to save now?", false, false);
		pinMsg.setIcon(R.drawable.pin_white);
		pinMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				notePadManager.pinToHotspot();
				// This toast appears only on the dialog path; the direct pin in doOptionAction
				// shows no toast.
				Toast.makeText(context, "Note pinned, this note will automatically be loaded when the NowPad is opened.", Toast.LENGTH_LONG).show();
				parent.onActionFinished(OPTION_PIN_HOTSPOT);
			}
		});
		pinMsg.setNegativeButton("No", null);
		
		// pin as notification
		pinNotificationMsg = new NoteDialog(context, "Pin as Notification", "In order to pin this note, changes must be saved now. Would you like to save now?", false, false);
		pinNotificationMsg.setIcon(R.drawable.pin_to_notification_white);
		pinNotificationMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// Unlike the hotspot dialog, this path shows no toast.
				notePadManager.pinAsNotification();
				parent.onActionFinished(OPTION_PIN_NOTIFICATION);
			}
		});
		pinNotificationMsg.setNegativeButton("No", null);
		
		// pin empty
		pinEmptyMsg = new NoteDialog(context, "No Content", "Please create some content in the body before pinning.", false, false);
		pinEmptyMsg.setIcon(R.drawable.error_white);
		pinEmptyMsg.setPositiveButton("OK", null);
		
		// save empty note
		saveEmptyMsg = new NoteDialog(context, "Empty Note", "Because this note is empty, it will not be saved. Do you want to continue?", false, false);
		saveEmptyMsg.setIcon(R.drawable.error_white);
		saveEmptyMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// Closes without calling cancel or save, so nothing is written for the empty note.
				parent.close();
			}
		});
		saveEmptyMsg.setNegativeButton("No", null);
		
		// save before new
		saveBeforeNewMsg = new NoteDialog(context, "Save", "Changes have been made, do you want to save this note before creating a new one?", false, false);
		saveBeforeNewMsg.setIcon(R.drawable.error_white);
		saveBeforeNewMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// Yes saves first and No skips the save; both then start a fresh note of the type
				// stored under DEFAULT_NOTE_TYPE.
				notePad.saveNote();
				notePad.newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
			}
		});
		saveBeforeNewMsg.setNegativeButton("No", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				notePad.newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
			}
		});	
		
		// export empty
		exportEmptyMsg = new NoteDialog(context, "No Content", "Please create some content in the body before exporting or sharing.", false, false);
		exportEmptyMsg.setIcon(R.drawable.error_white);
		exportEmptyMsg.setPositiveButton("OK", null);
		
		// delete
		deleteMsg = new NoteDialog(context, "Delete Note", "Are you sure you want to delete this note?", false, false);
		deleteMsg.setIcon(R.drawable.error_white);
		deleteMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				// Deleting always removes the note from notifications first, and clears the
				// hotspot pin only when this note's id equals the stored PINNED_NOTE_ID, before
				// the note is deleted and the screen closed.
				notePadManager.unpinFromNotifications(notePad.getNote().getId());
				if(notePad.getNote().getId() == Private.getInt(Key.PINNED_NOTE_ID)){
					notePadManager.unpinFromHotspot();
				}
				notePad.deleteNote();
				parent.close();
			}
		});
		deleteMsg.setNegativeButton("No", null);
		
		// save before viewing all
		saveBeforeViewAllMsg = new NoteDialog(context, "Save", "Changes have been made, do you want to save this note before leaving to view all notes?", false, false);
		saveBeforeViewAllMsg.setIcon(R.drawable.error_white);
		saveBeforeViewAllMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				notePad.saveNote();
				launchViewAll();
			}
		});
		saveBeforeViewAllMsg.setNegativeButton("No", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				launchViewAll();
			}
		});
		
		// save before export
		saveBeforeExportMsg = new NoteDialog(context, "Save", "This note needs to be saved before exporting, would you like to continue?", false, false);
		saveBeforeExportMsg.setIcon(R.drawable.error_white);
		saveBeforeExportMsg.setPositiveButton("OK", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
				notePad.saveNote();
				// The share menu opens after the save, so it receives the note in its saved state.
				SharedFunctions.buildShareMenu(context, notePad.getNote(), true).show();
			}
		});
		saveBeforeExportMsg.setNegativeButton("Cancel", null);
		
		// folder selector
		folderSelectorMsg = new UnitSelectorDialog(context, UnitSelectorDialog.MODE_SELECT_FOLDER, new UnitSelectorDialog.OnUnitSelectedListener(){
			@Override
			public void onUnitSelected(Unit unit) {
				// Only the folder id is stored; marking changes makes the move count as unsaved,
				// so the finish button or close will save it or ask before discarding it.
				notePad.setFolder(unit.getId());
				notePad.setChangesMade(true);
				// Shows the header message for 5000 ms; the root folder is named by
				// DataManager.getRootDirectoryName rather than by the unit's name.
				notePad.flashHeaderTitle("note will be saved to \"" + (unit.getId() == DataManager.ROOT_FOLDER ? DataManager.getRootDirectoryName() : unit.getName()) + "\"", 5000L);
			}
		});
		folderSelectorMsg.setActionIcon(R.drawable.add_item_white);
		folderSelectorMsg.setOnActionClickListener(new UnitSelectorDialog.OnActionClickListener(){
			@Override
			public void onActionClick(Folder currentFolder) {
				
				// build folder name dialog
				final NoteDialog dialog = new NoteDialog(context, "New Folder", "Please enter a name for the folder:", true, false);
				dialog.setIcon(R.drawable.folder_white);
				dialog.titleInput();
				// Folder names are capped at 25 characters in the input field.
				dialog.setInputTextLength(25);
				dialog.setPositiveButton("OK", new NoteDialog.OnClickListener(){
					@Override
					public void onClick(View view, String input, boolean checkboxIsChecked, boolean inputChanged) {
						// Blank or whitespace-only names are ignored; other names are trimmed and
						// the folder is added under the selector's current folder, looked up again
						// by id, before the list is refreshed.
						if(input.trim().length() != 0){
							DataManager.addFolder(new Folder(input.trim()), DataManager.getFolder(folderSelectorMsg.getCurrentFolder().getId()));
							folderSelectorMsg.refreshList();
						}
					}
				});
				dialog.setNegativeButton("Cancel", null);
				
				dialog.show();
			}
		});
	}
    
    /**
     * Returns the default finish button listener for a NotePadParent that needs it.
     */
    public View.OnClickListener getDefaultFinishButtonListener(){
    	return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A new note (not opened from an existing one) with an empty body and empty title
				// is offered for discarding; any other note saves pending changes, is recorded in
				// recent notes, and then goes through close().
				if(!(notePad.wasLaunchedFromExisting()) && notePad.isEmpty() && notePad.getTitleHeader().isEmpty()){
					showMessage(MESSAGE_SAVE_EMPTY);
				}
				else{
					if(notePad.changesMade()){ // catch changes that have not been saved
						notePad.saveNote();
					}
					DataManager.updateRecentNotes(context, notePad.getNote());
					close();
				}
			}
		};
    }
    
    /**
     * Shows a message by id.
     */
    public void showMessage(int messageId){
		
		// Unknown ids return null from getMessage and are silently ignored here.
		NoteDialog message = getMessage(messageId);
		if(message != null){
			message.show();
		}
	}
    
    /**
     * Gets a message by id.
     */
    public NoteDialog getMessage(int messageId){
		
		// Only the eight message dialogs are mapped; exportEmptyMsg, saveBeforeExportMsg and the
		// folder and type dialogs have no id.
		switch(messageId){
			case MESSAGE_CLOSE: return closeMsg;
			case MESSAGE_PIN: return pinMsg;
			case MESSAGE_PIN_NOTIFICATION: return pinNotificationMsg;
			case MESSAGE_PIN_EMPTY: return pinEmptyMsg;
			case MESSAGE_SAVE_EMPTY: return saveEmptyMsg;
			case MESSAGE_SAVE_BEFORE_NEW: return saveBeforeNewMsg;
			case MESSAGE_DELETE: return deleteMsg;
			case MESSAGE_SAVE_BEFORE_VIEW_ALL: return saveBeforeViewAllMsg;
		}
		
		return null;
	}
    
    /**
     * Determines what to do when an option is selected.
     */
    public void doOptionAction(int option){
		
		// With unsaved changes the user chooses whether to save first; otherwise a default-type
		// note starts at once.
		if(option == OPTION_NEW){ // initiate new note but ask user if changes have been made
			if(notePad.changesMade()){
				showMessage(MESSAGE_SAVE_BEFORE_NEW);
			}
			else{
				notePad.newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
			}
		}
		else if(option == OPTION_SELECT_FOLDER){ // bring up folder browser
			// The selector opens on the note's current folder, not on the root.
			folderSelectorMsg.openFolder(DataManager.getFolder(notePad.getFolder()));
			folderSelectorMsg.show();
		}
		else if(option == OPTION_CHANGE_TYPE){
			buildChangeTypeMenu().show();
		}
		else if(option == OPTION_SET_PASSWORD){
			buildPasswordDialog().show();
		}
		else if(option == OPTION_PIN_NOTIFICATION){
			// Acts as a toggle: a note already in the pinned-note manager is unpinned, otherwise
			// it is checked for content and unsaved changes before pinning.
			if(!pinnedNoteManager.contains(notePad.getNote().getId())){ // if not pinned already
				// Same emptiness rule as the finish button: only a new note with empty body and
				// empty title counts as having nothing to pin.
				if(!(notePad.wasLaunchedFromExisting()) && notePad.isEmpty() && notePad.getTitleHeader().isEmpty()){
					showMessage(MESSAGE_PIN_EMPTY);
				}
				else if(notePad.changesMade()){
					showMessage(MESSAGE_PIN_NOTIFICATION);
				}
				else{ // no unsaved changes, pin now
					notePadManager.pinAsNotification();
				}
			}
			else{ // unpin as notification
				notePadManager.unpinFromNotifications(notePad.getNote().getId());
			}
		}
		else if(option == OPTION_PIN_HOTSPOT){
			// Also a toggle, keyed on whether this note's id equals the stored PINNED_NOTE_ID, so
			// pinning a different note goes through the else branch.
			if(notePad.getNote().getId() == Private.getInt(Key.PINNED_NOTE_ID)){ // unpin pinned note
				notePadManager.unpinFromHotspot();
			}
			else{
				if(!(notePad.wasLaunchedFromExisting()) && notePad.isEmpty() && notePad.getTitleHeader().isEmpty()){
					showMessage(MESSAGE_PIN_EMPTY);
				}
				else if(notePad.changesMade()){
					showMessage(MESSAGE_PIN);
				}
				else{ // no unsaved changes, pin now
					notePadManager.pinToHotspot();
				}
			}
		}
		else if(option == OPTION_SHARE){
			// Sharing checks only the body, unlike pinning, which also considers the title and
			// whether the note was opened from an existing one.
			if(notePad.isEmpty()){
				exportEmptyMsg.show();
			}
			else if(notePad.changesMade()){
				saveBeforeExportMsg.show();
			}
			else{
				SharedFunctions.buildShareMenu(context, notePad.getNote(), true).show();
			}
		}
		else if(option == OPTION_DELETE){
			showMessage(MESSAGE_DELETE);
		}
		else if(option == OPTION_VIEW_ALL){
			if(notePad.changesMade()){
				showMessage(MESSAGE_SAVE_BEFORE_VIEW_ALL);
			}
			else{
				launchViewAll();
			}
		}
		else if(option == OPTION_EDIT){
			notePad.enterEditMode();
		}
		else if(option == OPTION_INFORMATION){
			// The text is body information, then created date, modified date and view count, one
			// block per line; for example 1 view gives "Viewed 1 time" and 3 give "Viewed 3
			// times".
			String text = notePad.getBodyInformation() + "\n";
			
			Note note = notePad.getNote();
			text += "Created on...\n" + TimeManager.transcribeDate(note.getCreatedTime(), TimeManager.TRANSCRIBE_FULL) + "\n";
			text += "Last modified on...\n" + TimeManager.transcribeDate(note.getLastModified(), TimeManager.TRANSCRIBE_FULL) + "\n";
			text += "Viewed " + SharedFunctions.formatNumber("" + note.getViews()) + " " + (note.getViews() == 1 ? "time" : "times");
			
			// Built anew each time so the dates and counts are current; it is not kept in a field.
			NoteDialog dialog = new NoteDialog(context, "Information", text, false, false);
			dialog.setIcon(R.drawable.info_white);
			dialog.setPositiveButton("OK", null);
			
			dialog.show();
		}
	}	
    
    /**
     * Checks to see if changes have been made, if so, it asks the user to confirm closing, else it cancels and calls NotePadParent.close().
     */
	public void close(){
		// Unsaved changes lead to the close confirmation, whose Yes button cancels and closes.
		if(notePad.changesMade()){ // catch changes that have not been saved
			showMessage(MESSAGE_CLOSE);
		}
		else{
			// Both the working note and the original copy are locked again so a protected note
			// asks for its password on the next open.
			if(notePad.getNote().isPasswordProtected()){ // relock note
				notePad.getNote().lock();
				notePad.getOriginalNote().lock();
			}
			notePad.cancel();
			parent.close();
		} 
	}
	
	/**
	 * Launches BrowserActivity.
	 */
	public void launchViewAll(){
		// Starts BrowserActivity with no extras and does not close this screen itself.
		context.startActivity(new Intent(context, BrowserActivity.class));
	}
}
