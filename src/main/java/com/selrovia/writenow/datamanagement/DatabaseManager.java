/*
 * Wraps the app's SQLite database, which holds notes and folders in two FTS3 full-text tables
 * keyed by SQLite's rowid. Construction opens the connection, caches the column positions of both
 * tables and only then marks the manager unlocked; the build*FromCursor methods depend on those
 * cached positions. Notes and folders become ContentValues for inserts and updates, and new ids
 * are read back as the table's highest rowid. Search runs prefix MATCH queries on title and body
 * and condenses the results into a search-suggestion cursor with one row per note.
 */
package com.selrovia.writenow.datamanagement;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.DataParser;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class DatabaseManager {

	/**
	 * SQLite's implicit row id, which FTS3 tables also expose; it serves as each note's id, and
	 * KEY_FOLDER_ID names the same column for folders.
	 */
	public static final String KEY_ID = "rowid";
	
	//Note Columns
	public static final String KEY_TYPE = "type";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DATA = "data";
	public static final String KEY_CREATED_TIME = "created_time";
	public static final String KEY_LAST_MODIFIED = "last_modified";
	public static final String KEY_LAST_READ = "last_read";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_VIEWS = "views";
	public static final String KEY_IMPORTANCE = "importance";
	
	//Folder Columns
	public static final String KEY_FOLDER_ID = "rowid";
	public static final String KEY_FOLDER_NAME = "name";
	public static final String KEY_FOLDER_CONTENTS = "contents";
	
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * Becomes true only at the end of a successful open(); stays false when the writable database
	 * can't be obtained, leaving the cached indexes unset.
	 */
	private boolean databaseUnlocked = false;
	
	private static final String[] NOTE_VALUES = new String[] { KEY_ID, KEY_TYPE, KEY_TITLE, KEY_DATA, KEY_CREATED_TIME, KEY_LAST_MODIFIED, KEY_LAST_READ, KEY_PASSWORD, KEY_VIEWS, KEY_IMPORTANCE };
	private static final String[] FOLDER_VALUES = new String[] { KEY_FOLDER_ID, KEY_FOLDER_NAME, KEY_FOLDER_CONTENTS };
	
	/**
	 * Projection map for the SQLiteQueryBuilder queries in searchFor and fetchNote(String,
	 * String[]), built once when the class loads.
	 */
	private static final HashMap<String,String> columnMap = buildColumnMap();
	
	/**
	 * Cached by open() and read by buildNoteFromCursor, so cursors passed there must use the
	 * NOTE_VALUES projection, as queryAllNotes and fetchNote(long) do.
	 */
	private int idIndex;
	private int typeIndex;
	private int titleIndex;
	private int dataIndex;
	private int createdTimeIndex;
	private int lastModifiedIndex;
	private int lastReadIndex;
	private int passwordIndex;
	private int viewsIndex;
	private int importanceIndex;
	
	private int folderIdIndex;
	private int folderNameIndex;
	private int folderContentsIndex;
	
	/** Database Table */
	private static final String DATABASE_NAME = "write_now_data";
	private static final String NOTES_TABLE = "notes";
	private static final String FOLDERS_TABLE = "folders";
	
	/**
	 * FTS3 stores every column as indexed text with no declared types, which lets searchFor run
	 * MATCH on title and data.
	 */
	private static final String CREATE_NOTES_TABLE =
			"CREATE VIRTUAL TABLE " + NOTES_TABLE + " USING fts3(" +
			KEY_TYPE + ", " + KEY_TITLE + ", " + KEY_DATA + ", " +
			KEY_CREATED_TIME + ", " + KEY_LAST_MODIFIED + ", " + KEY_LAST_READ + ", " +
			KEY_PASSWORD + ", " + 
			KEY_VIEWS + ", " + KEY_IMPORTANCE + ");";
	
	private static final String CREATE_FOLDERS_TABLE = 
			"CREATE VIRTUAL TABLE " + FOLDERS_TABLE + " USING fts3(" +
			KEY_FOLDER_NAME + ", " + KEY_FOLDER_CONTENTS + ");";
	
	private final Context context;
	
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	
	/** Opens the database using the application context. */
	public DatabaseManager() {
		// Relies on ApplicationBase having stored the context before any manager is built.
		context = ApplicationBase.getContext();
		open();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/** Creates the notes and folders tables. */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_NOTES_TABLE);
			db.execSQL(CREATE_FOLDERS_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (newVersion == 1) {
				db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);
				onCreate(db);
			}
		}
		
	}
	
	/** Opens a connection to the database. Creates if it does not already exist, then 
	 * opens once created. */
	public void open() throws SQLException {
		// While DataManager.establishDatabase constructs a replacement, its static field still
		// holds the previous manager, so that older connection is closed here first.
		if (DataManager.database != null)
			DataManager.database.close();
		
		helper = new DatabaseHelper(context);
		
		try {
			// The first call creates the file and runs DatabaseHelper.onCreate; any failure
			// returns early with the manager still locked.
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			databaseUnlocked = false;
			return;
		}

        // Queried only to learn column positions, which come from the projection, so an empty
        // table gives the same indexes.
        Cursor noteTableC = queryAllNotes();
        idIndex = noteTableC.getColumnIndex(KEY_ID);
        typeIndex = noteTableC.getColumnIndex(KEY_TYPE);
        titleIndex = noteTableC.getColumnIndex(KEY_TITLE);
        dataIndex = noteTableC.getColumnIndex(KEY_DATA);
        createdTimeIndex = noteTableC.getColumnIndex(KEY_CREATED_TIME);
        lastModifiedIndex = noteTableC.getColumnIndex(KEY_LAST_MODIFIED);
        lastReadIndex = noteTableC.getColumnIndex(KEY_LAST_READ);
        passwordIndex = noteTableC.getColumnIndex(KEY_PASSWORD);
        viewsIndex = noteTableC.getColumnIndex(KEY_VIEWS);
        importanceIndex = noteTableC.getColumnIndex(KEY_IMPORTANCE);
        
        Cursor folderTableC = queryAllFolders();
        folderIdIndex = folderTableC.getColumnIndex(KEY_FOLDER_ID);
        folderNameIndex = folderTableC.getColumnIndex(KEY_FOLDER_NAME);
        folderContentsIndex = folderTableC.getColumnIndex(KEY_FOLDER_CONTENTS);
        
        // Set only once every index is known; DataManager.establishDatabase fetches notes and
        // folders only when this flag is true.
        databaseUnlocked = true;
        
        folderTableC.deactivate();
        folderTableC.close();
        
        noteTableC.deactivate();
        noteTableC.close();
	}
	
	/** Closes the connection to the database. */
	public void close() {
		helper.close();
	}
	
	/** Returns a ContentValues object with all of the unit data placed appropriately. */
	private ContentValues buildValues(Unit unit) {
		// rowid is never put, so SQLite assigns it on insert; notes store prepared forms of data
		// and password, folders their raw contents string, and any other Unit yields null.
		if (unit instanceof Note) {
			Note note = (Note) unit;
			ContentValues values = new ContentValues();
			values.put(KEY_TYPE, note.getType());
			values.put(KEY_TITLE, note.getTitle());
			values.put(KEY_DATA, note.getPreparedRawData());
			values.put(KEY_CREATED_TIME, note.getCreatedTime());
			values.put(KEY_LAST_MODIFIED, note.getLastModified());
			values.put(KEY_LAST_READ, note.getLastRead());
			values.put(KEY_PASSWORD, note.getPreparedPassword());
			values.put(KEY_VIEWS, note.getViews());
			values.put(KEY_IMPORTANCE, note.getImportance());
			
			return values;
		} else if (unit instanceof Folder) {
			Folder folder = (Folder) unit;
			ContentValues values = new ContentValues();
			values.put(KEY_FOLDER_NAME, folder.getName());
			values.put(KEY_FOLDER_CONTENTS, folder.getRawContents());
			
			return values;
		} else {
			return null;
		}
	}
	
	/** Creates a new note in database and returns the id of the last row in the notes table. */
	public int addNote(Note note) {
		// The id comes from a MAX(rowid) query after the insert; DataManager.addNote assigns it to
		// the note.
		database.insert(NOTES_TABLE, null, buildValues(note));
		return getLastRowId(NOTES_TABLE);
	}
	
	/** Updates a note in database and returns true if successful. */
	public boolean updateNote(Note note) {
		// The id is concatenated into the WHERE clause; update returns the affected row count, so
		// false means no row had that id.
		return database.update(NOTES_TABLE, buildValues(note), KEY_ID + " = " + note.getId(), null) > 0;
	}
	
	/** Deletes a note from database and returns true if successful. */
	public boolean deleteNote(int id) {
		return database.delete(NOTES_TABLE, KEY_ID + " = " + id, null) > 0;
	}
	
	/** Returns a cursor with all of the notes inserted. */
	public Cursor queryAllNotes() {
		return database.query(NOTES_TABLE, NOTE_VALUES, null, null, null, null, null);
	}
	
	/** Creates a note from a proper cursor. */
	public Note buildNoteFromCursor(Cursor c) {
		return new Note(c.getInt(idIndex), c.getInt(typeIndex), c.getString(titleIndex), c.getString(dataIndex), c.getString(createdTimeIndex), c.getString(lastModifiedIndex), c.getString(lastReadIndex), c.getString(passwordIndex), c.getInt(viewsIndex), c.getInt(importanceIndex));
	}
	
	/** Creates a list from current notes database. */
	public ArrayList<Note> fetchAllNotes() {
		Cursor c = queryAllNotes();
		
		if (c != null) {
			ArrayList<Note> notes = new ArrayList<Note>();

			c.moveToFirst();
			// Loops by count; with zero rows moveToFirst fails and the body never runs, giving an
			// empty list.
			for (int i = 0; i < c.getCount(); i++) {
				notes.add(buildNoteFromCursor(c));
				c.moveToNext();
			}
			
			// Reverses the cursor's order; DataManager's binary search over this list expects ids
			// to descend, e.g. rowids 1, 2, 3 must come back as 3, 2, 1, and DataManager.addNote
			// keeps that by inserting new notes at the front.
			Collections.reverse(notes);
			
	        c.deactivate();
	        c.close();
	        
	        return notes;
		}
		
		return null;
	}
	
	/** Returns a note with the provided id. Note is null if query is unsuccessful. */
	public Note fetchNote(long rowId) throws SQLException {
		// Both the zero-row and the null case return null. An empty cursor is closed here.
		Cursor c = database.query(true, NOTES_TABLE, NOTE_VALUES, KEY_ID + " = " + rowId, null, null, null, null, null);
		
		// Zero rows and a null cursor both give null; DataManager.restoreNote checks for that
		// before rebuilding the in-memory note.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			
			Note note = buildNoteFromCursor(c);
			
			c.deactivate();
			c.close();
			
			return note;
		}
		
		if (c != null)
			c.close();
		
		return null;
	}
	
	/** Returns a Note Cursor */
	public Cursor fetchNote(String rowId, String[] columns) {
		// Binds the id as a parameter and maps requested columns through columnMap, so suggestion
		// names such as _id may be asked for; returns null when nothing matches, otherwise a
		// cursor on its first row that the caller must close.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(NOTES_TABLE);
		builder.setProjectionMap(columnMap);
		
		Cursor cursor = builder.query(helper.getReadableDatabase(), columns, KEY_ID + " = ?", new String[] { rowId }, null, null, null);
		
		return verifyCursor(cursor);
	}
	
	/** Creates a new folder and returns the id of the new folder. */
	public int addFolder(Folder f) {
		database.insert(FOLDERS_TABLE, null, buildValues(f));
		return getLastRowId(FOLDERS_TABLE);
	}
	
	public boolean updateFolder(Folder folder) {
		return database.update(FOLDERS_TABLE, buildValues(folder), KEY_ID + " = " + folder.getId(), null) > 0;
	}
	
	public boolean deleteFolder(int id) {
		return database.delete(FOLDERS_TABLE, KEY_FOLDER_ID + " = " + id, null) > 0;
	}
	
	/** Returns a cursor with all of the folders inserted. */
	public Cursor queryAllFolders() {
		return database.query(FOLDERS_TABLE, FOLDER_VALUES, null, null, null, null, null);
	}
	
	/** Creates a folder from a proper cursor. */
	public Folder buildFolderFromCursor(Cursor c) {
		return new Folder(c.getInt(folderIdIndex), c.getString(folderNameIndex), c.getString(folderContentsIndex));
	}
	
	/** Creates a list from current folders database. */
	public ArrayList<Folder> fetchAllFolders() {
		Cursor c = queryAllFolders();
		
		if (c != null) {
			// Not reversed; DataManager.searchFolders binary-searches folders by ascending id and
			// falls back to a linear scan on a miss.
			ArrayList<Folder> folders = new ArrayList<Folder>();

			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				folders.add(buildFolderFromCursor(c));
				c.moveToNext();
			}
			
	        c.deactivate();
	        c.close();
	        
	        return folders;
		}
		
		return null;
	}
	
	/** Uses internal query to find the highest row id in the given table. */
	private int getLastRowId(String table) {
		Cursor cursor = null;
		
		try {
			// Locale.US keeps the formatted SQL independent of the device locale; MAX over an
			// empty table still yields one row holding NULL, so -1 covers only a cursor with no
			// rows.
			cursor = database.rawQuery(String.format(Locale.US, "SELECT MAX(%s) FROM %s", KEY_ID, table), null);
			
			if (cursor.moveToFirst())
				return cursor.getInt(0);
			
			return -1;
		} finally {
			// Closes the cursor on both return paths and when reading it throws.
			if (cursor != null)
				cursor.close();
		}
	}
	
//== Search ========================================================================
	public Cursor searchFor(String query) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(NOTES_TABLE);
		builder.setProjectionMap(columnMap);
		
		// A null projection makes the builder select every columnMap entry, so each half returns
		// the raw columns plus the suggestion aliases; the halves MATCH title and data separately.
		String titleQuery = builder.buildQuery(null, KEY_TITLE + " MATCH ?", null, null, null, null, null);
		String dataQuery = builder.buildQuery(null, KEY_DATA + " MATCH ?", null, null, null, null, null);
		
		String completedQuery = builder.buildUnionQuery(new String[] { titleQuery, dataQuery }, null, null);
		
		// The trailing * makes each term an FTS prefix match, e.g. "gro" finds "grocery";
		// verifyCursor turns an empty result into null, which this method then returns.
		Cursor cursor = verifyCursor(helper.getReadableDatabase().rawQuery(completedQuery, new String[] { query + "*", query + "*" }));
		
		if (cursor != null) {
			// The ten columns read below plus an icon column, which the union doesn't supply and
			// is filled per row.
			MatrixCursor condensed_cursor = new MatrixCursor(new String[] {KEY_ID, KEY_TYPE, KEY_TITLE, 
					KEY_DATA, KEY_PASSWORD, BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, 
					SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
					SearchManager.SUGGEST_COLUMN_ICON_1});
			
			int cursor_note_id = cursor.getColumnIndex(KEY_ID);
			int cursor_note_type = cursor.getColumnIndex(KEY_TYPE);
			int cursor_note_title = cursor.getColumnIndex(KEY_TITLE);
			int cursor_note_data = cursor.getColumnIndex(KEY_DATA);
			int cursor_note_password = cursor.getColumnIndex(KEY_PASSWORD);
			int cursor_id = cursor.getColumnIndex(BaseColumns._ID);
			int cursor_text_1 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
			int cursor_text_2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
			int cursor_intent_id = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
			int cursor_shortcut_id = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
			
			cursor.moveToFirst();
			
			ArrayList<Integer> ids = new ArrayList<Integer>();
			
			for (int i = 0; i < cursor.getCount(); i++) {
				String[] values = new String[] { cursor.getString(cursor_note_id), cursor.getString(cursor_note_type),
						cursor.getString(cursor_note_title), cursor.getString(cursor_note_data), 
						cursor.getString(cursor_note_password), cursor.getString(cursor_id),
						cursor.getString(cursor_text_1), cursor.getString(cursor_text_2),
						cursor.getString(cursor_intent_id), cursor.getString(cursor_shortcut_id),
						"" };
				
				/* Checks to see if the id hasn't been added already, permits only one of each
				 * note to appear per search, even if it has multiple matches. */
				if (!ids.contains(Integer.parseInt(values[0]))) {
					// A non-empty stored password marks a locked note, whose body is hidden behind
					// "(locked)" and a lock icon; otherwise the second suggestion line becomes a
					// preview built from type and raw data, replacing the raw body the alias
					// copied in. Icons are stored as the decimal string of a drawable resource id.
					if (values[4].length() > 0) {
						values[7] = "(locked)";
						values[10] = "" + R.drawable.ic_locked_note_small;
					} else {
						values[7] = DataParser.getPreviewFromRawData(Integer.parseInt(values[1]), values[3]);
						values[10] = "" + Note.getNoteTypeIconResource(Integer.parseInt(values[1]), false);
					}
					
					condensed_cursor.addRow(values);
					// Recorded only after a row is added, so a note matching both title and data
					// appears once, at its first match.
					ids.add(Integer.parseInt(values[0]));
				}
				
				cursor.moveToNext();
			}
			
			cursor.deactivate();
			cursor.close();
			
			return condensed_cursor;
		}
		
		return null;
	}
	
	/**
	 * Returns null for a missing or empty cursor, closing the empty one; otherwise the cursor
	 * comes back on its first row.
	 */
	private Cursor verifyCursor(Cursor c) {
		if (c == null)
			return null;
		else if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		
		return c;
	}
//==================================================================================
	
	/** Returns whether or not the currently open note database was unlocked and initialized successfully. */
	public boolean databaseUnlocked() {
		return databaseUnlocked;
	}
	
	/** Creates a map to be used to interpret how columns are translated. */
	private static HashMap<String,String> buildColumnMap() {
		// Keys are the column names callers may request and values the SQL written in their place,
		// e.g. asking for _id selects rowid AS _id.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(KEY_ID, KEY_ID);
		map.put(KEY_TYPE, KEY_TYPE);
		map.put(KEY_TITLE, KEY_TITLE);
		map.put(KEY_DATA, KEY_DATA);
		map.put(KEY_PASSWORD, KEY_PASSWORD);
		map.put(BaseColumns._ID, KEY_ID + " AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, KEY_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, KEY_DATA + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, KEY_ID + " AS " +
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, KEY_ID + " AS " +
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}
	
}
