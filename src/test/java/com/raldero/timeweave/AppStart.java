package com.raldero.timeweave;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android starts it: {@code mvn -B -q test -Dtest=AppStart},
 * with {@code -Dshare=FILE} to open a shared timeline file. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The device's gallery provider, as the device registers it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        final String share = System.getProperty("share", "");
        final Intent view = share.isEmpty() ? null
            : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(share).getAbsoluteFile()), "application/json");
        final WebLayer web = WebLayer.launch(view);
        System.out.println("plugins: " + web.bridge().getPluginNames());
        System.out.println("script: " + web.lastScript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("script after 2 s: " + web.lastScript());
    }
}
