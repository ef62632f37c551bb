/*
 * Keeps push-notification records in one SQLite table keyed by tr_id, with every read and write
 * going through a DatabaseHelper. createTable must run before the other methods on a fresh
 * database, and onUpgrade adds the columns that older schemas lack, so the CREATE statement, the
 * ALTER statements and the column-name fields must stay in step. The insert methods write a row
 * with the raw payload and its numeric source; the update methods later change its flags, notif_id
 * and schedule status, often across every row sharing a collapse key. The read methods rebuild
 * NotificationData by passing each stored payload and source to PayloadParser and then attaching
 * the stored notif_id. Nearly every method catches its own exceptions and returns a neutral value
 * (false, 0 or null) instead of throwing, so callers must treat those values as "not found or
 * failed".
 */
package com.pritanor.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.pritanor.android.logger.AppLogger;
import com.pritanor.android.notification.NotificationEntry;
import com.pritanor.android.notification.PayloadParser;
import com.pritanor.android.notification.model.NotificationData;
import com.pritanor.android.utils.DateUtils;
import com.pritanor.android.utils.trid.TridParser;

import java.util.ArrayList;

/**
 * Extends BaseTable, which also receives the helper; the unqualified rawQuery call in
 * getNotifIdByTrid is inherited from it, since no such method is declared here.
 */
public final class NotificationTable
        extends BaseTable {
    
    /**
     * Kept alongside the copy passed to super because every method here calls
     * helper.getDatabase(), which may return null, and each method then skips its query and falls
     * through to its default result.
     */
    private final DatabaseHelper helper;
    private final String tag = NotificationTable.class.getSimpleName();
    
    /**
     * Column names used both in the CREATE statement and in every query; renaming one here without
     * migrating existing tables would make queries refer to columns that older databases do not
     * have.
     */
    private final String trIdColumn = "tr_id";
    private final String payloadColumn = "payload";
    private final String sourceColumn = "source";
    private final String isDisplayedOnTrayColumn = "isDisplayedOnTray";
    private final String timeColumn = "time";
    private final String notifIdColumn = "notif_id";
    private final String scheduledDateColumn = "scheduled_date";
    private final String scheduleStatusColumn = "schedule_status";
    private final String ttlColumn = "ttl";
    private final String collapseColumn = "collapse";
    private final String publishedDateColumn = "published_date";
    /**
     * Only table this class touches; isDismissed and isClicked are spelled out as literals in the
     * CREATE statement and in isNotificationClicked rather than through fields.
     */
    private final String tableName = "pushNotification";
    
    public NotificationTable(DatabaseHelper helper) {
        super(helper);
        this.helper = helper;
    }
    
    /**
     * Builds but does not run the CREATE statement, returning null when the helper has no open
     * database so createTable can skip execution instead of failing.
     */
    private final SQLiteStatement buildCreateTableStatement() {
        AppLogger.instance.debug(tag, "getNotificationTableCreateStatement");
        
        SQLiteDatabase sqLiteDatabase = helper.getDatabase();
        if (sqLiteDatabase != null) {
            // IF NOT EXISTS makes repeated calls harmless on an existing table; tr_id is TEXT
            // PRIMARY KEY, so the table still has the implicit rowid read by getRowIdByTrid, and
            // the two LONG columns hold epoch milliseconds written by the insert methods.
            return sqLiteDatabase.compileStatement(
                    "CREATE TABLE IF NOT EXISTS " + tableName + " ( "
                            + trIdColumn + " TEXT PRIMARY KEY, "
                            + payloadColumn + " TEXT NOT NULL, "
                            + sourceColumn + " TEXT NOT NULL, "
                            + "isDismissed INTEGER NOT NULL DEFAULT 0, "
                            + "isClicked INTEGER NOT NULL DEFAULT 0, "
                            + isDisplayedOnTrayColumn + " INTEGER NOT NULL DEFAULT 0, "
                            + timeColumn + " LONG NOT NULL, "
                            + notifIdColumn + " INTEGER NOT NULL DEFAULT 0, "
                            + scheduledDateColumn + " TEXT, "
                            + scheduleStatusColumn + " TEXT,"
                            + ttlColumn + " TEXT, "
                            + collapseColumn + " TEXT, "
                            + publishedDateColumn + " LONG  ) ");
        } else {
            return null;
        }
        
    }
    
    /**
     * Compiles, executes and closes the statement in that order; when no database is available
     * nothing happens and no error is reported.
     */
    public void createTable() {
        SQLiteStatement statement = buildCreateTableStatement();
        if (statement != null) {
            statement.execute();
            statement.close();
        }
    }
    
    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        AppLogger.instance.debug(tag, "upgradeTable");
        
        if (oldVersion < 2) {
            // All three ALTERs share one try, so if one fails (for example because the column
            // already exists) the ones after it in this block are not attempted, while the
            // version-3 block below still runs.
            try {
                SQLiteStatement statement1 = null;
                SQLiteDatabase sqLiteDatabase = helper.getDatabase();
                if (sqLiteDatabase != null) {
                    statement1 = sqLiteDatabase
                            .compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + scheduledDateColumn + " TEXT;");
                }
                if (statement1 != null) {
                    statement1.execute();
                    statement1.close();
                }
                
                SQLiteStatement statement2 = null;
                // The database is fetched again before each statement, and each statement is
                // compiled only when it is non-null, so a missing database silently skips that
                // column.
                sqLiteDatabase = helper.getDatabase();
                if (sqLiteDatabase != null) {
                    statement2 = sqLiteDatabase
                            .compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + scheduleStatusColumn + " TEXT;");
                }
                if (statement2 != null) {
                    statement2.execute();
                    statement2.close();
                }
                
                SQLiteStatement statement3 = null;
                sqLiteDatabase = helper.getDatabase();
                if (sqLiteDatabase != null) {
                    statement3 = sqLiteDatabase
                            .compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + ttlColumn + " TEXT;");
                }
                if (statement3 != null) {
                    statement3.execute();
                    statement3.close();
                }
            } catch (Exception e) {
                AppLogger.instance.error(tag, String.valueOf(e.getMessage()));
                AppLogger.instance.debug(tag, "upgradeTable older version < 2 exception " + e.getMessage());
            }
        }
        
        if (oldVersion < 3) {
            // Adds collapse and published_date, which the collapse-key queries and getUpdatedPNs
            // depend on; a failure here is logged and the upgrade continues without them.
            try {
                SQLiteStatement statement1 = null;
                SQLiteDatabase sqLiteDatabase = helper.getDatabase();
                if (sqLiteDatabase != null) {
                    statement1 = sqLiteDatabase
                            .compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + collapseColumn + " TEXT;");
                }
                if (statement1 != null) {
                    statement1.execute();
                    statement1.close();
                }
                
                SQLiteStatement statement2 = null;
                sqLiteDatabase = helper.getDatabase();
                if (sqLiteDatabase != null) {
                    statement2 = sqLiteDatabase
                            .compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + publishedDateColumn + " LONG;");
                }
                if (statement2 != null) {
                    statement2.execute();
                    statement2.close();
                }
            } catch (Exception e) {
                AppLogger.instance.error(tag, String.valueOf(e.getMessage()));
            }
        }
        
    }
    
    /**
     * Removes every row whose insert time is at or before the cutoff, which is compared against
     * System.currentTimeMillis values, so a cutoff of 1000 deletes a row stored at 1000 and keeps
     * one stored at 1001.
     */
    public final void deleteNotificationsOlderThan(long olderThan) {
        AppLogger.instance.debug(tag, "deleteNotifications()");
        try {
            // The cutoff is bound as a string argument, and the result is the number of rows
            // deleted according to helper.delete.
            int result = helper.delete(tableName, " "
                    + timeColumn
                    + " <= ? ", new String[]{
                    String.valueOf(olderThan)});
            AppLogger.instance.debug(tag, "deleteNotifications() result " + result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores a notification that carries no schedule data: time is taken at call time,
     * isDisplayedOnTray is set to 1, and the three schedule fields are set to empty strings rather
     * than left null.
     */
    public final void insertNotification(String trid, String payload, int source) {
        try {
            AppLogger.instance.debug(tag, "insertNotification()");
            ContentValues values = new ContentValues();
            values.put(trIdColumn, trid);
            values.put(payloadColumn, payload);
            values.put(sourceColumn, source);
            values.put(timeColumn, System.currentTimeMillis());
            values.put(isDisplayedOnTrayColumn, 1);
            values.put(scheduledDateColumn, "");
            values.put(scheduleStatusColumn, "");
            values.put(ttlColumn, "");
            // tr_id is the primary key, so a second insert with the same trid cannot create a
            // second row; any exception is caught and printed, and the caller is not told.
            long result = helper.insert(tableName, null, values);
            AppLogger.instance.debug(tag, "insertNotification() result " + result);
            AppLogger.instance.info("SMTNotificationTable", "Value: " + result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same row layout as insertNotification but fills scheduling, ttl, collapse key, published
     * date and notif_id from the parsed data; a null data object throws inside the try and nothing
     * is inserted.
     */
    public final void insertNotificationWithData(String trid, String payload, int source, NotificationData smtNotificationData) {
        AppLogger.instance.debug(tag, "insertNotification()");
        try {
            ContentValues values = new ContentValues();
            values.put(trIdColumn, trid);
            values.put(payloadColumn, payload);
            values.put(sourceColumn, source);
            values.put(timeColumn, System.currentTimeMillis());
            values.put(isDisplayedOnTrayColumn, 1);
            values.put(scheduledDateColumn, smtNotificationData.getScheduledDate());
            values.put(scheduleStatusColumn, smtNotificationData.getScheduleStatus());
            values.put(ttlColumn, smtNotificationData.getTtl());
            values.put(collapseColumn, smtNotificationData.getCollapseKey());
            // published_date is stored as milliseconds from DateUtils so getUpdatedPNs can order
            // groups by it numerically.
            values.put(publishedDateColumn, DateUtils.instance.parseToMillis(smtNotificationData.getPublishedDate()));
            values.put(notifIdColumn, smtNotificationData.getNotifId());
            long result = helper.insert(tableName, null, values);
            AppLogger.instance.debug(tag, "insertNotification() 182 result " + result);
            AppLogger.instance.verbose("ROW INSERTED ", String.valueOf(result));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Changes schedule_status for one trid and writes the given scheduledDate into both
     * scheduled_date and ttl; rows with other trids are untouched.
     */
    public final void updateSchedulePNDateAndTtl(String trid, String scheduledDate, String scheduledPNStatus) {
        try {
            ContentValues values = new ContentValues();
            values.put(scheduledDateColumn, scheduledDate);
            values.put(scheduleStatusColumn, scheduledPNStatus);
            values.put(ttlColumn, scheduledDate);
            
            int result = helper.update(tableName, values, trIdColumn + " = ?", new String[]{trid});
            AppLogger.instance.debug(tag, "updateSchedulePNDateAndTTL() result " + result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes 1 for true and 0 for false into whichever column the caller names, so the name must
     * be one of the INTEGER flag columns such as isClicked, isDismissed or isDisplayedOnTray for
     * the stored value to be meaningful.
     */
    public final void updateNotificationFlag(String trid, String columnName, boolean value) {
        try {
            AppLogger.instance.debug(tag, "updateNotification()");
            ContentValues values = new ContentValues();
            values.put(columnName, value ? 1 : 0);
            int result = helper.update(tableName, values, " " + trIdColumn + " = ? ", new String[]{trid});
            AppLogger.instance.debug(tag, "updateNotification() result " + result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Answers whether a notification was already stored, trying a looser lookup first for some
     * sources and then always falling back to an exact match on the full trId.
     */
    public final boolean hasNotification(String trId, int source) {
        AppLogger.instance.debug(tag, "findNotificationById()");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            
            // For sources 1 and 3, only ids starting with "AR" or "IR" get the extra check, which
            // compares the id from TridParser.extractTrid exactly against stored tr_id values.
            if (source == 1 || source == 3) {
                if (trId.startsWith("AR") || trId.startsWith("IR")) {
                    if (isTridPresent(TridParser.instance.extractTrid(trId), false)) {
                        return true;
                    }
                }
            } else if (source == 10) {
                
                // For source 10, the pair's first value says whether parsing succeeded, and only
                // then is its second value matched as a substring of stored tr_id values.
                Pair<Boolean, String> parseTridPair = TridParser.instance.parseTrid(trId);
                
                if (parseTridPair.first) {
                    if (isTridPresent(parseTridPair.second, true)) {
                        return true;
                    }
                }
                
            }
            
            // Reached when the earlier checks did not match or did not apply; a null trId with
            // source 1 or 3 throws before this point, is caught, and yields false.
            sqLiteDatabase = helper.getDatabase();
            
            if (sqLiteDatabase != null) {
                cursor = sqLiteDatabase.query(
                        tableName,
                        null,
                        " " + trIdColumn + " = ? ",
                        new String[]{trId},
                        null,
                        null,
                        null,
                        null);
            }
            
            // Any count above zero means true; since tr_id is the primary key the exact match
            // finds at most one row.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                return true;
            }
            
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    /**
     * Checks for a stored trid either by exact equality or, when isSimilarTridRequired is true, by
     * substring match, closing the cursor in every path.
     */
    public final boolean isTridPresent(String trid, boolean isSimilarTridRequired) {
        AppLogger.instance.debug(tag, "isTridPresent()");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            
            if (!isSimilarTridRequired) {
                sqLiteDatabase = helper.getDatabase();
                
                if (sqLiteDatabase != null) {
                    cursor = sqLiteDatabase.query(
                            tableName,
                            null,
                            " " + trIdColumn + " = ? ",
                            new String[]{trid},
                            null,
                            null,
                            null,
                            null);
                }
                
            } else {
                sqLiteDatabase = helper.getDatabase();
                
                if (sqLiteDatabase != null) {
                    // The value is wrapped as "%trid%", so "abc" matches stored ids such as
                    // "xabcy"; any % or _ inside trid also acts as a LIKE wildcard, and SQLite's
                    // LIKE is case-insensitive for ASCII letters.
                    cursor = sqLiteDatabase.query(
                            tableName,
                            null,
                            " " + trIdColumn + " LIKE ? ",
                            new String[]{"%" + trid + "%"},
                            null,
                            null,
                            null,
                            null);
                }
            }
            
            if ((cursor != null) && (cursor.getCount() > 0)) {
                return true;
            }
            
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    
    /**
     * Sets notif_id for the row with this trid; if no row matches, the update count is 0 and
     * nothing else happens.
     */
    public final void updateNotificationId(String trid, int notifId) {
        AppLogger.instance.debug(tag, "updateNotificationId()");
        try {
            AppLogger.instance.debug(tag, "updateNotificationId()");
            ContentValues values = new ContentValues();
            values.put(notifIdColumn, notifId);
            int result = helper.update(tableName, values, " " + trIdColumn + " = ? ", new String[]{trid});
            AppLogger.instance.debug(tag, "updateNotificationId() result " + result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Marks every other row with the same collapse key with status "c", leaving the row for trid
     * itself unchanged; for example, with rows A, B and C all sharing key k and trid A, rows B and
     * C change.
     */
    public final void updateScheduleStatusByCollapseKey(String trid, String collapse) {
        try {
            AppLogger.instance.debug(tag, "updateSchedulePNByCollapseKey");
            ContentValues values = new ContentValues();
            values.put(scheduleStatusColumn, "c");
            // Rows whose collapse column is NULL never satisfy "= ?", so notifications stored
            // without a collapse key are never touched here.
            int result = helper.update(tableName, values, trIdColumn + " <> ? and " + collapseColumn + " = ?", new String[]{trid, collapse});
            AppLogger.instance.debug(tag, "updateSchedulePNByCollapseKey result " + result);
            AppLogger.instance.verbose("UPDATED_QUERY", String.valueOf(result));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads notif_id for a trid through the inherited rawQuery, returning the first positive value
     * it finds.
     */
    public final int getNotifIdByTrid(String trId) {
        int notifId = 0;
        String selectQuery = "SELECT " + notifIdColumn + " from " + tableName + " where " + trIdColumn + " = ?";
        
        Cursor cursor = null;
        try {
            cursor = rawQuery(selectQuery, new String[]{trId});
            if (cursor != null) {
                // Returns as soon as a positive id is read; otherwise the loop ends with the last
                // value read, so a stored 0 or a missing row both yield 0, and an exception is
                // logged and also yields 0.
                while (cursor.moveToNext()) {
                    notifId = cursor.getInt(cursor.getColumnIndex(notifIdColumn));
                    if (notifId > 0) {
                        return notifId;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.instance.error(tag, String.valueOf(e.getMessage()));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifId;
    }
    
    /**
     * Collects every row whose schedule_status is "s" (LIKE without wildcards, so it differs from
     * equality only in ignoring ASCII case) and turns each into a NotificationEntry holding the
     * raw payload and its parsed data.
     */
    public final ArrayList<NotificationEntry> getScheduledNotifications() {
        AppLogger.instance.debug(tag, "getScheduledNotification()");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = helper.getDatabase();
            if (sqLiteDatabase != null) {
                cursor = sqLiteDatabase.query(
                        tableName,
                        null,
                        " " + scheduleStatusColumn + "  like 's' ",
                        null,
                        null,
                        null,
                        null,
                        null);
            }
            
            ArrayList<NotificationEntry> notificationList = new ArrayList<>();
            
            PayloadParser parser = new PayloadParser();
            
            // An empty result skips this block and returns null rather than an empty list, so
            // callers must handle null both for "none scheduled" and for an error.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                    int notificationSource = cursor.getInt(cursor.getColumnIndex(sourceColumn));
                    // Rows whose payload the parser cannot turn into data are skipped, so the list
                    // can be shorter than the cursor, and even empty.
                    NotificationData smtNotificationData = parser.parse(payload, notificationSource);

                    if (smtNotificationData != null) {
                        smtNotificationData.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));
                        notificationList.add(new NotificationEntry(payload, smtNotificationData));
                    }
                }
                return notificationList;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Same as getScheduledNotifications but restricted to rows that share collapseKey and have a
     * different trid, returning null when none match.
     */
    public final ArrayList<NotificationEntry> getScheduledNotificationsExcludingTrid(String trid, String collapseKey) {
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            AppLogger.instance.debug(tag, "getScheduledNotificationWithNotCurrentTRID");
            sqLiteDatabase = helper.getDatabase();
            if (sqLiteDatabase != null) {
                cursor = sqLiteDatabase.query(
                        tableName,
                        null,
                        " " + scheduleStatusColumn + "  like 's' and " + trIdColumn + " <> ? and " + collapseColumn + " = ? ",
                        new String[]{trid, String.valueOf(collapseKey)},
                        null,
                        null,
                        null,
                        null);
            }
            
            ArrayList<NotificationEntry> notificationList = new ArrayList<>();
            
            PayloadParser parser = new PayloadParser();
            
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                    int notificationSource = cursor.getInt(cursor.getColumnIndex(sourceColumn));
                    NotificationData notificationData = parser.parse(payload, notificationSource);

                    if (notificationData != null) {
                        notificationData.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));
                        notificationList.add(new NotificationEntry(payload, notificationData));
                    }
                }
                return notificationList;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sets schedule_status for one trid; writing trid into tr_id again leaves the key unchanged
     * because the WHERE clause selects the same value.
     */
    public final void updateScheduledPNStatus(String trid, String scheduledPNStatus) {
        AppLogger.instance.debug(tag, "updateScheduledPNStatus()");
        try {
            ContentValues values = new ContentValues();
            values.put(trIdColumn, trid);
            values.put(scheduleStatusColumn, scheduledPNStatus);
            int result = helper.update(tableName, values, trIdColumn + " = ?", new String[]{trid});
            AppLogger.instance.debug(tag, "updateScheduledPNStatus() result " + result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads one row by trid and returns its parsed data with the payload and notif_id attached, or
     * null when the row is missing, parsing fails or an exception occurs.
     */
    public final NotificationData getNotificationById(String trId) {
        AppLogger.instance.debug(tag, "getNotificationById()");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = helper.getDatabase();
            if (sqLiteDatabase != null) {
                cursor = sqLiteDatabase.query(
                        tableName,
                        null,
                        " " + trIdColumn + " = ? ",
                        new String[]{trId},
                        null,
                        null,
                        null,
                        null);
            }
            
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                int notificationSource;
                String sourceString = cursor.getString(cursor.getColumnIndex(sourceColumn));
                // The stored source is read as text and parsed; 1, 3 and 10 are passed through,
                // any other number is treated as 1, and non-numeric text throws and ends in null.
                switch (Integer.parseInt(sourceString)) {
                    case 1:
                        notificationSource = 1;
                        break;
                    case 3:
                        notificationSource = 3;
                        break;
                    case 10:
                        notificationSource = 10;
                        break;
                    default:
                        notificationSource = 1;
                }
                String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                PayloadParser parser = new PayloadParser();
                NotificationData notificationData = parser.parse(payload, notificationSource);
                // Payload and notif_id are set on the parsed object only when the parser returned
                // one; a null from the parser is returned as it is.
                if (notificationData != null) {
                    notificationData.setPayload(payload);
                    notificationData.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));
                }
                
                return notificationData;
            }
            
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Reads the isClicked flag for one trid, returning true only when it is stored as 1; a missing
     * row or an unparsable value gives false.
     */
    public final boolean isNotificationClicked(String trId) {
        AppLogger.instance.debug(tag, "getNotificationClickedStatus()");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = helper.getDatabase();
            if (sqLiteDatabase != null) {
                cursor = sqLiteDatabase.query(
                        tableName,
                        null,
                        " " + trIdColumn + " = ? ",
                        new String[]{trId},
                        null,
                        null,
                        null,
                        null);
            }
            
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                String isClicked = cursor.getString(cursor.getColumnIndex("isClicked"));
                return Integer.parseInt(isClicked) == 1;
            }
            
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    /**
     * Returns notif_id from the first row with this collapse key, or 0 when none exists or the
     * query fails.
     */
    public final int getNotifierIdByCollapseKey(String collapseKey) {
        AppLogger.instance.debug(tag, "getNotifierIdByCollapseKey");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        int notifierIdByCollapseKey = 0;
        AppLogger.instance.debug(tag, "getNotifierIdByCollapseKey");
        try {
            sqLiteDatabase = helper.getDatabase();
            if (sqLiteDatabase != null) {
                // No ORDER BY is given, so when several rows share the key, which one comes first
                // is up to SQLite.
                cursor = sqLiteDatabase.query(
                        tableName,
                        null,
                        " " + collapseColumn + " = ? ",
                        new String[]{collapseKey},
                        null,
                        null,
                        null,
                        null);
            }
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                
                notifierIdByCollapseKey = cursor.getInt(cursor.getColumnIndex(notifIdColumn));
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            
        }
        
        
        return notifierIdByCollapseKey;
    }
    
    /**
     * Returns SQLite's implicit rowid for the trid, or 0 when no row matches; getInt truncates a
     * rowid beyond the int range.
     */
    public final int getRowIdByTrid(String trId) {
        AppLogger.instance.debug(tag, "getRowIdByTrid()");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = helper.getDatabase();
            if (sqLiteDatabase != null) {
                cursor = sqLiteDatabase.query(tableName, new String[]{"rowid"}, " " + trIdColumn + " = ? ", new String[]{trId}, null, null, null, null);
            }
            
            if ((cursor != null) && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
    
    /**
     * Returns, for each collapse key in the list, one parsed notification from its group, with
     * payload and notif_id attached, or null when nothing matches.
     */
    public final ArrayList<NotificationData> getUpdatedPNs(String collapseKeys) {
        AppLogger.instance.debug(tag, "getUpdatedPN");
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = helper.getDatabase();
            if (sqLiteDatabase != null) {
                // collapseKeys is inserted as-is inside IN (...), so the caller must pass it
                // already as SQL list text, such as 'a','b' for keys a and b. Results are grouped
                // by collapse, and the groups are ordered by each group's largest published_date,
                // in ascending order.
                cursor = sqLiteDatabase.query(tableName, null, " " + collapseColumn + " IN (" + collapseKeys + ") "
                        , null, collapseColumn, null, "MAX(" + publishedDateColumn + ")", null);
            }
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<NotificationData> updatedPns = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String sourceString = cursor.getString(cursor.getColumnIndex(sourceColumn));
                    // Maps the stored source so that 10 stays 10, 1 stays 1 and every other number
                    // becomes 3; this differs from getNotificationById, which turns unknown
                    // sources into 1.
                    int source = Integer.parseInt(sourceString);
                    int notificationSource = 1;
                    if (source == 10) {
                        notificationSource = 10;
                    } else if (source != 1) {
                        notificationSource = 3;
                    }

                    String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                    PayloadParser parser = new PayloadParser();
                    NotificationData notificationData = parser.parse(payload, notificationSource);
                    if (notificationData != null) {
                        notificationData.setPayload(payload);
                    }

                    AppLogger.instance.verbose("PAYLOAD ", payload);
                    
                    if (notificationData != null) {
                        notificationData.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));
                        updatedPns.add(notificationData);
                    }
                }
                // Groups whose payload cannot be parsed are dropped, so the list can be shorter
                // than the number of keys passed in.
                return updatedPns;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
}
