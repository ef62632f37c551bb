/*
 * Walks through the library end to end under Robolectric, printing each step instead of asserting.
 * It stores three payloads, two of which share collapse key sale and notif id 41, and schedules
 * each one through SMTAlarmService. It then lists the alarms and the rows still scheduled, and
 * fires the first alarm so that SMTScheduledPNReceiver posts it. Finally it runs the delivery job
 * while an EventCollector is up and prints how many tracked events remain.
 */
package com.pritanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.pritanor.android.database.DatabaseHolder;
import com.pritanor.android.database.NotificationTable;
import com.pritanor.android.event.EventTracker;
import com.pritanor.android.notification.NotificationEntry;
import com.pritanor.android.notification.PayloadParser;
import com.pritanor.android.notification.model.NotificationData;
import com.pritanor.android.notification.services.SMTAlarmService;
import com.pritanor.android.workmgr.EventDeliveryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Date;

import stubs.EventCollector;

/** The README's example, not a test: mvn -B -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Android's part: it runs a JobIntentService's work for each enqueued intent. */
    private static void runWork(Class<? extends JobIntentService> service, Intent intent) throws Exception {
        // onHandleWork is protected in JobIntentService, so it is reached by reflection; invoking
        // it on the subclass instance still runs the subclass's override.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // A fresh service per call: create() runs onCreate, as Android would before the first work
        // item.
        onHandleWork.invoke(Robolectric.buildService(service).create().get(), intent);
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // databaseAccess is the companion object's name, and getNotificationTable is the Java
        // getter of the Kotlin notificationTable property.
        NotificationTable table = DatabaseHolder.databaseAccess.getInstance(new WeakReference<>(context)).getNotificationTable();
        String[] payloads = {
                "{\"campaignId\": \"sale-1\", \"title\": \"Winter sale\", \"collapseKey\": \"sale\", \"notifId\": 41,"
                        + " \"scheduledDate\": \"2026-12-24 09:00:00\", \"scheduleStatus\": \"s\", \"publishedDate\": \"2026-12-20 10:00:00\"}",
                "{\"campaignId\": \"sale-2\", \"title\": \"Winter sale: last day\", \"collapseKey\": \"sale\", \"notifId\": 41,"
                        + " \"scheduledDate\": \"2026-12-31 09:00:00\", \"scheduleStatus\": \"s\", \"publishedDate\": \"2026-12-21 10:00:00\"}",
                "{\"campaignId\": \"news-1\", \"title\": \"New arrivals\", \"notifId\": 42,"
                        + " \"scheduledDate\": \"2026-12-26 18:00:00\", \"scheduleStatus\": \"s\", \"publishedDate\": \"2026-12-22 10:00:00\"}"};

        for (String payload : payloads) {
            NotificationData data = new PayloadParser().parse(payload, 1);
            // Each row is stored with its campaign id as the trid and with source 1.
            table.insertNotificationWithData(data.getCampaignId(), payload, 1, data);
            System.out.println("stored " + data.getCampaignId() + ", notif id " + table.getNotifIdByTrid(data.getCampaignId()));
        }
        // Prints true: the stored trid is news-1, and the lookup for source 1 matches it despite
        // the AR prefix.
        System.out.println("has ARnews-1 (source 1): " + table.hasNotification("ARnews-1", 1));
        // Both sale payloads carry notif id 41, so the answer is 41 whichever of the two rows the
        // table picks.
        System.out.println("notif id of collapse key sale: " + table.getNotifierIdByCollapseKey("sale"));

        for (String payload : payloads) {
            // notif_data carries the parsed NotificationData as a Parcelable and payload carries
            // the raw JSON, the same two extras SMTAlarmServiceTest sends.
            Intent intent = new Intent().putExtra("notif_data", new PayloadParser().parse(payload, 1)).putExtra("payload", payload);
            // enqueueWork only queues the job; runWork then performs the work at once on the same
            // intent.
            SMTAlarmService.Companion.enqueueWork(context, intent);
            runWork(SMTAlarmService.class, intent);
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // The shadow lists only alarms still set. The two sale payloads share request code 41, and
        // SMTAlarmServiceTest expects such a pair to leave a single alarm.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Date prints the trigger time in the JVM's default time zone.
            System.out.println("alarm " + shadowOf(alarm.operation).getRequestCode() + " at " + new Date(alarm.triggerAtTime)
                    + ": " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("notification_data"));
        }
        for (NotificationEntry entry : table.getScheduledNotifications()) {
            System.out.println("still scheduled: " + entry.getData().getCampaignId());
        }

        // get(0) fires whichever alarm the shadow lists first; send() delivers its broadcast to
        // SMTScheduledPNReceiver.
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        // The broadcast is dispatched on the main looper; idling it runs onReceive before the
        // posted notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification shown : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("posted: " + shown.extras.getString(Notification.EXTRA_TITLE));
        }

        // The events listed here were tracked while the alarms were being scheduled.
        EventTracker tracker = EventTracker.getInstance(context);
        for (org.json.JSONObject event : tracker.getPendingEvents().values()) {
            System.out.println("pending event: " + event.getString("trid"));
        }
        EventCollector collector = new EventCollector(8765);
        try {
            runWork(EventDeliveryService.class, new Intent());
        } finally {
            // Stopped in finally so that a failing delivery run still shuts the collector down.
            collector.stop();
        }
        // 0 when the endpoint answered 2xx; with any other answer, or no answer, the count is
        // unchanged.
        System.out.println("pending events after delivery: " + tracker.getPendingEvents().size());
    }
}
