/*
 * Posts a best-effort notification asking the user to reopen the app so alarms can be rescheduled,
 * or cancels it. post returns silently when the notification permission is denied on Android 13+,
 * when notifications are off, or when neither candidate channel is usable. Channel choice goes
 * through PrayerRecalculationNoticePolicy, fed by channelImportance. The notification opens
 * MainActivity and carries a public version for the lock screen. Any runtime failure is swallowed.
 */
package com.obvilio.muslim.prayeralarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvilio.muslim.MainActivity;
import com.obvilio.muslim.R;

/** Non-fullScreen notice asking the user to reopen the app so prayer alarms can be rescheduled. */
public final class PrayerRecalculationNotice {
    /**
     * Serves both as the notification id and as the PendingIntent request code. A repeat post
     * replaces the earlier notice, and cancel() removes it by this id.
     */
    static final int NOTIFICATION_ID = 775;

    private PrayerRecalculationNotice() {
    }

    public static void post(Context context) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        // On API 33+ a missing POST_NOTIFICATIONS grant means posting would be refused, so the
        // method returns before touching the manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                        appContext, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Any RuntimeException from the manager or builders is dropped, so callers never see a
        // failure from this notice.
        try {
            final NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
            if (!manager.areNotificationsEnabled()) return;
            NotificationChannels.ensure(appContext);

            // The visual channel wins when usable; otherwise the status channel is used. Null
            // results when both are IMPORTANCE_NONE or missing.
            final String channelId = PrayerRecalculationNoticePolicy.channel(
                    channelImportance(appContext, "prayer_visual_v2"),
                    channelImportance(appContext, "prayer_status_v2"));
            if (channelId == null) return;

            final Intent openIntent = new Intent(appContext, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code
            // instead of keeping stale extras; FLAG_IMMUTABLE stops other apps from changing it.
            final PendingIntent openContent = PendingIntent.getActivity(
                    appContext, NOTIFICATION_ID, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final String body = appContext.getString(R.string.prayer_alarm_reopen_to_reschedule);
            // Content shown on a secure lock screen; it has no tap action of its own.
            final Notification publicVersion = new NotificationCompat.Builder(appContext, channelId)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(appContext.getString(R.string.app_name))
                    .setContentText(body)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build();
            // setOnlyAlertOnce keeps a repost under the same id from sounding again, and
            // setAutoCancel removes the notice once it is tapped.
            final Notification notification = new NotificationCompat.Builder(appContext, channelId)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(appContext.getString(R.string.app_name))
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setContentIntent(openContent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPublicVersion(publicVersion)
                    .build();
            manager.notify(NOTIFICATION_ID, notification);
        } catch (RuntimeException ignored) {
            // Best effort: a refused notification is ignored.
        }
    }

    /**
     * Before O there are no channels, so MAX_VALUE is returned to mean usable. A missing manager
     * or channel gives MIN_VALUE, which the policy treats as unusable.
     */
    private static int channelImportance(Context context, String channelId) {
        // Channels don't exist before O; report them as usable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Integer.MAX_VALUE;
        }
        final NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        final NotificationChannel channel = notificationManager == null
                ? null
                : notificationManager.getNotificationChannel(channelId);
        return channel == null ? Integer.MIN_VALUE : channel.getImportance();
    }

    /**
     * Runs without the permission checks and ignores failures; cancelling an absent notification
     * is harmless.
     */
    public static void cancel(Context context) {
        if (context == null) return;
        try {
            NotificationManagerCompat.from(context.getApplicationContext()).cancel(NOTIFICATION_ID);
        } catch (RuntimeException ignored) {
            // Best effort.
        }
    }
}
