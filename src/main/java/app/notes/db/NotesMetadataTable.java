/*
 * Keeps one color string per note ID in its own table, so notes can be read with their color
 * through a join and the color can be written or cleared on its own. Writes try an update first
 * and insert only when no row matched, while deletes report whether a row went away. SQL errors
 * are logged, recorded to Crashlytics and returned as false rather than thrown.
 */
package app.notes.db;

import android.content.ContentValues;
import android.database.SQLException;

import io.requery.android.database.sqlite.SQLiteDatabase;

import app.database.TableSchema;
import app.model.Attachment;
import dbutil.ContentValuesBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.telemetry.CrashLog;

public final class NotesMetadataTable extends TableSchema {

	public static final Companion Companion = new Companion();

	@Override
	public String getTableName() {
		return "NotesMetadata";
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is created only when upgrading from a version below 2, and only when a
		// database was passed in.
		if (oldVersion < 2 && db != null) {
			db.execSQL(getCreateSql());
		}
	}

	@Override
	public String getCreateSql() {
		// metadataNoteId is the primary key, so each note has at most one color row.
		return "CREATE TABLE " + getTableName() + " (metadataNoteId TEXT PRIMARY KEY, noteColor TEXT);";
	}

	/**
	 * Delete the metadata of the note with {@code noteId}.
	 * @returns true if a row was deleted, false otherwise
	 */
	public final boolean deleteMetadata(String noteId) {
		SQLiteDatabase db = getWritableDb();
		boolean success = false;
		try {
			String table = getTableName();
			String where = "metadataNoteId = ?";
			String[] whereArgs = new String[]{noteId};
			int rowAffected = db.delete(table, where, whereArgs);
			// Deleting a note that has no metadata row affects zero rows and so returns false.
			if (rowAffected > 0) {
				success = true;
			}
		} catch (SQLException e) {
			CrashLog.logWithThrowable("NotesMetadataTable", "Delete note metadata SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return success;
	}

	/**
	 * Insert or update the color metadata of {@code noteEntity}.
	 * @returns false if there was an error
	 */
	public final boolean upsertMetadata(Attachment noteEntity) {
		SQLiteDatabase db = getWritableDb();
		ContentValues cv = ContentValuesBuilder.create()
			.put("metadataNoteId", noteEntity.getNoteId())
			.put("noteColor", noteEntity.getColor())
			.build();
		boolean success = false;
		try {
			// The update matches on the note ID. Only when it changes zero rows does insertOrThrow
			// add the row, and a failing insert raises SQLException into the catch below.
			int rowsAffected = db.update(getTableName(), cv, "metadataNoteId = ?", new String[]{noteEntity.getNoteId()});
			if (rowsAffected == 0) {
				db.insertOrThrow(getTableName(), null, cv);
			}
			// This is reached only after the update, and the insert if one was needed, both
			// succeed.
			success = true;
		} catch (SQLException e) {
			CrashLog.logWithThrowable("NotesMetadataTable", "Upsert note metadata SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return success;
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
