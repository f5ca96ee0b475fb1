/*
 * Exercises the plugins other than the tracker through the WebLayer bridge, and also the
 * ApiWrappers helpers, under Robolectric. Robolectric shadows provide the phone number, the
 * account-picker result, the media provider, and a Play Store package whose referrer service can
 * be bound. Asynchronous calls go through post, WebLayer.idle and resolveAnswer, so a permission
 * dialog or a started activity can be answered before the result is read. Synchronous calls use
 * resolve or call. MediaSavePlugin's static helpers safeFilename and validateSource are called
 * directly to pin down their rules on names and source paths.
 */
package com.raldero.timeweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.SubscriptionManager;

import com.android.providers.media.MediaProvider;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.internal.base.ApiWrappers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;

/** The web layer's plugins other than the tracker, and the ApiWrappers helpers. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Its cache dir is the only place MediaSave is expected to accept exports from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneHintAsksForThePermissionThenGivesTheNumberOrNothing() throws Exception {
        // Subscription 1 is made the default and given a number, so only the permission decides
        // the answer.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setPhoneNumber(1, "+821012345678");
        final WebLayer web = WebLayer.launch(null);
        // post returns a callback id, and idle lets the plugin raise its permission request before
        // the test answers it.
        String callbackId = web.post("PhoneHint", "request", "{}");
        WebLayer.idle();
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS, web.answerPermissions().requestedPermissions[0]);
        // When nothing is granted, the request still resolves, with an empty phone rather than an
        // error.
        assertEquals("", web.resolveAnswer(callbackId).getString("phone"));

        callbackId = web.post("PhoneHint", "request", "{}");
        WebLayer.idle();
        // Once READ_PHONE_NUMBERS is granted, the default subscription's number comes back.
        web.answerPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        assertEquals("+821012345678", web.resolveAnswer(callbackId).getString("phone"));
    }

    @Test
    public void googleSignInGoesThroughTheAccountPicker() throws Exception {
        final WebLayer web = WebLayer.launch(null);
        String callbackId = web.post("GoogleAuth", "signIn", "{}");
        WebLayer.idle();
        IntentForResult picker = shadowOf(web.activity).getNextStartedActivityForResult();
        // The picker intent carries the configured web client id under the serverClientId extra.
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", picker.intent.getStringExtra("serverClientId"));
        // The result's extras map to idToken, email and photo; the result has no name, so name
        // comes back as an empty string.
        shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().putExtra("idToken", "token").putExtra("email", "a@example.com").putExtra("photoUrl", "https://p/1"));
        final JSONObject account = web.resolveAnswer(callbackId);
        assertEquals("token", account.getString("idToken"));
        assertEquals("a@example.com", account.getString("email"));
        assertEquals("", account.getString("name"));
        assertEquals("https://p/1", account.getString("photo"));

        callbackId = web.post("GoogleAuth", "signIn", "{}");
        WebLayer.idle();
        picker = shadowOf(web.activity).getNextStartedActivityForResult();
        // A cancelled picker still resolves, with an empty idToken and no email key.
        shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        final JSONObject cancelled = web.resolveAnswer(callbackId);
        assertEquals("", cancelled.getString("idToken"));
        assertFalse(cancelled.has("email"));

        // signOut resolves with an empty object.
        assertEquals(0, web.resolve("GoogleAuth", "signOut", "{}").length());
    }

    /**
     * Returns the File itself, unlike MainActivityTest's helper that returns a URI, because
     * validateSource is checked against the file.
     */
    private File cacheFile(final String name, final String text) throws Exception {
        final File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * The filename has a Windows directory, a colon and a MOV extension, so saving must drop the
     * directory, replace the unsafe character and take the extension from the media type.
     */
    private static String saveOptions(final File file, final String mimeType) throws Exception {
        return new JSONObject().put("uri", Uri.fromFile(file).toString()).put("mimeType", mimeType)
            .put("filename", "C:\\clips\\My:Trip.final.MOV").toString();
    }

    @Test
    public void mediaSaveCopiesACacheExportIntoTheGalleryOrRejectsBadInput() throws Exception {
        // Registering the provider under "media" makes inserts land in Robolectric's external
        // storage.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        final WebLayer web = WebLayer.launch(null);
        final File export = cacheFile("export.bin", "video bytes");
        // The mime type is mixed case and has parameters, yet it selects video/mp4. The trace is
        // C:\clips\My:Trip.final.MOV to My_Trip.final.mp4: the directory is dropped, the colon
        // becomes an underscore and the extension follows the type.
        final JSONObject saved = web.resolve("MediaSave", "saveMedia", saveOptions(export, "Video/MP4; codecs=avc1"));
        assertTrue(saved.getBoolean("saved"));
        assertEquals("My_Trip.final.mp4", saved.getString("filename"));
        assertTrue(saved.getString("uri").startsWith("content://media/external_primary/video/media/"));
        // The saved bytes end up in Movies/Timeweave under external storage, unchanged.
        assertEquals("video bytes", new String(Files.readAllBytes(
            new File(Environment.getExternalStorageDirectory(), "Movies/Timeweave/My_Trip.final.mp4").toPath())));

        // This file is not empty but lies outside the cache dir; it gets the same message as an
        // empty file.
        final File outside = new File(app.getFilesDir(), "export.bin");
        Files.write(outside.toPath(), "x".getBytes());
        // Each row pairs options with the expected message: a file outside the cache, an empty
        // file, a null mimeType and an unsupported type.
        final String[][] rejected = {
            {saveOptions(outside, "video/mp4"), "The export file is missing or empty."},
            {saveOptions(cacheFile("empty.bin", ""), "video/mp4"), "The export file is missing or empty."},
            {new JSONObject(saveOptions(export, "")).put("mimeType", null).toString(), "A media type is required."},
            {saveOptions(export, "video/avi"), "This media format cannot be saved."},
        };
        for (final String[] c : rejected) {
            final JSONObject error = web.call("MediaSave", "saveMedia", c[0]).getJSONObject("error");
            // Every bad input is rejected with INVALID_ARGUMENT rather than a save result.
            assertEquals("INVALID_ARGUMENT", error.getString("code"));
            assertEquals(c[1], error.getString("message"));
        }
    }

    @Test
    public void safeFilenameKeepsASafeStemWithTheTypesExtension() {
        // Only the part after the last slash or backslash is kept, and the extension is replaced
        // with the type's: png becomes jpg.
        assertEquals("clip.jpg", MediaSavePlugin.safeFilename("a/b\\clip.png", "image/jpeg"));
        // The characters *, ? and | each become an underscore, inner dots stay, and IMAGE/PNG
        // matches case-insensitively.
        assertEquals("a_b_c_.x.png", MediaSavePlugin.safeFilename("a*b?c|.x.png", "IMAGE/PNG"));
        // A stem of only spaces and dots, or a null name, falls back to Timeweave.
        assertEquals("Timeweave.webm", MediaSavePlugin.safeFilename(" ... ", "video/webm"));
        assertEquals("Timeweave.mp4", MediaSavePlugin.safeFilename(null, "video/mp4"));
        // The stem is cut to 100 characters before the extension is added, so 150 x's give 100 x's
        // plus .mp4.
        assertEquals("x".repeat(100) + ".mp4", MediaSavePlugin.safeFilename("x".repeat(150), "video/mp4"));
    }

    @Test
    public void validateSourceTakesOnlyAPlainFileInsideTheCacheDir() throws Exception {
        final File inside = cacheFile("in.bin", "x");
        final String path = inside.getAbsolutePath();
        // A plain file URI inside the cache dir yields the canonical file.
        assertEquals(inside.getCanonicalFile(), MediaSavePlugin.validateSource(app, Uri.fromFile(inside).toString()));
        // The sibling dir cache2 has a path that starts with the cache dir's path, so only a real
        // containment check rejects it.
        new File(app.getCacheDir().getPath() + "2").mkdirs();
        final File sibling = new File(app.getCacheDir().getPath() + "2", "in.bin");
        Files.write(sibling.toPath(), "x".getBytes());
        // The rejected forms are: another scheme, a host, a query, a fragment, a .. escape into
        // the sibling, the sibling itself, the cache dir itself, and null.
        for (final String uri : new String[] {"content://media" + path, "file://host" + path, "file://" + path + "?a=1",
                "file://" + path + "#a", "file://" + app.getCacheDir() + "/../cache2/in.bin", Uri.fromFile(sibling).toString(),
                "file://" + app.getCacheDir().getPath(), null}) {
            assertThrows(uri, IllegalArgumentException.class, () -> MediaSavePlugin.validateSource(app, uri));
        }
    }

    @Test
    public void installReferrerReadsThePlayStoresServiceOrNamesTheFailure() throws Exception {
        final WebLayer web = WebLayer.launch(null);
        // With no Play Store installed, get resolves rather than rejects, giving an empty referrer
        // and err feature_not_supported.
        JSONObject referrer = web.resolve("InstallReferrer", "get", "{}");
        assertEquals("", referrer.getString("referrer"));
        assertEquals("feature_not_supported", referrer.getString("err"));

        // The Play Store and its referrer service, played here.
        final PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        final ComponentName service = new ComponentName(store.packageName,
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        final String bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(final Bundle request) {
                final Bundle out = new Bundle();
                out.putString("install_referrer", "utm_source=" + request.getString("package_name"));
                out.putLong("referrer_click_timestamp_seconds", 11);
                out.putLong("install_begin_timestamp_seconds", 22);
                return out;
            }
        });
        referrer = web.resolve("InstallReferrer", "get", "{}");
        // install_referrer maps to referrer, and the two timestamp keys map to clickTs and
        // installTs.
        assertEquals("utm_source=com.raldero.timeweave", referrer.getString("referrer"));
        assertEquals(11, referrer.getLong("clickTs"));
        assertEquals(22, referrer.getLong("installTs"));

        // Once the bind action cannot be bound, err becomes service_unavailable.
        shadowOf(app).declareActionUnbindable(bind);
        assertEquals("service_unavailable", web.resolve("InstallReferrer", "get", "{}").getString("err"));
    }

    @Test
    public void apiWrappersWorkAsWritten() {
        final Configuration config = new Configuration();
        // HDR_YES is stored as given in colorMode.
        ApiWrappers.setColorMode(config, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, config.colorMode);
        // The 23:59 time of day is dropped, leaving only the date.
        assertEquals("2024-03-05", ApiWrappers.formatIsoDate(LocalDateTime.of(2024, 3, 5, 23, 59)));
        // One second after the epoch, read at UTC, is 00:00:01 on 1 January 1970.
        assertEquals(LocalDateTime.of(1970, 1, 1, 0, 0, 1), ApiWrappers.atUtc(Instant.ofEpochSecond(1)).toLocalDateTime());
        // Only checks that the call does not throw.
        ApiWrappers.detectUnbufferedIo(new StrictMode.ThreadPolicy.Builder());

        // The channel is never registered, so each setter takes effect and can be read back.
        final NotificationChannel tracking = ApiWrappers.newTrackingChannel("Rec");
        ApiWrappers.hideBadge(tracking);
        ApiWrappers.disableLights(tracking);
        ApiWrappers.disableVibration(tracking);
        ApiWrappers.removeSound(tracking);
        assertEquals("tw_tracking", tracking.getId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, tracking.getImportance());
        assertFalse(tracking.canShowBadge() || tracking.shouldShowLights() || tracking.shouldVibrate());
        assertNull(tracking.getSound());

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup returns null until the alert channel is created.
        assertNull(ApiWrappers.getAlertChannel(nm));
        nm.createNotificationChannel(ApiWrappers.newAlertChannel("Alerts"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ApiWrappers.getAlertChannel(nm).getImportance());
        assertNull(ApiWrappers.getFcmFallbackChannel(nm));
        nm.createNotificationChannel(ApiWrappers.newFcmFallbackChannel("Other"));
        assertEquals("fcm_fallback_notification_channel", ApiWrappers.getFcmFallbackChannel(nm).getId());

        final Notification.Builder builder = ApiWrappers.newTrackingBuilder(app);
        assertEquals("tw_tracking", builder.build().getChannelId());
        // setChannelId overrides the tracking id that newTrackingBuilder set.
        ApiWrappers.setChannelId(builder, "moved");
        assertEquals("moved", builder.build().getChannelId());
        assertEquals("tw_tracking_alert", ApiWrappers.newAlertBuilder(app).build().getChannelId());
    }
}
