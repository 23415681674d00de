/*
 * Tracks the notes most recently touched, storing one timestamp row per note ID and capping the
 * table at ten entries. touchRecentNote stamps a note with the current time, updating an existing
 * row or inserting a new one, and then prunes. Pruning finds the tenth-newest row and deletes rows
 * older than it. removeRecentNote drops a single entry. SQL errors are logged and recorded to
 * Crashlytics, never thrown.
 */
package app.notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import app.util.TimeUtils;

import app.database.TableSchema;
import app.telemetry.CrashLog;
import dbutil.CursorUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** SQLite database table for recent notes. */
public class RecentNotesTable extends TableSchema {

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public String getTableName() {
		return "RecentNotes";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE " + getTableName() + " (noteId TEXT PRIMARY KEY," +
			"lastUpdated DATETIME)";
	}

	public void touchRecentNote(String noteId) {
		SQLiteDatabase db = getWritableDb();
		ContentValues cv = new ContentValues();
		cv.put("lastUpdated", TimeUtils.now());
		cv.put("noteId", noteId);
		String where = "noteId = ?";
		String[] whereArgs = new String[] {noteId};
		try {
			int rowsAffected = db.update(getTableName(), cv, where, whereArgs);
			if (rowsAffected == 0) {
				db.insertOrThrow(getTableName(), null, cv);
			}
			// Pruning runs only after the update or insert succeeds; an exception skips it.
			pruneRecentNotes();
		} catch (SQLException e) {
			CrashLog.logWithThrowable("RecentNotesTable", "Update recent notes exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public void removeRecentNote(String noteId) {
		SQLiteDatabase db = getWritableDb();
		String where = "noteId = ?";
		String[] whereArgs = new String[] {noteId};
		try {
			db.delete(getTableName(), where, whereArgs);
		} catch (SQLException e) {
			CrashLog.logWithThrowable("RecentNotesTable", "Delete note SQL exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/** Keeps only the most recently updated notes. */
	private void pruneRecentNotes() {
		final int maxNotes = 10;
		SQLiteDatabase db = getWritableDb();
		SQLiteQueryBuilder qb = createQueryBuilder();
		try {
			// Rows are ordered newest first with a limit of ten. The last row of this cursor is
			// the tenth-newest, or the oldest row when there are fewer than ten.
			Cursor cursor = qb.query(db, null, null, null, null, null, "lastUpdated DESC",
				String.valueOf(maxNotes));
			// An empty table leaves nothing to prune.
			if (!cursor.moveToLast()) {
				cursor.close();
				return;
			}
			// The cutoff's timestamp and ID are read before the cursor is closed, because the
			// delete below needs both.
			String timestamp = String.valueOf(CursorUtils.getLong(cursor, "lastUpdated", 0));
			String id = CursorUtils.getString(cursor, "noteId", null);
			cursor.close();
			if (id == null) {
				return;
			}
			// This removes rows older than the cutoff and any other row with exactly the cutoff's
			// timestamp. For example, with 12 rows and the tenth-newest at time T, the two rows
			// older than T are deleted.
			String where = "lastUpdated < ? OR " +
				"(lastUpdated = ? AND noteId != ?)";
			String[] whereArgs = new String[] {timestamp, timestamp, id};
			db.delete(getTableName(), where, whereArgs);
		} catch (SQLException e) {
			CrashLog.logWithThrowable("RecentNotesTable", "Prune recent notes exception:", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
}
