/*
 * Opens and versions the SQLite database that holds the notification table, taking its schema
 * statements from NotificationDao.
 */
package com.ralnoren.android.io.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnoren.android.io.db.tables.NotificationDao;
import com.ralnoren.android.util.Logger;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tv24_UK";
    private static final int DATABASE_VERSION = 3;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(NotificationDao.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the upgrade crosses its version, so 1 to 3 runs both ALTERs in order
        // and 2 to 3 runs only the second. New installs go through onCreate instead, whose
        // CREATE_TABLE already has both columns.
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL(NotificationDao.UPDATE_VERSION_2);
        }
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL(NotificationDao.UPDATE_VERSION_3);
        }
        Logger.v(String.format("Upgrading database from version %s to %s", oldVersion, newVersion));
    }

}
