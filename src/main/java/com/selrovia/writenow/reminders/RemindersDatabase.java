/*
 * Stores reminders in an SQLite table named Reminders, inside the app's reminders directory, with
 * one row per note id. The constructor registers the single ReminderTable and then opens the
 * database, so the table is usable as soon as construction returns. ReminderTable writes Reminder
 * objects as rows, with the options as JSON, and reads them back through the shared
 * ReminderMapper. Its queries cover lookup by note, reminders due up to a time, and the next
 * reminder after a time, and every query closes its cursor whether mapping succeeds or throws.
 */
package com.selrovia.writenow.reminders;

import dbutil.ContentValuesBuilder;
import dbutil.CursorUtils;

import kotlin.io.CloseableKt;

import android.content.Context;
import android.database.Cursor;

import app.database.DatabaseManager;
import app.database.DbTable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.selrovia.writenow.data.AppStoragePaths;
import com.google.common.collect.ImmutableList;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

public final class RemindersDatabase extends DatabaseManager {

    /**
     * One stateless mapper, shared by every query of the table.
     */
    private static final ReminderMapper CURSOR_MAPPER = new ReminderMapper(null);
    private final ReminderTable table;

    public RemindersDatabase(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.table = new ReminderTable();
        // registerTable runs before open(), so the table is already registered when the database
        // opens.
        registerTable(table);
        open();
    }

    public final ReminderTable getTable() {
        return table;
    }

    @Override
    protected int getVersion() {
        // Paired with the empty onUpgrade and onDowngrade in ReminderTable, which do no schema
        // work.
        return 1;
    }

    @Override
    protected File getDatabaseFile() {
        return new File(AppStoragePaths.getInternalFile(getContext(), "reminders"), "reminders.db");
    }

    public static final ReminderMapper getCursorMapper() {
        return CURSOR_MAPPER;
    }

    private static final class ReminderMapper {
        private ReminderMapper() {
        }

        public /* synthetic */ ReminderMapper(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public static final /* synthetic */ Reminder read(ReminderMapper reminderMapper, Cursor cursor) {
            return reminderMapper.readReminder(cursor);
        }

        /**
         * Reads by column name. A null noteId raises IllegalStateException, because a reminder is
         * keyed by it. A null options value is passed on as an empty string, because fromStorage
         * rejects null, and a missing deliveryTime takes the 0 default passed here.
         */
        private final Reminder readReminder(Cursor cursor) {
            Reminder.Factory companion = Reminder.FACTORY;
            String noteId = CursorUtils.getString(cursor, "noteId", null);
            if (noteId != null) {
                long deliveryTime = CursorUtils.getLong(cursor, "deliveryTime", 0L);
                String optionsJson = CursorUtils.getString(cursor, RemindersDatabase.ReminderTable.COLUMN_OPTIONS, null);
                if (optionsJson == null) {
                    optionsJson = "";
                }
                return companion.fromStorage(noteId, deliveryTime, optionsJson);
            }
            throw new IllegalStateException("Required value was null.");
        }
    }

    public final class ReminderTable extends DbTable {
        private static final String COLUMN_NOTE_ID = "noteId";
        private static final String COLUMN_DELIVERY_TIME = "deliveryTime";
        private static final String COLUMN_OPTIONS = "options";

        @Override
        public String getTableName() {
            return "Reminders";
        }

        @Override
        public String getCreateSql() {
            // noteId is the primary key, so each note holds at most one reminder row. deliveryTime
            // holds the long from Reminder, and options holds the JSON text.
            return "CREATE TABLE " + getTableName() + " ("
                    + "noteId TEXT PRIMARY KEY,"
                    + "deliveryTime DATETIME,"
                    + "options TEXT"
                    + ")";
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }

        public boolean insert(Reminder params) {
            Intrinsics.checkNotNullParameter(params, "params");
            // Returns false only when insert reports -1. The conflict argument 5 decides what
            // happens when the note already has a row.
            long rc = getWritableDb().insert(getTableName(), android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE,
                    ContentValuesBuilder.create()
                            .put(COLUMN_NOTE_ID, params.getNoteId())
                            .put(COLUMN_DELIVERY_TIME, params.getDeliveryTime())
                            .put(COLUMN_OPTIONS, params.optionsToJson())
                            .build());
            return rc != -1;
        }

        public Reminder findByNoteId(String noteId) {
            Intrinsics.checkNotNullParameter(noteId, "noteId");
            // With noteId as the primary key at most one row can match, so the ordering and limit
            // do not change the result.
            Cursor cursor = newQueryBuilder().query(
                    getReadableDb(),
                    null,
                    "noteId = ?",
                    new String[] { noteId },
                    null,
                    null,
                    "deliveryTime ASC",
                    "1");
            Reminder reminder;
            try {
                // Null when no row matches. The cursor is closed through closeFinally on both the
                // normal and the exception path, and the original exception is rethrown.
                reminder = cursor.moveToFirst()
                        ? CURSOR_MAPPER.readReminder(cursor)
                        : null;
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            CloseableKt.closeFinally(cursor, null);
            return reminder;
        }

        public List<Reminder> getAll() {
            return queryReminders(null, null);
        }

        public List<Reminder> getDueBefore(long deliveryTime) {
            // Inclusive bound: a reminder whose deliveryTime equals the argument counts as due.
            // deleteDueBefore uses the same rule, so for the same time both calls select the same
            // rows.
            return queryReminders(COLUMN_DELIVERY_TIME + " <= ?", new String[] { String.valueOf(deliveryTime) });
        }

        public Reminder getNextAfter(long deliveryTime) {
            // Finds the earliest reminder strictly later than the argument. For example, with rows
            // at 100, 200 and 300, an argument of 200 returns the 300 row, and an argument of 300
            // returns null.
            Cursor cursor = newQueryBuilder().query(
                    getReadableDb(),
                    null,
                    "deliveryTime > ?",
                    new String[] { String.valueOf(deliveryTime) },
                    null,
                    null,
                    "deliveryTime ASC",
                    "1");
            Reminder reminder;
            try {
                reminder = cursor.moveToFirst()
                        ? CURSOR_MAPPER.readReminder(cursor)
                        : null;
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            CloseableKt.closeFinally(cursor, null);
            return reminder;
        }

        public int deleteDueBefore(long deliveryTime) {
            // Returns how many rows were removed, which is 0 when nothing was due.
            return getWritableDb().delete(getTableName(), "deliveryTime <= ?", new String[] { String.valueOf(deliveryTime) });
        }

        public boolean deleteByNoteId(String noteId) {
            Intrinsics.checkNotNullParameter(noteId, "noteId");
            // True if the note had a row. Because noteId is the key, at most one row is deleted.
            return getWritableDb().delete(getTableName(), "noteId = ?", new String[] { noteId }) > 0;
        }

        /**
         * A null selection, as getAll passes, matches every row. No order is given, so list order
         * follows SQLite. The result is an ImmutableList, empty when nothing matches, and the
         * cursor is closed even if mapping a row throws.
         */
        private List queryReminders(String selection, String[] selectionArgs) {
            List reminders;
            Cursor cursor = newQueryBuilder().query(
                    getReadableDb(),
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);
            ImmutableList.Builder builder = ImmutableList.builder();
            Intrinsics.checkNotNullExpressionValue(builder, "builder(...)");
            try {
                while (cursor.moveToNext()) {
                    builder.add(CURSOR_MAPPER.readReminder(cursor));
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            CloseableKt.closeFinally(cursor, null);
            reminders = builder.build();
            Intrinsics.checkNotNullExpressionValue(reminders, "build(...)");
            return reminders;
        }
    }
}
