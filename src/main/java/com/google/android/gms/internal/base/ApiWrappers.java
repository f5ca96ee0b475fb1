/*
 * Groups one-line static helpers that reach platform APIs through a single class. They cover
 * creating and looking up notification channels, channel settings that silence badges, lights,
 * vibration and sound, a StrictMode thread-policy tweak, a configuration color-mode setter, and
 * java.time conversions. Channel ids are fixed string literals. Each factory builds a channel or
 * builder bound to one of those ids, and each getter looks one up through NotificationManager. The
 * class keeps no state, but a builder's channel must be registered with the manager before a
 * notification is posted on it.
 */
package com.google.android.gms.internal.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.StrictMode;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Thin static wrappers around notification-channel, configuration, StrictMode and
 * java.time calls.
 */
public abstract class ApiWrappers {
    public static void detectUnbufferedIo(final StrictMode.ThreadPolicy.Builder tpPolicy) {
        // Only marks the builder; unbuffered I/O is reported after the built policy is installed
        // on the thread.
        tpPolicy.detectUnbufferedIo();
    }

    public static void setColorMode(final Configuration config, final int colorMode) {
        // colorMode is stored as is, so it should combine Configuration.COLOR_MODE_* flags.
        config.colorMode = colorMode;
    }

    public static OffsetDateTime atUtc(final Instant value) {
        // An Instant has no zone, so pinning the UTC offset keeps the same moment and exposes its
        // UTC wall-clock fields.
        return value.atOffset(ZoneOffset.UTC);
    }

    public static String formatIsoDate(final LocalDateTime value) {
        // ISO_LOCAL_DATE prints only the year-month-day part as yyyy-MM-dd and drops the time of
        // day.
        return value.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static void hideBadge(final NotificationChannel channel) {
        // This and the three setters below only take effect if applied before the channel is
        // registered, because Android fixes a channel's behaviour once it is created.
        channel.setShowBadge(false);
    }

    public static void disableLights(final NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void disableVibration(final NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void removeSound(final NotificationChannel channel) {
        // Passing null for both the sound URI and the audio attributes leaves the channel with no
        // sound.
        channel.setSound(null, null);
    }

    /**
     * The "tw_tracking" id here must match newTrackingBuilder, which posts to the same channel.
     * Low importance means no sound.
     */
    public static NotificationChannel newTrackingChannel(final String name) {
        // Importance cannot be changed by the app after registration, so a different importance
        // needs a new channel id.
        return new NotificationChannel(
            "tw_tracking",
            name,
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static Notification.Builder newTrackingBuilder(final Context context) {
        // The channel id is fixed here; setChannelId can still replace it on the returned builder.
        return new Notification.Builder(context, "tw_tracking");
    }

    public static void setChannelId(final Notification.Builder builder, final String channelId) {
        builder.setChannelId(channelId);
    }

    /**
     * The "tw_tracking_alert" id is shared with newAlertBuilder and getAlertChannel, so all three
     * must change together.
     */
    public static NotificationChannel newAlertChannel(final String name) {
        // High importance lets the channel make sound and show heads-up notifications.
        return new NotificationChannel(
            "tw_tracking_alert",
            name,
            NotificationManager.IMPORTANCE_HIGH
        );
    }

    public static Notification.Builder newAlertBuilder(final Context context) {
        return new Notification.Builder(context, "tw_tracking_alert");
    }

    public static NotificationChannel getAlertChannel(final NotificationManager notificationManager) {
        // Returns null if no channel with this id has been registered yet, for example before
        // newAlertChannel's result is created with the manager.
        return notificationManager.getNotificationChannel("tw_tracking_alert");
    }

    // FCM's default notification-channel id.
    public static NotificationChannel getFcmFallbackChannel(final NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    /**
     * Default importance makes sound but does not peek as a heads-up notification.
     */
    public static NotificationChannel newFcmFallbackChannel(final String name) {
        return new NotificationChannel(
            "fcm_fallback_notification_channel",
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        );
    }
}
