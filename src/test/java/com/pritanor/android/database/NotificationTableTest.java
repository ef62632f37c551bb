/*
 * Checks NotificationTable against a real SQLite file under Robolectric. It covers the upgrade
 * from versions 1 and 2, what each insert writes, the lookups, the updates, the scheduled listings
 * and deletion by age. payload builds a full JSON payload and is public so SMTAlarmServiceTest can
 * reuse it. store inserts one payload through insertNotificationWithData with source 1, and row
 * opens a cursor already positioned on a trid's row.
 */
package com.pritanor.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritanor.android.notification.NotificationEntry;
import com.pritanor.android.notification.PayloadParser;
import com.pritanor.android.notification.model.NotificationData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationTableTest {

    /**
     * JUnit makes a new instance per test and Robolectric a new application with its own data
     * directory, so each test starts on an empty database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper helper = new DatabaseHelper(context);
    private final NotificationTable table = new NotificationTable(helper);

    public static String payload(String trid, String collapseKey, int notifId, String publishedDate) throws Exception {
        return new JSONObject().put("campaignId", trid).put("title", "Title " + trid).put("type", "simple")
                .put("scheduledDate", "2026-12-24 09:00:00").put("scheduleStatus", "s").put("ttl", "2026-12-31 00:00:00")
                .put("collapseKey", collapseKey).put("publishedDate", publishedDate).put("notifId", notifId).toString();
    }

    private void store(String trid, String collapseKey, int notifId, String publishedDate) throws Exception {
        String payload = payload(trid, collapseKey, notifId, publishedDate);
        table.insertNotificationWithData(trid, payload, 1, new PayloadParser().parse(payload, 1));
    }

    private Cursor row(String trid) {
        Cursor cursor = helper.getDatabase().rawQuery("SELECT * FROM pushNotification WHERE tr_id = ?", new String[]{trid});
        // Fails the test at once when no row has the trid, before any column is read.
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    private static ArrayList<String> trids(ArrayList<NotificationEntry> entries) {
        ArrayList<String> trids = new ArrayList<>();
        for (NotificationEntry entry : entries) {
            trids.add(entry.getData().getCampaignId());
        }
        return trids;
    }

    @Test
    public void upgradesVersionOneAndTwoTablesToThree() {
        // Version 1 has no scheduling columns, and version 2 adds scheduled_date, schedule_status
        // and ttl. Neither version has collapse or published_date.
        String versionOne = "CREATE TABLE pushNotification (tr_id TEXT PRIMARY KEY, payload TEXT, source TEXT, time LONG";
        String[] oldTables = {versionOne + ")", versionOne + ", scheduled_date TEXT, schedule_status TEXT, ttl TEXT)"};
        for (int version = 1; version <= 2; version++) {
            // Each round starts with no file, so the previous round's upgraded database cannot
            // leak in.
            context.deleteDatabase("pritanor.db");
            SQLiteDatabase old = context.openOrCreateDatabase("pritanor.db", 0, null);
            old.execSQL(oldTables[version - 1]);
            old.execSQL("INSERT INTO pushNotification (tr_id, payload, source, time) VALUES ('old', '{}', '1', 1)");
            // setVersion stamps the file, so DatabaseHelper sees an old version and calls
            // onUpgrade with it and 3.
            old.setVersion(version);
            old.close();

            DatabaseHelper upgraded = new DatabaseHelper(context);
            // Naming every version-3 column makes the query itself the column check: SQLite
            // rejects the query if the upgrade left any column out.
            Cursor cursor = upgraded.getDatabase().rawQuery("SELECT tr_id, scheduled_date, schedule_status, ttl, collapse, published_date FROM pushNotification", null);
            assertTrue(cursor.moveToFirst());
            // The old row survives, which shows the upgrade kept the data instead of recreating
            // the table.
            assertEquals("old", cursor.getString(0));
            assertEquals(3, upgraded.getDatabase().getVersion());
            cursor.close();
            upgraded.close();
        }
    }

    @Test
    public void storesNotificationsBothWays() throws Exception {
        store("t1", "offer", 5, "2026-12-20 10:30:00");
        Cursor cursor = row("t1");
        // published_date is stored as millis. Month 11 is December because GregorianCalendar
        // counts months from 0, and the calendar uses the default time zone, as the date parse
        // does.
        assertEquals(new GregorianCalendar(2026, 11, 20, 10, 30, 0).getTimeInMillis(), cursor.getLong(cursor.getColumnIndex("published_date")));
        assertEquals(5, cursor.getInt(cursor.getColumnIndex("notif_id")));
        assertEquals("2026-12-24 09:00:00", cursor.getString(cursor.getColumnIndex("scheduled_date")));
        assertEquals("s", cursor.getString(cursor.getColumnIndex("schedule_status")));
        assertEquals("2026-12-31 00:00:00", cursor.getString(cursor.getColumnIndex("ttl")));
        assertEquals("offer", cursor.getString(cursor.getColumnIndex("collapse")));

        // insertNotification takes no NotificationData, so the test checks the defaults it writes:
        // the given source, the tray flag set to 1, and an empty schedule status.
        table.insertNotification("t2", "{}", 3);
        cursor = row("t2");
        assertEquals(3, cursor.getInt(cursor.getColumnIndex("source")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("isDisplayedOnTray")));
        assertEquals("", cursor.getString(cursor.getColumnIndex("schedule_status")));
    }

    @Test
    public void findsStoredNotifications() throws Exception {
        store("123", "offer", 5, "2026-12-20 10:30:00");
        table.insertNotification("key-456-x", "not json", 10);

        // Sources 1 and 3 look up an AR/IR trid without its prefix; source 10 any trid holding the key.
        assertTrue(table.hasNotification("AR123", 1));
        assertTrue(table.hasNotification("IR123", 3));
        assertFalse(table.hasNotification("AR999", 1));
        assertTrue(table.hasNotification("IR456", 10));
        assertFalse(table.hasNotification("456", 10));
        // The flag decides whether a trid that only contains 456 counts: true finds key-456-x,
        // false does not.
        assertTrue(table.isTridPresent("456", true));
        assertFalse(table.isTridPresent("456", false));

        // The stored payload parses back with the title, source 1 and notif id 5 that went in.
        NotificationData data = table.getNotificationById("123");
        assertEquals("Title 123", data.getTitle());
        assertEquals(1, data.getSourceType());
        assertEquals(5, data.getNotifId());
        assertNull("a payload that is not JSON", table.getNotificationById("key-456-x"));

        assertEquals(5, table.getNotifIdByTrid("123"));
        assertEquals(5, table.getNotifierIdByCollapseKey("offer"));
        // key-456-x was the second row inserted into the empty table, so its row id is 2; a trid
        // with no row gives 0.
        assertEquals(2, table.getRowIdByTrid("key-456-x"));
        assertEquals(0, table.getRowIdByTrid("none"));
    }

    @Test
    public void updatesStoredNotifications() throws Exception {
        store("t1", "offer", 5, "2026-12-20 10:30:00");
        store("t2", "offer", 5, "2026-12-21 10:30:00");

        table.updateNotificationFlag("t1", "isClicked", true);
        assertTrue(table.isNotificationClicked("t1"));
        assertFalse(table.isNotificationClicked("t2"));

        table.updateNotificationId("t1", 9);
        assertEquals(9, table.getNotifIdByTrid("t1"));

        table.updateSchedulePNDateAndTtl("t1", "2027-01-01 08:00:00", "s");
        Cursor cursor = row("t1");
        assertEquals("2027-01-01 08:00:00", cursor.getString(cursor.getColumnIndex("scheduled_date")));

        // Every row with collapse key offer except the named trid gets status c, so t1 changes and
        // t2 keeps s.
        table.updateScheduleStatusByCollapseKey("t2", "offer");
        // The column index taken from the earlier cursor still fits, because every row() call runs
        // the same SELECT *.
        assertEquals("c", row("t1").getString(cursor.getColumnIndex("schedule_status")));
        assertEquals("s", row("t2").getString(cursor.getColumnIndex("schedule_status")));

        table.updateScheduledPNStatus("t2", "d");
        assertEquals("d", row("t2").getString(cursor.getColumnIndex("schedule_status")));
    }

    @Test
    public void listsScheduledNotifications() throws Exception {
        store("t1", "offer", 5, "2026-12-21 10:30:00");
        store("t2", "offer", 5, "2026-12-20 10:30:00");
        store("t3", "news", 6, "2026-12-20 10:30:00");
        table.updateScheduledPNStatus("t3", "d");

        // The listing expects t1 then t2, and leaves out t3, whose status is no longer s.
        assertEquals(java.util.Arrays.asList("t1", "t2"), trids(table.getScheduledNotifications()));
        assertEquals(java.util.Arrays.asList("t2"), trids(table.getScheduledNotificationsExcludingTrid("t1", "offer")));

        // getUpdatedPNs takes its collapse keys as one SQL list of quoted strings and returns the
        // most recently published entry per key: t1 for offer, and t3 for news despite its status
        // d.
        ArrayList<NotificationData> newest = table.getUpdatedPNs("'offer', 'news'");
        assertEquals(2, newest.size());
        // The order of the two results is not asserted, so each one is only checked for
        // membership.
        for (NotificationData data : newest) {
            assertTrue(data.getCampaignId().equals("t1") || data.getCampaignId().equals("t3"));
        }
    }

    @Test
    public void deletesNotificationsOlderThanATime() throws Exception {
        // One millisecond before the insert. A cutoff earlier than the moment the row was stored
        // must keep it, while the current time after the insert must remove it.
        long before = System.currentTimeMillis() - 1;
        store("t1", "offer", 5, "2026-12-20 10:30:00");
        table.deleteNotificationsOlderThan(before);
        assertTrue(table.hasNotification("t1", 1));
        table.deleteNotificationsOlderThan(System.currentTimeMillis());
        assertFalse(table.hasNotification("t1", 1));
    }
}
