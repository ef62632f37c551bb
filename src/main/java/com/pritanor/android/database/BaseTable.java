/*
 * Base of the library's tables. It keeps the DatabaseHelper and runs raw SQL through the helper's
 * getDatabase, so queries work even while the helper is still creating or upgrading the file.
 */
package com.pritanor.android.database;

import android.database.Cursor;

/** A table of the library's database; DatabaseHelper creates and upgrades it. */
public abstract class BaseTable {

    private final DatabaseHelper helper;

    public BaseTable(DatabaseHelper helper) {
        this.helper = helper;
    }

    public abstract void onUpgrade(int oldVersion, int newVersion);

    protected Cursor rawQuery(String sql, String[] args) {
        return helper.getDatabase().rawQuery(sql, args);
    }
}
