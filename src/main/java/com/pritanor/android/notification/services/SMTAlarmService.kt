/*
 * Schedules an exact wake-up alarm that later delivers a stored push notification to
 * SMTScheduledPNReceiver, and records that the notification was received. Work arrives through
 * enqueueWork as an Intent carrying a parcelled NotificationData, the raw payload string and two
 * optional flags. onHandleWork picks the alarm request code. If an alarm already exists under that
 * code, it cancels it, deletes the old notification's cached media and updates its stored status
 * before re-arming. Unless the work came from a boot reschedule or a snooze, it then tracks an
 * event and asks WorkScheduler to schedule work.
 */
package com.pritanor.android.notification.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.JobIntentService
import com.pritanor.android.database.DatabaseHolder
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.AppLogger
import com.pritanor.android.notification.NotificationEntry
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTScheduledPNReceiver
import com.pritanor.android.notification.model.NotificationData
import com.pritanor.android.notification.model.NotificationUtils
import com.pritanor.android.utils.DateUtils
import com.pritanor.android.workmgr.WorkScheduler
import java.lang.ref.WeakReference

/**
 * JobIntentService runs onHandleWork on a background thread, so the database and AlarmManager
 * calls below stay off the main thread.
 */
internal class SMTAlarmService : JobIntentService() {

    companion object {
        /**
         * JobIntentService needs one fixed job id per service class, so every enqueue from here
         * passes 1001.
         */
        private val jobId = 1001

        fun getJobId(): Int {
            return jobId
        }

        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, SMTAlarmService::class.java, getJobId(), intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val logTag = SMTAlarmService::class.java.simpleName
        // If reading the extras throws, notifData stays unset, so its first read below throws
        // UninitializedPropertyAccessException and the outer catch logs it; nothing is scheduled
        // or tracked.
        lateinit var payload: String
        lateinit var notifData: NotificationData
        var isBootReceiver = false
        var isNotificationSnoozed = false

        try {
            notifData = intent.getParcelableExtra("notif_data")
            payload = intent.getStringExtra("payload")
            try {
                // Absent flags default to false, so an ordinary scheduling request counts as
                // neither a boot reschedule nor a snooze.
                isBootReceiver = intent.getBooleanExtra("is_from_boot_reciever", false)
                isNotificationSnoozed = intent.getBooleanExtra("is_notification_snoozed", false)
            } catch (e: Exception) {
                AppLogger.error(logTag, e.message.toString())
            }

        } catch (e: Exception) {
            AppLogger.error(logTag, e.message.toString())
        }

        try {
            val campaignId = notifData.campaignId
            val scheduledTime = notifData.scheduledDate
            val alarmTag = notifData.collapseKey

            // A blank campaign id or missing date skips only the alarm; event tracking below still
            // runs.
            if (campaignId.isNotEmpty() && scheduledTime != null) {
                // For example, a collapse key "abc" with notifId 42 gives request code 42, while
                // an empty key makes the code come from the database lookup by campaign.
                val requestCode = findAlarmId(alarmTag, notifData.notifId, notifData.campaignId)
                val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

                // A request code of zero or below arms no alarm.
                if (requestCode > 0) {
                    val alarmIntent = Intent(this, SMTScheduledPNReceiver::class.java)
                    alarmIntent.putExtra("notification_data", payload)
                    alarmIntent.putExtra("source_type", notifData.sourceType)
                    alarmIntent.putExtra("is_snoozed_notification", isNotificationSnoozed)

                    val pendingIntent: PendingIntent

                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching
                    // ignores extras, so this bare intent with the same request code finds an
                    // alarm set earlier.
                    if (createAlarmIntent(requestCode, PendingIntent.FLAG_NO_CREATE) != null) {
                        AppLogger.debug("SMTAlarm", "CANCEL $requestCode - ${notifData.title}  ${notifData.campaignId}")
                        // FLAG_CANCEL_CURRENT cancels the old PendingIntent and returns an equal
                        // new one, which AlarmManager.cancel uses to drop the pending alarm.
                        alarmManager.cancel(createAlarmIntent(requestCode, PendingIntent.FLAG_CANCEL_CURRENT))
                        // this will delete the file related to the notification
                        deleteMediaFiles(campaignId, alarmTag)
                        updateNotificationStatus(campaignId, alarmTag)
                        // FLAG_UPDATE_CURRENT makes the new payload, source type and snooze extras
                        // replace those held by the PendingIntent just created.
                        pendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, DateUtils.instance.getFlags(PendingIntent.FLAG_UPDATE_CURRENT))
                    } else {
                        AppLogger.debug("SMTAlarm", "CREATE $requestCode - ${notifData.title}  ${notifData.campaignId}")
                        pendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, DateUtils.instance.getFlags(0))
                    }

                    val scheduleDate = DateUtils.instance.parseScheduleDate(scheduledTime)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AppLogger.debug("SMTAlarm", "SCHEDULE TIME [$scheduleDate] - [${scheduleDate.time}]")
                        // setExactAndAllowWhileIdle lets the alarm fire at the exact time even in
                        // Doze; below API 23 the plain set call is used instead.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduleDate.time, pendingIntent)
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleDate.time, pendingIntent)
                    }
                }

            }

            if (!isBootReceiver && !isNotificationSnoozed) {
                val eventTracker = EventTracker.getInstance(this)
                eventTracker.trackEvent(notifData.campaignId, payload, notifData.sourceType, notifData)
                WorkScheduler.getInstance().schedule(this)
            }

        } catch (e: Exception) {
            AppLogger.error(logTag, e.message.toString())
        }
    }

    /**
     * The notification id serves as the request code only when a collapse key exists; otherwise
     * the code stored for the campaign is read from the database.
     */
    private fun findAlarmId(alarmTag: String?, notificationId: Int, campaignId: String?): Int {
        return if (alarmTag == null || alarmTag.isEmpty()) {
            DatabaseHolder.databaseAccess.getInstance(WeakReference(this)).getAlarmRequestCode(campaignId)
        } else {
            notificationId
        }
    }

    /**
     * Only the receiver component and request code identify the PendingIntent here, so the same
     * alarm is found whatever its extras.
     */
    private fun createAlarmIntent(alarmId: Int, pendingIntentFlag: Int): PendingIntent? {
        return PendingIntent.getBroadcast(this, alarmId, Intent(this, SMTScheduledPNReceiver::class.java), DateUtils.instance.getFlags(pendingIntentFlag))
    }

    /**
     * Deletes every carousel item file for carousel types, or the single imagePath for audio, GIF
     * and big-image types; other types and a null or empty list delete nothing.
     */
    private fun deleteMediaFiles(campaignId: String?, alarmTag: String?) {
        val list: ArrayList<NotificationEntry>? =
            DatabaseHolder.databaseAccess.getInstance(WeakReference(this)).getNotificationEntries(campaignId, alarmTag)

        if (list != null && list.size > 0) {
            for (notificationEntry in list) {
                if (notificationEntry.data.type == NotificationType.CAROUSEL_PORTRAIT.value ||
                    notificationEntry.data.type == NotificationType.CAROUSEL_LANDSCAPE.value
                ) {
                    val items: Iterable<NotificationUtils>? = notificationEntry.data.getItems()
                    if (items != null) {
                        for (item in items) {
                            val path: String? = item.path
                            if (path != null) {
                                AppLogger.debug("CAROUSEL PATH ", path)
                                DateUtils.instance.deleteFile(path)
                            }
                        }
                    }
                } else if (notificationEntry.data.type == NotificationType.AUDIO.value ||
                    notificationEntry.data.type == NotificationType.GIF.value ||
                    notificationEntry.data.type == NotificationType.BIG_IMAGE.value
                ) {
                    val path: String? = notificationEntry.data.imagePath
                    if (path != null) {
                        AppLogger.debug("GIF_AUDIO_IMG ", path)
                        DateUtils.instance.deleteFile(path)
                    }
                }
            }
        }
    }

    /**
     * Status is updated only when the tag is non-empty; this call passes the application context,
     * unlike the other database calls here.
     */
    private fun updateNotificationStatus(campaignId: String?, alarmTag: String?) {
        if (alarmTag != null && alarmTag.isNotEmpty()) {
            DatabaseHolder.databaseAccess.getInstance(WeakReference(applicationContext)).updateStatus(campaignId, alarmTag)
        }
    }
}
