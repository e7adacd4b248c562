/*
 * Keeps one ongoing, silent prayer status notification under a single shared ID, fed by two paths.
 * On the legacy path, update cleans a JSON array of prayer entries and stores it in
 * SharedPreferences. refreshFromStorage then picks an entry through PrayerStatusTimeline, posts
 * it, and sets an alarm that later reaches PrayerStatusReceiver and calls refreshFromStorage
 * again. On the V3 path, PrayerStatusV3Coordinator supplies an authorization, and the notification
 * is built from its fields with a progress bar and its own alarm whose extras carry the
 * authorization's identifiers. V3 posting cancels the legacy alarm first, and all V3 show and
 * cancel decisions run under one lock.
 */
package com.obvilio.muslim.prayeralarm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvilio.muslim.MainActivity;
import com.obvilio.muslim.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persistent prayer status notification with a countdown. */
public final class PrayerStatusNotifier {
    /**
     * Action of the legacy refresh alarm; PrayerStatusReceiver matches it to call
     * refreshFromStorage.
     */
    public static final String ACTION_REFRESH = "com.obvilio.muslim.prayeralarm.STATUS_REFRESH";
    /**
     * Both paths post and cancel under this one ID, so showing either replaces the other and any
     * cancel removes whichever is shown.
     */
    private static final int NOTIFICATION_ID = 772;
    /**
     * Separate request codes keep the legacy and V3 alarm PendingIntents distinct, so cancelling
     * one leaves the other alone.
     */
    private static final int REFRESH_REQUEST_CODE = 773;
    private static final int REFRESH_REQUEST_CODE_V3 = 774;
    private static final String PREFS = "prayer_status_prefs";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_ENTRIES = "entries_json";
    /**
     * Cap on stored entries after sorting; normalize reads up to 400 raw inputs before filtering.
     */
    private static final int MAX_ENTRIES = 200;
    private static final int MAX_NAME_LENGTH = 100;
    private static final int MAX_MESSAGE_LENGTH = 1200;
    /**
     * 45 days; entries starting later than now plus this are dropped by normalize.
     */
    private static final long MAX_FUTURE_MILLIS = 45L * 24L * 60L * 60L * 1000L;

    /**
     * Serialises V3 authorize-then-post and invalidate-then-cancel sequences within this process,
     * so a refresh cannot repost between an invalidation and its cancel.
     */
    private static final Object OPAQUE_PRESENTATION_LOCK = new Object();

    private PrayerStatusNotifier() {
    }

    /**
     * Stores the cleaned entries with the enabled flag, then re-posts at once. apply updates the
     * in-memory preferences before returning, so refreshFromStorage reads the new entries.
     * JSONException can come from normalize.
     */
    public static boolean update(Context context, JSONArray entries) throws JSONException {
        JSONArray safe = normalize(entries, System.currentTimeMillis());
        prefs(context).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_ENTRIES, safe.toString())
                .apply();
        return refreshFromStorage(context);
    }

    /**
     * Turns the legacy status off: clears the flag and entries, cancels the legacy alarm and
     * removes the shared notification.
     */
    public static void disable(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_ENABLED, false)
                .remove(KEY_ENTRIES)
                .apply();
        cancelRefresh(context);
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /**
     * Unlike disable, keeps the enabled flag and stored entries, so refreshFromStorage can show
     * them again later. The shared notification ID is left to the V3 status: shown again while it
     * is authorized, cancelled otherwise.
     */
    static void suspendLegacyDisplay(Context context) {
        // The legacy alarm is cancelled first so it cannot fire refreshFromStorage and repost
        // legacy content over the V3 status.
        cancelRefresh(context);
        restoreOpaqueV3(context);
    }

    /**
     * Asks the coordinator to authorize the currently active status, then shows it or cancels it;
     * returns whether it was authorized.
     */
    static boolean restoreOpaqueV3(Context context) {
        synchronized (OPAQUE_PRESENTATION_LOCK) {
            return displayOpaqueV3(context, PrayerStatusV3Coordinator.authorizeActive(context));
        }
    }

    /**
     * Alarm-driven variant: the authorization is derived from the received intent rather than from
     * the active status.
     */
    static boolean refreshOpaqueV3(Context context, Intent intent) {
        synchronized (OPAQUE_PRESENTATION_LOCK) {
            return displayOpaqueV3(context, PrayerStatusV3Coordinator.authorizeRefresh(context, intent));
        }
    }

    /**
     * Invalidation, alarm cancel and notification cancel happen under the lock together, so no
     * concurrent display can slip in between them.
     */
    static void invalidateOpaqueV3(Context context) {
        synchronized (OPAQUE_PRESENTATION_LOCK) {
            PrayerStatusV3Coordinator.invalidateActive(context);
            cancelOpaqueV3Refresh(context);
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Returns false and changes nothing when the store has no active status for the profile.
     * Otherwise it hides the notification and its alarm without calling invalidateActive. Store
     * errors propagate to the caller, and a null context fails before the lock is taken.
     */
    public static boolean suspendOpaqueV3ForProfile(Context context, String profileId)
            throws PrayerStatusStore.StoreException {
        if (context == null) throw new IllegalArgumentException("context");
        synchronized (OPAQUE_PRESENTATION_LOCK) {
            if (!new PrayerStatusStore(context).hasActiveForProfile(profileId)) return false;
            cancelOpaqueV3Refresh(context);
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return true;
        }
    }

    private static boolean displayOpaqueV3(
            Context context,
            PrayerStatusV3Coordinator.Authorization authorization) {
        // A null or refused authorization removes both the V3 alarm and the notification.
        if (authorization == null || !authorization.isAllowed()) {
            cancelOpaqueV3Refresh(context);
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return false;
        }

        // Drops any pending legacy alarm so it cannot later repost legacy content under the shared
        // ID.
        cancelRefresh(context);
        long now = System.currentTimeMillis();
        // Progress at the current moment; whether it is non-null is passed to nextRefreshAt.
        StatusProgressPolicy.Progress initial = gauge(authorization, now);
        // The alarm aims 5 seconds past the countdown target so it fires after the countdown has
        // ended; the scheduler also keeps it at least one minute ahead.
        scheduleOpaqueV3Refresh(
                context,
                authorization,
                StatusProgressPolicy.nextRefreshAt(now, authorization.getCountdownTargetEpochMillis() + 5_000L, initial != null)
        );
        // The alarm stays scheduled when posting is blocked, and this returns true because the
        // status itself is authorized. refreshFromStorage returns false in the same case.
        if (!canPostNotifications(context)) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return true;
        }

        postOpaqueV3(context, authorization);
        return true;
    }

    /** Re-posts the stored status; returns whether a notification was posted. */
    public static boolean refreshFromStorage(Context context) {
        SharedPreferences preferences = prefs(context);
        // Disabled state: make sure neither the alarm nor the notification remains.
        if (!preferences.getBoolean(KEY_ENABLED, false)) {
            cancelRefresh(context);
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return false;
        }

        String rawEntries = preferences.getString(KEY_ENTRIES, null);
        // No stored entries, corrupt JSON, no selection and a bad index all end the same way,
        // through clearExpired.
        if (rawEntries == null) return clearExpired(context);

        JSONArray entries;
        PrayerStatusTimeline.Selection selection;
        try {
            entries = new JSONArray(rawEntries);
            selection = selectStatus(entries, System.currentTimeMillis());
        } catch (JSONException ignored) {
            return clearExpired(context);
        }
        if (selection == null) return clearExpired(context);

        // Selection.index refers to the position in the stored array, because selectStatus builds
        // windows with the original indexes.
        JSONObject selected = entries.optJSONObject(selection.index);
        if (selected == null) return clearExpired(context);

        // Example: a target 10 seconds away gives target+5s, which scheduleRefresh raises to one
        // minute from now.
        scheduleRefresh(context, selection.targetMillis + 5_000L);
        // The refresh alarm stays set even when posting is blocked, so a later permission grant is
        // picked up at the next refresh.
        if (!canPostNotifications(context)) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return false;
        }
        post(context, selected, selection.active, selection.targetMillis);
        return true;
    }

    /**
     * Filters raw entries into the stored form. An entry is kept only when it has a valid prayer
     * key, a non-empty name, and is either inside an open window now or starts within the next 45
     * days. The result is sorted by start time.
     */
    private static JSONArray normalize(JSONArray input, long now) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>();
        int count = Math.min(input.length(), 400);
        for (int i = 0; i < count; i++) {
            JSONObject source = input.optJSONObject(i);
            if (source == null) continue;
            long at = source.optLong("atMillis", 0L);
            long end = source.optLong("endMillis", 0L);
            // A window is valid only if it ends after it starts and within 24 hours. Example:
            // at=12:00 and end=15:30 is valid, while end=at+25h is not and the entry is kept
            // without endMillis.
            boolean hasWindow = end > at && end <= at + 24L * 60L * 60L * 1000L;
            // An entry that started in the past is relevant only while its valid window is still
            // open; future starts are always relevant.
            boolean relevant = (at <= now && hasWindow && end > now) || at > now;
            if (!relevant || at > now + MAX_FUTURE_MILLIS) continue;
            // The key is clipped to 20 characters and lowercased with Locale.ROOT, so "FAJR"
            // passes and unknown keys are dropped.
            String key = clipped(source.optString("prayerKey", ""), 20).toLowerCase(Locale.ROOT);
            if (!isPrayerKey(key)) continue;
            // The name falls back to "title", and motivation falls back to "body", when the
            // preferred fields are absent.
            String name = clipped(source.optString("prayerName", source.optString("title", "")), MAX_NAME_LENGTH);
            if (name.isEmpty()) continue;
            JSONObject target = new JSONObject();
            target.put("atMillis", at);
            target.put("prayerName", name);
            target.put("prayerKey", key);
            target.put("motivation", clipped(source.optString("statusMotivation", source.optString("body", "")), MAX_MESSAGE_LENGTH));
            // Asr always gets an empty rawatib line, whatever the input holds.
            target.put("rawatib", "asr".equals(key) ? "" : clipped(source.optString("statusRawatib", ""), MAX_MESSAGE_LENGTH));
            // endMillis is written only for a valid window, so post reads 0 for point entries and
            // omits the window-end line.
            if (hasWindow) target.put("endMillis", end);
            sorted.add(target);
        }
        // The sort is ascending by start, so truncation to MAX_ENTRIES keeps the earliest entries;
        // the MAX_VALUE default is never hit because every kept entry has atMillis.
        Collections.sort(sorted, (a, b) -> Long.compare(
                a.optLong("atMillis", Long.MAX_VALUE),
                b.optLong("atMillis", Long.MAX_VALUE)
        ));
        JSONArray result = new JSONArray();
        for (int i = 0; i < Math.min(sorted.size(), MAX_ENTRIES); i++) {
            result.put(sorted.get(i));
        }
        return result;
    }

    /**
     * Missing endMillis becomes 0 in the window; choosing the active or next entry is left to
     * PrayerStatusTimeline.select.
     */
    private static PrayerStatusTimeline.Selection selectStatus(JSONArray entries, long now) {
        List<PrayerStatusTimeline.Window> windows = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject source = entries.optJSONObject(i);
            if (source == null) continue;
            long at = source.optLong("atMillis", 0L);
            long end = source.optLong("endMillis", 0L);
            windows.add(new PrayerStatusTimeline.Window(i, at, end));
        }
        return PrayerStatusTimeline.select(windows, now);
    }

    private static void post(
            Context context,
            JSONObject entry,
            boolean isActive,
            long targetMillis) {
        NotificationChannels.ensure(context);
        long popupAt = entry.optLong("atMillis", 0L);
        long endMillis = entry.optLong("endMillis", 0L);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        String prayerName = entry.optString("prayerName", context.getString(R.string.app_name));
        String popupText = time.format(new Date(popupAt));
        // The active title shows when the window ends; the upcoming title shows when the prayer
        // starts.
        String title = isActive
                ? context.getString(R.string.prayer_status_current, prayerName, time.format(new Date(endMillis)))
                : context.getString(R.string.prayer_status_next, prayerName, popupText);
        String end = endMillis > popupAt
                ? context.getString(R.string.prayer_status_window_end, time.format(new Date(endMillis)))
                : "";
        String countdownLabel = context.getString(
                isActive
                        ? R.string.prayer_status_until_end
                        : R.string.prayer_status_until_next
        );
        // The window-end line appears only for upcoming entries, because an active title already
        // contains the end time; joinNonNull drops any empty parts.
        String body = joinNonNull(
                countdownLabel,
                isActive ? "" : end,
                entry.optString("rawatib", ""),
                entry.optString("motivation", "")
        );
        // Must match the channel checked in canPostNotifications.
        String channelId = "prayer_status_v2";

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes the single tap intent keyed by NOTIFICATION_ID be reused and
        // updated on each post.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open, pendingFlags);
        // The lock-screen replacement shows only the app name and a privacy text, hiding the
        // prayer details.
        Notification publicVersion = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.prayer_status_private))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(countdownLabel)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setWhen(targetMillis)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setChronometerCountDown(true);
        }
        Notification notification = builder.build();
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
            // Permission and importance can change between check and post.
        }
    }

    /**
     * Progress across the span from span start to countdown target at the given time; it may be
     * null, and callers then skip the progress bar.
     */
    private static StatusProgressPolicy.Progress gauge(
            PrayerStatusV3Coordinator.Authorization authorization,
            long now) {
        return StatusProgressPolicy.compute(
                authorization.getSpanStartEpochMillis(),
                authorization.getCountdownTargetEpochMillis(),
                now
        );
    }

    private static void postOpaqueV3(
            Context context,
            PrayerStatusV3Coordinator.Authorization authorization) {
        NotificationChannels.ensure(context);
        long popupAt = authorization.getAtEpochMillis();
        long endMillis = authorization.getEndEpochMillis();
        boolean isActive = authorization.isActive();
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The V3 name comes from a string resource chosen by prayer key, not from stored text; the
        // body has no rawatib or motivation.
        String prayerName = context.getString(prayerNameResource(authorization.getPrayerKey()));
        String title = isActive
                ? context.getString(
                R.string.prayer_status_current,
                prayerName,
                time.format(new Date(endMillis))
        )
                : context.getString(
                R.string.prayer_status_next,
                prayerName,
                time.format(new Date(popupAt))
        );
        String countdownLabel = context.getString(
                isActive
                        ? R.string.prayer_status_until_end
                        : R.string.prayer_status_until_next
        );
        String end = endMillis > popupAt
                ? context.getString(
                R.string.prayer_status_window_end,
                time.format(new Date(endMillis))
        )
                : "";
        String body = joinNonNull(countdownLabel, isActive ? "" : end);
        String channelId = "prayer_status_v2";

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open, pendingFlags);
        Notification publicVersion = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.prayer_status_private))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(countdownLabel)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setWhen(authorization.getCountdownTargetEpochMillis())
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setChronometerCountDown(true);
        }
        // Progress is recomputed at post time and drawn on a 0–1000 scale, together with the
        // policy's color.
        StatusProgressPolicy.Progress progress = gauge(authorization, System.currentTimeMillis());
        if (progress != null) {
            builder.setProgress(1000, progress.value, false)
                    .setColor(progress.color());
        }
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // Permission and importance can change between check and post.
        }
    }

    /**
     * Three gates apply: the runtime POST_NOTIFICATIONS permission on API 33+, the app-level
     * switch, and the status channel not set to IMPORTANCE_NONE on API 26+. A channel that does
     * not exist yet counts as allowed.
     */
    private static boolean canPostNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel("prayer_status_v2");
            if (channel != null
                    && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static void scheduleRefresh(Context context, long targetMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // With an equal PendingIntent, AlarmManager replaces the previous alarm instead of adding
        // a second one.
        PendingIntent pending = refreshPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        // Keeps the alarm at least one minute ahead, even for past or imminent targets.
        long safeTarget = Math.max(System.currentTimeMillis() + 60_000L, targetMillis);
        // An RTC alarm does not wake the device, and setAndAllowWhileIdle may run in Doze but with
        // inexact timing.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, safeTarget, pending);
    }

    private static void cancelRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // FLAG_NO_CREATE returns null when no such intent exists, so nothing is created just to be
        // cancelled.
        PendingIntent existing = refreshPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (existing != null) {
            alarmManager.cancel(existing);
            existing.cancel();
        }
    }

    private static void scheduleOpaqueV3Refresh(
            Context context,
            PrayerStatusV3Coordinator.Authorization authorization,
            long targetMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pending = opaqueV3RefreshPendingIntent(
                context,
                authorization,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        long safeTarget = Math.max(System.currentTimeMillis() + 60_000L, targetMillis);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, safeTarget, pending);
    }

    private static void cancelOpaqueV3Refresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Intent matching ignores extras, so the lookup without an authorization still finds the
        // alarm that was scheduled with extras.
        PendingIntent existing = opaqueV3RefreshPendingIntent(context, null, PendingIntent.FLAG_NO_CREATE);
        if (existing != null) {
            alarmManager.cancel(existing);
            existing.cancel();
        }
    }

    private static PendingIntent opaqueV3RefreshPendingIntent(
            Context context,
            PrayerStatusV3Coordinator.Authorization authorization,
            int flags) {
        Intent intent = new Intent(context, PrayerStatusReceiver.class)
                .setAction("com.obvilio.muslim.prayeralarm.STATUS_REFRESH_V3");
        // These are the same six extra keys, and the same action and version, that
        // PrayerStatusProtocolPolicy requires exactly.
        if (authorization != null) {
            intent.putExtra("protocolVersion", 3);
            intent.putExtra("profileId", authorization.getProfileId());
            intent.putExtra("profileRevision", authorization.getProfileRevision());
            intent.putExtra("statusGeneration", authorization.getStatusGeneration());
            intent.putExtra("calculationFingerprint", authorization.getFingerprint());
            intent.putExtra("zoneId", authorization.getZoneId());
        }
        return PendingIntent.getBroadcast(
                context,
                REFRESH_REQUEST_CODE_V3,
                intent,
                pendingFlags(flags)
        );
    }

    private static PendingIntent refreshPendingIntent(Context context, int flags) {
        return PendingIntent.getBroadcast(context, REFRESH_REQUEST_CODE,
                new Intent(context, PrayerStatusReceiver.class).setAction(ACTION_REFRESH),
                pendingFlags(flags));
    }

    /**
     * Returns false so callers can return its result directly as "nothing posted".
     */
    private static boolean clearExpired(Context context) {
        cancelRefresh(context);
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        return false;
    }

    /**
     * Null gives "". Otherwise the value is trimmed before clipping, e.g. "  Fajr  " becomes
     * "Fajr", and is then cut to maxLength characters.
     */
    private static String clipped(String value, int maxLength) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }

    private static boolean isPrayerKey(String value) {
        return "fajr".equals(value) || "dhuhr".equals(value) || "asr".equals(value)
                || "maghrib".equals(value) || "isha".equals(value);
    }

    /**
     * Joins with newlines and skips null and empty parts, e.g. ("a", "", "b") gives "a\nb".
     */
    private static String joinNonNull(String... values) {
        StringBuilder result = new StringBuilder();
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                if (result.length() > 0) result.append('\n');
                result.append(value);
            }
        }
        return result.toString();
    }

    /**
     * Any other key, including null, falls back to the Isha name.
     */
    private static int prayerNameResource(String value) {
        if ("fajr".equals(value)) return R.string.prayer_name_fajr;
        if ("dhuhr".equals(value)) return R.string.prayer_name_dhuhr;
        if ("asr".equals(value)) return R.string.prayer_name_asr;
        if ("maghrib".equals(value)) return R.string.prayer_name_maghrib;
        return R.string.prayer_name_isha;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * FLAG_IMMUTABLE is added to every PendingIntent built here.
     */
    private static int pendingFlags(int base) {
        return base | PendingIntent.FLAG_IMMUTABLE;
    }
}
