/*
 * Models a folder that holds notes and subfolders in one list, kept in two sorted sections.
 * Folders come first, ordered by name, followed by notes in the current sort order, and
 * firstNoteIndex marks where the notes begin. prepareContents builds the list from a stored string
 * of letter-plus-id entries, looking each unit up through DataManager, and prepareRawContents
 * turns it back into that string; getRawContents calls prepareRawContents on every call. addUnit
 * and removeUnit keep the section boundary and the preview cache in step, and save the folder
 * through DataManager after each change.
 */
package com.selrovia.writenow.main;

import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.TimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Folder implements Unit {
	public static final int SORT_MOST_RECENT = 0;
	public static final int SORT_OLDEST = 1;
	public static final int SORT_ALPHABETICAL = 2;
	public static final int SORT_MOST_VIEWED = 3;
	public static final int SORT_LAST_MODIFIED = 4;
	
	private int id;
	private String name;
	private String exportName;
	private Folder parentFolder;
	private String rawContents;
	private ArrayList<Unit> contents;
	private String cachedPreview;
	private int flag;
	
	private boolean selected;
	/**
	 * noteComparator reads this when it compares, so changing it affects later insertions as well
	 * as sorts.
	 */
	private int sortMethod;
	/**
	 * Everything before this index is a folder. addUnit, removeUnit and prepareContents all
	 * maintain it, and the note comparator must only see the range from here to the end.
	 */
	private int firstNoteIndex;
	
	private final Comparator<Unit> folderComparator = new Comparator<Unit>() {
		@Override public int compare(Unit lhs, Unit rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};
	
	/**
	 * Casts both sides to Note, so it is applied only to the note section. Most recent and oldest
	 * order by id, treating a higher id as newer, and most viewed puts higher view counts first.
	 */
	private final Comparator<Unit> noteComparator = new Comparator<Unit>() {
		@Override public int compare(Unit lhs, Unit rhs) {
			Note note1 = (Note) lhs, note2 = (Note) rhs;
			
			switch (sortMethod) {
				case SORT_OLDEST:
					return Integer.valueOf(note1.getId()).compareTo(note2.getId());
				case SORT_MOST_RECENT:
					return -Integer.valueOf(note1.getId()).compareTo(note2.getId());
				case SORT_ALPHABETICAL:
					return note1.getTitle().compareTo(note2.getTitle());
				case SORT_MOST_VIEWED:
					return -Integer.valueOf(note1.getViews()).compareTo(note2.getViews());
				case SORT_LAST_MODIFIED:
					return TimeManager.compareTime(note1.getLastModified(), note2.getLastModified());
				default:
					return 0;
			}
		}
	};
	
	public Folder(String name) {
		this.name = name;
		contents = new ArrayList<Unit>();
	}

	/**
	 * Builds an unloaded folder: contents stays empty until prepareContents parses rawContents.
	 */
	public Folder(int id, String name, String rawContents) {
		this.id = id;
		this.name = name;
		this.rawContents = rawContents;
		contents = new ArrayList<Unit>();
		firstNoteIndex = 0;
	}

	/**
	 * Every unit passed in is a note, so the folder section is empty and notes start at index 0.
	 */
	public Folder(String name, ArrayList<Note> notesToAdd) {
		this.name = name;
		firstNoteIndex = 0;
		contents = new ArrayList<Unit>(notesToAdd);
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public void setParentFolder(Folder parentFolder) {
		this.parentFolder = parentFolder;
	}
	
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	@Override
	public void setExportName(String exportName) {
		this.exportName = exportName;
	}
	
	@Override
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	public ArrayList<Unit> getContents() {
		return contents;
	}
	
	/**
	 * Returns a new list holding the folder section, so changing it does not alter contents.
	 */
	public ArrayList<Unit> getContentsFoldersOnly() {
		if (firstNoteIndex != 0) {
			return new ArrayList<Unit>(contents.subList(0, firstNoteIndex));
		}
		
		return new ArrayList<Unit>();
	}
	
	@Override
	public int getFlag() {
		return flag;
	}
	
	@Override
	public String getExportName() {
		return exportName;
	}
	
	public String getRawContents() {
		// In case something has changed, reformat 'rawContents' variable
		if (contents != null) prepareRawContents();
		
		return rawContents;
	}
	
	@Override
	public Folder getParentFolder() {
		return parentFolder;
	}
	
	public int getContentCount() {
		return (contents != null) ? contents.size() : 0;
	}
	
	public int[] getContentCountPair() {
		int countFolders = 0;
		
		for (int i = 0; i < contents.size(); i++) {
			if (contents.get(i) instanceof Folder) {
				countFolders++;
			}
		}
		
		// Returned as {folders, notes}; for example, 2 folders and 5 notes give {2, 5}.
		return new int[] { countFolders, contents.size() - countFolders };
	}
	
	/**
	 * Walks parent links until it reaches the root id, collecting names from this folder upward,
	 * then joins them root-first after the root directory name. The loop stops before index 0, so
	 * this folder's own name is not included: a folder B inside A yields the root name followed by
	 * " > A".
	 */
	public String getFolderPath() {
		ArrayList<String> pathFolders = new ArrayList<String>();
		
		// Build path with folder names
		Folder iterator = this;
		
		while (iterator.getId() != DataManager.ROOT_FOLDER) {
			pathFolders.add(iterator.getName());
			iterator = iterator.getParentFolder();
		}
		
		// Build string with folder path
		String path = DataManager.getRootDirectoryName();
		
		for (int i = pathFolders.size() - 1; i > 0; i--) {
			path += " > " + pathFolders.get(i);
		}
		
		return path;
	}
	
	public void addUnit(Unit unit) {
		// Insert at the sorted position within the unit's own section
		if (unit instanceof Note) {
			// Searches only the note section, then shifts the found index by firstNoteIndex. A
			// miss returns minus the insertion point minus one, so -3 becomes position 2.
			int index = Collections.binarySearch(contents.subList(firstNoteIndex, contents.size()), unit, noteComparator);
			if (index < 0) index = (index * -1) - 1;
			
			contents.add(index + firstNoteIndex, unit);
		} else if (unit instanceof Folder) {
			int index = Collections.binarySearch(contents.subList(0, firstNoteIndex), unit, folderComparator);
			if (index < 0) index = (index * -1) - 1;
			
			contents.add(index, unit);
			
			// The new folder sits before every note, so the note section starts one place later.
			firstNoteIndex++;
		}
		
		// Clearing the cache makes the next getPreview rebuild it with the new unit included.
		cachedPreview = null;
		
		unit.setParentFolder(this);
		DataManager.updateFolder(this);
	}
	
	public void removeUnit(Unit unit) {
		// Limits the id search to the unit's own section, so a folder is never matched against a
		// note with the same id number. Only the first match is removed.
		int start = (unit instanceof Note) ? firstNoteIndex : 0;
		int end = (unit instanceof Folder) ?  firstNoteIndex : contents.size();
		
		for (int i = start; i < end; i++) {
			if (unit.getId() == contents.get(i).getId()) {
				contents.remove(i);
				
				if (unit instanceof Folder) {firstNoteIndex--;}
				
				break;
			}
		}
		
		cachedPreview = null;
		
		DataManager.updateFolder(this);
	}

	@Override
	public String getPreview() {
		// If folder is empty, return message
		if (getContentCount() == 0) return "(empty)";
		
		// Update preview, if necessary
		if (cachedPreview == null || cachedPreview.length() == 0) {
			updatePreview();
		}
		
		return cachedPreview;
	}
	
	public void updatePreview() {
		cachedPreview = "";
		
		for (int i = 0; i < contents.size(); i++) {
			// Joins the names with ", " and puts "and " before the last one, so A, B and C give
			// "A, B, and C"; a single unit gives just its name.
			cachedPreview += (((i == (contents.size() - 1)) && contents.size() > 1) ? "and " : "") +
					contents.get(i).getName() + 
					((i < (contents.size() - 1) && contents.size() > 1) ? ", " : "");
		}
	}
	
	public void prepareContents() {
		contents = new ArrayList<Unit>();
		
		// Enter notes into related lists
		ArrayList<Folder> folders = new ArrayList<Folder>();
		ArrayList<Note> notes = new ArrayList<Note>();
		
		// Each entry is a type letter followed by an id, so "n12" is note 12 and "f3" is folder 3.
		// Entries of one character or less are skipped, and ids that no longer resolve are
		// dropped.
		String[] unitStrings = rawContents.split("\u00ac ");
		
		for (int i = 0; i < unitStrings.length; i++) {
			String string = unitStrings[i];
			
			if (string.length() > 1) {
				char unitLetter = string.charAt(0);
				int id = Integer.parseInt(string.substring(1));
				
				if (unitLetter == 'n') {
					Note note = DataManager.getNote(id);
					
					if (note != null)  {
						note.setParentFolder(this);
						notes.add(note);
					}
				} else if (unitLetter == 'f'){
					Folder folder = DataManager.getFolder(id);
					
					if (folder != null) {
						folders.add(folder);
						
						folder.setParentFolder(this);
					}
				}
			}
		}
		
		// Sort folders and notes
		sortMethod = SORT_MOST_RECENT;
		// The sort method was reset to most recent just before this, so a freshly loaded folder
		// lists its notes newest first.
		Collections.sort(folders, folderComparator);
		Collections.sort(notes, noteComparator);
		
		// Add folders and notes to master list
		contents.addAll(folders);
		// Folders go in first, so their count is exactly the index where the notes begin.
		firstNoteIndex = contents.size();
		
		contents.addAll(notes);
		
		updatePreview();
	}
	
	public void prepareRawContents() {
		rawContents = "";
		
		if (contents != null) {
			for (int i = 0; i < contents.size(); i++) {
				Unit unit = contents.get(i);
				
				if (unit instanceof Note) rawContents += "n";
				else if (unit instanceof Folder) rawContents += "f";
				
				// Every entry, the last one included, is followed by the separator; a subfolder 3
				// and a note 12 give "f3" and then "n12", each with its separator.
				rawContents += unit.getId() + "\u00ac ";
			}
		}
	}
	
	public void sortNotes(int sortMethod) {
		this.sortMethod = sortMethod;
		
		// Sorting a subList view reorders contents in place and leaves the folder section
		// untouched.
		Collections.sort(contents.subList(firstNoteIndex, contents.size()), noteComparator);
	}
}
