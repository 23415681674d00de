package com.selrovia.writenow.datamanagement;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.main.Unit;
import com.selrovia.writenow.widgets.WidgetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/** 
 * Data manager holding the notes and folders loaded from the database and keeping them in sync with it
 */
public class DataManager {
	
	public static DatabaseManager database;
	
	private static ArrayList<Note> notes;
	private static ArrayList<Folder> folders;
	
	public static int[] AVAILABLE_NOTE_TYPES = new int[] { Note.TYPE_TEXT_NOTE, Note.TYPE_CHECKLIST_NOTE, Note.TYPE_VOICE_NOTE };
	
	public static final String DELIMITER = "¬ ";
	
	public static final int DEFAULT_REGION = 2;
	public static final int DEFAULT_REGION_THICKNESS = 35;
	
	public static final int ROOT_FOLDER = 1;
	
	public static final int PIN_NOTIFICATION_ID_KEY = 600;
	
	public static boolean establishDatabase() {
		database = new DatabaseManager();
        boolean unlocked = database.databaseUnlocked();
        
        if (unlocked) {
        	notes = database.fetchAllNotes();
        	folders = database.fetchAllFolders();
        	
        	// A fresh database has no folders, so a root folder holding every loaded note is
        	// created; as the first row it gets the id that ROOT_FOLDER refers to.
        	if (folders.size() == 0)
        		addFolder(new Folder("root", notes), null);
        	
        	// Runs after all folders exist, so prepareContents can resolve child folders as well
        	// as notes.
        	for (int f = 0; f < folders.size(); f++)
        		folders.get(f).prepareContents();
        }
        
        return unlocked;
	}
	
	public static boolean databaseAvailable() {
		return (database != null && notes != null && folders != null);
	}
	
/** Returns file directory name for most core directory. */
	public static String getRootDirectoryName() {
		return Private.getString(Key.PROFILE_NAME) + "'s Notes";
	}
	
/** Returns a list of all the notes in memory. */
	public static ArrayList<Note> getAllNotes() {
		return notes;
	}
	
/** Returns a single note with the provided note id. */
	public static Note getNote(int id) {
		if (databaseAvailable()) {
			int index = searchNotes(id);
			if (index != -1)
				return notes.get(index);
		}
		
		// Also reached when the database is unavailable, in which case notes may be null and the
		// size log below reports null.
		Log.e("DataManager", "About to return null, database available? " + databaseAvailable() + " Id: " + id);
		Log.e("DataManager", "RETURNED NULL - Size: " + (notes == null ? "null" : String.valueOf(notes.size())) + " Id: " + id);
		return null;
	}
	
/** Adds a note to the currently available notes. */
	public static void addNote(Note note, int destination) {
		// Nothing is stored when the database is missing or verify() fails; the call returns
		// without any signal.
		if (databaseAvailable() && LicenseManager.verify()) {
			int id = database.addNote(note);
			note.setId(id);
			
			// Inserted at the front because notes are kept newest first, in descending id order,
			// which searchNotes relies on.
			notes.add(0, note);
			
			note.updatePreview();
			
			Folder destinationFolder = getFolder(destination);
			
			// A missing destination falls back to folder id 1, the root folder.
			if (destinationFolder == null)
				destinationFolder = getFolder(ROOT_FOLDER);
			
			destinationFolder.addUnit(note);
		}
	}
	
/** Updates the note provided in the notes list. */
	public static void updateNote(Note note, boolean setModified) {
		if (databaseAvailable()) {
			if (setModified)
				note.updateLastModified();
			database.updateNote(note);
			
			int index = searchNotes(note.getId());
			if (index != -1) {
				notes.set(index, note);
				note.updatePreview();
				
				WidgetManager.updateWidget(note);
				
				if (note.getParentFolder() != null)
					note.getParentFolder().updatePreview();
			}
		}
	}
	
/** Completely removes the note provided from the notes list. Removes any contained
 * data and also removes note from folder structure. */
	public static void deleteNote(Note n) {
		if (databaseAvailable()) {
			database.deleteNote(n.getId());
			n.dumpAssets();
			
			int index = searchNotes(n.getId());
			if (index != -1)
				notes.remove(index);
			
			Folder f = n.getParentFolder();
			
			if (f != null)
				f.removeUnit(n);
			
			PinnedNoteManager pm = new PinnedNoteManager(ApplicationBase.getContext());
			pm.removeNote(n.getId());
			
			WidgetManager.updateWidget(n.getId());
			
			// The recent list always has five slots, with -2 in empty ones; removing the id
			// shortens it and saveRecentNotes refills the freed slot with -2.
			ArrayList<Integer> recentNotes = generateRecentNotes();
			recentNotes.remove((Integer) n.getId());
			saveRecentNotes(ApplicationBase.getContext(), recentNotes);
		}
	}
	
	public static void restoreNote(int noteId) {
		if (databaseAvailable()) {
			if (database.fetchNote(noteId) != null)
				getNote(noteId).reconstruct(database.fetchNote(noteId));
		}
	}
	
/** Returns the number of notes in the currently available note list. */
	public static int getNotesCount() {
		return notes.size();
	}
	
/** Binary searches through all of the notes to find the index associated with the note id provided. */
	private static int searchNotes(int id) {
		int low = 0;
		int high = notes.size() - 1;
		
		while (low <= high) {
			int mid = (low + high) / 2;
			int check = notes.get(mid).getId();
			
			if (check == id)
				return mid;
			else if (check > id)
				low = mid + 1;
			else if (check < id)
				high = mid - 1;
		}
		
		return -1; //Not found!
	}
	
/** Returns a folder object with the provided folder id. */
	public static Folder getFolder(int id) {
		if (databaseAvailable()) {
			int index = searchFolders(id);
			if (index != -1)
				return folders.get(index);
		}
		
		return null;
	}
	
/** Adds a folder to the currently available folder list. */
	public static void addFolder(Folder f, Folder parent) {
		if (databaseAvailable()) {
			f.prepareRawContents();
			int id = database.addFolder(f);
			f.setId(id);
			folders.add(f);
			
			if (parent != null)
				parent.addUnit(f);
		}
	}
	
/** Deletes a folder from the current list of folders. Also removes all sub-units
 * contained within folder. */
	public static void deleteFolder(Folder folder) {
		if (databaseAvailable()) {
			ArrayList<Unit> n = folder.getContents();
			
			// Each recursive delete removes the unit from this folder's contents, so the list
			// shrinks until it is empty; a unit of another type would stay at index 0 and the loop
			// would never end.
			while (n.size() > 0) {
				Unit u = n.get(0);
				
				if (u instanceof Folder)
					deleteFolder((Folder) u);
				else if (u instanceof Note)
					deleteNote((Note) u);
			}
			
			database.deleteFolder(folder.getId());
			
			int index = searchFolders(folder.getId());
			// Assumes the folder is present; an index of -1 would make remove throw.
			folders.remove(index);
			
			// A default folder that no longer exists is reset to the root folder.
			if (Private.getInt(Key.DEFAULT_FOLDER) == folder.getId()) {
				Private.set(Key.DEFAULT_FOLDER, DataManager.ROOT_FOLDER);
				Private.save();
			}
			
			if (folder.getParentFolder() != null)
				folder.getParentFolder().removeUnit(folder);
		}
	}
	
	public static void updateFolder(Folder folder) {
		if (databaseAvailable()) {
			folder.prepareRawContents();
			database.updateFolder(folder);
			
			folder.updatePreview();
		}
	}
	
/** Binary searches through all of the folders to find the index associated with the folder id provided. */
	private static int searchFolders(int id) {
		int low = 0;
		int high = folders.size() - 1;
		
		while (low <= high) {
			int mid = (low + high) / 2;
			int check = folders.get(mid).getId();
			
			if (check == id)
				return mid;
			else if (check < id)
				low = mid + 1;
			else if (check > id)
				high = mid - 1;
		}
		
		for (int i = 0; i < folders.size(); i++)
			if (folders.get(i).getId() == id)
				return i;
		
		return -1; //Not found!
	}
	
	/**
	 * Moves the id to the front, or inserts it, keeping at most five entries. A list of five
	 * entries with no duplicate grows to six, so the oldest is dropped.
	 */
	public static void updateRecentNotes(Context context, Note note) {
		ArrayList<Integer> notes = generateRecentNotes();
		
		if (notes.contains(note.getId()))
			notes.remove((Integer) note.getId());
		
		notes.add(0, note.getId());
		
		if (notes.size() > 5)
			notes.remove(notes.size() - 1);
		
		saveRecentNotes(context, notes);
	}
	
	public static ArrayList<Note> getRecentNotes() {
		ArrayList<Note> recentNotes = new ArrayList<Note>();
		ArrayList<Integer> idList = generateRecentNotes();
		
		for (int i = 0; i < idList.size(); i++) {
			// -2 marks an empty slot. Ids whose note no longer exists are skipped because getNote
			// returns null.
			if (idList.get(i) != -2) {
				Note n = getNote(idList.get(i));
				
				if (n != null)
					recentNotes.add(n);
			}
		}
		
		return recentNotes;
	}
	
	private static ArrayList<Integer> generateRecentNotes() {
		ArrayList<Integer> recentNotes = new ArrayList<Integer>();
		
		recentNotes.add(Private.getInt(Key.RECENT_NOTE_1));
        recentNotes.add(Private.getInt(Key.RECENT_NOTE_2));
        recentNotes.add(Private.getInt(Key.RECENT_NOTE_3));
        recentNotes.add(Private.getInt(Key.RECENT_NOTE_4));
        recentNotes.add(Private.getInt(Key.RECENT_NOTE_5));
        
        return recentNotes;
	}
	
	/**
	 * Every slot is reset to -2 first so a shorter list leaves no stale ids behind. Entries past
	 * the fifth are ignored.
	 */
	private static void saveRecentNotes(Context context, ArrayList<Integer> notes) {
		Private.set(Key.RECENT_NOTE_1, -2);
    	Private.set(Key.RECENT_NOTE_2, -2);
    	Private.set(Key.RECENT_NOTE_3, -2);
    	Private.set(Key.RECENT_NOTE_4, -2);
    	Private.set(Key.RECENT_NOTE_5, -2);
		
		for (int i = 0; i < 5 && i < notes.size(); i++) {
			switch (i) {
				case 0:
					Private.set(Key.RECENT_NOTE_1, notes.get(i).intValue());
					break;
				case 1:
					Private.set(Key.RECENT_NOTE_2, notes.get(i).intValue());
					break;
				case 2:
					Private.set(Key.RECENT_NOTE_3, notes.get(i).intValue());
					break;
				case 3:
					Private.set(Key.RECENT_NOTE_4, notes.get(i).intValue());
					break;
				case 4:
					Private.set(Key.RECENT_NOTE_5, notes.get(i).intValue());
					break;
			}
		}
		
		Private.save();
	}
	
	public static void sortFolders() {
		// Reorders folders by name, which breaks the ascending id order the binary search in
		// searchFolders relies on; it then falls back to a linear scan.
		Collections.sort(folders, new Comparator<Folder>() {
			@Override
			public int compare(Folder f1, Folder f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
	}
	
	/** Returns the version name of the application. */
	public static String getVersionName() {
		try {
			Context c = ApplicationBase.getContext();
			PackageManager manager = c.getPackageManager();
			PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
	        return info.versionName;
		} catch (NameNotFoundException e) {
			return "?.?.?";
		}
	}
	
	/** Returns the version code of the application. */
	public static int getVersionCode() {
		try {
			Context c = ApplicationBase.getContext();
			PackageManager manager = c.getPackageManager();
			PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
	        return info.versionCode;
		} catch (NameNotFoundException e) {
			return -1;
		}
	}
	
	public static boolean checkForFeedback() {
		// The first call only records the install date and returns false.
		if (Private.getString(Key.INSTALL_DATE).length() == 0) {
			Private.set(Key.INSTALL_DATE, TimeManager.getCurrentTime());
			Private.save();
		} else {
			try {
				Calendar current = TimeManager.getCurrentCalendar();
				Calendar original = TimeManager.parseTime(Private.getString(Key.INSTALL_DATE), "yyyy/M/d' 'h:mm:ssaaa");
				
				//If the current time is 30 days after the install date and the remind switch is active, enable reminder
				return (current.getTimeInMillis() - original.getTimeInMillis()) >= 2592000000L && Private.getInt(Key.REMIND_FEEDBACK) == 1;
			} catch (Exception e) {}
		}
		return false;
	}
}
