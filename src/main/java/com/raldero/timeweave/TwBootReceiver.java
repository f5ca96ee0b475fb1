/*
 * On boot or an app update, resumes location tracking the user had enabled. After an update, an
 * install with no stored enabled flag and no nativeBuild marker gets a one-time notice instead.
 * Otherwise it records the interruption, tries to restart the foreground service, and shows a
 * resume notice if that cannot happen.
 */
package com.raldero.timeweave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

public class TwBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent counts as an unknown action and is ignored.
        String action = intent == null ? null : intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
            || "android.intent.action.QUICKBOOT_POWERON".equals(action);
        boolean update = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!boot && !update) return;
        SharedPreferences prefs = TwTrackStore.prefs(context);
        boolean explicitState = prefs.contains("enabled");
        boolean nativeBuild = prefs.getBoolean("nativeBuild", false);
        if (update && !explicitState && !nativeBuild) {
            boolean hasPermission = TwTrackerPlugin.hasLocationPermission(context);
            // legacyNoticeShown limits this notice to once, and the notice needs location
            // permission.
            if (!hasPermission || prefs.getBoolean("legacyNoticeShown", false)) return;
            prefs.edit().putBoolean("legacyNoticeShown", true).apply();
            TwTrackerNotices.showResume(context, "legacy");
            return;
        }
        if (!prefs.getBoolean("enabled", false)) return;
        String reason = update ? "update" : "boot";
        // The interruption is stored before any restart attempt, so it is kept whichever path
        // follows.
        prefs.edit()
            .putLong("interruptedAt", System.currentTimeMillis())
            .putString("interruptReason", reason)
            .apply();
        if (TwTrackerPlugin.hasLocationPermission(context)
            && TwTrackerPlugin.canStartInBackground(context)) {
            try {
                ContextCompat.startForegroundService(
                    context, TwTrackerService.startIntent(context, reason)
                );
                return;
            } catch (Exception error) {
                // After the failure is recorded, control falls through to the resume notice.
                prefs.edit().putString("lastError", "boot:" + error.getClass().getSimpleName()).apply();
            }
        }
        TwTrackerNotices.showResume(context, reason);
    }
}
