/*
 * Runs location recording as a foreground service: it subscribes to fused-provider updates on a
 * worker HandlerThread and appends filtered fixes to TwTrackStore. Every start intent first
 * re-enters the foreground with the ongoing notification, then checks the shared "enabled" flag
 * and location permission before it starts or keeps the location request; ACTION_STOP, a disabled
 * flag or missing permission shut it down. The interval, priority, distance, heartbeat and
 * accuracy settings written by the plugin into the same preferences drive both the request and the
 * per-fix filter. The filter drops inaccurate, near-duplicate and out-of-order fixes, then each
 * stored point is emitted to the plugin for any live WebView.
 */
package com.raldero.timeweave;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * Foreground service that records continuous location fixes from the fused
 * provider and persists them to the track store.
 */
public class TwTrackerService extends Service {

    /**
     * The channel id is shared by ensureChannel and the notification builder.
     */
    static final String CHANNEL_ID = "tw_tracking";
    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    static final int NOTIF_ID = 28352;
    static final String ACTION_START = "com.raldero.timeweave.TRACK_START";
    static final String ACTION_STOP = "com.raldero.timeweave.TRACK_STOP";
    static final String EXTRA_REASON = "reason";

    /**
     * Set on the main thread by the lifecycle methods and read by the plugin's status from other
     * threads, hence volatile.
     */
    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }

    private FusedLocationProviderClient client;
    private LocationCallback callback;
    private HandlerThread thread;
    private String requestSig = null; // restart the location request when this changes

    // ── Notification (defaults + localization) ──────────────────────────

    /** Build a localized notification (same source as the resume notice). */
    public static Notification buildNotification(Context ctx) {
        // The channel must exist before the notification is posted on O+. Creating an existing
        // channel again keeps the user's settings and only refreshes its name.
        ensureChannel(ctx);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID)
                : new Notification.Builder(ctx);
        // Ongoing and alert-once, so repeated startForeground calls on each start intent update
        // the notification without alerting again; tapping it opens the app.
        b.setSmallIcon(R.drawable.ic_stat_tw_track)
         .setContentTitle(TwTrackerNotices.text(ctx, "title"))
         .setContentText(TwTrackerNotices.text(ctx, "text"))
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setShowWhen(false)
         .setCategory(Notification.CATEGORY_SERVICE)
         .setContentIntent(TwTrackerNotices.openAppIntent(ctx, false));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S+ this shows the notification right away instead of after the platform's short
            // foreground-service delay.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    public static void ensureChannel(Context ctx) {
        // Notification channels exist only from O onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Low importance: the channel makes no sound, and vibration is switched off below.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                TwTrackerNotices.text(ctx, "channelName"), NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    public static Intent startIntent(Context ctx, String reason) {
        // The reason extra becomes the "startReason" saved in onStartCommand.
        return new Intent(ctx, TwTrackerService.class)
                .setAction(ACTION_START).putExtra(EXTRA_REASON, reason);
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    // ── Lifecycle ───────────────────────────────────────────────────────

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = TwTrackStore.prefs(this);
        // A stop intent is handled before startForeground, since the plugin sends it with plain
        // startService.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            shutdown(startId);
            return START_NOT_STICKY;
        }
        // A null intent means a sticky restart; an intent without the extra gives the string
        // "null" through String.valueOf.
        final String reason = intent == null ? "sticky" : String.valueOf(intent.getStringExtra(EXTRA_REASON));

        // Must satisfy the foreground-service start contract. If foreground can
        // no longer start from this entry point, show a local notification
        // instead of crashing the whole process.
        try {
            // Foreground is entered before any other check because a service started with
            // startForegroundService has to call startForeground even when it then shuts down at
            // once.
            Notification n = buildNotification(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            running = false;
            // lastError becomes "fgs:" followed by the exception's simple class name.
            prefs.edit().putString("lastError", "fgs:" + e.getClass().getSimpleName()).apply();
            // The resume notice is shown only if recording is still meant to be on, and it carries
            // the start reason.
            if (prefs.getBoolean("enabled", false)) TwTrackerNotices.showResume(this, reason);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // A disabled flag or a missing permission stops the service; "perm" is recorded only when
        // recording was meant to be on.
        if (!prefs.getBoolean("enabled", false) || !TwTrackerPlugin.hasLocationPermission(this)) {
            if (prefs.getBoolean("enabled", false)) prefs.edit().putString("lastError", "perm").apply();
            shutdown(startId);
            return START_NOT_STICKY;
        }
        // An unchanged request signature keeps the running request, so repeated start intents do
        // not restart updates.
        startTracking(prefs);
        running = true;
        // Recording is running again, so any pending resume notice is removed and the last error
        // is cleared below.
        TwTrackerNotices.cancelResume(this);
        prefs.edit().putLong("startedAt", System.currentTimeMillis())
                    .putString("startReason", reason).remove("lastError").apply();
        // START_STICKY: if the process is killed, the system restarts the service
        // with a null intent, which is recorded as the "sticky" start reason.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void shutdown(int startId) {
        // Order: mark not running, remove updates and the worker thread, drop the notification,
        // then stopSelf(startId), which stops only if no newer start request has arrived.
        running = false;
        stopTracking();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Covers destruction that did not go through shutdown; stopTracking checks for nulls, so a
        // second call after shutdown does nothing.
        stopTracking();
        super.onDestroy();
    }

    // ── Location ────────────────────────────────────────────────────────

    private void startTracking(SharedPreferences prefs) {
        // Request updates at the configured priority and cadence on a worker thread.
        final long interval = Math.max(5000L, prefs.getLong("intervalMs", 15000L));
        // The signature combines the stored priority text and the clamped interval, for example
        // "high/15000" with the defaults.
        final String sig = prefs.getString("priority", "high") + "/" + interval;
        if (callback != null && sig.equals(requestSig)) return; // already requesting this
        requestSig = sig;
        if (client == null) client = LocationServices.getFusedLocationProviderClient(this);
        // The worker thread is created once and reused until stopTracking quits it.
        if (thread == null) { thread = new HandlerThread("tw-track"); thread.start(); }
        // The old callback is removed before it is replaced, so updates are never delivered twice.
        if (callback != null) client.removeLocationUpdates(callback);
        callback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult r) {
                for (Location loc : r.getLocations()) onFix(loc);
            }
        };
        // Only the exact string "balanced" picks balanced power; anything else, including the
        // default, picks high accuracy.
        int pri = "balanced".equals(prefs.getString("priority", "high"))
                ? Priority.PRIORITY_BALANCED_POWER_ACCURACY // network/coarse
                : Priority.PRIORITY_HIGH_ACCURACY;          // GPS
        // The fastest interval is half the interval but at least 2 s: 15000 gives 7500, and 5000
        // gives 2500.
        LocationRequest req = new LocationRequest.Builder(pri, interval)
                .setMinUpdateIntervalMillis(Math.max(2000L, interval / 2))
                .setWaitForAccurateLocation(false)
                .build();
        try {
            // Results arrive on the worker thread's looper, so onFix runs there and not on the
            // main thread.
            client.requestLocationUpdates(req, callback, thread.getLooper());
        } catch (SecurityException e) {
            // Clearing the signature makes the next start intent attempt the request again instead
            // of returning early.
            requestSig = null;
            prefs.edit().putString("lastError", "perm").apply();
        }
    }

    private void stopTracking() {
        if (client != null && callback != null) {
            try { client.removeLocationUpdates(callback); } catch (Exception ignored) {}
        }
        callback = null;
        requestSig = null;
        // quitSafely lets messages already queued on the thread finish before it stops.
        if (thread != null) { thread.quitSafely(); thread = null; }
    }

    // Last-persisted point, kept in memory for dedupe and distance decisions.
    // Not restored after a process restart.
    private boolean hasLast = false;
    /**
     * Wall-clock time of the last stored point, compared against new fix times in onFix.
     */
    private long lastStoredT = 0;
    private double lastLat, lastLng;

    private void onFix(Location loc) {
        if (loc == null) return;
        final SharedPreferences prefs = TwTrackStore.prefs(this);
        // Fixes that arrive after the flag is cleared are dropped even if updates have not yet
        // been removed.
        if (!prefs.getBoolean("enabled", false)) return;     // belt & braces after stop
        float maxAcc = prefs.getFloat("maxAccM", 1500f);
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // The accuracy limit, 1500 m by default, applies only with fine permission; with coarse
        // permission alone, fixes are kept whatever their accuracy.
        if (fine && loc.hasAccuracy() && loc.getAccuracy() > maxAcc) return; // reject inaccurate fix

        // Fix age in ms from the elapsed-realtime clocks; a negative age or one over a day is
        // treated as 0. Example: a fix taken 3000 ms ago gets t = now - 3000.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000L;
        if (ageMs < 0 || ageMs > 86400000L) ageMs = 0;
        long nowMs = System.currentTimeMillis();
        long t = nowMs - ageMs;

        // Dedupe:
        //  - Fix newer than the last stored point: skip if it moved less than
        //    distanceM and the heartbeat interval has not yet passed.
        //  - Fix not newer than the last stored point: skip unless it is at
        //    least two minutes older.
        long heartbeatMs = prefs.getLong("heartbeatMs", 300000L);
        // A fix is out of order when its time is not after the last stored point's time.
        boolean nonMonotonic = hasLast && t <= lastStoredT;
        if (hasLast && !nonMonotonic) {
            float[] d = new float[1];
            Location.distanceBetween(lastLat, lastLng, loc.getLatitude(), loc.getLongitude(), d);
            // With the defaults of 20 m and 300000 ms, a fix 12 m away after 60 s is skipped; the
            // same fix after 300 s is kept, and one 25 m away is kept at once.
            if (d[0] < prefs.getFloat("distanceM", 20f) && t - lastStoredT < heartbeatMs) return;
        } else if (nonMonotonic) {
            // Example: last stored t 1,000,000 and a new t of 950,000 differ by 50,000 ms, under
            // 120,000, so the fix is skipped; a kept older fix moves lastStoredT backward.
            if (lastStoredT - t < 120000L) return;
        }

        // Accuracy is stored as -1 when the fix has none.
        TwTrackStore.Point p = new TwTrackStore.Point(t, loc.getLatitude(), loc.getLongitude(),
                loc.hasAccuracy() ? loc.getAccuracy() : -1);
        // The point is persisted before the in-memory last point is updated and before it is
        // emitted.
        TwTrackStore.append(this, p);
        hasLast = true;
        lastStoredT = t;
        lastLat = p.lat; lastLng = p.lng;
        // Emitting does nothing when no plugin instance is loaded.
        TwTrackerPlugin.emit(p);
    }
}
