package com.raldero.timeweave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

/**
 * Resume notification for the route tracker, posted on its own channel and under its own ID.
 * Texts come from a {@code txt_} prefs bank, with built-in Korean and English fallbacks.
 */
final class TwTrackerNotices {

    /** Extra set on the tap intent of the resume notification. */
    static final String EXTRA_RESUME = "tw_resume_track";

    /** Notification ID of the resume notification. */
    static final int RESUME_NOTIF_ID = 28353;
    /** Channel of the resume notification, see {@link #ensureChannel}. */
    static final String ALERT_CHANNEL_ID = "tw_tracking_alert";

    private TwTrackerNotices() {}

    /**
     * The app's launch intent, with {@link #EXTRA_RESUME} set when {@code withResume} is true.
     */
    public static PendingIntent openAppIntent(Context c, boolean withResume) {
        // getLaunchIntentForPackage returns null when there is no launcher activity; MainActivity
        // is then opened directly.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (launch == null) launch = new Intent(c, MainActivity.class);
        // NEW_TASK is needed when starting from a non-activity context. REORDER_TO_FRONT brings a
        // running instance forward instead of stacking a new one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // PendingIntents match on Intent.filterEquals, which ignores extras, so the resume and
        // plain variants are told apart by their request codes.
        if (withResume) launch.putExtra(EXTRA_RESUME, true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. Targeting API 31 and up requires a mutability flag.
        return PendingIntent.getActivity(c, withResume ? 1 : 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cancels the resume notification. */
    public static void cancelResume(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // No effect when nothing is posted under this ID.
        if (nm != null) nm.cancel(RESUME_NOTIF_ID);
    }

    /**
     * Whether the app can actually show the resume notification: notifications are enabled and
     * the alert channel, if it exists, is not blocked.
     */
    public static boolean enabled(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        if (!nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel not created yet (null) counts as showable.
            NotificationChannel ch = nm.getNotificationChannel(ALERT_CHANNEL_ID);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    private static void ensureChannel(Context c, NotificationManager nm) {
        // Below O there are no channels; post() sets the priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Recreating an existing channel only updates its name, so the user's importance choice
        // survives. A banked alertChannelName renames the channel on the next post.
        NotificationChannel ch = new NotificationChannel(ALERT_CHANNEL_ID,
                text(c, "alertChannelName"), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setShowBadge(false);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /**
     * Posts the resume notification for {@code reason}, unless the {@code resumeNotice}
     * preference is off.
     */
    public static void showResume(Context c, String reason) {
        if (!TwTrackStore.prefs(c).getBoolean("resumeNotice", true)) return;
        // legacy picks the legacy title and text, boot picks resumeText and update picks
        // resumeTextUpdate. Any other reason, null included, gets resumeTextOther.
        boolean legacy = "legacy".equals(reason);
        String body = text(c, legacy ? "legacyText"
                : "boot".equals(reason) ? "resumeText"
                : "update".equals(reason) ? "resumeTextUpdate" : "resumeTextOther");
        String title = text(c, legacy ? "legacyTitle" : "resumeTitle");
        post(c, title, body, reason);
    }

    private static void post(Context c, String title, String body, String key) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // On O and later the channel must exist before notify, or nothing is shown.
        ensureChannel(c, nm);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, ALERT_CHANNEL_ID)
                : new Notification.Builder(c);
        // A tap opens the app with EXTRA_RESUME set, and auto-cancel removes the notice.
        b.setSmallIcon(R.drawable.ic_stat_tw_track)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(openAppIntent(c, true));
        // Before O, HIGH stands in for the channel importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        // Any failure while posting is swallowed and leaves resumeShown unset.
        try {
            // The ID is always the same, so a new resume notice replaces the previous one.
            nm.notify(RESUME_NOTIF_ID, b.build());
            // Record the shown marker only after a successful post, and only when the
            // notification can actually be seen.
            if (enabled(c)) {
                TwTrackStore.prefs(c).edit()
                        .putString("resumeShown", key)
                        .putLong("resumeShownAt", System.currentTimeMillis())
                        .apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Text for {@code key}: the banked {@code txt_} value from prefs if present, else the
     * built-in Korean or English text by device language; empty for an unknown key.
     */
    public static String text(Context c, String key) {
        // A blank banked value falls back to the built-in text.
        String banked = TwTrackStore.prefs(c).getString("txt_" + key, null);
        if (banked != null && !banked.trim().isEmpty()) return banked;
        // Only the language is checked; any non-Korean locale gets English.
        boolean ko = "ko".equals(Locale.getDefault().getLanguage());
        switch (key) {
            case "alertChannelName":
                return ko ? "동선 기록 알림" : "Route recording alerts";
            case "resumeTitle":
                return ko ? "동선 기록이 멈췄어요" : "Route recording paused";
            case "resumeText":
                return ko ? "휴대폰이 다시 켜져서 기록이 멈췄어요. 눌러서 이어서 기록해요."
                        : "Your phone restarted, so recording stopped. Tap to keep recording.";
            case "resumeTextUpdate":
                return ko ? "앱이 업데이트되면서 기록이 멈췄어요. 눌러서 이어서 기록해요."
                        : "The app was updated, so recording stopped. Tap to keep recording.";
            case "resumeTextOther":
                return ko ? "동선 기록이 멈췄어요. 눌러서 이어서 기록해요." : "Route recording stopped. Tap to keep recording.";
            case "legacyTitle":
                return ko ? "타임위브가 업데이트됐어요" : "TimeWeave was updated";
            case "legacyText":
                return ko ? "자동 기록을 쓰고 있었다면 앱을 한 번 열어 주세요. 이어서 기록해요."
                        : "If you were using auto-recording, open the app once to keep recording.";
            case "text":
                return ko ? "이동 경로를 기록하고 있어요. 화면이 꺼져도 계속돼요."
                        : "Recording your route. It keeps going when the screen is off.";
            case "title": return ko ? "타임위브" : "TimeWeave";
            case "channelName": return ko ? "동선 기록" : "Route recording";
            // An unknown key yields an empty string, not null.
            default: return "";
        }
    }
}
