/*
 * Drives TwTrackerService through Robolectric's service controller and feeds it GPS fixes through
 * the shadow LocationManager. It then checks the notification the service posts, its location
 * requests, the count kept by TwTrackStore and the events a web-layer listener receives. Each test
 * starts from a cleared store with fine location granted, tracking enabled and a 20000 ms
 * interval. Fixes go in only through fix(), which drains the loopers so the service has handled
 * each fix before the test reads the store.
 */
package com.raldero.timeweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The recording service as Android starts it, with fixes from the location stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwTrackerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        // Every count asserted below assumes the store starts empty.
        TwTrackStore.clear(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The 20000 ms interval stored here is the one the first test reads back from the GPS
        // request.
        TwTrackStore.prefs(app).edit().putBoolean("enabled", true).putLong("intervalMs", 20000L).apply();
    }

    private ServiceController<TwTrackerService> start(final Intent intent) {
        // This is start id 1; the stop test sends id 2 to the same controller.
        return Robolectric.buildService(TwTrackerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Delivers a fix taken {@code ageSec} ago and waits until the service has handled it. The
     * clock moves on far enough for the request's interval to let each fix through; the fixes'
     * order in wall-clock time is set by their age alone.
     */
    private void fix(final double lat, final double lng, final float accuracy, final long ageSec) {
        // In Robolectric's paused looper mode, idling the main looper also advances SystemClock,
        // so each fix is stamped against a later now.
        ShadowLooper.idleMainLooper(1000, TimeUnit.SECONDS);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The age shifts only the elapsed-realtime stamp: ageSec 400 gives 400 000 000 000 ns
        // before now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSec * 1000000000L);
        shadowOf(locations).simulateLocation(location);
        // All loopers are drained, not only the main one, so work posted off the main thread is
        // also done before the caller asserts.
        for (final Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    @Test
    public void recordsAcceptedFixesInTheForegroundAndEmitsThem() throws Exception {
        final WebLayer web = WebLayer.launch(null);
        // The listener call stays open, so each location event answers the same callback id.
        final String listener = web.post("TwTracker", "addListener", "{\"eventName\":\"location\"}");
        start(TwTrackerService.startIntent(app, "app"));

        final Notification notification = shadowOf(
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(TwTrackerService.NOTIF_ID);
        assertEquals("tw_tracking", notification.getChannelId());
        assertEquals("TimeWeave", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.ic_stat_tw_track, notification.getSmallIcon().getResId());
        // The GPS request carries the 20000 ms interval from setUp.
        assertEquals(20000L, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertTrue(TwTrackerService.isRunning());
        // The reason given to startIntent is stored under startReason.
        assertEquals("app", TwTrackStore.prefs(app).getString("startReason", ""));

        fix(37.5, 127.0, 10f, 0);
        final JSONObject event = web.answer(listener).getJSONObject("data");
        assertEquals(37.5, event.getDouble("lat"), 1e-9);
        assertEquals(1, TwTrackStore.count(app));
    }

    @Test
    public void dropsInaccurateNearbyAndSlightlyOlderFixes() {
        start(TwTrackerService.startIntent(app, "app"));
        // This first fix, 400 s old, is stored; the fixes below are measured against the last
        // stored one.
        fix(37.5, 127.0, 10f, 400);
        // A fix with 2000 m accuracy is dropped while fine permission is held, even at a new
        // position.
        fix(37.6, 127.0, 2000f, 0);
        assertEquals("inaccurate with fine permission", 1, TwTrackStore.count(app));
        // 0.00004 degrees of latitude is about 4.4 m, and this fix is only 60 s newer than the
        // stored one, so it is dropped.
        fix(37.50004, 127.0, 10f, 340);
        assertEquals("moved 5 m before the heartbeat", 1, TwTrackStore.count(app));
        // It is at the same spot but 300 s after the stored fix, and the test expects that gap to
        // store it as a heartbeat.
        fix(37.50004, 127.0, 10f, 100);
        assertEquals("heartbeat", 2, TwTrackStore.count(app));
        // A fix 150 s ago is 50 s older than the last stored one (100 s ago), and it is dropped.
        fix(37.7, 127.0, 10f, 150);
        assertEquals("under two minutes older", 2, TwTrackStore.count(app));
        // A fix 250 s ago is 150 s older than the last stored one, and the test expects it to be
        // stored.
        fix(37.7, 127.0, 10f, 250);
        assertEquals(3, TwTrackStore.count(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With only coarse permission, a fix with 2000 m accuracy is expected to be kept.
        fix(38.0, 127.0, 2000f, 0);
        assertEquals("inaccurate is kept with coarse permission only", 4, TwTrackStore.count(app));
    }

    @Test
    public void stopsItselfWhenDisabledAndRemovesItsNotificationOnStop() {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With balanced priority the service is expected to ask the network provider, and the next
        // line counts that request.
        TwTrackStore.prefs(app).edit().putString("priority", "balanced").apply();
        final ServiceController<TwTrackerService> running = start(TwTrackerService.startIntent(app, "boot"));
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // The stop action reaches the already running service as a second start command.
        running.withIntent(new Intent(app, TwTrackerService.class).setAction(TwTrackerService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(TwTrackerService.NOTIF_ID));
        assertFalse(TwTrackerService.isRunning());

        TwTrackStore.prefs(app).edit().putBoolean("enabled", false).apply();
        final ServiceController<TwTrackerService> disabled = start(TwTrackerService.startIntent(app, "boot"));
        assertTrue(shadowOf(disabled.get()).isStoppedBySelf());
        assertFalse(TwTrackerService.isRunning());
        // Once disabled, the service registers no request, and the request from the first start is
        // expected to be gone.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }
}
