/*
 * Wraps a NotePad and adds behaviour above it. It converts content when a note switches between
 * text and checklist, marks existing notes as changed, sends a note to a calendar app, and pins or
 * unpins notes through Private keys and the pad's PinnedNoteManager.
 */
package com.selrovia.writenow.main.notepad;

import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.userinterface.body.ChecklistBody;

public class NotePadManager {
	
	private NotePad notePad;
	private PinnedNoteManager pinnedNoteManager;
	private Context context;
	
	public NotePadManager(Context context, NotePad notePad){
		this.context = context;
		this.notePad = notePad;
		this.pinnedNoteManager = notePad.getPinnedNoteManager();
	}

	/* Note Pad Related Functions */
	
	public void newNote(int type){
		notePad.newNote(type);
	}
	
	public void openNote(int id){
		notePad.openNote(id);
	}
	
	public void setType(int type){
		// The text and its line count are captured before setType destroys the text body.
		if(type == Note.TYPE_CHECKLIST_NOTE && notePad.getType() == Note.TYPE_TEXT_NOTE){
			//text -> checklist conversion
			
			int lines = notePad.getTextBody().getLinesCount();
			String cached = notePad.getTextBody().getText();
			
			notePad.setType(Note.TYPE_CHECKLIST_NOTE);
			
			// Only multi-line text is turned into items, so "milk\neggs" becomes two items, while
			// a single line is left to whatever setType loaded.
			if(lines > 1) notePad.getChecklistBody().setItems(ChecklistBody.convertTextToList(cached));
			
		}else if(type == Note.TYPE_TEXT_NOTE && notePad.getType() == Note.TYPE_CHECKLIST_NOTE){
			//checklist -> text conversion
			
			String cached = "";
			if(notePad.getType() == Note.TYPE_CHECKLIST_NOTE){
				// Items are joined with newlines and become the text body's content when the
				// result is not empty.
				cached = notePad.getChecklistBody().listToString("\n", "");
			}
			
			notePad.setType(Note.TYPE_TEXT_NOTE);
			
			if(cached.length() > 0){
				notePad.getTextBody().setText(cached);
			}
		}else{
			notePad.setType(type);
		}
		
		// Only an opened existing note is marked as changed by a type switch.
		if(notePad.wasLaunchedFromExisting()){
			notePad.setChangesMade(true);
		}
	}
	
	public void setPassword(String password){
		notePad.setPassword(password);
		notePad.setChangesMade(true);
	}
		
	public void addToCalendar(){
		// Opens a calendar event editor with the note's title. Text notes add their text,
		// checklist notes add their items separated by commas, and voice notes send only the
		// title.
		Intent cal = new Intent(android.content.Intent.ACTION_EDIT);
		cal.setType("vnd.android.cursor.item/event");
		cal.putExtra("title", notePad.getTitle());
		if(notePad.getType() == Note.TYPE_TEXT_NOTE){
			cal.putExtra("description", notePad.getTextBody().getText());
		}else if(notePad.getType() == Note.TYPE_CHECKLIST_NOTE){
			cal.putExtra("description", notePad.getChecklistBody().listToString(", ", ""));
		}
		context.startActivity(cal);		
	}	
		
	/* Pinning Notes Related Functions */
	
	public void pinToHotspot(){
		// The note is saved before its id is read, so a new note is written through DataManager
		// first.
		notePad.saveNote();
		
		Private.set(Key.PINNED_NOTE_ID, notePad.getNote().getId());
		Private.save();
	}
	
	public void unpinFromHotspot(){
		Private.set(Key.PINNED_NOTE_ID, -2);
		Private.save();
	}
	
	public void pinAsNotification(){
		// Saves only when NotePad has recorded changes, then posts the note as a notification.
		if(notePad.changesMade()) notePad.saveNote();
		pinnedNoteManager.launchPinNotification(context, notePad.getNote());
	}
	
	public void unpinFromNotifications(int id){
		pinnedNoteManager.removeNote(id);
	}
	
	/* getters */
	
	public NotePad getNotePad(){
		return notePad;
	}
}//NotePadManager
