/*
 * Holds one note's metadata and raw text, parses the text into a data list through DataParser, and
 * manages its password lock. While locked, rawData holds encrypted text and password holds the
 * LegacyCrypto.sha1Hex result of the key. unlock decrypts with a correct key and keeps the plain
 * key, and lock reverses both steps. getPreparedRawData and getPreparedPassword yield the stored
 * form without changing state, and viewed persists the note through DataManager. Previews are
 * cached and are only computed for notes without a password.
 */
package com.selrovia.writenow.main;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import app.legacy.LegacyCrypto;
import com.selrovia.writenow.datamanagement.TimeManager;

import java.util.ArrayList;

public class Note implements Unit {

	/**
	 * Callback that deletes a note's external assets; clear and dumpAssets invoke it, and its mere
	 * presence makes hasAssets true.
	 */
	public static interface AssetManager {
		public abstract void deleteAssets();
	}

	/**
	 * Type codes 1 to 3; getNoteTypeName, getNoteTypeFromName and getNoteTypeIconResource map
	 * between these codes, display names and icons.
	 */
	public static final int 
		TYPE_TEXT_NOTE = 1,
		TYPE_CHECKLIST_NOTE = 2,
		TYPE_VOICE_NOTE = 3;


	private int id, type, importance, views; //for notes not loaded, -1 represents invalid id and importance
	private String title, rawData, createdTime, lastModified, lastRead, password;
	private boolean locked;
	private ArrayList<Object> data;
	private AssetManager assetManager;

	// - Filler items
	private int flag;
	/**
	 * exportName and selected back the Unit contract; cachedPreview is filled only by
	 * updatePreview, never by the constructors directly.
	 */
	private String exportName, cachedPreview;
	private boolean selected;
	private Folder parentFolder;

	private String cachedTimeStamp;			// Cache for performance
	private long lastTimeStampCache;
	
	//Note is not getting loaded
	public Note(int type, String title){
		
		//load incomplete and empty note
		this.type = type;
		this.title = title;

		//default values
		this.id = -1;
		// An unsaved note has id and importance of -1, locked stays false, and data stays null
		// until updateData runs.
		this.rawData = "";
		this.createdTime = TimeManager.getCurrentTime();
		this.lastModified = createdTime;
		this.lastRead = "";
		this.password = "";
		this.views = 0;
		this.importance = -1;
		// New notes start in the root folder, while the full constructor leaves parentFolder null
		// until setParentFolder is called.
		this.parentFolder = DataManager.getFolder(DataManager.ROOT_FOLDER);
	}
	
	public Note(int id, int type, String title, String rawData, String createdTime, 
			String lastModified, String lastRead, String password, int views, int importance){
		
		this.id = id;
		this.type = type;
		this.title = title;
		this.rawData = rawData;
		this.createdTime = createdTime;
		this.lastModified = lastModified;
		this.lastRead = lastRead;
		this.password = password;
		this.views = views;
		this.importance = importance;
		// A non-empty password marks the note locked, so rawData is handed to updateData in its
		// stored form.
		this.locked = (password.length() != 0);
		
		updateData();
	}
	
	public void updateLastModified(){
		lastModified = TimeManager.getCurrentTime();
	}
	
	public void viewed(){
		//update tracking data and database entry
		
		views++;
		lastRead = TimeManager.getCurrentTime();
		// Persists the incremented view count and read time immediately rather than waiting for a
		// later save.
		DataManager.updateNote(this, false);
	}
	
	public void clear(boolean clearAll, boolean dumpAssets){
		
		//perform dump assets
		if(dumpAssets && assetManager != null){
			//dump assets
			assetManager.deleteAssets();
		}
		
		// Only a full clear drops the id and password and resets timestamps; title, type and
		// importance survive either kind of clear.
		if(clearAll){
			//clear note in entirety
			id = -1;
			password = "";
			createdTime = TimeManager.getCurrentTime();
			lastModified = createdTime;
			views = 0;
		}
		
		//clear insubstantial data
		rawData = "";
		lastRead = "";
		data = null;
		// Assets are deleted above before the manager reference is dropped here; in the other
		// order dumpAssets would find nothing to call.
		assetManager = null;
	}
	
	/**
	 * While locked the stored password is a digest, so the key is digested before comparing; while
	 * unlocked the plain key is compared with the plain password. For example, an unprotected note
	 * has an empty password, so only an empty key matches.
	 */
	public boolean verifyKey(String key){
		if(locked){
			key = LegacyCrypto.sha1Hex(key);
		}
		
		return key.equals(password);
	}
	
	public boolean unlock(String key){
		//attempt to unlock this locked note to open.
		
		if(locked){
			if(verifyKey(key)){
				//correct password, success!

				//decrypt raw data that is stored internally

				rawData = LegacyCrypto.decrypt(rawData, key);

				//update data
				updateData();
				
				//set password as key and unlock note!
				password = key;
				locked = false;
			} else {
				locked = true;
			}
		}

		// A note that was never locked returns true without the key being checked.
		return !locked;
	}
	
	/**
	 * Same key check as unlock, but the caller supplies already decrypted text, so no decryption
	 * or updateData call happens here.
	 */
	public void forceUnlock(String rawData, String key){
		//force unlock the note based on already decrypted data
		if(locked){
			if(verifyKey(key)){
				this.rawData = rawData;
				this.password = key;
				locked = false;
			}
		}
	}
	
	public void lock(){
		if(!locked){
			// Encrypts with the plain password before it is replaced by its digest; swapping these
			// two lines would encrypt with the digest instead.
			rawData = LegacyCrypto.encrypt(rawData, password);
			password = LegacyCrypto.sha1Hex(password);
			
			//update data
			updateData();
			
			locked = true;
		}
	}
	
	public void updateData(){
		
		// updatePreview does nothing for password-protected notes, so only plain notes get a
		// refreshed preview here.
		data = DataParser.parseData(this);
		updatePreview();

		// An empty parse is stored as null, which getData, getDataSize and getFirstDataItem all
		// treat as having no data.
		if(data.size() == 0 ){
			data = null;
		}
	}
	
	public void reconstruct(Note fetchedNote){
		//reconstruct from a separate note
		
		id = fetchedNote.getId();
		type = fetchedNote.getType();
		title = fetchedNote.getTitle();
		rawData = fetchedNote.getRawData();
		createdTime = fetchedNote.getCreatedTime();
		lastModified = fetchedNote.getLastModified();
		lastRead = fetchedNote.getLastRead();
		password = fetchedNote.getPassword();
		views = fetchedNote.getViews();
		importance = fetchedNote.getImportance();
		// Lock state is recomputed from the copied password; parentFolder, selection and
		// assetManager keep their current values.
		this.locked = (password.length() != 0);
		
		//reset data
		updateData();
	}

	public void setId(int id){
		this.id = id;
	}

	public void setType(int type){
		this.type = type;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public void setRawData(String rawData){
		this.rawData = rawData;
	}

	public void setPassword(String password){
		this.password = password;
	}

	public void setImportance(int importance){
		this.importance = importance;
	}

	public void setParentFolder(Folder parent){
		this.parentFolder = parent;
	}

	public void setAssetManager(AssetManager assetManager){
		this.assetManager = assetManager;
	}

    @Override
    public void setSelected(boolean selected){
        this.selected = selected;
    }

    @Override
    public void setExportName(String exportName){
        this.exportName = exportName;
    }

    @Override
    public void setFlag(int flag){
        this.flag = flag;
    }

	/**
	 * Used by clone to copy the lock flag after the constructor has derived it from the password.
	 */
	private void setLocked(boolean locked){
		this.locked = locked;
	}
	
	@Override
	public int getId(){
		return id;
	}
	
	public int getType(){
		return type;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getRawData(){
		return rawData;
	}
	
	public String getCreatedTime(){
		return createdTime;
	}
	
	public String getLastModified(){
		return lastModified;
	}
	
	public String getLastRead(){
		return lastRead;
	}
	
	public String getPassword(){
		return password;
	}
	
	public int getViews(){
		return views;
	}
	
	public int getImportance(){
		return importance;
	}

	public Folder getParentFolder(){
		return parentFolder;
	}

    public int getFlag(){
        return flag;
    }

	public boolean isSelected(){
		return selected;
	}
	
	public boolean isLocked(){
		return locked;
	}
	
	public String getExportName(){
		return exportName;
	}
	
	public ArrayList<Object> getData(){
		if(!(data == null)){
			return data;
		} else {
			return null;
		}
	}
	
	/**
	 * When no data exists the index is ignored and the item becomes the only element; otherwise it
	 * replaces the item at index, which must be below getDataSize or ArrayList throws.
	 */
	public void setData(Object newDataItem, int index){
		if(data == null){
			data = new ArrayList<Object>();
			data.add(newDataItem);
		} else {
			data.set(index, newDataItem);
		}
	}
	
	/**
	 * Returns null only when there is no data at all; an out-of-range index still throws.
	 */
	public Object getData(int index){
		if(!(data == null)){
			return data.get(index);
		} else {
			return null;
		}
	}
	
	public Object getFirstDataItem(){
		if(!(data == null) && data.size() >= 1){
			return data.get(0);
		} else {
			return null;
		}
	}
	
	public int getDataSize(){
		if(!(data == null)){
			return data.size();
		} else {
			return 0;
		}
	}
	
	public boolean isPasswordProtected(){
		return password.length() != 0;
	}
	
	/**
	 * An unlocked protected note is encrypted with its plain key; a locked note is already
	 * encrypted, and a note without a password is stored as plain text.
	 */
	public String getPreparedRawData(){
		//return data prepared to be saved internally
		if(isPasswordProtected() && !locked){
			return LegacyCrypto.encrypt(rawData, password);
		} else {
			return rawData;
		}
	}
	
	/**
	 * Mirrors getPreparedRawData: an unlocked note's plain key is digested for storage, otherwise
	 * password is already in stored form.
	 */
	public String getPreparedPassword(){
		if(isPasswordProtected() && !locked){
			return LegacyCrypto.sha1Hex(password);
		} else {
			return password;
		}
	}

    @Override
	public String getName() {
		//returns title
		return getTitle();
	}

	@Override
	public String getPreview(){
		// Lazily fills an empty cache; protected notes never compute one here and return whatever
		// was cached, possibly null.
		if((cachedPreview == null || cachedPreview.length() == 0)){
			if(!isPasswordProtected()){
				updatePreview();
			}
		}

		return cachedPreview;
	}

	public void updatePreview(){
		if(!isPasswordProtected()){
			cachedPreview = DataParser.getPreviewFromRawData(type, rawData);
		}
	}

	public String getCachedTimeStamp(){
		//the time stamp is refreshed on every call
		updateCachedTimeStamp();

		return cachedTimeStamp;
	}

	public void updateCachedTimeStamp(){
		// TimeManager turns lastModified into elapsed-time text, which getCachedTimeStamp
		// recomputes on each call.
		cachedTimeStamp = TimeManager.transcribeTimeElapsed(lastModified);
		lastTimeStampCache = System.currentTimeMillis();
	}

	public void dumpAssets(){
		//dump assets of this note
		
		if(assetManager != null){
			//dump assets
			assetManager.deleteAssets();
		}
	}

	public boolean hasAssets(){
		return assetManager != null;
	}
	
	public boolean containsAssets(){
		//return true if has assets or does contain them
		
		try {
			// True only when the first data item is a non-empty String; null data, a missing item
			// or a non-String item raise exceptions that all end up as false.
			return ((String) getData(0)).length() != 0;
		} catch(Exception e){
			return false;
		}
	}
	
	@Override
	public Note clone(){
		//clone self and all attributes
		
		Note newClone = new Note(id, type, title, rawData, createdTime, lastModified, 
				lastRead, password, views, importance);
		// The constructor derives locked from the password and reparses rawData; the clone is then
		// put in the root folder and given this note's lock flag. Selection, flag, export name and
		// assetManager are not copied.
		newClone.setParentFolder(DataManager.getFolder(DataManager.ROOT_FOLDER));
		newClone.setLocked(locked);

		return newClone;
	}
	
	/* - Helper functions - */
	
	public static int getNoteTypeFromName(String name){
		// Case-insensitive inverse of getNoteTypeName for the three types; any other name gives
		// -1.
		if(name.equalsIgnoreCase("Text note")){
			return TYPE_TEXT_NOTE;
		} else if(name.equalsIgnoreCase("Checklist note")){
			return TYPE_CHECKLIST_NOTE;
		} else if(name.equalsIgnoreCase("Voice note")) {
			return TYPE_VOICE_NOTE;
		} else {
			return -1;
		}
	}
	
	public static int getNoteTypeIconResource(int noteType, boolean white){
	
		switch(noteType){
		case TYPE_TEXT_NOTE:
			// white picks the light icon variant; unknown types fall back to the generic note
			// icon.
			return (white) ? R.drawable.text_note_white : R.drawable.text_note;
		case TYPE_CHECKLIST_NOTE:
			return (white) ? R.drawable.checklist_note_white : R.drawable.checklist_note;
		case TYPE_VOICE_NOTE:
			return (white) ? R.drawable.voice_note_white : R.drawable.voice_note;
		default:
			return R.drawable.note;
		}
	}
	
	public static String getNoteTypeName(int noteType){
		
		switch(noteType){
		case TYPE_TEXT_NOTE:
			return "Text note";
		case TYPE_CHECKLIST_NOTE:
			return "Checklist note";
		case TYPE_VOICE_NOTE:
			return "Voice note";
		default:
			return "Unknown type";
		}
	}
	
}
