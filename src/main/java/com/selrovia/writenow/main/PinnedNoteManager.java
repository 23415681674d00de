package com.selrovia.writenow.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.ApplicationBase;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.service.NoteEditorDialogActivity;

import java.util.ArrayList;

public class PinnedNoteManager {
	
	/* Pinned notes record data
	 * <note>`<note>`<note>       ...
	 * Each note (object) stores: <id>,<method> -> (id = <id> from DB plus the notification offset, method is NORMAL / ONGOING	
	 * */

	public static final int
		METHOD_PIN_AS_NORMAL = 1,
		METHOD_PIN_AS_ONGOING = 2;
	
	private NotificationManager notificationManager;
	private ArrayList<PinnedNote> notes;
	
	public PinnedNoteManager(Context context){
		
		this.notes = loadFromPrivate();		
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	//adds to the list of pinned notes and saves in private
	private void addNote(int id){
		
		loadFromPrivate();
		
		if(!contains(id - DataManager.PIN_NOTIFICATION_ID_KEY)){
			PinnedNote note = new PinnedNote(id, Private.getInt(Key.PIN_NOTIFICATION_METHOD));
			notes.add(note);
		}

		saveToPrivate();
	}
	
	//removes a note and all of its references (given the normal id)
	public void removeNote(int id){
		
		loadFromPrivate();
		
		//correct offset
		id = DataManager.PIN_NOTIFICATION_ID_KEY + id;
		
		for(int i = 0; i < notes.size(); i++){
			if(notes.get(i).getId() == id){
				notes.remove(i);
			}
		}

		notificationManager.cancel(id);
		saveToPrivate();
	}
	
	//launches a pin notification for a note
	public void launchPinNotification(Context context, Note note){
		//given the note and pinning method
		
		int id = note.getId() + DataManager.PIN_NOTIFICATION_ID_KEY; //notification id offset
		
		Intent intent = new Intent(context, NoteEditorDialogActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("load", note.getId());

		Notification built_notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification_pin_icon)
				.setContentTitle(note.getTitle())
				.setContentText(note.getPreview())
				.setContentIntent(PendingIntent.getActivity(context,
						id,
						intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.build();

		if(Private.getInt(Key.PIN_NOTIFICATION_METHOD) == METHOD_PIN_AS_ONGOING){
			built_notification.flags = Notification.FLAG_ONGOING_EVENT;
		}

		//IMPORTANT!!!
		//When completely cleared, send a broadcast to 'collect' data

		built_notification.deleteIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, NotificationsClearedReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

		//send the notification
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, built_notification);
		
		//add note
		if(!contains(note.getId())){
			addNote(id);
		}
	}
	
	public void notificationsCleared(){
		//when a clear notifications button is pressed, only remove non ongoing notifications from the list
		
		loadFromPrivate();
		
		for(int i = 0; i < notes.size(); i++){
			if(notes.get(i).getMethod() == METHOD_PIN_AS_NORMAL){
				//remove
				notes.remove(i);
				i--;
			}
		}
		
		saveToPrivate();
	}
	
	public void restorePinnedNotes(){
		//finds the pinned notes that need to be displayed from private and loads up all pinned notes
		
		loadFromPrivate();
		
		for(int i = 0; i < notes.size(); i++){
			//relaunch that pin notification
			
			//remove notification id offset
			Note note = DataManager.getNote(notes.get(i).getId() - DataManager.PIN_NOTIFICATION_ID_KEY);
			
			if(note != null){
				//launch pin notification
				launchPinNotification(ApplicationBase.getContext(), note);
			}
		}
	}
	
	public boolean contains(int id){
		return find(id) != null;
	}
	
	private PinnedNote find(int id){
		
		id = DataManager.PIN_NOTIFICATION_ID_KEY + id;
		
		loadFromPrivate();
		
		for(int i = 0; i < notes.size(); i++){
			if(notes.get(i).getId() == id){
				return notes.get(i);
			}
		}
		
		return null;
	}

	//saves pinned notes to file
	private void saveToPrivate(){

		if(notes != null){
			String result = "";

			for(int i = 0; i < notes.size(); i++){
				result += notes.get(i).toString() + "`";
			}

			Private.set(Key.PINNED_NOTES, result);
			Private.save();
		}
	}

	//loads pinned notes from file to memory
	private ArrayList<PinnedNote> loadFromPrivate(){
		Private.load();			//load early
		String read = Private.getString(Key.PINNED_NOTES);

		notes = new ArrayList<PinnedNote>();

		if(read.length() > 0){
			//at least one note
			String[] entries = read.split("`");		//that's "grave` accent

			for(int i = 0; i < entries.length; i++){
				//parse information for each note
				String attributesOfNote = entries[i];

				//attribute separation
				String[] attributes = attributesOfNote.split(",");

				int id = Integer.parseInt(attributes[0]);
				int method = Integer.parseInt(attributes[1]);

				notes.add(new PinnedNote(id, method));
			}
		}

		return notes;
	}

}
