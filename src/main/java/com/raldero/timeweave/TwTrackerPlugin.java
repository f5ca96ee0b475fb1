/*
 * Exposes background location recording to JavaScript through Capacitor. start, stop and purge
 * flip an "enabled" flag in the track store's SharedPreferences and start or stop
 * TwTrackerService, while drain and ack page through queued points and release them. start first
 * copies config options into those same preferences, and asks for foreground location permission
 * when it is missing, before it starts the service. The service reads the flag and config from the
 * preferences and sends each stored fix back through the static emit, which fires a "location"
 * event on the main thread. statusObj gathers flags, counts and permission, battery and
 * notification state into the object that several methods resolve with.
 */
package com.raldero.timeweave;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;

/**
 * Capacitor bridge for continuous background location recording.
 */
@CapacitorPlugin(
    name = "TwTracker",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        }),
        @Permission(alias = "background", strings = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        }),
    })
public class TwTrackerPlugin extends Plugin {

    // Static so the service can push fixes to a live WebView.
    private static volatile WeakReference<TwTrackerPlugin> instance = new WeakReference<>(null);

    // emit is called on the service's worker thread, so events are posted to the main looper
    // before they reach the listeners.
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // The most recently loaded instance becomes emit's target and replaces any earlier one;
        // the weak reference lets a destroyed plugin be collected, after which emit does nothing.
        instance = new WeakReference<>(this);
    }

    /** Called from the service's location thread to mirror a fix into any live WebView. */
    public static void emit(final TwTrackStore.Point p) {
        final TwTrackerPlugin plugin = instance.get();
        if (plugin == null) return;
        // The live event carries only t, lat and lng; acc is sent only by drain.
        final JSObject o = new JSObject();
        o.put("t", p.t);
        o.put("lat", p.lat);
        o.put("lng", p.lng);
        MAIN.post(new Runnable() {
            @Override public void run() { notifyLocation(plugin, o); }
        });
    }

    private static void notifyLocation(TwTrackerPlugin plugin, JSObject o) {
        try {
            // The bridge check and the swallowed exception keep a torn-down WebView from throwing
            // on the main thread.
            if (plugin.getBridge() != null) plugin.notifyListeners("location", o);
        } catch (Exception ignored) {}
    }

    // ── status helpers ──────────────────────────────────────────────────

    public static boolean locationEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        // API 28+ reads the system location switch; older releases count location as on if either
        // the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean hasLocationPermission(Context ctx) {
        // Either fine or coarse permission counts as location permission.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canStartInBackground(Context ctx) {
        // Below API 30 this returns true without checking the background permission.
        if (Build.VERSION.SDK_INT < 30) return true;
        return ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // ── config from JS ──────────────────────────────────────────────────

    private static Double num(PluginCall c, String k) {
        Object v = c.getData().opt(k);
        // Only JSON numbers are accepted: a string such as "20", a boolean, or an absent key
        // yields null, and the caller then skips the option.
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    // Copy known durability/UX options from the JS call into SharedPreferences.
    // Unknown keys are ignored.
    private void saveConfig(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences.Editor e = TwTrackStore.prefs(ctx).edit();
        // Text options are trimmed and stored under a "txt_" prefix; null or blank values are
        // skipped, so the value stored earlier stays in place.
        for (String k : new String[]{"title", "text", "channelName", "alertChannelName",
                "resumeTitle", "resumeText", "resumeTextUpdate", "resumeTextOther"}) {
            String v = call.getString(k);
            if (v != null && !v.trim().isEmpty()) e.putString("txt_" + k, v.trim());
        }
        Double d = num(call, "distanceM");
        // distanceM may be 0, which lets any movement pass the service's distance check; negative
        // values are ignored.
        if (d != null && d >= 0) e.putFloat("distanceM", d.floatValue());
        Double i = num(call, "intervalSec");
        // Intervals are floored at 5 s: intervalSec 2 gives 2000 ms, which is raised to 5000;
        // intervalSec 20 gives 20000.
        if (i != null && i > 0) e.putLong("intervalMs", Math.max(5000L, (long) (i * 1000)));
        Double h = num(call, "heartbeatSec");
        // The heartbeat is floored at 30 s: heartbeatSec 10 gives 10000 ms, which is stored as
        // 30000.
        if (h != null && h > 0) e.putLong("heartbeatMs", Math.max(30000L, (long) (h * 1000)));
        Double a = num(call, "maxAccuracyM");
        if (a != null && a > 0) e.putFloat("maxAccM", a.floatValue());
        String prio = call.getString("priority");
        // Any string is stored as it is; the service treats every value except "balanced" as high
        // accuracy.
        if (prio != null) e.putString("priority", prio);
        Object rn = call.getData().opt("resumeNotice");
        if (rn instanceof Boolean) e.putBoolean("resumeNotice", (Boolean) rn);
        e.apply();
    }

    // ── methods ─────────────────────────────────────────────────────────

    @PluginMethod
    public void start(PluginCall call) {
        // Config is saved before the permission check, so it stays stored even if the call is
        // later rejected.
        saveConfig(call);
        if (!hasLocationPermission(getContext())) {
            // requestPermissions defaults to true; the pending call is resumed in
            // onLocationPermission once the user answers.
            if (Boolean.TRUE.equals(call.getBoolean("requestPermissions", true))) {
                requestPermissionForAlias("location", call, "onLocationPermission");
            } else {
                call.reject("Location permission required", "NOT_AUTHORIZED");
            }
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void onLocationPermission(PluginCall call) {
        // Checked again because the prompt may have been denied; either fine or coarse permission
        // is enough to go on.
        if (!hasLocationPermission(getContext())) {
            call.reject("User denied location permission", "NOT_AUTHORIZED");
            return;
        }
        doStart(call);
    }

    private void doStart(PluginCall call) {
        Context ctx = getContext();
        // Set before the service starts because onStartCommand shuts itself down when this flag is
        // false.
        TwTrackStore.prefs(ctx).edit().putBoolean("enabled", true).apply();
        try {
            // The "app" reason ends up as startReason in status.
            ContextCompat.startForegroundService(ctx, TwTrackerService.startIntent(ctx, "app"));
        } catch (Exception e) {
            call.reject("Could not start recording: " + e.getClass().getSimpleName(), "START_FAILED");
            return;
        }
        // The service starts asynchronously, so the returned "running" may not yet be true.
        call.resolve(statusObj(ctx));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // Clearing the flag first makes onFix drop any fix that arrives before the service has
        // finished stopping.
        TwTrackStore.prefs(ctx).edit().putBoolean("enabled", false).apply();
        stopServiceSafely(ctx);
        // Any resume-recording notification is cancelled too, since recording was stopped on
        // purpose.
        TwTrackerNotices.cancelResume(ctx);
        call.resolve(statusObj(ctx));
    }

    @PluginMethod
    public void requestBackground(PluginCall call) {
        if (Build.VERSION.SDK_INT < 29) {
            // Below API 29 there is no separate background permission, so the call reports it as
            // granted.
            JSObject o = new JSObject(); o.put("granted", true); call.resolve(o); return;
        }
        if (!hasLocationPermission(getContext())) {
            call.reject("Foreground location permission required first", "NOT_AUTHORIZED");
            return;
        }
        // If it is already granted, the call resolves through the same callback without prompting.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onBackgroundPermission(call);
            return;
        }
        requestPermissionForAlias("background", call, "onBackgroundPermission");
    }

    @PermissionCallback
    private void onBackgroundPermission(PluginCall call) {
        JSObject o = new JSObject();
        // Reports the grant state as it is now, after the prompt or without one.
        o.put("granted", ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        call.resolve(o);
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusObj(getContext()));
    }

    @PluginMethod
    public void drain(PluginCall call) {
        Double s = num(call, "since");
        // since defaults to 0 when absent or not a number.
        long since = s == null ? 0 : s.longValue();
        Double l = num(call, "limit");
        // limit defaults to 2000, is capped at 5000 and is floored at 1: 9000 gives 5000, and 0 or
        // a negative value gives 1.
        int limit = Math.min(l == null ? 2000 : l.intValue(), 5000);
        if (limit < 1) limit = 1;

        Context ctx = getContext();
        // One point more than the limit is requested so the reply can show whether more points are
        // waiting.
        TwTrackStore.Batch batch = TwTrackStore.read(ctx, since, limit + 1);
        List<TwTrackStore.Point> pts = batch.points;
        JSONArray arr = new JSArray();
        // Example: limit 3 and point times [10, 20, 30, 30]: n starts at 3, the point at index 3
        // shares time 30 with index 2, so n becomes 4 and all four points are sent.
        int n = Math.min(pts.size(), limit);
        // Points that share the last time go out together, as TwTrackStore.read keeps them.
        while (n > 0 && n < pts.size() && pts.get(n).t == pts.get(n - 1).t) n++;
        for (int i = 0; i < n; i++) {
            TwTrackStore.Point p = pts.get(i);
            JSObject o = new JSObject();
            o.put("t", p.t);
            o.put("lat", p.lat);
            o.put("lng", p.lng);
            o.put("acc", p.acc);
            arr.put(o);
        }
        JSObject out = new JSObject();
        out.put("points", arr);
        // True only when the read returned points beyond those sent in this reply.
        out.put("more", pts.size() > n);
        // Opaque store cursor; callers pass it back as ack's mark.
        out.put("mark", batch.mark);
        call.resolve(out);
    }

    @PluginMethod
    public void ack(PluginCall call) {
        Double u = num(call, "upTo");
        // If upTo is absent or not positive, nothing is acknowledged and the reply just gives the
        // current queue count.
        long upTo = u == null ? 0 : u.longValue();
        Double m = num(call, "mark");
        // mark is -1 when the caller passed no store cursor from drain.
        long mark = m == null ? -1 : m.longValue();
        JSObject out = new JSObject();
        out.put("remaining", upTo > 0 ? TwTrackStore.ack(getContext(), upTo, mark)
                                      : TwTrackStore.count(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void purge(PluginCall call) {
        Context ctx = getContext();
        // The same teardown as stop, with the stored points cleared as well, after the flag is off
        // and the stop has been requested.
        TwTrackStore.prefs(ctx).edit().putBoolean("enabled", false).apply();
        stopServiceSafely(ctx);
        TwTrackStore.clear(ctx);
        TwTrackerNotices.cancelResume(ctx);
        call.resolve(statusObj(ctx));
    }

    /**
     * Clear the recorded interruption and cancel the resume-recording
     * notification. Does not clear queued points or pause an active recording.
     */
    @PluginMethod
    public void clearInterruption(PluginCall call) {
        // Afterwards status reports interruptedAt as 0 and interruptReason as an empty string.
        TwTrackStore.prefs(getContext()).edit()
                .remove("interruptedAt").remove("interruptReason").apply();
        TwTrackerNotices.cancelResume(getContext());
        call.resolve();
    }

    /**
     * Open this app's settings page.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        // The package URI points the settings screen at this app's own details page.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        // NEW_TASK lets the launch work even when the context is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // A failed launch, such as no activity being able to handle the intent, rejects the
            // call.
            call.reject("Cannot open settings");
        }
    }

    // Absent preference keys show up as false, 0 or an empty string; "running" is the service's
    // in-process static flag.
    private static JSObject statusObj(Context ctx) {
        SharedPreferences p = TwTrackStore.prefs(ctx);
        JSObject o = new JSObject();
        o.put("enabled", p.getBoolean("enabled", false));
        o.put("running", TwTrackerService.isRunning());
        o.put("lastFixT", p.getLong("lastFixT", 0));
        o.put("queued", TwTrackStore.count(ctx));
        o.put("lastError", p.getString("lastError", ""));
        o.put("startReason", p.getString("startReason", ""));
        o.put("interruptedAt", p.getLong("interruptedAt", 0));
        o.put("interruptReason", p.getString("interruptReason", ""));
        o.put("locationEnabled", locationEnabled(ctx));
        // "denied" | "approximate" | "precise"
        String perm;
        // precise means fine permission is granted, approximate means coarse only, and denied
        // means neither.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) perm = "precise";
        else if (hasLocationPermission(ctx)) perm = "approximate";
        else perm = "denied";
        o.put("permission", perm);
        // Always true below API 30, from canStartInBackground.
        o.put("backgroundStart", canStartInBackground(ctx));
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Reported as false when the PowerManager is unavailable.
        o.put("batteryUnrestricted", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        o.put("notifications", TwTrackerNotices.enabled(ctx));
        return o;
    }

    private static void stopServiceSafely(Context ctx) {
        // ACTION_STOP makes the service run its own shutdown, removing its notification and
        // location updates.
        try {
            Intent stop = new Intent(ctx, TwTrackerService.class);
            stop.setAction(TwTrackerService.ACTION_STOP);
            ctx.startService(stop);
        } catch (Exception e) {
            // If the platform refuses the start call, the service is stopped directly instead.
            ctx.stopService(new Intent(ctx, TwTrackerService.class));
        }
    }
}
