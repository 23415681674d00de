/*
 * A full-screen, non-cancelable dialog that hosts a NotePad for editing or viewing one note, with
 * a button bar under it. The constructor wires the pad's header and quick action to option and
 * recent-note menus, and hands most actions to NotePadParentHelper and NotePadManager. launch
 * picks which note to open, shows the dialog, and then shows a one-time recovery message if
 * needed. The pad reports state back through onNotify and onSwitchMode, which swap the button
 * bar's labels and listeners. On dismiss, the completion listener gets the open note only after a
 * finish button was clicked, and null otherwise.
 */
package com.selrovia.writenow.main.notepad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.userinterface.components.ListDialogMenuItem;
import com.selrovia.writenow.userinterface.components.ListMenuDialog;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.ShakeScanner;

import java.util.ArrayList;

public class NoteEditorDialog extends Dialog implements NotePadParent{
	// Dialogs and note pad
	private ListMenuDialog moreOptions, mostRecent;
	private NoteDialog saveBeforeOpenMsg, recoveredNoteMsg;
	private NotePad notePad;
	private NotePadManager notePadManager;
	private NotePadParentHelper helper;
	// Views and listeners
	private NoteButtonBar buttonBar;
	private Context context;
	private OnCompleteListener onCompleteListener;
	// States
	private int initialType;
	/**
	 * Set only by the wrapped finish listener in restoreButtonBar; read by the dismiss listener to
	 * decide between the note and null.
	 */
	private boolean approvedFinish = false;
	/**
	 * Set when the user leaves through "View all notes", so prepareRecovery then skips its save.
	 */
	private boolean ignoreRecovery = false;
	private boolean closing;
	// Sensors
	private ShakeScanner shakeScanner;
	
	public NoteEditorDialog(Context context, int initialType){
		super(context);
		// Loads stored settings before any Private.getInt call below, such as the shake setting.
		Private.load();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.initialType = initialType;
		this.context = context;
		setCancelable(false);
		View content = LayoutInflater.from(context).inflate(R.layout.note_editor_dialog, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		notePad = (NotePad) content.findViewById(R.id.note_editor_dialog_notepad);
		notePad.setParent(this);
		notePad.setHeaderBarTitle("more options");
		notePad.setHeaderBarOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showOptionsMenu();
			}
		});
		notePad.setQuickAction1(R.drawable.open_recent_white, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With unsaved changes, the user is asked first; both Yes (save) and No lead to
				// the recent menu.
				if(!notePad.changesMade()){
					showMostRecentMenu();
				}else{
					saveBeforeOpenMsg.show();
				}
			}
		});
		notePadManager = new NotePadManager(context, notePad);
		helper = new NotePadParentHelper(this, notePadManager);
		// Save before open message
		saveBeforeOpenMsg = new NoteDialog(context, "Save", "Changes have been made, do "
				+ "you want to save before you open another note?", false, false);
		saveBeforeOpenMsg.setIcon(R.drawable.error_white);
		saveBeforeOpenMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				notePad.saveNote();
				showMostRecentMenu();
			}
		});
		saveBeforeOpenMsg.setNegativeButton("No", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View v, String input, boolean checkboxChecked, boolean inputChanged) {
				showMostRecentMenu();
			}
		});
		// Recovered note message
		recoveredNoteMsg = new NoteDialog(context, "Note Recovered", "The NowPad did not properly close last "
				+ "time. This note was automatically saved in case you wanted to resume it.", false, false);
		recoveredNoteMsg.setIcon(R.drawable.error_white);
		recoveredNoteMsg.setPositiveButton("OK", null);
		// Button bar
		buttonBar = (NoteButtonBar) content.findViewById(R.id.note_editor_dialog_button_bar);
		restoreButtonBar(helper.getDefaultFinishButtonListener());
		buttonBar.enableTopDivider();
		// Shaker
		shakeScanner = new ShakeScanner(context);
		// The shake listener is attached only when the setting equals 1; otherwise the scanner
		// runs without one.
		if(Private.getInt(Key.SHAKE_TO_CLEAR)==1){ 
			shakeScanner.setShakeListener(new ShakeScanner.ShakeListener(){
				@Override
				public void onShake() {
					notePad.requestClearBody();
				}	
			});
		}
		// Both close() and any other dismissal pass through here, so the scanner is stopped and
		// the listener is notified in every case.
		setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				shakeScanner.stopScanning();
				if(onCompleteListener!=null)
					onCompleteListener.onComplete(dialog, approvedFinish ? notePad.getNote() : null);
			}
		});
		// Key listener
		setOnKeyListener(new android.content.DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Events with a nonzero repeat count fall through to return false, so holding a
				// key does not repeat the action.
				if(event.getRepeatCount()==0){
					switch(keyCode){
				    case KeyEvent.KEYCODE_BACK:
				    	// In view mode this check passes for both the down and up events of one
				    	// press; in edit mode it passes only on ACTION_DOWN.
				    	if(notePad.isInViewMode() || event.getAction()==KeyEvent.ACTION_DOWN)
				    		helper.close();
				    	break;
				    case KeyEvent.KEYCODE_MENU:
				    	if(event.getAction()==KeyEvent.ACTION_DOWN)
				    		showOptionsMenu();
				    	break;
				    case KeyEvent.KEYCODE_SEARCH:
				    	// Returning true consumes the search key; every other key returns false.
				    	return true;
				    default:
				    	break;  
					}
				}
				return false;
			}
		});
		setContentView(content);
		closing = false;
	}
	
	private void showOptionsMenu(){
		// The list is rebuilt on each call, so labels follow the current state: "Edit note"
		// appears only in view mode, and the pin entries toggle between pin and unpin.
		ArrayList<ListDialogMenuItem> optionsList = new ArrayList<ListDialogMenuItem>();
		if(notePad.isInViewMode()){
			optionsList.add(new ListDialogMenuItem("Edit note", R.drawable.rename, NotePadParentHelper.OPTION_EDIT));
		}
		optionsList.add(new ListDialogMenuItem("New note", R.drawable.add_item, NotePadParentHelper.OPTION_NEW));
		optionsList.add(new ListDialogMenuItem("Save To...", R.drawable.folder, NotePadParentHelper.OPTION_SELECT_FOLDER));
		optionsList.add(new ListDialogMenuItem("Change note type", R.drawable.change, NotePadParentHelper.OPTION_CHANGE_TYPE));
		optionsList.add(new ListDialogMenuItem("Set password", R.drawable.password, NotePadParentHelper.OPTION_SET_PASSWORD));
		if(!new PinnedNoteManager(context).contains(notePad.getNote().getId()))
			optionsList.add(new ListDialogMenuItem("Pin to notification", R.drawable.pin_to_notification, NotePadParentHelper.OPTION_PIN_NOTIFICATION));
		else
			optionsList.add(new ListDialogMenuItem("Unpin from notifications", R.drawable.pin_to_notification, NotePadParentHelper.OPTION_PIN_NOTIFICATION));
		// A note counts as pinned to the hotspot when its id equals the stored PINNED_NOTE_ID.
		if(notePad.getNote().getId()!=Private.getInt(Key.PINNED_NOTE_ID))
			optionsList.add(new ListDialogMenuItem("Pin to hotspot", R.drawable.pin, NotePadParentHelper.OPTION_PIN_HOTSPOT));
		else
			optionsList.add(new ListDialogMenuItem("Unpin from hotspot", R.drawable.unpin, NotePadParentHelper.OPTION_PIN_HOTSPOT));
		optionsList.add(new ListDialogMenuItem("Delete", R.drawable.trash, NotePadParentHelper.OPTION_DELETE));
		optionsList.add(new ListDialogMenuItem("Share & Export", R.drawable.share, NotePadParentHelper.OPTION_SHARE));
		optionsList.add(new ListDialogMenuItem("Information", R.drawable.info, NotePadParentHelper.OPTION_INFORMATION));
		moreOptions = new ListMenuDialog(context, "More Options", optionsList, new ListMenuDialog.OnItemClickListener(){
			@Override
			public void onItemClick(View v, int position, ListDialogMenuItem item) {
				helper.doOptionAction(item.getId());
			}
		});
		moreOptions.setIcon(R.drawable.more_options_white);
		moreOptions.show();
	}
	
	private void showMostRecentMenu(){
		ArrayList<ListDialogMenuItem> recentList = new ArrayList<ListDialogMenuItem>();
		ArrayList<Note> recent = DataManager.getRecentNotes();
		for(int i=0;i<recent.size();i++){
			Note note = recent.get(i);
			recentList.add(new ListDialogMenuItem(note.getTitle(), note.isPasswordProtected() ? R.drawable.lock : Note.getNoteTypeIconResource(note.getType(), false), note.getId()));
		}
		// -3 marks the "View all notes" entry; every other entry carries a note id, which the
		// click handler opens.
		recentList.add(new ListDialogMenuItem("View all notes", R.drawable.folder, -3));
		mostRecent = new ListMenuDialog(context, recentList.size()==0 ? "No Recent Notes" : "Recent Notes", recentList, new ListMenuDialog.OnItemClickListener(){
			@Override
			public void onItemClick(View v, int position, ListDialogMenuItem item) {
				if(item.getId()!=-3){
					notePad.openNote(item.getId());
					notePad.postLaunch(true);
					hideKeyboard();
				}else{
					// The flag is set before launching the list so that a later prepareRecovery
					// does not save this note as recovered.
					ignoreRecovery = true;
					helper.launchViewAll();
				}
			}
		});
		mostRecent.setIcon(R.drawable.open_recent_white);
		mostRecent.show();
	}
	
	// Only note types 1 and 2 get the keyboard shown
	private void focusKeyboard(){
		if(notePad.getType()==Note.TYPE_TEXT_NOTE || notePad.getType()==Note.TYPE_CHECKLIST_NOTE)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	private void hideKeyboard(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * The passed listener runs first and then approvedFinish is set. Override listeners get the
	 * same wrapping, so they also count as an approved finish.
	 */
	private void restoreButtonBar(final View.OnClickListener finishButtonListener){
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finishButtonListener.onClick(v);
				approvedFinish = true;
			}	
		};
		// View mode shows only "Done"; edit mode shows "Save" and also a "Close" button that
		// closes through the helper without approving.
		if(notePad.isInViewMode()){
			buttonBar.setPositiveButton("Done", listener);
			buttonBar.removeNegativeButton();
		}else{
			buttonBar.setPositiveButton("Save", listener);
			buttonBar.setNegativeButton("Close", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					helper.close();
				}
			});
		}
	}
	
	public ShakeScanner getShakeScanner(){
		return shakeScanner;
	}
	
	private void defaultLaunch(){
		// Priority is pinned note, then recovered note, then a new note. Any stored value other
		// than -2 is opened as the pinned note id. For a password-protected note, cancelling the
		// prompt switches to a new note.
		if(Private.getInt(Key.PINNED_NOTE_ID)!=-2){ 
			notePadManager.openNote(Private.getInt(Key.PINNED_NOTE_ID));
			notePad.setPasswordCancelToNewNote(true);
		}else{
			if(Private.getInt(Key.RECOVERED_NOTE_ID)!=-1){
				notePadManager.openNote(Private.getInt(Key.RECOVERED_NOTE_ID));
				notePad.setPasswordCancelToNewNote(true);
			}else{
				// Only a brand-new note asks for the keyboard; opened notes leave the soft input
				// mode unchanged.
				notePadManager.newNote(initialType);
				focusKeyboard();
			}
		}
	}
	
	// Doesn't reset the bundle
	public void launch(Bundle savedInstanceState){
		if(savedInstanceState!=null){
			// -3 is the default for a missing "load" key. For example, a bundle holding load=12
			// opens note 12 and bypasses the pinned and recovered choices.
			int noteId = savedInstanceState.getInt("load", -3);
			if(noteId!=-3){
				notePadManager.openNote(noteId);
			}else{
				defaultLaunch();
			}
		}else{
			defaultLaunch();
		}
		// The dialog is shown only after a note has been chosen, and postLaunch runs after it is
		// visible.
		super.show();
		notePad.postLaunch(true);
		// This check runs even when the bundle chose the note. Resetting the id to -1 and saving
		// it makes the message appear only once.
		if(Private.getInt(Key.RECOVERED_NOTE_ID)!=-1){
			recoveredNoteMsg.show();
			Private.set(Key.RECOVERED_NOTE_ID, -1);
			Private.save();
		}
	}
	
	// For when the open notes needs to be updated
	public void reload(){
		// Notes that were not opened from an existing id are left as they are, since they have no
		// stored copy to re-read.
		if(notePad.wasLaunchedFromExisting() && notePad.getNote() != null){
			notePad.openNote(notePad.getNote().getId());
			notePad.postLaunch(false);
		}
	}
	
	public void prepareRecovery(){
		// The note is saved only when the pad has no pending notification (-1), has unsaved
		// changes, and the user did not leave through "View all notes". The stored id makes the
		// next defaultLaunch reopen this note and makes launch show recoveredNoteMsg.
		if(notePad.getNotification()==-1 && notePad.changesMade() && !ignoreRecovery){
			notePad.saveNote();
			Private.set(Key.RECOVERED_NOTE_ID, notePad.getNote().getId());
			Private.save();
		}
	}
	
	@Override
	public void onNotify(int notification){
		// The button bar becomes a Yes/No prompt: Yes clears the error and starts a note of the
		// default type, No closes the dialog. The keyboard is hidden while the prompt is showing.
		if(notification==NotePad.NOTIFICATION_NOTE_NOT_FOUND){
			buttonBar.setPositiveButton("Yes", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					notePad.clearErrors();
					notePad.newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
					focusKeyboard();
				}
			});
			buttonBar.setNegativeButton("No", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					close();
				}
			});
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}else if(notification==NotePad.NOTIFICATION_PASSWORD_NOT_AUTHENTICATED){
			buttonBar.setPositiveButton("Try Again", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					notePad.showPasswordPromptMsg(false);
				}
			});
			buttonBar.setNegativeButton("Close", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					close();
				}	
			});
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}else{
			// Any other notification puts back the normal finish buttons for the current mode.
			restoreButtonBar(helper.getDefaultFinishButtonListener());
		}
	}
	
	public boolean isClosing(){
		return closing;
	}
	
	public void setOnCompleteListener(OnCompleteListener onCompleteListener){
		this.onCompleteListener = onCompleteListener;
	}
	
	@Override
	public void onActionFinished(int action) {
	}
	
	@Override
	public void onSwitchMode(boolean viewMode) {
		// The button set depends on view mode, so it is rebuilt after each switch.
		restoreButtonBar(helper.getDefaultFinishButtonListener());
	}

	@Override
	public void close() {
		// The flag is set before dismiss() so that isClosing already returns true while the
		// dismiss listener runs. A dialog closed this way reports a null note unless a finish
		// button was clicked earlier.
		closing = true;
		shakeScanner.stopScanning();
		dismiss();
	}
	
	@Override
	public void overrideFinishButton(View.OnClickListener listener) {
		restoreButtonBar(listener);
	}

	@Override
	public void restoreFinishButton() {
		restoreButtonBar(helper.getDefaultFinishButtonListener());
	}
	
	/**
	 * Receives the {@link com.selrovia.writenow.main.Note Note} when the
	 * dialog is dismissed. The Note is {@code null} unless the finish button
	 * was clicked, in which case it is the note currently open in the dialog.
	 * @see com.selrovia.writenow.main.notepad.NoteEditorDialog#launch(Bundle)
	 * @see com.selrovia.writenow.main.Note Note
	 */
	public interface OnCompleteListener{
		public abstract void onComplete(DialogInterface dialog, Note note);
	}
	
}
