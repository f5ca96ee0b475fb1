/*
 * Calls the TwTracker plugin through the WebLayer bridge, as the web layer does. It checks the
 * plugin's answers, the preferences it writes, the service intents it starts and the permissions
 * it requests. Each test clears the store and launches a fresh activity. start saves a cleaned
 * config and starts TwTrackerService, while stop and purge stop it. drain and ack page through
 * TwTrackStore's queue by time, with a sequence mark guarding points appended in between.
 */
package com.raldero.timeweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

/** The TwTracker plugin as the web layer calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class TwTrackerPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TwTrackStore.prefs(app);
    private WebLayer web;

    @Before
    public void setUp() throws Exception {
        TwTrackStore.clear(app);
        web = WebLayer.launch(null);
    }

    @Test
    public void startSavesTheConfigAsksForLocationAndStartsTheService() throws Exception {
        // With requestPermissions false and nothing granted, start rejects with NOT_AUTHORIZED and
        // shows no dialog.
        JSONObject answer = web.call("TwTracker", "start", "{\"requestPermissions\":false}");
        assertEquals("NOT_AUTHORIZED", answer.getJSONObject("error").getString("code"));

        String callbackId = web.post("TwTracker", "start", "{}");
        WebLayer.idle();
        // Answering with nothing granted rejects, and recording stays disabled.
        web.answerPermissions();
        assertEquals("NOT_AUTHORIZED", web.answer(callbackId).getJSONObject("error").getString("code"));
        assertFalse(prefs.getBoolean("enabled", false));

        // Traced through the saved preferences: intervalSec 2 is stored as 5000 ms, heartbeatSec
        // 600 as 600000 ms, the string distanceM is not stored, the blank title is dropped and the
        // text is trimmed.
        callbackId = web.post("TwTracker", "start", "{\"intervalSec\":2,\"heartbeatSec\":600,\"distanceM\":\"10\","
            + "\"title\":\"  \",\"text\":\" Recording \",\"priority\":\"balanced\",\"resumeNotice\":false}");
        WebLayer.idle();
        // Only fine location is granted, though coarse was asked for too; status then reports
        // precise.
        final PermissionsRequest request = web.answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        final JSONObject status = web.resolveAnswer(callbackId);
        assertTrue(status.getBoolean("enabled"));
        assertEquals("precise", status.getString("permission"));

        assertEquals(5000L, prefs.getLong("intervalMs", 0));
        assertEquals(600000L, prefs.getLong("heartbeatMs", 0));
        assertFalse(prefs.contains("distanceM"));
        assertFalse(prefs.contains("txt_title"));
        assertEquals("Recording", prefs.getString("txt_text", null));
        assertEquals("balanced", prefs.getString("priority", null));
        assertFalse(prefs.getBoolean("resumeNotice", true));
        // The service start carries ACTION_START and reason app.
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TwTrackerService.ACTION_START, started.getAction());
        assertEquals("app", started.getStringExtra(TwTrackerService.EXTRA_REASON));
    }

    @Test
    public void stopAndPurgeDisableAndStopTheService() throws Exception {
        // Recording is enabled so that append keeps the point.
        prefs.edit().putBoolean("enabled", true).apply();
        TwTrackStore.append(app, new TwTrackStore.Point(1000, 1, 2, 3));

        // stop keeps the queue, so one point is still queued.
        JSONObject status = web.resolve("TwTracker", "stop", "{}");
        assertFalse(status.getBoolean("enabled"));
        assertEquals(1, status.getInt("queued"));
        assertEquals(TwTrackerService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        // purge both empties the queue and stops the service.
        status = web.resolve("TwTracker", "purge", "{}");
        assertEquals(0, status.getInt("queued"));
        assertEquals(TwTrackerService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertTrue(TwTrackStore.read(app, 0, 10).points.isEmpty());
    }

    @Test
    public void drainReadsInOrderAndAckDropsWhatWasSent() throws Exception {
        prefs.edit().putBoolean("enabled", true).apply();
        // Appended out of time order, they get sequences 0, 1 and 2, leaving seq at 3.
        for (final long t : new long[] {3000, 1000, 2000}) TwTrackStore.append(app, new TwTrackStore.Point(t, 1, 2, 3));

        // since is exclusive, so after 1000 with limit 1 the result is 2000, with more true. mark
        // is the next sequence, 3.
        JSONObject batch = web.resolve("TwTracker", "drain", "{\"since\":1000,\"limit\":1}");
        JSONArray points = batch.getJSONArray("points");
        assertEquals(1, points.length());
        assertEquals(2000, points.getJSONObject(0).getLong("t"));
        assertTrue(batch.getBoolean("more"));
        assertEquals(3, batch.getLong("mark"));
        // A limit of 0 still returns one point.
        assertEquals(1, web.resolve("TwTracker", "drain", "{\"limit\":0}").getJSONArray("points").length());
        // With no since and no limit, all three points come back and more is false.
        batch = web.resolve("TwTracker", "drain", "{}");
        assertEquals(3, batch.getJSONArray("points").length());
        assertFalse(batch.getBoolean("more"));

        // Appended while the batch is uploaded, older than what was sent: the mark keeps it.
        TwTrackStore.append(app, new TwTrackStore.Point(1500, 1, 2, 3));
        // ack upTo 3000 with mark 3 drops the three sent points but keeps 1500, whose sequence 3
        // is not below the mark.
        assertEquals(1, web.resolve("TwTracker", "ack", "{\"upTo\":3000,\"mark\":3}").getInt("remaining"));
        assertEquals(1500, web.resolve("TwTracker", "drain", "{}").getJSONArray("points").getJSONObject(0).getLong("t"));
        // An empty ack drops nothing.
        assertEquals(1, web.resolve("TwTracker", "ack", "{}").getInt("remaining"));

        // The limit never splits points of one time, which the next drain and ack would skip.
        for (int i = 0; i < 3; i++) TwTrackStore.append(app, new TwTrackStore.Point(2500, 1, 2, 3));
        // The queue holds 1500 and three points at 2500. A limit of 2 would cut inside the 2500
        // group, so all four come back and more is false.
        batch = web.resolve("TwTracker", "drain", "{\"limit\":2}");
        assertEquals(4, batch.getJSONArray("points").length());
        assertFalse(batch.getBoolean("more"));
    }

    @Test
    public void drainCapsItsLimitAt5000() throws Exception {
        // With 5001 rows queued and 9000 asked for, 5000 come back and more is true.
        TwTrackStoreTest.seed(app, 5001);
        final JSONObject batch = web.resolve("TwTracker", "drain", "{\"limit\":9000}");
        assertEquals(5000, batch.getJSONArray("points").length());
        assertTrue(batch.getBoolean("more"));
    }

    @Test
    public void clearInterruptionAndOpenSettings() throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs.edit().putBoolean("enabled", true).putLong("interruptedAt", 5).putString("interruptReason", "boot").apply();
        TwTrackerNotices.showResume(app, "boot");
        // clearInterruption removes both interruption keys and cancels the resume notice, but
        // leaves recording enabled.
        web.resolve("TwTracker", "clearInterruption", "{}");
        assertFalse(prefs.contains("interruptedAt"));
        assertFalse(prefs.contains("interruptReason"));
        assertTrue(prefs.getBoolean("enabled", false));
        assertNull(shadowOf(notifications).getNotification(TwTrackerNotices.RESUME_NOTIF_ID));

        // openSettings opens the app-details screen for the app's own package.
        web.resolve("TwTracker", "openSettings", "{}");
        final Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.raldero.timeweave", settings.getDataString());
    }

    @Test
    public void requestBackgroundAsksOnlyWhenNotHeld() throws Exception {
        // With no foreground location held, the background request rejects with NOT_AUTHORIZED.
        assertEquals("NOT_AUTHORIZED",
            web.call("TwTracker", "requestBackground", "{}").getJSONObject("error").getString("code"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        final String callbackId = web.post("TwTracker", "requestBackground", "{}");
        WebLayer.idle();
        final PermissionsRequest request = web.answerPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With coarse held, only background location is requested; granting it resolves with
        // granted true.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(request.requestedPermissions));
        assertTrue(web.answer(callbackId).getJSONObject("data").getBoolean("granted"));

        assertTrue(web.resolve("TwTracker", "requestBackground", "{}").getBoolean("granted"));
        // Once background is held, the call resolves at once: the last permission request is still
        // the earlier one, so no new dialog was shown.
        assertEquals(request, shadowOf(web.activity).getLastRequestedPermission());
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }
}
