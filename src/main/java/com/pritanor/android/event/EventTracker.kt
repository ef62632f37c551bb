/*
 * Stores tracked events as rows of pendingEvent and hands them back as JSON for delivery.
 * trackEvent writes a row, getPendingEvents reads them all keyed by id, and deleteEvents removes
 * the ids the delivery job has sent. Every instance uses the one DatabaseHelper from
 * DatabaseHolder, so trackers made at different times see the same rows.
 */
package com.pritanor.android.event

import android.content.ContentValues
import android.content.Context
import com.pritanor.android.database.DatabaseHelper
import com.pritanor.android.database.DatabaseHolder
import com.pritanor.android.notification.model.NotificationData
import org.json.JSONObject
import java.lang.ref.WeakReference

/** Keeps tracked events in the library's database until the delivery job (WorkScheduler) delivers them. */
class EventTracker private constructor(private val helper: DatabaseHelper) {

    companion object {
        /**
         * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. An id read for delivery
         * therefore never comes to name a newer event before it is deleted.
         */
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS pendingEvent (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "tr_id TEXT, payload TEXT, source INTEGER, time LONG)"

        @JvmStatic
        fun getInstance(context: Context) =
            EventTracker(DatabaseHolder.databaseAccess.getInstance(WeakReference(context)).helper)
    }

    fun trackEvent(trid: String?, payload: String?, sourceType: Int, data: NotificationData) {
        val values = ContentValues()
        values.put("tr_id", trid)
        values.put("payload", payload)
        values.put("source", sourceType)
        values.put("time", System.currentTimeMillis())
        helper.insert("pendingEvent", null, values)
    }

    /** The pending events by id, each as the JSON object that is delivered. */
    fun getPendingEvents(): Map<Long, JSONObject> {
        // LinkedHashMap keeps the cursor's row order, which becomes the order of the delivered
        // JSON array.
        val events = LinkedHashMap<Long, JSONObject>()
        helper.getDatabase().rawQuery("SELECT id, tr_id, payload, source, time FROM pendingEvent", null).use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by their position, 0 to 4, in the SELECT list; the column tr_id
                // becomes the JSON key trid.
                events[cursor.getLong(0)] = JSONObject().put("trid", cursor.getString(1))
                    .put("payload", cursor.getString(2)).put("source", cursor.getInt(3)).put("time", cursor.getLong(4))
            }
        }
        return events
    }

    fun deleteEvents(ids: Collection<Long>) {
        for (id in ids) {
            // One delete per id; an id that is already gone deletes nothing and raises no error.
            helper.delete("pendingEvent", "id = ?", arrayOf(id.toString()))
        }
    }
}
