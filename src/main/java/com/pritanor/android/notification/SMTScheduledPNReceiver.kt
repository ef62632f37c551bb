/*
 * Rebuilds the notification from the raw payload carried by the alarm's intent and posts it with
 * the payload's title and notifId.
 */
package com.pritanor.android.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** Shows a scheduled notification when the alarm that SMTAlarmService armed for it fires. */
class SMTScheduledPNReceiver : BroadcastReceiver() {

    private val channelId = "scheduled_notifications"

    override fun onReceive(context: Context, intent: Intent) {
        // notification_data holds the raw payload string, and source_type defaults to 1 when
        // absent. A payload that is not JSON ends the broadcast without posting anything.
        val data = PayloadParser().parse(intent.getStringExtra("notification_data"), intent.getIntExtra("source_type", 1))
            ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel with this id changes nothing, so this can run on
            // every broadcast.
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Scheduled notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(data.title).setAutoCancel(true)
        // The payload's notifId is used as the notification id, so a later post with the same id
        // replaces this one on the tray. A payload without notifId posts under 0.
        manager.notify(data.notifId, builder.build())
    }
}
