/*
 * Shows and edits one note as a stacked layout: a title header, a header bar, and one body view
 * below them that is swapped to match the note's type (text, checklist or voice), or a
 * notification body when the note is missing or locked. Callers start with newNote, or with
 * openNote followed by postLaunch, which either builds the body or puts the pad behind a password
 * prompt. setType removes whatever body is attached, builds the matching one, and loads the note
 * into it. saveNote reads the edited note back from the body and writes it through DataManager.
 * The note, originalNote, type, notification and launchedFromExisting fields carry state between
 * these steps, and parent, once set, is told about mode switches and notifications.
 */
package com.selrovia.writenow.main.notepad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.datamanagement.TimeManager;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.userinterface.body.ChecklistBody;
import com.selrovia.writenow.userinterface.body.ChecklistView;
import com.selrovia.writenow.userinterface.body.NoteBody;
import com.selrovia.writenow.userinterface.body.NotificationBody;
import com.selrovia.writenow.userinterface.body.TextBody;
import com.selrovia.writenow.userinterface.body.VoiceBody;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.TitleHeader;

import java.util.ArrayList;

public class NotePad extends RelativeLayout{

	/**
	 * Codes passed to NotePadParent.onNotify and kept in notification; clearErrors uses -1 to mean
	 * that no notification is shown.
	 */
	public final static int NOTIFICATION_NOTE_NOT_FOUND = 1;
	public final static int NOTIFICATION_PASSWORD_NOT_AUTHENTICATED = 2;

	//parent class to notify when in view mode or edit mode
	private NotePadParent parent;
	
	private Context context;
	private TitleHeader title;
	private HeaderBar bar;
	
	private NoteBody noteBody;
	private TextBody textBody;
	private ChecklistBody checklistBody;
	private VoiceBody voiceBody;
	
	private NotificationBody notificationBody;
	/**
	 * Set by onSwitchMode; the title's rename dialog opens only while this is true.
	 */
	private boolean viewMode;//mode
	
	/**
	 * Holds one of the Note.TYPE_* values, written by setType and read back by saveNote.
	 */
	private int type;//type of notepad displayed
	
	/**
	 * Shared by every body that is added, so each body fills the space below the header bar.
	 */
	private LayoutParams bodyParams;
	/**
	 * Every body made by buildTextBody, buildChecklistBody or buildVoiceBody is appended here.
	 */
	private ArrayList<NoteBody> noteBodies;
	
	private NoteDialog passwordPromptMsg;
	
	private int folder;
	private Note note;
	/**
	 * Clone taken when a note is created or opened; setType restores raw data from it, and the
	 * password prompt checks input against it.
	 */
	private Note originalNote;
	
	/**
	 * openNote sets this to true, and postLaunch sets it to false for a protected note until the
	 * correct password is entered.
	 */
	private boolean noteUnlocked;

	private int notification;//current notification type
	
	private PinnedNoteManager pinnedNoteManager;
	
	/**
	 * True only after openNote has found a note; postLaunch does nothing otherwise.
	 */
	private boolean waitingForPostLaunch;
	/**
	 * Decides the first argument clearAllBodies passes to note.clear, and is reported by
	 * wasLaunchedFromExisting.
	 */
	private boolean launchedFromExisting;
	
	/**
	 * newNote and openNote reset this to false; NotePadManager raises it through setChangesMade.
	 */
	private boolean changesMade;
	
	public NotePad(Context c, AttributeSet attrs){
		super(c, attrs);
		context = c;
		
		noteBodies = new ArrayList<NoteBody>();
		pinnedNoteManager = new PinnedNoteManager(c);
		
		title = new TitleHeader(c);
		title.setParent(this);
		title.setId(R.id.note_dialog_title);
		title.setMirrorClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// In edit mode a tap on the title does nothing here.
				if(viewMode){
					final NoteDialog dialog = new NoteDialog(c, "Change Title", "Change the title below:", true, false);
					dialog.setIcon(R.drawable.edit_item_white);
					dialog.setInputText(getTitle());
					dialog.titleInput();
					dialog.setInputTextLength(25);
					dialog.setPositiveButton("OK", new NoteDialog.OnClickListener(){
						  @Override
						  public void onClick(View v, String inputText, boolean checkboxState, boolean inputChanged) {							  
							  // An unchanged title is left alone. A changed one is trimmed, put on
							  // both the header and the note, and saved at once.
							  if(inputChanged){
								  setTitle(inputText.trim());																
								  saveNote();
							  }
						  }
					  });
					dialog.setNegativeButton("Cancel", null);
					dialog.show();
				}
			}			
		});
		
		bar = new HeaderBar(c);
		bar.setId(R.id.note_pad_header_bar);
				
		LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams barParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bodyParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The title sits at the top, the bar is placed below the title, and each body is placed
		// below the bar through bodyParams. These rules resolve through the ids set on title and
		// bar.
		barParams.addRule(RelativeLayout.BELOW, R.id.note_dialog_title);
		bodyParams.addRule(RelativeLayout.BELOW, R.id.note_pad_header_bar);
		
		addView(title, titleParams);
		addView(bar, barParams);
		
		folder = DataManager.ROOT_FOLDER;
		// By default, cancelling the password prompt leaves the locked notification on screen
		// instead of starting a new note.
		passwordCancelToNewNote = false;
	}//constructor
	
	public void newNote(int type){
		// The note starts out with the current date, written without the year.
		note = new Note(type, TimeManager.transcribeDate(TimeManager.getCurrentTime(), TimeManager.TRANSCRIBE_NO_YEAR));
		originalNote = note.clone();
		setType(type);
		launchedFromExisting = false;
		bar.enable();
		// clearErrors calls parent.onNotify with no null check, so setParent must already have
		// been called.
		clearErrors();
		changesMade = false;
		// noteBody is set only after setType has built a body for a known type, so the title and
		// edit mode are applied only when a body exists.
		if(noteBody != null){
			setTitle(note.getTitle());
			noteBody.editMode();
		}
		waitingForPostLaunch = false;
	}
	
	public void openNote(int id){
		// There are two outcomes. A missing note shows the error body at once. A found note is
		// only prepared here, and its body is built later in postLaunch.
		note = DataManager.getNote(id);
		
		if(note == null){//note could not be found, load error
			showLoadErrorNotification();
			if(parent != null){
				parent.onNotify(NotePad.NOTIFICATION_NOTE_NOT_FOUND);
			}
			// A missing note is also dropped from the pinned notifications, and PINNED_NOTE_ID is
			// reset to -2, the same value unpinFromHotspot writes.
			pinnedNoteManager.removeNote(id);
			Private.set(Key.PINNED_NOTE_ID, -2);
			Private.save();
			waitingForPostLaunch = false;
		}else{//note found, opened in postLaunch
			waitingForPostLaunch = true;
			bar.enable();
			originalNote = note.clone();
			folder = note.getParentFolder().getId();
		}
		// This is set to true even for protected notes; postLaunch turns it off when a password is
		// needed.
		noteUnlocked = true;
		changesMade = false;
	}
	
	public void saveNote(){	
		// Requires an attached body. prepare returns the note built from the body's current
		// contents.
		note = noteBody.prepare();
		// When the type changed since the note was opened, the original's data is cleared with
		// both flags set.
		if(originalNote != null && note.getType() != originalNote.getType()){
			originalNote.clear(true, true);
		}
		note.setTitle(getTitle().trim());
		note.setType(type);
		// An id of -1 means the note has not been stored yet, so it is added to the current
		// folder. Otherwise it is updated in place.
		if(note.getId() == -1){
			DataManager.addNote(note, folder);
		}else{
			DataManager.updateNote(note, true);
			
			// Example: a note stored in folder 3 after setFolder(5) is removed from folder 3 and
			// added to folder 5, if DataManager finds folder 5.
			if( note.getParentFolder().getId() != folder){//the note was changed to another folder
				note.getParentFolder().removeUnit(note);
				Folder newFolder = DataManager.getFolder(folder);
				if(newFolder != null) newFolder.addUnit(note);
			}
		}
		// A pinned note's notification is launched again so that it reflects the saved note.
		if(pinnedNoteManager.contains(note.getId())){//note is currently pinned
			pinnedNoteManager.launchPinNotification(context, note);	
		}
	}//saveNote()
	
	public void deleteNote(){
		if(note != null) DataManager.deleteNote(note);
	}//deleteNote()
	
	/**
	 * Meant to follow openNote. A protected note gets the locked notification and the password
	 * prompt instead of its body; otherwise markViewed is passed on to defaultOpenNote.
	 */
	public void postLaunch(boolean markViewed){
		if(waitingForPostLaunch){
			if(note.isPasswordProtected()){
				noteUnlocked = false;
				launchedFromExisting = true;
				if(parent != null){
					parent.onNotify(NotePad.NOTIFICATION_PASSWORD_NOT_AUTHENTICATED);
				}
				showWaitingForPassword();
				showPasswordPromptMsg(false);//show password prompt
			}else{
				defaultOpenNote(markViewed);
			}
		}
	}
	
	private void defaultOpenNote(boolean markViewed){
		// Both note and originalNote must be present. clearErrors runs before setType so that the
		// error state is gone before the body is built.
		if(note != null && originalNote != null){
			if(markViewed) note.viewed();
			launchedFromExisting = true;
			noteUnlocked = true;
			clearErrors();
			setType(note.getType());
			if(noteBody != null){
				setTitle(note.getTitle());
			}
		}
	}
	
	public void cancel(){
		// Destroys the body, then asks DataManager to restore its stored copy of the note. A note
		// with id -1 has no stored copy, so this step is skipped for it.
		if(noteBody != null && note != null){
			terminate();
			if(note.getId() != -1) DataManager.restoreNote(note.getId());
		}
	}//cancel()
	
	public void terminate(){
		if(noteBody != null){
			noteBody.destory();
		}
	}//terminate()
	
	public void setType(int type){
		// The order matters. clearAllBodies runs first and still sees the old notification and
		// launchedFromExisting values when it decides whether to clear the note.
		this.type = type;
		clearAllBodies();
		note.setType(type);
		// Switching back to the original type brings back the original raw data. For example, text
		// to checklist and back to text reloads the text that was stored when the note was opened.
		if(originalNote != null && originalNote.getType() == type){//reset raw data
			note.setRawData(originalNote.getRawData());
			note.updateData();
		}
		switch(type){
			case Note.TYPE_TEXT_NOTE://text
				buildTextBody();
				noteBody = textBody;
				textBody.load(note);
				addView(textBody, bodyParams);
				break;
			case Note.TYPE_CHECKLIST_NOTE://checklist
				buildChecklistBody();
				noteBody = checklistBody;
				checklistBody.load(note);
				addView(checklistBody, bodyParams);
				break;
			case Note.TYPE_VOICE_NOTE://voice
				buildVoiceBody();
				noteBody = voiceBody;
				voiceBody.load(note);
				addView(voiceBody, bodyParams);
				break;
			// For an unknown type no view is added and noteBody keeps its previous value.
			default:
				//add new types here
		}//switch
	}//setType()
	
	public void clearErrors(){
		// Setting -1 here enables the note.clear calls in clearAllBodies on later type changes.
		notification = -1;
		parent.onNotify(notification);
		title.resetTitle();
		title.unlock();
		title.enableQuickActions();
		bar.enable();
	}//clearErrors()
	
	private void showLoadErrorNotification(){
		// Setting this before clearAllBodies stops that method from clearing note data.
		notification = NotePad.NOTIFICATION_NOTE_NOT_FOUND;
		clearAllBodies();
		buildNotificationBody();
		title.setText("Note Not Found");
		title.lock();
		title.disableQuickActions();
		bar.disable();
		notificationBody.setNotification("The note that was requested could not be found. Would you like to create a new note?");
		notificationBody.setImageResource(R.drawable.error_large);
		addView(notificationBody, bodyParams);
	}//showLoadErrorNotification()
	
	private void showWaitingForPassword(){
		if(note != null){
			// Setting this first keeps clearAllBodies from clearing the locked note's data while
			// its body is removed.
			notification = NotePad.NOTIFICATION_PASSWORD_NOT_AUTHENTICATED;
			clearAllBodies();
			buildNotificationBody();
			title.setText(note.getTitle());
			title.lock();
			title.disableQuickActions();
			bar.disable();
			notificationBody.setNotification("This note is locked, please unlock it before viewing.");
			notificationBody.setImageResource(R.drawable.error_large);
			addView(notificationBody, bodyParams);
		}
	}//showWaitingForPassword()
	
	private boolean passwordCancelToNewNote;
	public void showPasswordPromptMsg(boolean wrongPassword){
		String title = "Password";
		String message = "This note is locked, please enter the password:";
		
		if(wrongPassword){
			message = "The password you entered was invalid, please try again:";
			title = "Invalid Password";
		}
		
		// The prompt cannot be dismissed by pressing back or tapping outside it, so the user must
		// choose OK or Cancel.
		passwordPromptMsg = new NoteDialog(context, title, message, true, false);
		passwordPromptMsg.setIcon(R.drawable.password_white);
		passwordPromptMsg.passwordInput();
		passwordPromptMsg.setCancelable(false);
		passwordPromptMsg.setPositiveButton("OK", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View v, String inputText, boolean checkboxState, boolean inputChanged) {
				// The check uses originalNote. On success the password unlocks originalNote, its
				// raw data and password are copied into note, and the note opens as viewed.
				if(originalNote.verifyKey(inputText)){//password entered is correct
					//apply password to all copies of original note
					originalNote.unlock(inputText);
					note.forceUnlock(originalNote.getRawData(), originalNote.getPassword());
					defaultOpenNote(true);
				}else{
					// A wrong password opens a new prompt with the invalid-password text. This
					// repeats until the password is correct or the user cancels.
					showPasswordPromptMsg(true);
				}
			}//onClick(...)
		});
		passwordPromptMsg.setNegativeButton("Cancel", new NoteDialog.OnClickListener(){
			@Override
			public void onClick(View v, String inputText, boolean checkboxState, boolean inputChanged) {
				// Without this flag, cancelling leaves the pad on the locked notification.
				if(passwordCancelToNewNote){
					newNote(Private.getInt(Key.DEFAULT_NOTE_TYPE));
				}
			}//onClick(...)
		});
		passwordPromptMsg.show();
	}//showPasswordPromptMsg(boolean)
	
	private void clearAllBodies(){
		// A body is torn down only when it is both attached to this layout and still referenced.
		// The note is cleared only when no notification is showing, and the first clear argument
		// is true only for new notes.
		if(findViewById(R.id.note_pad_text_body) != null && textBody != null){
			textBody.destory();
			removeView(textBody);
			textBody = null;
			//clear note data if not password protected
			if(note != null && notification == -1) note.clear(!launchedFromExisting, false);
		}
		if(findViewById(R.id.note_pad_checklist_body) != null && checklistBody != null){
			checklistBody.destory();
			removeView(checklistBody);
			checklistBody = null;
			//clear note data if not password protected
			if(note != null && notification == -1) note.clear(!launchedFromExisting, false);	
		}
		if(findViewById(R.id.note_pad_voice_body) != null && voiceBody != null){
			voiceBody.destory();
			removeView(voiceBody);
			voiceBody = null;
			//clear note data if not password protected
			if(note != null && notification == -1) note.clear(!launchedFromExisting, false);
		}
		// The notification body holds no note data, so it is only detached.
		if(findViewById(R.id.note_pad_notification_body) != null && notificationBody != null){
			removeView(notificationBody);
			notificationBody = null;		
		}
	}	
	
	private void buildTextBody(){
		textBody = new TextBody(context, this);
		textBody.setParent(this);
		textBody.setId(R.id.note_pad_text_body);
		noteBodies.add(textBody);
	}
	
	private String cachedBarText;
	private void buildChecklistBody(){
		checklistBody = new ChecklistBody(context);
		checklistBody.setParent(this);
		checklistBody.setId(R.id.note_pad_checklist_body);
		checklistBody.setDragListener(new ChecklistView.DragListener(){
			@Override
			public void startDrag(){
				// While a checklist item is dragged, the bar shows a hint; the cached title is put
				// back when the drag stops.
				cachedBarText = bar.getTitle();
				bar.setTitle("slide right to delete >>");
			}
			@Override
			public void stopDrag() {
				bar.setTitle(cachedBarText);				
			}		
		});
		noteBodies.add(checklistBody);
	}
	
	private void buildVoiceBody(){
		voiceBody = new VoiceBody(context);
		voiceBody.setParent(this);
		voiceBody.setId(R.id.note_pad_voice_body);
		noteBodies.add(voiceBody);
	}
	
	public void buildNotificationBody(){
		notificationBody = new NotificationBody(context);
		notificationBody.setId(R.id.note_pad_notification_body);
	}
	
	public void requestClearBody(){
		if(noteBody != null) noteBody.requestClear();
	}
	
	public void enterEditMode(){
		if(noteBody != null) noteBody.editMode();
	}
	
	public void setChangesMade(boolean changesMade){
		this.changesMade = changesMade;
	}
	
	public boolean changesMade(){
		return changesMade;
	}
	
	public boolean isEmpty(){
		// Returns false when no body has been built yet.
		return noteBody != null && noteBody.isEmpty();
	}
	
	public boolean wasLaunchedFromExisting(){
		return launchedFromExisting;
	}
	
	public boolean noteIsUnlocked(){
		return noteUnlocked;
	}
	
	public Note getNote(){
		return note;
	}
	
	public int getFolder(){
		return folder;
	}
	
	public void setPassword(String key){
		note.setPassword(key);
	}
	
	public String getPassword(){
		return note.getPassword();
	}
	
	public int getType(){
		return type;
	}
	
	public int getNotification(){
		return notification;
	}
	
	public void setPasswordCancelToNewNote(boolean passwordCancelToNewNote){
		this.passwordCancelToNewNote = passwordCancelToNewNote;
	}
	
	public boolean isInViewMode(){
		return viewMode;
	}
	
	public void onSwitchMode(boolean viewMode){
		this.viewMode = viewMode;
		if(viewMode == true) title.lock();
		else title.unlock();
		if(parent != null) parent.onSwitchMode(viewMode);
	}
	
	public void resetTitle(){
		title.setText(TimeManager.transcribeDate(TimeManager.getCurrentTime(), TimeManager.TRANSCRIBE_NO_YEAR));
	}
	
	public void setParent(NotePadParent parent){
		this.parent = parent;
	}
	
	public void setFolder(int id){
		this.folder = id;
	}
	
	public String getTitle(){
		return title.getText();
	}
	
	public NotePadParent getNotePadParent(){
		return parent;
	}
	
	public PinnedNoteManager getPinnedNoteManager(){
		return pinnedNoteManager;
	}
	
	public Note getOriginalNote(){
		return originalNote;
	}
	
	public String getBodyInformation(){
		if(noteBody != null) return noteBody.getInformation();
		else return "no information available\n";
	}
	
	public TitleHeader getTitleHeader(){
		return title;
	}
	
	public TextBody getTextBody(){
		return textBody;
	}
	
	public ChecklistBody getChecklistBody(){
		return checklistBody;
	}
	
	public VoiceBody getVoiceBody(){
		return voiceBody;
	}
	
	public void setQuickAction1(int resId, OnClickListener onClickListener){
		title.setQuickAction1(resId, onClickListener);
	}
	
	public void setQuickAction2(int resId, OnClickListener onClickListener){
		title.setQuickAction2(resId, onClickListener);
	}
	
	public void setTitle(String text){
		// Updates both the header and the note, so note must not be null.
		title.setText(text);
		note.setTitle(text);
	}
	
	public HeaderBar getHeaderBar(){
		return bar;
	}
	
	public void setHeaderBarTitle(String title){
		// Resetting flashTime makes any pending flash waiter exit without restoring its old title
		// over this one.
		flashTime = 0;
		bar.setTitle(title);
	}
	
	/**
	 * Written on the calling thread and read by the waiter thread, hence volatile.
	 */
	private volatile long flashTime;	
	public void flashHeaderTitle(String text, final long duration){
		final String originalText = getHeaderBar().getTitle();
		// The Handler binds to the calling thread's Looper, so the restore runs on that thread,
		// normally the UI thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message m){
				setHeaderBarTitle(originalText);
			}
		};
				
		final long currentTime = System.currentTimeMillis();
		final Thread waiter = new Thread(){
			@Override
			public void run(){
				while(System.currentTimeMillis() - currentTime < duration && flashTime == currentTime);
				if(flashTime == currentTime) handler.sendEmptyMessage(0);
			}
		};
		// The text is set before flashTime, because setHeaderBarTitle resets flashTime to 0.
		setHeaderBarTitle(text);
		flashTime = currentTime;
		waiter.start();
	}//flashHeaderTitle(...)
			
	public void setHeaderBarOnClickListener(OnClickListener onClickListener){
		bar.setOnClickListener(onClickListener);
	}
}//NotePad
