/*
 * Sends boot, quick-boot and package-replaced broadcasts to the app under Robolectric. It checks
 * whether the receiver restarts the tracker service or posts the resume notice instead. The choice
 * depends on TwTrackStore's preferences (enabled, resumeNotice and the stored texts) and on which
 * location permissions are held. The receiver stamps interruptedAt and interruptReason, and sets
 * resumeShown once it posts a notice. Because the broadcast helper cancels all notifications
 * first, each result shows only what that one broadcast posted.
 */
package com.raldero.timeweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Boot and update broadcasts to the manifest receiver, and the resume notices they post. */
@RunWith(RobolectricTestRunner.class)
public class TwBootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the receiver reads, so edits here steer its choice.
     */
    private final SharedPreferences prefs = TwTrackStore.prefs(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Broadcasts as Android does and returns the resume notice then showing, if any. */
    private Notification broadcast(final String action) {
        notifications.cancelAll();
        app.sendBroadcast(new Intent(action));
        // Lets the receiver's work run before the notification is looked up.
        WebLayer.idle();
        return shadowOf(notifications).getNotification(TwTrackerNotices.RESUME_NOTIF_ID);
    }

    @Test
    public void bootRestartsRecordingWhenEnabledAndBothPermissionsAreHeld() {
        prefs.edit().putBoolean("enabled", true).apply();
        // Fine plus background location allows a direct restart with reason boot and no notice.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals("boot", started.getStringExtra(TwTrackerService.EXTRA_REASON));
        // The interruption is stamped even though the restart succeeded.
        assertTrue(prefs.getLong("interruptedAt", 0) > 0);
        assertEquals("boot", prefs.getString("interruptReason", ""));
    }

    @Test
    public void withoutBackgroundPermissionTheResumeNoticeIsPostedInstead() throws Exception {
        prefs.edit().putBoolean("enabled", true).apply();
        // Without background location nothing is started from boot. The notice goes to the alert
        // channel instead, and tapping it opens MainActivity with EXTRA_RESUME set.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Notification notice = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(TwTrackerNotices.ALERT_CHANNEL_ID, notice.getChannelId());
        assertEquals("Route recording paused", shadowOf(notice).getContentTitle());
        assertEquals("Your phone restarted, so recording stopped. Tap to keep recording.", shadowOf(notice).getContentText());
        final Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra(TwTrackerNotices.EXTRA_RESUME, false));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("boot", prefs.getString("resumeShown", ""));

        // A stored txt_resumeTextUpdate replaces the body of the notice posted for a package
        // update.
        prefs.edit().putString("txt_resumeTextUpdate", "Banked").apply();
        assertEquals("Banked", shadowOf(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)).getContentText());

        final Locale locale = Locale.getDefault();
        // The title follows the default locale; the finally restores the locale so later tests see
        // the original one.
        Locale.setDefault(Locale.KOREA);
        try {
            // QUICKBOOT_POWERON is handled like a normal boot.
            assertEquals("동선 기록이 멈췄어요", shadowOf(broadcast("android.intent.action.QUICKBOOT_POWERON")).getContentTitle());
        } finally {
            Locale.setDefault(locale);
        }

        // With resumeNotice false, no notice is posted at all.
        prefs.edit().putBoolean("resumeNotice", false).apply();
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void updateFromTheLegacyAppShowsItsNoticeOnceAndRecordingOffDoesNothing() {
        // Recording was never enabled here; with no location permission, an update posts nothing.
        assertNull("no location permission", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once any location permission is held, the first update posts the one-time update notice;
        // a second update posts nothing.
        assertEquals("TimeWeave was updated", shadowOf(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)).getContentTitle());
        assertNull("only once", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));

        // With recording explicitly off, a boot starts nothing and stamps no interruption.
        prefs.edit().putBoolean("enabled", false).apply();
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, prefs.getLong("interruptedAt", 0));
    }
}
