/*
 * Keeps one DatabaseHelper and NotificationTable for the application and passes the three
 * scheduling lookups straight to NotificationTable. getInstance builds the holder from the
 * application context and reuses it for as long as that same context object is asked for.
 */
package com.pritanor.android.database

import android.content.Context
import com.pritanor.android.notification.NotificationEntry
import java.lang.ref.WeakReference

/**
 * The process's database access: SMTAlarmService and EventTracker reach the notification store
 * through it, in the same database file that a caller's own DatabaseHelper opens.
 */
class DatabaseHolder private constructor(val context: Context) {

    val helper = DatabaseHelper(context)
    val notificationTable = NotificationTable(helper)

    fun getAlarmRequestCode(trid: String?): Int = notificationTable.getNotifIdByTrid(trid)

    fun getNotificationEntries(trid: String?, collapseKey: String?): ArrayList<NotificationEntry>? =
        notificationTable.getScheduledNotificationsExcludingTrid(trid, collapseKey)

    fun updateStatus(trid: String?, collapseKey: String?) =
        notificationTable.updateScheduleStatusByCollapseKey(trid, collapseKey)

    companion object databaseAccess {
        private var instance: DatabaseHolder? = null

        /** One per application, and so per process. */
        @Synchronized
        fun getInstance(context: WeakReference<Context>): DatabaseHolder {
            // The weak reference must still hold its context here: !! throws NullPointerException
            // once the reference has been cleared.
            val appContext = context.get()!!.applicationContext
            // Reuse is decided by identity, not equality. A holder made for another application
            // object is replaced, and its helper is no longer handed out.
            return instance?.takeIf { it.context === appContext } ?: DatabaseHolder(appContext).also { instance = it }
        }
    }
}
