/*
 * Keeps note records in an FTS3 full-text table and reads them back joined with the color table,
 * so each returned record carries its color. Every read builds the same LEFT JOIN query and turns
 * rows into records through cursorToNote. Writes touch both tables: upsertNote writes the note row
 * and then its metadata, and deleteNote removes the metadata before the note row. upsertSyncNote
 * converts a sync-side note into the same record type and goes through upsertNote. SQL errors are
 * logged and recorded to Crashlytics, then returned as null or false instead of being thrown.
 */
package app.notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.List;

import app.content.Note;
import app.database.TableSchema;
import app.model.Attachment;
import app.telemetry.CrashLog;
import dbutil.ContentValuesBuilder;
import dbutil.CursorUtils;

/** SQLite database table for notes. */
public class NotesTable extends TableSchema {

	/**
	 * This metadata table is used both in the read join and in every write and delete, so the two
	 * tables stay keyed by the same note ID.
	 */
	private final NotesMetadataTable metadataTable;

	public NotesTable(NotesMetadataTable metadataTable) {
		this.metadataTable = metadataTable;
	}

	public static Attachment cursorToNote(Cursor cursor) {
		// A row without a noteId throws instead of yielding a record with no ID. The message
		// carries the row count, title, column index and column names to help locate the bad row.
		String id = CursorUtils.getString(cursor, "noteId", null);
		if (id == null) {
			throw new IllegalStateException("Note ID from cursor (count = " + cursor.getCount()
				+ ") is null, title = " + CursorUtils.getString(cursor, "title", "(unknown)")
				+ ", attempted column index = "
				+ cursor.getColumnIndex("noteId") + ", columns = "
				+ ImmutableList.copyOf(cursor.getColumnNames()));
		}
		// Missing columns fall back to defaults: empty strings for title, preview, search text and
		// color, and 0 for the times. A note counts as encrypted only when the column holds 1. A
		// note with no metadata row therefore gets the color "".
		return Attachment.newBuilder()
			.setNoteId(CursorUtils.getString(cursor, "noteId", null))
			.setFileName(CursorUtils.getString(cursor, "file", null))
			.setTitle(CursorUtils.getString(cursor, "title", ""))
			.setCreated(CursorUtils.getLong(cursor, "created", 0L))
			.setModifiedTime(CursorUtils.getLong(cursor, "lastModified", 0L))
			.setEncrypted(CursorUtils.getInt(cursor, "isEncrypted", 0) == 1)
			.setPreview(CursorUtils.getString(cursor, "preview", ""))
			.setSearchText(CursorUtils.getString(cursor, "searchContent", ""))
			.setColor(CursorUtils.getString(cursor, "noteColor", ""))
			.build();
	}

	private static List toNoteList(Cursor cursor) {
		ImmutableList.Builder builder = ImmutableList.builder();
		// This walks the cursor forward from its current position to the end. Closing the cursor
		// is left to the caller.
		while (cursor.moveToNext()) {
			Attachment noteEntity = cursorToNote(cursor);
			builder.add(noteEntity);
		}
		return builder.build();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public String getTableName() {
		return "Notes";
	}

	@Override
	public String getCreateSql() {
		// FTS3 makes searchContent queryable with MATCH. The color column is not part of this
		// table; it lives in the metadata table.
		return buildFtsCreateSql(getTableName());
	}

	private String buildFtsCreateSql(String tableName) {
		return "CREATE VIRTUAL TABLE " +
				tableName +
			" USING fts3 " +
				"(noteId TEXT," +
				"file TEXT," +
				"title TEXT," +
				"created DATETIME," +
				"lastModified DATETIME," +
				"isEncrypted INTEGER," +
				"preview TEXT," +
				"searchContent TEXT);";
	}

	private SQLiteQueryBuilder buildNotesQuery() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// A LEFT JOIN keeps notes that have no metadata row, and their color columns come back
		// null.
		qb.setTables(getTableName() + " LEFT JOIN " + metadataTable.getTableName() + " ON " +
			qualifyName("noteId") + " = " + metadataTable.qualifyName("metadataNoteId"));
		return qb;
	}

	/**
	 * Search for note entities whose search content matches the given {@code searchText} as a prefix.
	 * @param searchText a search term to match
	 * @return a list of note entities, or null if there was an error
	 */
	public List searchNotes(String searchText) {
		if (searchText.isEmpty()) {
			// An empty search term returns an empty list without touching the database.
			return ImmutableList.of();
		}
		SQLiteDatabase db = getReadableDb();
		SQLiteQueryBuilder qb = buildNotesQuery();
		String where = "searchContent MATCH ?";
		// The trailing "*" turns the term into an FTS prefix query. For example, "gro" becomes
		// "gro*" and matches both "grocery" and "group". Results come newest-modified first.
		String[] selectionArgs = new String[]{searchText + "*"};
		String sortOrder = "lastModified DESC";
		try {
			Cursor cursor = qb.query(db, null, where, selectionArgs, null, null, sortOrder);
			try {
				return toNoteList(cursor);
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			CrashLog.logWithThrowable("NotesTable", "Search notes SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
			return null;
		}
	}

	/**
	 * Fetches a NoteEntity by the object ID.
	 * @return a NoteEntity in the table with the provided object ID
	 */
	public Attachment getNote(String noteId) {
		SQLiteDatabase db = getReadableDb();
		SQLiteQueryBuilder qb = buildNotesQuery();
		String where = "noteId = ?";
		String[] selectionArgs = new String[] {noteId};
		try {
			Cursor cursor = qb.query(db, null, where, selectionArgs, null, null, null);
			List notes;
			try {
				notes = toNoteList(cursor);
			} finally {
				cursor.close();
			}
			// If several rows match, only the first is returned. Null means either no match or a
			// SQL error, and callers cannot tell the two apart.
			return (notes.size() > 0) ? (Attachment) notes.get(0) : null;
		} catch (SQLException e) {
			CrashLog.logWithThrowable("NotesTable", "Fetch SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
			return null;
		}
	}

	/**
	 * Fetches the oldest NoteEntity in the table, or null if no entities are left in the table.
	 * @return the oldest NoteEntity in the table
	 */
	public Attachment getOldestNote() {
		SQLiteDatabase db = getReadableDb();
		SQLiteQueryBuilder qb = buildNotesQuery();
		try {
			// Sorting by created ascending with a limit of "1" yields the earliest-created note.
			Cursor cursor = qb.query(db, null, null, null, null, null, "created ASC", "1");
			try {
				// The count is checked first, so an empty table returns null without reading from
				// the cursor.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursorToNote(cursor);
				}
				return null;
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			CrashLog.logWithThrowable("NotesTable", "Fetch SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
			return null;
		}
	}

	/**
	 * Insert or update {@code noteEntity} into the database.
	 * @returns false if there was an error
	 */
	public boolean upsertNote(Attachment noteEntity) {
		SQLiteDatabase db = getWritableDb();
		ContentValues cv = ContentValuesBuilder.create()
			.put("noteId", noteEntity.getNoteId())
			.put("file", noteEntity.getFileName())
			.put("title", noteEntity.getTitle())
			.put("created", noteEntity.getCreated())
			.put("lastModified", noteEntity.getModifiedTime())
			.put("isEncrypted", noteEntity.isEncrypted())
			.put("preview", noteEntity.getPreview())
			.put("searchContent", noteEntity.getSearchText())
			.build();
		String where = "noteId = ?";
		String[] whereArgs = new String[] {noteEntity.getNoteId()};
		try {
			// An FTS3 table enforces no uniqueness on noteId. Updating first and inserting only
			// when nothing matched is what keeps a single row per note ID.
			int rowsAffected = db.update(getTableName(), cv, where, whereArgs);
			if (rowsAffected == 0) {
				db.insertOrThrow(getTableName(), null, cv);
			}
			// The overall result is the metadata write's result. If that step fails, the note row
			// written just above stays in place and false is returned.
			return metadataTable.upsertMetadata(noteEntity);
		} catch (SQLException e) {
			CrashLog.logWithThrowable("NotesTable", "Upsert note SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
			return false;
		}
	}

	/**
	 * Delete NoteEntity with {@code noteId}.
	 * @returns true if change was successful, false otherwise
	 */
	public boolean deleteNote(String noteId) {
		SQLiteDatabase db = getWritableDb();
		String where = "noteId = ?";
		String[] whereArgs = new String[] {noteId};
		boolean success = false;
		try {
			// The metadata delete's boolean result is ignored. A note with no color row still
			// counts as deleted when its notes row goes.
			metadataTable.deleteMetadata(noteId);
			int rowAffected = db.delete(getTableName(), where, whereArgs);
			if (rowAffected > 0) {
				success = true;
			}
		} catch (SQLException e) {
			CrashLog.logWithThrowable("NotesTable", "Delete note SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
			return false;
		}
		return success;
	}

	public boolean upsertSyncNote(Note syncNote) {
		// The color is stored as getColor().name(), so it travels through the noteColor column as
		// that string.
		Attachment note = Attachment.newBuilder()
			.setNoteId(syncNote.getNoteId())
			.setFileName(syncNote.getFileName())
			.setTitle(syncNote.getTitle())
			.setCreated(syncNote.getCreated())
			.setModifiedTime(syncNote.getLastModified())
			.setEncrypted(syncNote.isEncrypted())
			.setPreview(syncNote.getPreview())
			.setSearchText(syncNote.getSearchText())
			.setColor(syncNote.getColor().name())
			.build();
		return upsertNote(note);
	}
}
