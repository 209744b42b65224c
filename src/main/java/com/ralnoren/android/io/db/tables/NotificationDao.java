/*
 * Stores scheduled programme alerts in the notification table and reads, checks and deletes them.
 * A caller builds it with a Context, calls open to get a writable database through DbHelper, runs
 * its queries and then calls close. Saving, listing and both deletes check that the database is
 * open and only log a warning otherwise. Rows are keyed by the alert id, while a programme id
 * together with its start time in milliseconds identifies a broadcast for lookup and deletion.
 * CREATE_TABLE and the two ALTER statements are also used by DbHelper to build and migrate the
 * schema.
 */
package com.ralnoren.android.io.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoren.android.io.db.DbHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

public class NotificationDao {

    private static final String TABLE_NOTIFICATION = "notification";
    private static final String ID = "_id";
    private static final String BROADCAST_ID = "broadcast_id";
    private static final String CHANNEL_ID = "channel_id";
    private static final String CHANNEL_ICON_ID = "channel_icon_id";
    private static final String CHANNEL_NAME = "channel_name";
    private static final String PROGRAM_TITLE = "program_title";
    private static final String PROGRAM_TIME = "program_time";
    private static final String TYPE = "type";
    private static final String ALERT_TIME = "alert_time";
    private static final String PROGRAM_END_TIME = "program_end_time";
    private static final String PROGRAM_ID = "program_id";

    /**
     * Fresh installs get every column here. Any column added later also needs its own ALTER
     * statement and an upgrade step in DbHelper with a higher version.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION + " (" +
            ID + " INTEGER PRIMARY KEY, " +
            BROADCAST_ID + " INTEGER, " +
            CHANNEL_ID + " INTEGER, " +
            CHANNEL_ICON_ID + " INTEGER, " +
            CHANNEL_NAME + " TEXT, " +
            PROGRAM_TITLE + " TEXT," +
            PROGRAM_TIME + " INTEGER, " +
            TYPE + " INTEGER, " +
            ALERT_TIME + " INTEGER, " +
            PROGRAM_END_TIME + " INTEGER, " +
            PROGRAM_ID + " TEXT)";
    
    public static final String UPDATE_VERSION_2 = "ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + PROGRAM_END_TIME + " INTEGER";
    public static final String UPDATE_VERSION_3 = "ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + PROGRAM_ID + " TEXT";

    /**
     * Null until open is called. After close it stays set but reports not open, which the guards
     * below check.
     */
    private SQLiteDatabase database;
    private final DbHelper dbHelper;

    /**
     * Order matters: getAllNotifications reads cursor columns by position, so indexes 0 to 9 must
     * follow this array if it changes.
     */
    private final String[] allColumns = {
            ID, PROGRAM_ID, CHANNEL_ID, CHANNEL_ICON_ID, CHANNEL_NAME, PROGRAM_TITLE,
            PROGRAM_TIME, TYPE, ALERT_TIME, PROGRAM_END_TIME, BROADCAST_ID
    };

    public NotificationDao(Context context) {
        dbHelper = new DbHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void saveNotification(NotificationItem notification) {
        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before saving notifications.");
        } else if (notification == null) {
            Logger.w("You cannot save a null notification in database.");
        } else {
            ContentValues values = new ContentValues();
            // The alert id becomes the primary key, so saving an id that already exists does not
            // replace the stored row.
            values.put(ID, notification.alertId);
            values.put(PROGRAM_ID, notification.programId);
            values.put(CHANNEL_ID, notification.channelId);
            values.put(CHANNEL_ICON_ID, notification.channelIconId);
            values.put(CHANNEL_NAME, notification.channel);
            values.put(PROGRAM_TITLE, notification.title);
            values.put(PROGRAM_TIME, notification.timeOfProgramStart);
            values.put(TYPE, notification.type);
            values.put(ALERT_TIME, notification.timeOfAlert);
            values.put(PROGRAM_END_TIME, notification.timeOfProgramEnd);

            database.insert(TABLE_NOTIFICATION, null, values);
        }
    }

    /**
     * Returns rows ordered by programme start time ascending, or null when the database is not
     * open. If the query fails part way the error is only logged, so the list comes back empty or
     * partial.
     */
    public ArrayList<NotificationItem> getAllNotifications() {

        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before clearing past notifications.");
        } else {
            ArrayList<NotificationItem> result = new ArrayList<>();
            Cursor cursor = null;

            try {
                String orderBy = PROGRAM_TIME;
                cursor = database.query(TABLE_NOTIFICATION, allColumns, null, null, null, null, orderBy);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NotificationItem entry = new NotificationItem();

                    entry.alertId = cursor.getInt(0);
                    entry.programId = cursor.getString(1);
                    entry.channelId = cursor.getInt(2);
                    entry.channelIconId = cursor.getInt(3);
                    entry.channel = cursor.getString(4);
                    entry.title = cursor.getString(5);
                    entry.timeOfProgramStart = cursor.getLong(6);
                    entry.type = cursor.getInt(7);
                    entry.timeOfAlert = cursor.getLong(8);
                    entry.timeOfProgramEnd = cursor.getLong(9);

                    result.add(entry);
                    cursor.moveToNext();
                }
            } catch (Exception ex) {
                Logger.e("NotificationDao :: Error in getAllNotifications", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        }

        return null;
    }

    public boolean broadcastHasAlert(String programId, long startTime) {
        // The programme id is bound as an argument while the numeric start time is written into
        // the SQL, matching the key used by deleteNotification.
        String sql = "SELECT COUNT(*) FROM " + TABLE_NOTIFICATION + " WHERE " + PROGRAM_ID + " = ? AND " + PROGRAM_TIME + " = " + startTime;
        Cursor cursor = null;
        int count = 0;
        try {
            // There is no open check here: with a null database the call throws, the exception is
            // logged and the method answers false.
            cursor = database.rawQuery(sql, new String[]{String.valueOf(programId)});
            cursor.moveToFirst();

            count = cursor.getInt(0);
        } catch (Exception ex) {
            Logger.e("NotificationDao :: error broadcastHasAlert", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }


    public void clearPastProgrammes() {
        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before clearing past notifications.");

        } else {
            long timeNow = System.currentTimeMillis();
            // two hours ago
            long cutoffTime = timeNow - 2 * TimeHelper.HOUR_IN_MS;
            // Start times are compared in milliseconds since the epoch. A programme that started
            // three hours ago is removed and one that started an hour ago stays. Rows without a
            // start time are kept because NULL never compares less.
            String clearCondition = PROGRAM_TIME + " < " + cutoffTime;

            Logger.v("Deleting notifications. Clear condition = " + clearCondition);

            database.delete(TABLE_NOTIFICATION, clearCondition, null);
        }
    }

    public void deleteNotification(String id, long startTime) {
        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before deleting notifications.");
        } else {
            // Removes every row for that programme and start time whatever its alert id, so
            // several alerts for one broadcast go together.
            String clearCondition = PROGRAM_ID + " = ? AND " + PROGRAM_TIME + " = " + startTime;

            Logger.v("Deleting notifications. Clear condition = " + clearCondition);

            database.delete(TABLE_NOTIFICATION, clearCondition, new String[]{String.valueOf(id)});
        }
    }
}
