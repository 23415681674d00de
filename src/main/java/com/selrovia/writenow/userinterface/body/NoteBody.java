package com.selrovia.writenow.userinterface.body;

import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.notepad.NotePad;

/**
 * A note body shown by NotePad (text, checklist or voice): it loads a note, switches between view
 * and edit mode, and hands the edited note back for saving.
 */
public interface NoteBody {

	// switch this into view mode
	public void viewMode();

	// switch this into edit mode
	public void editMode();

	// ask the user to confirm clearing the body
	public void requestClear();

	// load a note instance into this view
	public void load(Note note);

	// perform cleanup, and return prepared note
	public Note prepare();

	// assign parent and link parent to this object
	public void setParent(NotePad parent);

	// clear the current note (for reuse)
	public void clearNote();

	// destroy the current note
	public void destory();

	// gets whether the body has any data stored
	public boolean isEmpty();

	// returns information content
	public String getInformation();
}
