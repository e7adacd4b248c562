/*
 * Handles prayer-alarm broadcasts by classifying each one with PrayerAlarmProtocolPolicy as
 * rejected, opaque V3 or legacy V2. An accepted trigger queues its next occurrence before the
 * current one is presented. It then either starts PrayerRingingService as a foreground service or
 * falls back to a degraded reminder notification. V3 triggers must carry exactly the eight opaque
 * extras and pass PrayerAlarmV3Coordinator.authorize; legacy triggers carry their mode and text in
 * extras and only need to be due. Degraded delivery, a start policy other than START_FGS, or a
 * failing service start all end in postDegradedReminder, which reuses one notification ID so a
 * newer reminder replaces an older one.
 */
package com.obvilio.muslim.prayeralarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvilio.muslim.MainActivity;
import com.obvilio.muslim.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives prayer-alarm trigger broadcasts and starts the ringing service, or
 * posts a degraded reminder notification when ringing cannot be started.
 */
public class PrayerAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "PrayerAlarmReceiver";
    public static final String ACTION_TRIGGER_V3 = "com.obvilio.muslim.prayeralarm.TRIGGER_V3";
    public static final int PROTOCOL_V3 = 3;
    public static final String EXTRA_PROTOCOL_VERSION = "protocolVersion";
    public static final String EXTRA_PROFILE_ID = "profileId";
    public static final String EXTRA_PROFILE_REVISION = "profileRevision";
    public static final String EXTRA_QUEUE_GENERATION = "queueGeneration";
    public static final String EXTRA_EVENT_TOKEN = "eventToken";
    public static final String EXTRA_EXPECTED_AT = "expectedAtEpochMillis";
    public static final String EXTRA_FINGERPRINT = "calculationFingerprint";
    public static final String EXTRA_ZONE_ID = "zoneId";
    /**
     * Used both as the degraded reminder's notification ID and as its PendingIntent request code,
     * so each new reminder replaces the previous notification and its open intent.
     */
    private static final int DEGRADED_NOTIFICATION_ID = 776;
    /**
     * The exact key set an opaque V3 trigger may carry; an intent whose extras differ from it in
     * size or membership is dropped.
     */
    private static final Set<String> OPAQUE_V3_EXTRAS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    EXTRA_PROTOCOL_VERSION, EXTRA_PROFILE_ID, EXTRA_PROFILE_REVISION,
                    EXTRA_QUEUE_GENERATION, EXTRA_EVENT_TOKEN, EXTRA_EXPECTED_AT,
                    EXTRA_FINGERPRINT, EXTRA_ZONE_ID)));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // An absent protocol extra reads as 2, and classify is also told whether the extra was
        // present, so a missing value and an explicit 2 can be routed differently.
        int declaredVersion = intent.getIntExtra(EXTRA_PROTOCOL_VERSION, 2);
        PrayerAlarmProtocolPolicy.Route route = PrayerAlarmProtocolPolicy.classify(
                intent.getAction(), intent.hasExtra(EXTRA_PROTOCOL_VERSION), declaredVersion);
        // Rejected broadcasts are dropped without logging or rescheduling.
        if (route == PrayerAlarmProtocolPolicy.Route.REJECT) return;
        if (route == PrayerAlarmProtocolPolicy.Route.OPAQUE_V3) {
            onOpaqueV3(context, intent);
            return;
        }
        // Every route that is neither REJECT nor OPAQUE_V3 takes the legacy path.
        onLegacyV2(context, intent);
    }

    private void onOpaqueV3(Context context, Intent intent) {
        // Delivery state is read before authorization and later decides whether an authorized
        // trigger may ring at all or only posts a reminder.
        boolean degraded = isDegradedDelivery(context);
        // A V3 trigger with a missing or foreign key is dropped before authorization, so nothing
        // is logged or rescheduled for it.
        if (!hasOnlyOpaqueV3Extras(intent)) return;
        PrayerAlarmV3Coordinator.Authorization authorization =
                PrayerAlarmV3Coordinator.authorize(context, intent);
        if (!authorization.isAllowed()) {
            Log.w(TAG, "Opaque prayer trigger rejected: " + authorization.getCode());
            // Only a too-late rejection reschedules, anchored at the trigger's expected time, or
            // at the current time if that extra cannot be read as a long, so a missed alarm still
            // queues the following one; every other rejection leaves the queue as it is.
            if (PrayerAlarmRoutingPolicy.Code.TRIGGER_TOO_LATE.name()
                    .equals(authorization.getCode())) {
                PrayerAlarmV3Coordinator.scheduleNextAfter(context,
                        intent.getLongExtra(EXTRA_EXPECTED_AT, System.currentTimeMillis()));
            }
            return;
        }

        // The next occurrence is queued from the authorized expected time before any presentation,
        // so it is in place even when ringing degrades or the service start fails.
        PrayerAlarmV3Coordinator.scheduleNextAfter(context, authorization.getExpectedAtEpochMillis());
        boolean fajr = "fajr".equals(authorization.getPrayerKey());
        if (degraded) {
            postDegradedReminder(context, authorization.getMode(), fajr,
                    authorization.isFajrStrong(), authorization);
            return;
        }
        // Audio readiness is passed as true here, while the legacy path checks adhan mode and
        // audio rights before asking the start policy.
        if (!canStartRinging(context, authorization.getMode(), true, fajr,
                authorization.isFajrStrong())) {
            postDegradedReminder(context, authorization.getMode(), fajr,
                    authorization.isFajrStrong(), authorization);
            return;
        }
        // The ringing intent is built from authorized values rather than from the raw trigger
        // extras, and it carries protocol version 3, which legacy ringing intents do not.
        Intent ringing = new Intent(context, PrayerRingingService.class);
        ringing.setAction("com.obvilio.muslim.prayeralarm.RING");
        ringing.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_V3);
        ringing.putExtra(EXTRA_PROFILE_ID, authorization.getProfileId());
        ringing.putExtra("id", authorization.getRequestCode());
        ringing.putExtra("prayerKey", authorization.getPrayerKey());
        ringing.putExtra("fajr", fajr);
        ringing.putExtra("alarmMode", authorization.getMode());
        ringing.putExtra("fajrStrong", authorization.isFajrStrong());
        String rightsId = authorization.getAudioRightsId();
        // The audio rights ID is added only when authorization supplied one.
        if (rightsId != null) ringing.putExtra("audioRightsId", rightsId);
        ringing.putExtra("expectedAt", authorization.getExpectedAtEpochMillis());
        ringing.putExtra("displayLanguage", authorization.getDisplayLanguage());
        ringing.putExtra("displayAudience", authorization.getDisplayAudience());
        ringing.putExtra("displayReminders", authorization.isRemindersAllowed());
        startRingingService(context, ringing, authorization.getMode(), fajr,
                authorization.isFajrStrong(), authorization);
    }

    /**
     * Size equality plus membership of every key means the extras are exactly the allowed set:
     * seven allowed keys plus one foreign key has size 8 but fails the loop, while seven allowed
     * keys alone fail the size check.
     */
    private boolean hasOnlyOpaqueV3Extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.size() != OPAQUE_V3_EXTRAS.size()) return false;
        for (String key : extras.keySet()) {
            if (!OPAQUE_V3_EXTRAS.contains(key)) return false;
        }
        return true;
    }

    private void onLegacyV2(Context context, Intent intent) {
        // Without atMillis the expected time falls back to the current time.
        long expectedAt = intent.getLongExtra("atMillis",
                System.currentTimeMillis());
        // A legacy trigger that is not yet due is dropped before any rescheduling or status
        // refresh.
        if (!AlarmSchedulingPolicy.isDue(System.currentTimeMillis(), expectedAt)) {
            Log.w(TAG, "Legacy prayer trigger rejected before target epoch");
            return;
        }
        boolean degraded = isDegradedDelivery(context);

        /* Queue the next occurrence before choosing how this one is presented. */
        AlarmScheduler.scheduleNextAfter(context, expectedAt);
        // The status notification is refreshed from storage after rescheduling and before the mode
        // is read.
        PrayerStatusNotifier.refreshFromStorage(context);
        String mode = PrayerAlarmMode.sanitize(
                intent.getStringExtra("alarmMode"));
        boolean fajr = intent.getBooleanExtra("fajr", false);
        boolean fajrStrong = intent.getBooleanExtra("fajrStrong", false);
        if (degraded) {
            postDegradedReminder(context, mode, fajr, fajrStrong);
            return;
        }
        String prayerKey = intent.getStringExtra("prayerKey");
        // Audio counts as ready only when the sanitized mode plays adhan and the rights inspection
        // for this prayer key reports it available.
        boolean audioAvailable = PrayerAlarmMode.playsAdhan(mode)
                && AdhanAudioRights.inspectForPrayer(context, prayerKey).available;
        if (!canStartRinging(context, mode, audioAvailable, fajr, fajrStrong)) {
            postDegradedReminder(context, mode, fajr, fajrStrong);
            return;
        }
        Intent ringing = new Intent(context, PrayerRingingService.class);
        ringing.setAction("com.obvilio.muslim.prayeralarm.RING");
        // Text and labels are forwarded unchanged from the trigger, while the mode is sanitized
        // again from the raw extra.
        ringing.putExtra("id", intent.getIntExtra("id", 0));
        ringing.putExtra("prayerKey", intent.getStringExtra("prayerKey"));
        ringing.putExtra("title", intent.getStringExtra("title"));
        ringing.putExtra("body", intent.getStringExtra("body"));
        ringing.putExtra("cancelLabel", intent.getStringExtra("cancelLabel"));
        ringing.putExtra("stopLabel", intent.getStringExtra("stopLabel"));
        ringing.putExtra("fajr", intent.getBooleanExtra("fajr", false));
        ringing.putExtra("alarmMode", PrayerAlarmMode.sanitize(intent.getStringExtra("alarmMode")));
        ringing.putExtra("fajrStrong", intent.getBooleanExtra("fajrStrong", false));
        ringing.putExtra("audioRightsId",
                intent.getStringExtra("audioRightsId"));
        // No authorization is passed, so a fallback reminder from this path always uses the
        // generic title and text.
        startRingingService(context, ringing, mode, fajr, fajrStrong, null);
    }

    /**
     * ContextCompat.startForegroundService can throw, for example when the platform refuses a
     * foreground-service start. In that case vibration is stopped, the failure is logged and a
     * degraded reminder is posted in place of ringing.
     */
    private void startRingingService(Context context, Intent ringing, String mode, boolean fajr,
            boolean fajrStrong, PrayerAlarmV3Coordinator.Authorization authorization) {
        try {
            ContextCompat.startForegroundService(context, ringing);
        } catch (RuntimeException exception) {
            VibrationController.stop(context);
            Log.e(TAG, "Unable to start prayer alarm service", exception);
            postDegradedReminder(context, mode, fajr, fajrStrong, authorization);
        }
    }

    /**
     * Ensures the channels exist, lets RingingStartPolicy pick the effective channel for the mode,
     * audio and Fajr flags, then feeds SDK level, app notification state, the post permission and
     * that channel's importance to decide; only START_FGS allows ringing.
     */
    private boolean canStartRinging(Context context, String alarmMode, boolean audioReady,
            boolean fajr, boolean fajrStrong) {
        final RingingStartPolicy.Decision decision;
        try {
            NotificationChannels.ensure(context);
            final String channelId = RingingStartPolicy.effectiveChannel(
                    alarmMode, audioReady, fajr, fajrStrong);
            // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it counts as
            // granted.
            boolean postPermission = Build.VERSION.SDK_INT < 33
                    || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            boolean appNotifications = NotificationManagerCompat.from(context).areNotificationsEnabled();
            decision = RingingStartPolicy.decide(Build.VERSION.SDK_INT, appNotifications,
                    postPermission, channelImportance(context, channelId));
        } catch (RuntimeException exception) {
            /* A failing notification system must not interrupt the
             * next-occurrence scheduling that has already run. */
            Log.w(TAG, "Notification state unavailable; prayer alarm degraded");
            return false;
        }
        return decision == RingingStartPolicy.Decision.START_FGS;
    }

    /**
     * Below API 26 there are no channels and Integer.MAX_VALUE is returned, above any real
     * importance; a missing manager or missing channel yields Integer.MIN_VALUE, below any real
     * importance.
     */
    private static int channelImportance(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < 26) return Integer.MAX_VALUE;
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(channelId);
        return channel == null
                ? Integer.MIN_VALUE
                : channel.getImportance();
    }

    /**
     * Delivery is degraded when the stored scheduling state says so or when exact alarms cannot
     * currently be scheduled.
     */
    private boolean isDegradedDelivery(Context context) {
        return AlarmScheduler.getSchedulingState(context).isDegraded()
                || !AlarmScheduler.canScheduleExactAlarms(context);
    }

    /**
     * Legacy overload: with no authorization, the reminder keeps the generic app name and private
     * status text.
     */
    private void postDegradedReminder(Context context, String alarmMode, boolean fajr,
            boolean fajrStrong) {
        postDegradedReminder(context, alarmMode, fajr, fajrStrong, null);
    }

    private void postDegradedReminder(Context context, String alarmMode, boolean fajr,
            boolean fajrStrong, PrayerAlarmV3Coordinator.Authorization authorization) {
        // Without the notification permission on API 33 and above, or with app notifications
        // disabled, no reminder is posted and nothing else signals the missed alarm.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) return;

        /* Degraded reminders never use an adhan-playing channel. */
        String mode = PrayerAlarmMode.sanitize(alarmMode);
        // Any adhan part is stripped from the mode before a channel is chosen for it.
        if (PrayerAlarmMode.playsAdhan(mode)) mode = PrayerAlarmMode.stripAdhan(mode);
        NotificationChannels.ensure(context);
        // The strong Fajr channel is requested only when the remaining mode still vibrates and the
        // trigger asked for strong Fajr.
        String channelId = NotificationChannels.forMode(mode, fajr,
                PrayerAlarmMode.vibrates(mode) && fajrStrong);
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require an explicit mutability flag; UPDATE_CURRENT refreshes the
        // shared request code's intent in place.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pending = PendingIntent.getActivity(
                context, DEGRADED_NOTIFICATION_ID, open, flags);
        String title = context.getString(R.string.app_name);
        // Prayer-specific text replaces the generic text only for a V3 authorization whose prayer
        // key the display policy recognizes, localized to its display language.
        String body = context.getString(R.string.prayer_status_private);
        if (authorization != null
                && PrayerDisplayPolicy.isPrayerKey(authorization.getPrayerKey())) {
            Context localized = RingingDisplay.localized(context,
                    authorization.getDisplayLanguage());
            title = RingingDisplay.render(localized,
                    authorization.getPrayerKey(),
                    authorization.getExpectedAtEpochMillis(), -1, false, false).title;
            body = localized.getString(R.string.prayer_time_now);
        }
        // The public version, shown in place of the private one on a secure lock screen, carries
        // the same title and text but no open action.
        Notification publicVersion = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(title)
                .setContentText(body).setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(title)
                .setContentText(body).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER).setContentIntent(pending)
                .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion).build();
        try {
            // A rejected notify is logged and swallowed so it cannot escape the broadcast.
            manager.notify(DEGRADED_NOTIFICATION_ID, notification);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Degraded prayer reminder notification was rejected");
        }
    }
}
