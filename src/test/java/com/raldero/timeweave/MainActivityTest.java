package com.raldero.timeweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersPluginsAndAnswersTheWebLayer() throws Exception {
        final WebLayer web = WebLayer.launch(null);

        assertEquals(new HashSet<>(Arrays.asList("PhoneHint", "GoogleAuth", "MediaSave", "TwTracker", "InstallReferrer")),
            web.bridge().getPluginNames());
        assertTrue(TwTrackStore.prefs(web.activity).getBoolean("nativeBuild", false));

        final JSONObject status = web.resolve("TwTracker", "status", "{}");
        assertEquals(false, status.getBoolean("enabled"));
        assertEquals("denied", status.getString("permission"));
        assertEquals(0, status.getInt("queued"));

        final JSONObject unknown = web.call("TwTracker", "fly", "{}");
        assertEquals(false, unknown.getBoolean("success"));
        assertEquals("UNIMPLEMENTED", unknown.getJSONObject("error").getString("code"));
    }
}
