/*
 * Drives SMTAlarmService the way Android would and checks what it leaves behind. That covers the
 * alarm in the shadow AlarmManager, the media files of replaced notifications, the rows still
 * scheduled, the tracked events and the delivery job in JobScheduler. It also covers the
 * notification SMTScheduledPNReceiver posts when the alarm fires. Each test stores payloads with
 * store, which mimics the caller, and runs the service with schedule.
 */
package com.pritanor.android.notification.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import androidx.core.app.JobIntentService;

import com.pritanor.android.database.DatabaseHelper;
import com.pritanor.android.database.NotificationTable;
import com.pritanor.android.database.NotificationTableTest;
import com.pritanor.android.event.EventTracker;
import com.pritanor.android.notification.NotificationEntry;
import com.pritanor.android.notification.PayloadParser;
import com.pritanor.android.notification.model.NotificationData;
import com.pritanor.android.workmgr.WorkScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SMTAlarmServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * A separate DatabaseHelper on the same file that DatabaseHolder opens, so the rows written
     * here are the ones the service reads.
     */
    private final NotificationTable table = new NotificationTable(new DatabaseHelper(context));
    private final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    private final JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

    /** JobIntentService keeps each service's JobScheduler in a static map: a new application, as in a new process, starts it empty. */
    @Before
    public void newProcess() throws Exception {
        // The field is private, so it is reached by reflection. Without clearing it, a job
        // enqueued now could go to the scheduler of an earlier test's application, where
        // deliveryJobPending would not see it.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Stores the notification as the caller does, and asks the service to schedule it. */
    private Intent store(String payload) {
        NotificationData data = new PayloadParser().parse(payload, 1);
        table.insertNotificationWithData(data.getCampaignId(), payload, 1, data);
        // notif_data is the Parcelable NotificationData, and payload is the raw JSON that the
        // alarm is expected to carry.
        return new Intent().putExtra("notif_data", data).putExtra("payload", payload);
    }

    /** Enqueues the request, then runs the service's work on the intent as Android hands it over, parcelled. */
    private void schedule(Intent intent) {
        SMTAlarmService.Companion.enqueueWork(context, intent);
        Parcel parcel = Parcel.obtain();
        // The round trip through a Parcel makes NotificationData pass through writeToParcel and
        // CREATOR, as it does when Android delivers the work.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // onHandleWork is called directly because this class shares SMTAlarmService's package,
        // which Java's protected access allows.
        Robolectric.buildService(SMTAlarmService.class).create().get().onHandleWork(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static String file(String name) throws Exception {
        File file = File.createTempFile(name, ".png");
        return file.getPath();
    }

    private boolean deliveryJobPending() {
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (job.getId() == WorkScheduler.JOB_ID) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void armsAnExactAlarmAtTheScheduleDate() throws Exception {
        String payload = NotificationTableTest.payload("t1", null, 7, "2026-12-20 10:30:00");
        Intent intent = store(payload);
        // The stored notif id now differs from the payload's 7, so the alarm's request code shows
        // which of the two the service uses.
        table.updateNotificationId("t1", 8);
        schedule(intent);

        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Month 11 is December in GregorianCalendar, and the calendar is built in the default time
        // zone, just as the schedule date was read.
        assertEquals(new GregorianCalendar(2026, 11, 24, 9, 0, 0).getTimeInMillis(), alarm.triggerAtTime);
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertEquals("the notif id stored for the trid", 8, operation.getRequestCode());
        assertEquals("com.pritanor.android.notification.SMTScheduledPNReceiver", operation.getSavedIntent().getComponent().getClassName());
        // The alarm carries the raw payload under notification_data, the extra that
        // SMTScheduledPNReceiver parses.
        assertEquals(payload, operation.getSavedIntent().getStringExtra("notification_data"));
    }

    @Test
    public void replacesTheAlarmOfTheSameCollapseKeyAndDeletesTheOthersMedia() throws Exception {
        String[] media = {file("portrait1"), file("portrait2"), file("gif"), file("simple")};
        JSONObject carousel = new JSONObject(NotificationTableTest.payload("t1", "offer", 5, "2026-12-20 10:30:00"))
                .put("type", "carousel_portrait").put("items", new JSONArray()
                        .put(new JSONObject().put("path", media[0])).put(new JSONObject().put("path", media[1])));
        // Only t1 and t4 are scheduled; t2 and t3 are merely stored rows under the same collapse
        // key.
        schedule(store(carousel.toString()));
        store(new JSONObject(NotificationTableTest.payload("t2", "offer", 5, "2026-12-20 10:30:00"))
                .put("type", "gif").put("imagePath", media[2]).toString());
        store(new JSONObject(NotificationTableTest.payload("t3", "offer", 5, "2026-12-20 10:30:00"))
                .put("imagePath", media[3]).toString());

        // t4 is published a day after the others, so it is the newest row of collapse key offer.
        String newest = NotificationTableTest.payload("t4", "offer", 5, "2026-12-21 10:30:00");
        schedule(store(newest));

        assertEquals(1, alarms().size());
        ShadowPendingIntent operation = shadowOf(alarms().get(0).operation);
        assertEquals("the notif id of the collapse key", 5, operation.getRequestCode());
        assertEquals(newest, operation.getSavedIntent().getStringExtra("notification_data"));
        // The carousel items' paths and the gif's imagePath are deleted because carousel_portrait
        // and gif are NotificationType values; the type simple set by payload() is not among them.
        assertFalse(new File(media[0]).exists() || new File(media[1]).exists() || new File(media[2]).exists());
        assertTrue("a simple notification's image is no media to delete", new File(media[3]).exists());
        ArrayList<NotificationEntry> scheduled = table.getScheduledNotifications();
        // t1 to t3 no longer count as scheduled, which leaves t4 alone.
        assertEquals(1, scheduled.size());
        assertEquals("t4", scheduled.get(0).getData().getCampaignId());
    }

    @Test
    public void armsNothingWithoutARequestCodeOrTheNotificationsData() throws Exception {
        // notifId 0 leaves the alarm without a request code, and nothing is armed.
        schedule(store(NotificationTableTest.payload("t1", null, 0, "2026-12-20 10:30:00")));
        assertTrue(alarms().isEmpty());

        Intent withoutData = store(NotificationTableTest.payload("t2", null, 7, "2026-12-20 10:30:00"));
        // Without notif_data the service has only the raw payload, and it arms nothing.
        withoutData.removeExtra("notif_data");
        schedule(withoutData);
        assertTrue(alarms().isEmpty());
        assertEquals("only the request without a request code is tracked", 1, EventTracker.getInstance(context).getPendingEvents().size());
    }

    @Test
    public void tracksTheFirstSchedulingOnly() throws Exception {
        schedule(store(NotificationTableTest.payload("t1", "offer", 5, "2026-12-20 10:30:00")));
        assertEquals("t1", EventTracker.getInstance(context).getPendingEvents().values().iterator().next().getString("trid"));
        // The first scheduling also enqueues the delivery job under WorkScheduler.JOB_ID.
        assertTrue(deliveryJobPending());

        // Cleared so the later check sees only jobs enqueued by the reschedules.
        jobScheduler.cancelAll();
        Intent request = store(NotificationTableTest.payload("t2", "offer", 5, "2026-12-20 10:30:00"));
        // putExtra changes this same intent, so the second call turns the boot flag off and adds
        // the snooze flag.
        schedule(request.putExtra("is_from_boot_reciever", true));
        schedule(request.putExtra("is_from_boot_reciever", false).putExtra("is_notification_snoozed", true));
        // Still only t1's event: neither a boot reschedule nor a snooze is tracked.
        assertEquals(1, EventTracker.getInstance(context).getPendingEvents().size());
        assertFalse(deliveryJobPending());
        // t1 and t2 share notif id 5, so the reschedules land on the same single alarm.
        assertEquals("a reschedule still arms the alarm", 1, alarms().size());
    }

    @Test
    public void showsTheNotificationWhenTheAlarmFires() throws Exception {
        schedule(store(NotificationTableTest.payload("t1", "offer", 5, "2026-12-20 10:30:00")));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification(5));

        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Posted under notif id 5, the payload's notifId, with the title that payload() builds
        // from the trid.
        Notification shown = shadowOf(manager).getNotification(5);
        assertEquals("Title t1", shown.extras.getString(Notification.EXTRA_TITLE));
    }
}
