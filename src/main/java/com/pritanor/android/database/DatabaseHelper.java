/*
 * Opens the library's SQLite file and builds its two tables: the notification table through
 * NotificationTable, and pendingEvent from EventTracker's statement. While onCreate or onUpgrade
 * runs, building holds the database that SQLiteOpenHelper passed in, and getDatabase returns it.
 * That way the table code and insert, update and delete all work on that one connection; outside
 * those callbacks they go through getWritableDatabase.
 */
package com.pritanor.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritanor.android.event.EventTracker;

/** The library's database, at version 3: the notification store and the pending events. */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String databaseName = "pritanor.db";
    private static final int databaseVersion = 3;

    /** The database that onCreate or onUpgrade is building, while they run. */
    private SQLiteDatabase building;

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Must be set before any table code runs. Calling getWritableDatabase from inside onCreate
        // would re-enter the open in progress, which SQLiteOpenHelper rejects as recursive.
        building = db;
        new NotificationTable(this).createTable();
        db.execSQL(EventTracker.CREATE_TABLE);
        building = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        building = db;
        new NotificationTable(this).onUpgrade(oldVersion, newVersion);
        // Runs on every upgrade: IF NOT EXISTS adds pendingEvent to an older file that lacks it,
        // and does nothing when the table is already there.
        db.execSQL(EventTracker.CREATE_TABLE);
        building = null;
    }

    public SQLiteDatabase getDatabase() {
        return building != null ? building : getWritableDatabase();
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }
}
