/*
 * Checks that EventDeliveryService posts the events queued in the shared EventTracker as one JSON
 * array, and drops them only when the endpoint accepts them. Each test queues events, runs one
 * synchronous delivery, and then inspects both the EventCollector on the manifest's port and the
 * tracker's pending list.
 */
package com.pritanor.android.workmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pritanor.android.event.EventTracker;
import com.pritanor.android.notification.PayloadParser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.EventCollector;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryServiceTest {

    /** The port of the manifest's event endpoint. */
    private static final int port = 8765;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Both tests count pending events from zero, so each relies on this instance starting empty.
     */
    private final EventTracker tracker = EventTracker.getInstance(context);

    private void track(String trid) {
        // The trid doubles as the campaign id; the assertions only read the trid of each delivered
        // event.
        String payload = "{\"campaignId\": \"" + trid + "\"}";
        tracker.trackEvent(trid, payload, 1, new PayloadParser().parse(payload, 1));
    }

    private void deliver() {
        // Calling onHandleWork directly runs the delivery on the test thread, so it has finished
        // before any assertion.
        Robolectric.buildService(EventDeliveryService.class).create().get().onHandleWork(new Intent());
    }

    @Test
    public void postsThePendingEventsAndClearsThemOnceAccepted() throws Exception {
        track("t1");
        track("t2");
        EventCollector collector = new EventCollector(port);
        try {
            deliver();
        } finally {
            collector.stop();
        }
        JSONArray events = new JSONArray(collector.received.get(0));
        assertEquals(1, collector.received.size());
        assertEquals("t1", events.getJSONObject(0).getString("trid"));
        assertEquals("t2", events.getJSONObject(1).getString("trid"));
        // Pending events are cleared only after the collector answered 200.
        assertEquals(0, tracker.getPendingEvents().size());
    }

    @Test
    public void keepsTheEventsWhenTheEndpointRefusesOrDoesNotAnswer() throws Exception {
        track("t1");
        // Nothing listens on the port yet, so the connection fails and the event must stay queued.
        deliver();
        assertEquals("no collector", 1, tracker.getPendingEvents().size());

        // The meta-data now points at /elsewhere. The collector has no context for that path, so
        // the JDK server answers 404 and the event must still be kept.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo
                .metaData.putString("com.pritanor.android.EVENT_ENDPOINT", "http://127.0.0.1:" + port + "/elsewhere");
        EventCollector collector = new EventCollector(port);
        try {
            deliver();
        } finally {
            collector.stop();
        }
        assertEquals("404", 1, tracker.getPendingEvents().size());
    }
}
