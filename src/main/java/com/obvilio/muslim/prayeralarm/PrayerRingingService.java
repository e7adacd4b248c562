/*
 * Runs the ringing side of a prayer alarm as an Android foreground service. onStartCommand checks
 * notification permission, the profile identity and adhan audio rights, then builds an ongoing
 * alarm notification with a full-screen activity intent and a stop broadcast. It enters the
 * foreground and starts vibration and adhan audio under a 10-minute safety timeout. Two pieces of
 * state are shared: the static liveSession flag, guarded by LIVE_LOCK, and a SHA-256 hex of the
 * active profile id in SharedPreferences, guarded by IDENTITY_LOCK. The stop paths hardStop,
 * stopExactProfile, stopRinging and onDestroy each clear the effects, the flag and the
 * notification.
 */
package com.obvilio.muslim.prayeralarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvilio.muslim.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Foreground service that rings a prayer alarm: posts the ongoing alarm
 * notification with a full-screen intent and runs vibration and adhan audio.
 */
public class PrayerRingingService extends Service {

    public static final String ACTION_RING = "com.obvilio.muslim.prayeralarm.RING";
    /**
     * SharedPreferences file and key that hold the hex SHA-256 of the ringing profile id. Only
     * protocol-3 sessions write the key; every other start and every stop path removes it.
     */
    private static final String IDENTITY_PREFS = "waqtuna_ringing_identity_v1";
    private static final String KEY_ACTIVE_PROFILE_HASH = "active_profile_hash";
    public static final String ACTION_STOP = "com.obvilio.muslim.prayeralarm.STOP";
    /**
     * Used both as the notification id and as the request code of the stop PendingIntent, so each
     * ring reuses and updates one notification and one stop broadcast.
     */
    public static final int NOTIF_ID = 771;

    public static final String EXTRA_PROFILE_ID = "profileId";
    public static final String EXTRA_DISPLAY_LANGUAGE = "displayLanguage";
    public static final String EXTRA_EXPECTED_AT = "expectedAt";
    public static final String EXTRA_DISPLAY_AUDIENCE = "displayAudience";
    public static final String EXTRA_DISPLAY_REMINDERS = "displayReminders";
    /**
     * These three keys are only written into the activity intent, from fields of the composed
     * display content.
     */
    public static final String EXTRA_REMINDER_INDEX = "reminderIndex";
    public static final String EXTRA_FAJR_LEAD = "fajrLead";
    public static final String EXTRA_JUMUAH = "jumuah";

    private static final String TAG = "PrayerRingingService";

    /** Process-scoped flag telling whether a ringing session is live. */
    private static volatile boolean liveSession = false;
    /**
     * stopExactProfile takes LIVE_LOCK while holding IDENTITY_LOCK. Any new code that nests them
     * must keep that order.
     */
    private static final Object IDENTITY_LOCK = new Object();
    private static final Object LIVE_LOCK = new Object();
    /**
     * The handler is bound to the main looper, so safetyStop runs on the same thread as the
     * service callbacks.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel exactly the timeout
     * that was posted.
     */
    private final Runnable safetyStop = this::stopRinging;


    /**
     * Reads the volatile flag without locking. The value can change right after it is returned.
     */
    public static boolean isLive() {
        return liveSession;
    }

    /**
     * Static entry that needs no running service instance. Everything below uses the application
     * context, so a short-lived caller context is not retained.
     */
    public static void hardStop(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // Stop effects synchronously, before dispatching the stop to the service.
        VibrationController.stop(app);
        AdhanAudioController.stop();
        synchronized (LIVE_LOCK) {
            liveSession = false;
        }
        synchronized (IDENTITY_LOCK) {
            // commit() writes synchronously, so the hash is gone before the stop intent is sent.
            // Its boolean result is ignored here.
            app.getSharedPreferences(IDENTITY_PREFS, MODE_PRIVATE).edit()
                .remove(KEY_ACTIVE_PROFILE_HASH).commit();
        }
        // Cancel the notification immediately; stopping the service may be delayed.
        try {
            NotificationManagerCompat.from(app).cancel(NOTIF_ID);
        } catch (RuntimeException ignored) {}

        Intent i = new Intent(app, PrayerRingingService.class);
        i.setAction(ACTION_STOP);
        boolean stopDelivered = false;
        // startService can throw IllegalStateException when the app may not start services from
        // the background. In that case the service is stopped without delivering ACTION_STOP.
        try {
            app.startService(i);
            stopDelivered = true;
        } catch (IllegalStateException | SecurityException ignoredStart) {
            // Handled by the explicit stopService below.
        }
        if (!stopDelivered) {
            try { app.stopService(new Intent(app, PrayerRingingService.class)); } catch (RuntimeException ignored) {}
        }
        // Stop the service and its effects again in case onStartCommand started
        // them after the first synchronous stop.
        try { app.stopService(new Intent(app, PrayerRingingService.class)); } catch (RuntimeException ignored) {}
        VibrationController.stop(app);
        AdhanAudioController.stop();
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service on its own
     * after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Explicit stop request, e.g. sent by hardStop().
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRinging();
            return Service.START_NOT_STICKY;
        }
        // A null intent carries no alarm data, so it is treated like a stop request.
        if (intent == null) {
            stopRinging();
            return Service.START_NOT_STICKY;
        }
        // Failures from here on go through abortRinging, which calls startForeground with a
        // placeholder before stopping. The two stop cases above call stopRinging directly.
        if (!canPostNotificationsGlobally()) {
            abortRinging();
            return Service.START_NOT_STICKY;
        }
        // Only exactly 3 selects display-only mode. A missing extra or any other number (for
        // example 1 or 4) follows the protocol-2 path.
        int protocol = intent.getIntExtra("protocolVersion", 2);
        boolean displayOnly = protocol == 3;
        String profileId = displayOnly ? intent.getStringExtra(EXTRA_PROFILE_ID) : null;
        if (displayOnly && !PrayerAlarmStorePolicy.isValidProfileId(profileId)) {
            abortRinging();
            return Service.START_NOT_STICKY;
        }
        // The identity must be persisted before ringing so stopExactProfile can match it later. If
        // commit() fails, the ring is aborted.
        if (displayOnly && !recordActiveProfileIdentity(profileId)) {
            abortRinging();
            return Service.START_NOT_STICKY;
        }
        // Protocol 2 carries no profile id. Clearing any leftover hash means a previous profile
        // can no longer stop this session through stopExactProfile.
        if (!displayOnly) clearActiveProfileIdentity();
        String prayerKey = intent.getStringExtra("prayerKey");
        String displayLanguage = displayOnly
            ? PrayerDisplayPolicy.language(intent.getStringExtra(EXTRA_DISPLAY_LANGUAGE))
            : "system";
        Context localized = RingingDisplay.localized(this, displayLanguage);

        long expectedAt = intent.getLongExtra(EXTRA_EXPECTED_AT, 0L);
        // Composed only for protocol 3 with a recognised prayer key. Otherwise it stays null, and
        // the generic app name and private status strings are used below.
        RingingDisplay.Content composed = displayOnly && PrayerDisplayPolicy.isPrayerKey(prayerKey)
            ? RingingDisplay.compose(
                this,
                localized,
                prayerKey,
                expectedAt,
                PrayerDisplayPolicy.audience(intent.getStringExtra(EXTRA_DISPLAY_AUDIENCE)),
                intent.getBooleanExtra(EXTRA_DISPLAY_REMINDERS, false)
            )
            : null;
        // Protocol-2 title and body come straight from the extras and may be null. The builder
        // below replaces a null title with a fixed name and a null body with "".
        String title = displayOnly
            ? (composed != null ? composed.title : localized.getString(R.string.app_name))
            : intent.getStringExtra("title");
        String body = displayOnly
            ? (composed != null ? composed.body : localized.getString(R.string.prayer_status_private))
            : intent.getStringExtra("body");
        // With composed content, the collapsed text is the "prayer time now" string and the full
        // body appears only in the expanded big-text style.
        String contentText = composed != null ? localized.getString(R.string.prayer_time_now) : body;
        // Only protocol v2 carries a custom stop label.
        String stopLabel = displayOnly ? null : intent.getStringExtra("stopLabel");
        // A blank or whitespace-only label is treated as missing and falls back to the localized
        // stop string.
        if (stopLabel == null || stopLabel.trim().isEmpty()) {
            stopLabel = localized.getString(R.string.stop_now);
        }
        // Strong vibration applies only to Fajr alarms.
        boolean isFajr = intent.getBooleanExtra("fajr", false);
        boolean fajrStrong = isFajr && intent.getBooleanExtra("fajrStrong", false);
        // Used as the request code of the full-screen PendingIntent. Alarms with the same id share
        // it, and FLAG_UPDATE_CURRENT replaces its extras. A missing id means 0.
        int id = intent.getIntExtra("id", 0);
        String alarmMode = PrayerAlarmMode.sanitize(intent.getStringExtra("alarmMode"));

        // Re-check the adhan audio rights at ring time. If the carried rights id
        // does not match an available approval, adhan is dropped from the mode.
        AdhanAudioRights.Approval adhanApproval = null;
        // Trace for protocol 2: the prayer's approval is available with rights id Y, and the
        // intent carries X. The default approval is inspected instead; if it is available with id
        // X, adhan stays. Otherwise adhan is stripped from the mode. Protocol 3 has no fallback,
        // so any mismatch strips adhan. A missing carried id always strips it.
        if (PrayerAlarmMode.playsAdhan(alarmMode)) {
            adhanApproval = AdhanAudioRights.inspectForPrayer(this, prayerKey);
            String carriedAudio = intent.getStringExtra("audioRightsId");
            if (!displayOnly && adhanApproval.available
                && carriedAudio != null && !carriedAudio.equals(adhanApproval.rightsId)) {
                // Protocol v2: fall back to the default approval.
                adhanApproval = AdhanAudioRights.inspectForPrayer(this, null);
            }
            if (!adhanApproval.available
                || carriedAudio == null || !carriedAudio.equals(adhanApproval.rightsId)) {
                alarmMode = PrayerAlarmMode.stripAdhan(alarmMode);
                adhanApproval = null;
            }
        }
        // Strong Fajr vibration requires a vibrating mode.
        if (!PrayerAlarmMode.vibrates(alarmMode)) fajrStrong = false;

        // Channels are ensured before canPostOnChannel looks one up, so a first run is not
        // rejected for a channel that was never created.
        NotificationChannels.ensure(this);

        // Full-screen ringing activity; protocol v3 passes only what is needed
        // to recompose the display.
        Intent full = new Intent(this, PrayerRingingActivity.class);
        // The activity receives no title or body under protocol 3. When composed is null it gets
        // only the fajr and mode extras below.
        full.putExtra("protocolVersion", displayOnly ? 3 : 2);
        if (!displayOnly) {
            full.putExtra("prayerKey", prayerKey);
            full.putExtra("title", title);
            full.putExtra("body", body);
            full.putExtra("stopLabel", stopLabel);
        } else if (composed != null) {
            full.putExtra("prayerKey", prayerKey);
            full.putExtra(EXTRA_EXPECTED_AT, expectedAt);
            full.putExtra(EXTRA_DISPLAY_LANGUAGE, displayLanguage);
            full.putExtra(EXTRA_REMINDER_INDEX, composed.reminderIndex);
            full.putExtra(EXTRA_FAJR_LEAD, composed.fajrLead);
            full.putExtra(EXTRA_JUMUAH, composed.jumuah);
        }
        full.putExtra("fajr", isFajr);
        full.putExtra("fajrStrong", fajrStrong);
        full.putExtra("alarmMode", alarmMode);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing ringing activity instead of stacking another one.
        full.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent fullPi = PendingIntent.getActivity(
                this, id, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same stop broadcast serves as the action button and as the delete intent, so
        // dismissing the notification also stops the alarm.
        Intent stopModal = new Intent(this, PrayerRingingStopReceiver.class);
        stopModal.setAction("com.obvilio.muslim.prayeralarm.HARD_STOP");
        PendingIntent stopPi = PendingIntent.getBroadcast(
                this, NOTIF_ID, stopModal,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = NotificationChannels.forMode(alarmMode, isFajr, fajrStrong);
        // Revalidate the channel; do not enter the foreground with a notification
        // whose channel is missing or disabled.
        if (!canPostOnChannel(channelId)) {
            abortRinging();
            return Service.START_NOT_STICKY;
        }
        // Public version shown on the lock screen.
        Notification publicNotification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(composed != null ? composed.title : localized.getString(R.string.app_name))
                .setContentText(composed != null ? contentText : localized.getString(R.string.prayer_status_private))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title == null ? "Waqtuna" : title)
                .setContentText(contentText == null ? "" : contentText)
                .setSubText(modeLabel(localized, alarmMode, fajrStrong))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(fullPi, true)
                .setContentIntent(fullPi)
                .setDeleteIntent(stopPi)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(0, stopLabel, stopPi)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicNotification)
                .build();

        // Without a visible stop control the alarm must not ring.
        try {
            // On API 34 and later the foreground service type must be passed explicitly.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (RuntimeException launchVeto) {
            Log.e(TAG, "Unable to expose a visible stop control for prayer alarm", launchVeto);
            stopRinging();
            return Service.START_NOT_STICKY;
        }
        // The flag is set only after startForeground succeeded, so isLive never reports a session
        // that has no visible notification.
        synchronized (LIVE_LOCK) {
            liveSession = true;
        }

        // Hard 10-minute safety stop so the alarm never rings indefinitely.
        timeoutHandler.removeCallbacks(safetyStop);
        timeoutHandler.postDelayed(safetyStop, 10 * 60 * 1000L);

        // Effects from an earlier ring are stopped first, so a repeated start does not layer two
        // vibrations or two adhan players.
        VibrationController.stop(this);
        AdhanAudioController.stop();
        if (PrayerAlarmMode.vibrates(alarmMode)) {
            VibrationController.start(this, fajrStrong);
        }
        // A failed audio start is only logged. The notification and any vibration keep running.
        if (PrayerAlarmMode.playsAdhan(alarmMode) && adhanApproval != null
                && !AdhanAudioController.start(this, adhanApproval.rawResourceId)) {
            Log.e(TAG, "Approved packaged adhan resource could not be played");
        }
        return Service.START_NOT_STICKY;
    }

    /** Whether the app may post notifications at all. */
    private boolean canPostNotificationsGlobally() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. areNotificationsEnabled
        // also catches notifications the user switched off for the app.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private boolean canPostOnChannel(String channelId) {
        // Before API 26 there are no channels, so only the global check applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(channelId);
        // A missing channel, a channel the user blocked (IMPORTANCE_NONE) or a missing manager all
        // count as unable to post.
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Human-readable label of the active alarm mode. */
    private static String modeLabel(Context context, String alarmMode, boolean fajrStrong) {
        // Example: with vibration and adhan flags set and fajrStrong true, the label is the
        // strong-Fajr vibration string, then " · ", then the adhan string. If no flag is set, the
        // visual-only string is returned.
        PrayerAlarmMode.Flags flags = PrayerAlarmMode.parse(alarmMode);
        StringBuilder b = new StringBuilder(64);
        if (flags.visual) appendLabel(b, context.getString(R.string.mode_visual_only));
        if (flags.vibration) {
            appendLabel(b, context.getString(fajrStrong ? R.string.mode_vibration_fajr_strong : R.string.mode_vibration));
        }
        if (flags.adhan) appendLabel(b, context.getString(R.string.mode_adhan_audio));
        return b.length() == 0 ? context.getString(R.string.mode_visual_only) : b.toString();
    }

    private static void appendLabel(StringBuilder b, String part) {
        if (b.length() > 0) b.append(" · ");
        b.append(part);
    }

    /** Briefly enters the foreground with a silent placeholder, then stops. */
    private void abortRinging() {
        try {
            NotificationChannels.ensure(this);
            // The placeholder channel is not checked with canPostOnChannel. Any rejection is
            // swallowed, and stopRinging runs either way.
            Notification placeholder = new NotificationCompat.Builder(this, "prayer_status_v2")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.prayer_status_private))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build();
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, placeholder,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(NOTIF_ID, placeholder);
            }
        } catch (RuntimeException ignored) {
            Log.w(TAG, "Placeholder foreground notification rejected");
        }
        stopRinging();
    }

    /**
     * Also the body of safetyStop. The timeout is cancelled first so it cannot run again after an
     * explicit stop.
     */
    private void stopRinging() {
        timeoutHandler.removeCallbacks(safetyStop);
        synchronized (LIVE_LOCK) {
            liveSession = false;
        }
        VibrationController.stop(this);
        AdhanAudioController.stop();
        clearActiveProfileIdentity();
        try { NotificationManagerCompat.from(this).cancel(NOTIF_ID); } catch (RuntimeException ignored) {}
        // STOP_FOREGROUND_REMOVE exists from API 24. Older versions use the boolean overload,
        // where true also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
        // Effects are stopped a second time after stopSelf, matching the repeated stop in
        // hardStop.
        VibrationController.stop(this);
        AdhanAudioController.stop();
    }

    /**
     * Release effects when Android destroys the service through a path that
     * never reached stopRinging().
     */
    @Override public void onDestroy() {
        timeoutHandler.removeCallbacks(safetyStop);
        synchronized (LIVE_LOCK) {
            liveSession = false;
        }
        VibrationController.stop(this);
        AdhanAudioController.stop();
        clearActiveProfileIdentity();
        try { NotificationManagerCompat.from(this).cancel(NOTIF_ID); } catch (RuntimeException ignored) {}
        super.onDestroy();
    }

    /**
     * Stops ringing only if the active session belongs to the given profile.
     * A mismatch is a no-op. Returns whether this profile was stopped.
     */
    public static boolean stopExactProfile(Context context, String profileId) {
        // Invalid input throws instead of returning false, so callers cannot mistake a bad id for
        // "not ringing".
        if (context == null || !PrayerAlarmStorePolicy.isValidProfileId(profileId)) {
            throw new IllegalArgumentException("exact profile binding required");
        }
        Context app = context.getApplicationContext();
        synchronized (IDENTITY_LOCK) {
            SharedPreferences prefs = app.getSharedPreferences(IDENTITY_PREFS, MODE_PRIVATE);
            String activeHash;
            try {
                activeHash = prefs.getString(KEY_ACTIVE_PROFILE_HASH, null);
            } catch (ClassCastException fail) {
                throw new IllegalStateException("ringing identity corrupt", fail);
            }
            // No stored hash means a protocol-2 session or none at all, so the result is false
            // even while liveSession is true.
            if (activeHash == null) return false;

            // Only hashes are compared. The raw profile id is never written to preferences.
            String requestedHash = profileHash(profileId);
            if (!MessageDigest.isEqual(
                activeHash.getBytes(StandardCharsets.US_ASCII),
                requestedHash.getBytes(StandardCharsets.US_ASCII)
            )) {
                return false;
            }

            // Mark the session stopped before stopping the service.
            synchronized (LIVE_LOCK) {
                liveSession = false;
            }
            // stopService may destroy the service later, so the effects and the notification are
            // also stopped directly here.
            app.stopService(new Intent(app, PrayerRingingService.class));
            VibrationController.stop(app);
            AdhanAudioController.stop();
            try { NotificationManagerCompat.from(app).cancel(NOTIF_ID); } catch (RuntimeException ignored) {}
            // Unlike the other removal paths, this one checks commit() and throws if the key could
            // not be removed.
            if (!prefs.edit().remove(KEY_ACTIVE_PROFILE_HASH).commit()) {
                throw new IllegalStateException("ringing identity removal failed");
            }
            return true;
        }
    }

    /**
     * Returns commit()'s result. onStartCommand aborts the ring when this is false.
     */
    private boolean recordActiveProfileIdentity(String profileId) {
        synchronized (IDENTITY_LOCK) {
            return getSharedPreferences(IDENTITY_PREFS, MODE_PRIVATE).edit()
                .putString(KEY_ACTIVE_PROFILE_HASH, profileHash(profileId))
                .commit();
        }
    }

    private void clearActiveProfileIdentity() {
        synchronized (IDENTITY_LOCK) {
            getSharedPreferences(IDENTITY_PREFS, MODE_PRIVATE).edit()
                .remove(KEY_ACTIVE_PROFILE_HASH).commit();
        }
    }

    /**
     * Worked example: a digest byte 0xAF gives value 175. 175 >>> 4 = 10 maps to 'a', and 175 &
     * 0x0f = 15 maps to 'f'. The 32 digest bytes fill exactly 64 hex characters.
     */
    private static String profileHash(String profileId) {
        // Characters outside ASCII encode as '?', so the id is expected to be plain ASCII.
        byte[] input = profileId.getBytes(StandardCharsets.US_ASCII);
        byte[] digest = null;
        char[] hex = new char[64];
        char[] alphabet = "0123456789abcdef".toCharArray();
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(input);
            for (int index = 0; index < digest.length; index += 1) {
                int value = digest[index] & 0xff;
                hex[index * 2] = alphabet[value >>> 4];
                hex[index * 2 + 1] = alphabet[value & 0x0f];
            }
            return new String(hex);
        } catch (GeneralSecurityException fail) {
            throw new IllegalStateException("SHA-256 unavailable", fail);
        } finally {
            Arrays.fill(input, (byte) 0);
            if (digest != null) Arrays.fill(digest, (byte) 0);
            Arrays.fill(hex, '\0');
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
