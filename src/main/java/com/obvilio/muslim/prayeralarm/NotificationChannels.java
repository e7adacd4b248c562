/*
 * Creates the Android notification channels for prayer alarms and the quiet status display, and
 * maps a stored alarm mode to one of those channel ids. The alarm channels share one builder that
 * makes them high-importance and silent, with no Do Not Disturb bypass and private lock-screen
 * content. Only the two vibration channels carry a pattern. Android keeps a channel's importance
 * and vibration once the id exists, so those settings here only apply when an id is first created.
 */
package com.obvilio.muslim.prayeralarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obvilio.muslim.R;

/** Versioned notification channels for prayer alarms and status. */
public final class NotificationChannels {

    public static final String CHANNEL_VISUAL = "prayer_visual_v2";
    public static final String CHANNEL_VIBRATION = "prayer_vibration_v2";
    public static final String CHANNEL_ADHAN = "prayer_adhan_v1";

    public static final String CHANNEL_VIBRATION_FAJR_STRONG = "prayer_vibration_fajr_strong_v2";

    /** Silent prayer status channel. */
    public static final String CHANNEL_STATUS = "prayer_status_v2";

    /** Superseded status channel, deleted by {@link #ensure(Context)}. */
    static final String CHANNEL_STATUS_LEGACY = "prayer_status_v1";

    private NotificationChannels() {
    }

    public static void ensure(Context context) {
        // Channels exist only from API 26; below that the method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        manager.createNotificationChannel(alarmChannel(
                CHANNEL_VISUAL,
                context.getString(R.string.prayer_visual_channel),
                context.getString(R.string.prayer_visual_channel_description),
                false,
                null));

        manager.createNotificationChannel(alarmChannel(
                CHANNEL_VIBRATION,
                context.getString(R.string.prayer_vibration_channel),
                context.getString(R.string.prayer_vibration_channel_description),
                true,
                VibrationController.NORMAL_PATTERN));

        // A separate channel is needed for the strong Fajr pattern because a channel holds a
        // single vibration pattern.
        manager.createNotificationChannel(alarmChannel(
                CHANNEL_VIBRATION_FAJR_STRONG,
                context.getString(R.string.prayer_fajr_strong_channel),
                context.getString(R.string.prayer_fajr_strong_channel_description),
                true,
                VibrationController.FAJR_STRONG_PATTERN));

        // The Adhan channel is created only while some Adhan audio is available.
        if (AdhanAudioRights.inspect(context).available
                || AdhanAudioRights.inspectForPrayer(context, "fajr").available) {
            manager.createNotificationChannel(alarmChannel(
                    CHANNEL_ADHAN,
                    context.getString(R.string.prayer_adhan_channel),
                    context.getString(R.string.prayer_adhan_channel_description),
                    false,
                    null));
        }

        // Quiet status channel: no sound, vibration, light or badge.
        manager.deleteNotificationChannel(CHANNEL_STATUS_LEGACY);
        // Default importance, below the alarm channels' HIGH, so status updates do not pop up as
        // heads-up alerts.
        NotificationChannel status = new NotificationChannel(
                CHANNEL_STATUS,
                context.getString(R.string.prayer_status_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        status.setDescription(context.getString(R.string.prayer_status_channel_description));
        status.setSound(null, null);
        status.enableVibration(false);
        status.enableLights(false);
        status.setShowBadge(false);
        status.setBypassDnd(false);
        // Private visibility hides the content on a secure lock screen and shows only the redacted
        // form.
        status.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(status);
    }

    /**
     * Adhan takes precedence over vibration, and vibration over visual. For example,
     * "vibration|adhan" gives the Adhan channel, and "vibration" with Fajr in strong mode gives
     * the strong Fajr channel. An unparsable mode falls back to the visual channel because parse
     * defaults to visual.
     */
    public static String forMode(String mode, boolean isFajr, boolean fajrStrongMode) {
        if (PrayerAlarmMode.playsAdhan(mode)) return CHANNEL_ADHAN;
        if (PrayerAlarmMode.vibrates(mode)) {
            return isFajr && fajrStrongMode ? CHANNEL_VIBRATION_FAJR_STRONG : CHANNEL_VIBRATION;
        }
        return CHANNEL_VISUAL;
    }

    private static NotificationChannel alarmChannel(
            String id,
            String name,
            String description,
            boolean vibrate,
            long[] pattern) {
        NotificationChannel channel = new NotificationChannel(
                id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.enableVibration(vibrate);
        // A null pattern with vibrate true leaves the system default vibration on the channel.
        if (vibrate && pattern != null) channel.setVibrationPattern(pattern);
        channel.setBypassDnd(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return channel;
    }
}
