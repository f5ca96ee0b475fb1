package com.raldero.timeweave;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {

	// Absolute path of a shared timeline file copied into app-private storage, waiting to
	// be handed to the web layer on the `tw-shared` event.
	private String pendingSharedPath = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Must be BEFORE super.onCreate() so the bridge discovers the custom plugins.
		registerPlugin(PhoneHintPlugin.class);
		registerPlugin(GoogleAuthPlugin.class);
		registerPlugin(MediaSavePlugin.class);
		registerPlugin(TwTrackerPlugin.class);
		registerPlugin(InstallReferrerPlugin.class);
		super.onCreate(savedInstanceState);
		// Flag the native build for the web layer.
		TwTrackStore.prefs(this).edit().putBoolean("nativeBuild", true).apply();
		// The web layer gets the path later, from onResume.
		handleShareIntent(this.getIntent());
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// A share arriving while the activity is already running comes here, not onCreate.
		super.onNewIntent(intent);
		handleShareIntent(intent);
		// If onResume follows, it finds the path already cleared and does nothing.
		notifyWebIfReady();
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyWebIfReady();
		// Restart the tracking foreground service if recording is still enabled.
		resumeTrackingIfEnabled();
	}

	private void resumeTrackingIfEnabled() {
		try {
			// Restarts only when recording is enabled and location permission is held.
			if (TwTrackStore.prefs(this).getBoolean("enabled", false)
				&& TwTrackerPlugin.hasLocationPermission(this)) {
				ContextCompat.startForegroundService(
					this,
					TwTrackerService.startIntent(this, "activity")
				);
			}
		} catch (final Exception ignored) {
			// Best-effort restart.
		}
	}

	private void notifyWebIfReady() {
		// Without a bridge, the path stays pending for a later call.
		if (this.pendingSharedPath == null || this.bridge == null) {
			return;
		}
		final String pendingPath = this.pendingSharedPath;
		// Cleared before posting, so a later onResume or onNewIntent does not dispatch the same
		// file again.
		this.pendingSharedPath = null;
		// Pass the file's URL base64-encoded and dispatch `tw-shared`; the script runs now
		// and once more after 2 s.
		final String urlLiteral = "https://localhost/_capacitor_file_" + pendingPath;
		// Base64 keeps quotes or other characters in the path from breaking the JS string literal;
		// atob decodes it back.
		final String js = "window.__twSharedUrl=atob('"
			+ Base64.encodeToString(urlLiteral.getBytes(), Base64.NO_WRAP)
			+ "');window.dispatchEvent(new CustomEvent('tw-shared',{detail:{url:window.__twSharedUrl}}))";
		this.bridge.getWebView().post(new MainActivityRunnable(this, js, 0));
		// The repeat reaches listeners added after the first dispatch. Listeners may get the event
		// twice.
		this.bridge.getWebView().postDelayed(new MainActivityRunnable(this, js, 1), 2000L);
	}

	void evaluateNow(final String js) {
		this.bridge.getWebView().evaluateJavascript(js, null);
	}

	void evaluateLater(final String js) {
		this.bridge.getWebView().evaluateJavascript(js, null);
	}

	private void handleShareIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		Uri uri = null;
		final String action = intent.getAction();
		// SEND takes the stream extra, VIEW takes the data URI; other actions are ignored.
		if (Intent.ACTION_SEND.equals(action)) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		} else if (Intent.ACTION_VIEW.equals(action)) {
			uri = intent.getData();
		}
		if (uri == null) {
			return;
		}
		// Every share overwrites the same file, so a newer share replaces one not yet delivered.
		try (
				InputStream in = this.getContentResolver().openInputStream(uri);
				FileOutputStream out = new FileOutputStream(
						new File(this.getFilesDir(), "shared_timeline.json")
					)
			) {
			final byte[] buf = new byte[65536];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (final Exception e) {
			// Unreadable share: drop any pending path.
			this.pendingSharedPath = null;
			return;
		}
		this.pendingSharedPath = new File(this.getFilesDir(), "shared_timeline.json").getAbsolutePath();
	}
}
