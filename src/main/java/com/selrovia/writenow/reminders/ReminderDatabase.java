/*
 * Stores one reminder per note in a SQLite table and reads rows back as Reminder objects. The
 * constructor registers RemindersTable and then opens the database, so the table is usable once
 * construction returns. Each query in RemindersTable runs a cursor and turns rows into Reminder
 * objects through the one shared ReminderMapper. The cursor is closed even when mapping throws.
 * Writers insert rows keyed by noteId and delete them either by note or by delivery time; readers
 * pick the due reminders or the next upcoming one.
 */
package com.selrovia.writenow.reminders;

import android.content.Context;
import android.database.Cursor;

import com.selrovia.writenow.data.AppStoragePaths;
import com.google.common.collect.ImmutableList;

import app.database.DatabaseManager;
import app.database.TableSchema;

import dbutil.ContentValuesBuilder;
import dbutil.CursorUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ReminderDatabase extends DatabaseManager {
    private final RemindersTable table;

    /**
     * A single stateless mapper instance, shared by every query in this class.
     */
    private static final ReminderMapper mapper = new ReminderMapper(null);

    public static final ReminderMapper getMapper() {
        return mapper;
    }

    @Override
    protected int getVersion() {
        return 1;
    }

    @Override
    protected File getDatabaseFile() {
        // The database file is reminders.db, placed under the internal location that
        // AppStoragePaths gives for "reminders".
        return new File(AppStoragePaths.getInternalFile(getContext(), "reminders"), "reminders.db");
    }

    public final RemindersTable getTable() {
        return this.table;
    }

    public ReminderDatabase(Context context) {
        super(context);
        this.table = new RemindersTable();
        // The table is registered before open() so the manager already holds its schema when the
        // database is opened.
        addTableSchema(this.table);
        open();
    }

    public final class RemindersTable extends TableSchema {
        public final boolean insertReminder(Reminder params) {
            Intrinsics.checkNotNullParameter(params, "params");
            // The row's columns come straight from the Reminder: noteId, deliveryTime as a long,
            // and the options JSON string.
            long insert = getWritableDb().insert((String) getTableName(), 5, ((ContentValuesBuilder) ((ContentValuesBuilder) ((ContentValuesBuilder) ContentValuesBuilder.builder().putString("noteId", params.getNoteId()))
                    .putLong("deliveryTime", params.getDeliveryTime()))
                    .putString("options", params.getOptionsJson()))
                    .build());
            // Reports success unless the insert returned the -1 failure value.
            return insert != -1;
        }

        public final Reminder findByNoteId(String noteId) {
            Intrinsics.checkNotNullParameter(noteId, "noteId");
            // noteId is the primary key, so at most one row can match; the ordering and limit of
            // one only fix which row is read first.
            Cursor query = getReadableDb().query(
                    getQueryTable(),
                    null,
                    "noteId = ?",
                    new String[] { noteId }, null, null,
                    "deliveryTime ASC",
                    "1");
            Throwable failure = null;
            try {
                if (query.moveToFirst()) {
                    Intrinsics.checkNotNullExpressionValue(query, "it");
                    // The cursor is still open here; the finally block closes it after the
                    // Reminder is built.
                    return ReminderMapper.map(ReminderDatabase.getMapper(), query);
                }
                Unit unit = Unit.INSTANCE;
                return null;
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                // If the body threw, closeFinally gets that failure so a second error from close
                // does not replace it.
                CloseableKt.closeFinally(query, failure);
            }
        }

        public final List listAll() {
            return queryReminders(null, (String[])null);
        }

        public final List listDue(long maxTime) {
            // The bound is inclusive: with maxTime 500, a reminder at 500 is returned, and one at
            // 501 is not.
            return queryReminders("deliveryTime <= ?", new String[] {String.valueOf(maxTime)});
        }

        /**
         * Returns the earliest reminder strictly later than minTime, or null if none exists; with
         * reminders at 100 and 200 and minTime 100, the result is the one at 200.
         */
        public final Reminder findNextAfter(long minTime) {
            Cursor query = getReadableDb().query(getQueryTable(), null, "deliveryTime > ?",
                new String[] { String.valueOf(minTime) },null, null,
                "deliveryTime ASC",
                    "1"
            );
            Throwable failure = null;
            try {
                if (query.moveToFirst()) {
                    Intrinsics.checkNotNullExpressionValue(query, "it");
                    return ReminderMapper.map(ReminderDatabase.getMapper(), query);
                }
                Unit unit = Unit.INSTANCE;
                return null;
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(query, failure);
            }
        }

        public final int deleteDueBefore(long maxTime) {
            // Deletes with the same inclusive test as listDue and returns the count of deleted
            // rows, which is 0 when nothing was due.
            return getWritableDb().delete(getTableName(),
                "deliveryTime <= ?",
                    new String[] { String.valueOf(maxTime) });
        }

        public final boolean deleteByNoteId(String noteId) {
            Intrinsics.checkNotNullParameter(noteId, "noteId");
            int rows = getWritableDb().delete(getTableName(), "noteId = ?", new String[] { noteId });
            // True when at least one row was removed; a missing note gives false rather than an
            // error.
            return rows > 0;
        }
        

        @Override
        public String getCreateSql() {
            // deliveryTime is declared DATETIME, but rows are written with putLong, so it holds
            // numeric times that compare as numbers.
            return "CREATE TABLE " + getTableName() + " (" + "noteId TEXT PRIMARY KEY," + "deliveryTime DATETIME," + "options TEXT)";
        }

        @Override
        public String getTableName() {
            return "Reminders";
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private List queryReminders(String where, String[] whereArgs) {
            // A null where selects every row; no ordering is requested, so the rows come back in
            // whatever order the database returns.
            Cursor query = getReadableDb().query(getQueryTable(), null, where, whereArgs, null, null, null);
            
            ImmutableList.Builder<Reminder> deliverableReminders = ImmutableList.builder();
            Intrinsics.checkNotNullExpressionValue(deliverableReminders, "builder()");

            Throwable failure = null;
            try {
                Cursor cursor = query;

                // An empty result leaves the builder empty, so the caller gets an empty immutable
                // list, not null.
                while(cursor.moveToNext()) {
                    ReminderDatabase.ReminderMapper mapper = ReminderDatabase.getMapper();
                    Intrinsics.checkNotNullExpressionValue(cursor, "it");
                    // A row with a null noteId makes fromCursor throw; that exception leaves this
                    // method after the cursor is closed.
                    Reminder reminder = mapper.fromCursor(cursor);

                    deliverableReminders.add(reminder);
                }
                Unit unit = Unit.INSTANCE;
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(query, failure);
            }

            
            ImmutableList<Reminder> reminders = deliverableReminders.build();
            Intrinsics.checkNotNullExpressionValue(reminders, "deliverableReminders.build()");
            return reminders;
        }

        public RemindersTable() {

        }
    }

    private static final class ReminderMapper {
        private final Reminder fromCursor(Cursor cursor) {
            Reminder.ReminderFactory factory = Reminder.factory;
            String noteId = CursorUtils.getString(cursor, "noteId", null);
            // noteId is required, since the rest of the code keys every reminder by it.
            if (noteId == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            long deliveryTime = CursorUtils.getLong(cursor, "deliveryTime", 0L);
            // A null options value is turned into an empty string, so restore never gets null
            // options.
            String options = CursorUtils.getString(cursor, "options", null);

            if (options == null) {
                options = "";
            }

            return factory.restore(noteId, deliveryTime, options);
        }

        public static final Reminder map(ReminderMapper mapper, Cursor cursor) { return mapper.fromCursor(cursor); }

        private ReminderMapper() {

        }

        /**
         * The shared instance is built through this constructor with a null marker; it simply
         * calls the private constructor.
         */
        public ReminderMapper(DefaultConstructorMarker marker) {
            this();
        }
    }
}
