/*
 * Drives MainActivity under Robolectric through the WebLayer helper and checks what happens at
 * launch, when a timeline file is shared, and on resume. Each test launches the activity,
 * sometimes with a VIEW intent. It then inspects the bridge's plugin names, TwTrackStore's
 * preferences, files under the app's files dir, the WebView's last evaluated script and services
 * started on the shadow application. Timing checks move the main looper forward with scriptAfter,
 * which evaluates a "mark" script first so that a script posted later can be told apart from the
 * one already there.
 */
package com.raldero.timeweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

/** App start, shared timelines and the resume of recording, as Android drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by the helpers: incoming files are written to its cache dir, and the shared copy is
     * expected in its files dir.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchRegistersPluginsAndAnswersTheWebLayer() throws Exception {
        // A null intent launches the app with nothing shared.
        final WebLayer web = WebLayer.launch(null);

        assertEquals(new HashSet<>(Arrays.asList("PhoneHint", "GoogleAuth", "MediaSave", "TwTracker", "InstallReferrer")),
            web.bridge().getPluginNames());
        // Launch is expected to set nativeBuild to true, so the false default would fail this
        // check.
        assertTrue(TwTrackStore.prefs(web.activity).getBoolean("nativeBuild", false));

        // No location permission is granted here and nothing has been recorded, so status reports
        // the tracker off, permission denied and an empty queue.
        final JSONObject status = web.resolve("TwTracker", "status", "{}");
        assertEquals(false, status.getBoolean("enabled"));
        assertEquals("denied", status.getString("permission"));
        assertEquals(0, status.getInt("queued"));

        // call returns the raw bridge answer rather than its data, so the error of an unknown
        // method can be read: success is false and the code is UNIMPLEMENTED.
        final JSONObject unknown = web.call("TwTracker", "fly", "{}");
        assertEquals(false, unknown.getBoolean("success"));
        assertEquals("UNIMPLEMENTED", unknown.getJSONObject("error").getString("code"));
    }

    /**
     * Writes the text as UTF-8 into the cache dir and returns its file URI, so the activity can
     * receive it as a shared document.
     */
    private Uri file(final String name, final String text) throws Exception {
        final File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Runs the main looper for {@code seconds} after marking the WebView's last script, and returns the new last one. */
    private static String scriptAfter(final WebLayer web, final int seconds) {
        // Evaluating "mark" replaces the last script, so a result of "mark" means nothing new ran
        // during the wait.
        web.bridge().getWebView().evaluateJavascript("mark", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return web.lastScript();
    }

    @Test
    public void aSharedTimelineIsCopiedAndAnnouncedNowAndAfterTwoSeconds() throws Exception {
        // A VIEW intent carrying a JSON file must be copied to shared_timeline.json and announced
        // at once.
        final WebLayer web = WebLayer.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(file("a.json", "{\"a\":1}"), "application/json"));
        final File copy = new File(app.getFilesDir(), "shared_timeline.json");
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        final String script = web.lastScript();
        // The copy's address is base64-encoded inside atob('...'); the start index skips the 6
        // characters of atob(' and the end is the first ').
        final String encoded = script.substring(script.indexOf("atob('") + 6, script.indexOf("')"));
        assertEquals("https://localhost/_capacitor_file_" + copy.getAbsolutePath(),
            new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        assertTrue(script.contains("new CustomEvent('tw-shared'"));
        // The same announcement runs again within two seconds, but not after that, so the later 5
        // s wait leaves only the mark.
        assertEquals(script, scriptAfter(web, 2));
        assertEquals("mark", scriptAfter(web, 5));

        // A SEND intent delivered to the running activity, with the file in EXTRA_STREAM, takes
        // the same path: the copy is overwritten and announced now and again two seconds later.
        web.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, file("b.json", "{\"b\":2}")));
        WebLayer.idle();
        assertEquals(script, web.lastScript());
        assertEquals(script, scriptAfter(web, 2));
        assertEquals("{\"b\":2}", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // A VIEW intent for a file that does not exist copies nothing and announces nothing.
        web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getCacheDir(), "missing.json"))));
        assertEquals("mark", scriptAfter(web, 3));
    }

    @Test
    public void resumeRestartsRecordingWhenEnabledAndPermitted() throws Exception {
        final WebLayer web = WebLayer.launch(null);
        // Recording is enabled only after launch, so only the resume path can start the service.
        TwTrackStore.prefs(app).edit().putBoolean("enabled", true).apply();
        web.controller.pause().resume();
        // Without any location permission, resume starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        web.controller.pause().resume();
        // Coarse location alone is enough on resume, and the start is tagged with reason activity.
        assertEquals("activity", shadowOf(app).getNextStartedService().getStringExtra(TwTrackerService.EXTRA_REASON));
    }
}
