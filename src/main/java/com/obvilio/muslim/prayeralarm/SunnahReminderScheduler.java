/*
 * Keeps a small persisted queue of Sunnah reminders and turns the due ones into notifications.
 * replace stores the entries as JSON in SharedPreferences, together with the device zone and the
 * language. scheduleNextLocked then reads them back, prunes them, and arms one window alarm plus
 * one allow-while-idle backup, both aimed at SunnahReminderReceiver. When the receiver calls
 * onFire, due entries are posted, logged in a capped delivered list and removed, and the next
 * alarm is armed. Every public path that touches the entries runs under the static LOCK, and
 * consumeState hands the tapped-notification target and the delivery log to the app once.
 */
package com.obvilio.muslim.prayeralarm;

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

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native scheduler for the Sunnah reminders (Jumu'ah eve and voluntary-fast eves). Pending
 * entries are kept in SharedPreferences; the next one is armed with AlarmManager and posted as a
 * notification when due. Delivered entries are recorded for diagnostics and removed from the
 * pending set.
 */
public final class SunnahReminderScheduler {

  /** Notification channel id. */
  public static final String CHANNEL_SUNNAH = "sunnah_reminders_v1";

  /** Intent extra naming a place inside the app. */
  public static final String EXTRA_OPEN_TARGET = "waqtunaOpenTarget";

  /** Value for the Day-Sunan section. */
  public static final String OPEN_TARGET_DAY_SUNAN = "daySunan";

  /**
   * Jumu'ah reminders use one id and every fast-eve kind shares the other, so a newer fast
   * reminder replaces one still shown. post also uses these ids as request codes for the tap
   * PendingIntent.
   */
  static final int NOTIFICATION_ID = 781;
  static final int FAST_NOTIFICATION_ID = 784;
  /**
   * Two request codes give two distinct PendingIntents for the same receiver action. The window
   * alarm and the backup alarm can therefore be set and cancelled separately; with one code, the
   * second set call would replace the first alarm.
   */
  private static final int REQUEST_CODE = 782;
  private static final int IDLE_REQUEST_CODE = 783;
  public static final String ACTION_FIRE = "com.obvilio.muslim.prayeralarm.SUNNAH_REMINDER";

  private static final String PREFS = "sunnah_reminders_v1";
  private static final String KEY_ENTRIES = "entries";
  private static final String KEY_ZONE = "zone_id";
  private static final String KEY_LANGUAGE = "language";
  private static final String KEY_DELIVERED = "delivered";
  /**
   * recordDelivered keeps at most seven older records plus the new one, so the stored log never
   * holds more than this many.
   */
  private static final int MAX_DELIVERED = 8;

  /**
   * Guards the read-modify-write of the entries and zone keys across replace,
   * rescheduleFromStorage, onFire and consumeState, which can be called from different threads.
   */
  private static final Object LOCK = new Object();

  /** Launch target captured from a notification intent; consumed once. */
  private static volatile String pendingOpenTarget;

  private SunnahReminderScheduler() {}

  /**
   * Replaces the pending schedule. An empty list clears the stored entries and zone. Returns the
   * number of pending reminders.
   */
  public static int replace(
      Context context,
      List<SunnahReminderPolicy.Entry> entries,
      String zoneId,
      String language) {
    Context app = context.getApplicationContext();
    synchronized (LOCK) {
      JSONArray array = new JSONArray();
      try {
        for (SunnahReminderPolicy.Entry entry : entries) {
          JSONObject item = new JSONObject();
          item.put("k", entry.kind.wire);
          item.put("at", entry.atMillis);
          item.put("d", entry.detail);
          array.put(item);
        }
      } catch (JSONException e) {
        // If any entry fails to serialize, the whole list is dropped. The empty branch then clears
        // storage, so a partial list is never saved.
        array = new JSONArray();
      }
      SharedPreferences.Editor editor = prefs(app).edit();
      if (array.length() == 0) {
        // Only entries and zone are removed; the stored language stays.
        editor.remove(KEY_ENTRIES).remove(KEY_ZONE);
      } else {
        // A null zone is stored as an empty string, which zoneValid later compares against the
        // device zone id.
        editor
            .putString(KEY_ENTRIES, array.toString())
            .putString(KEY_ZONE, zoneId == null ? "" : zoneId)
            .putString(KEY_LANGUAGE, PrayerDisplayPolicy.language(language));
      }
      // Synchronous commit before the alarm is re-armed from storage.
      editor.commit();
      // Returns the count after policy pruning, or 0 when there is no next trigger or no alarm
      // service, so it can be smaller than entries.size().
      return scheduleNextLocked(app, System.currentTimeMillis());
    }
  }

  /** Re-arms the next alarm from stored reminders. */
  public static void rescheduleFromStorage(Context context) {
    // Unlike the other entry points, a null context is tolerated here and does nothing.
    if (context == null) return;
    Context app = context.getApplicationContext();
    synchronized (LOCK) {
      scheduleNextLocked(app, System.currentTimeMillis());
    }
  }

  /** Called by the receiver: posts due reminders and re-arms. */
  static void onFire(Context context) {
    Context app = context.getApplicationContext();
    synchronized (LOCK) {
      long now = System.currentTimeMillis();
      List<SunnahReminderPolicy.Entry> entries = read(app);
      // A zone mismatch clears everything without posting, so reminders computed for another zone
      // are dropped rather than delivered.
      if (!zoneValid(app)) {
        clearLocked(app);
        return;
      }
      // Due-ness is judged in the device's current default zone.
      List<SunnahReminderPolicy.Entry> due = SunnahReminderPolicy.due(entries, now, TimeZone.getDefault());
      if (!due.isEmpty()) {
        for (SunnahReminderPolicy.Entry entry : due) {
          // Only successfully posted entries are logged; the log is written with apply, unlike the
          // committed entry writes.
          if (post(app, entry)) recordDelivered(app, entry);
        }
        // Due entries leave the pending set whether or not they could be posted, so none of
        // them fires again later.
        List<SunnahReminderPolicy.Entry> remaining = new ArrayList<>();
        for (SunnahReminderPolicy.Entry entry : entries) {
          // Removal uses List.contains, so it depends on Entry equality matching the instances
          // returned by due.
          if (!due.contains(entry)) remaining.add(entry);
        }
        replaceEntriesLocked(app, remaining);
      }
      // Runs even when nothing was due, so an early window wake-up or the backup alarm still
      // re-arms the next trigger.
      scheduleNextLocked(app, now);
    }
  }

  /** Captures a launch intent that targets the Day-Sunan section. */
  public static void captureLaunchTarget(Intent intent) {
    // Only the Day-Sunan value is captured; any other intent leaves an earlier captured target in
    // place.
    if (intent != null && OPEN_TARGET_DAY_SUNAN.equals(intent.getStringExtra(EXTRA_OPEN_TARGET))) {
      pendingOpenTarget = OPEN_TARGET_DAY_SUNAN;
    }
  }

  /** Consumes the pending open target and the recent deliveries in one step. */
  static JSONObject consumeState(Context context) {
    JSONObject state = new JSONObject();
    Context app = context.getApplicationContext();
    synchronized (LOCK) {
      // Reading and clearing under LOCK means each captured target is returned at most once.
      String target = pendingOpenTarget;
      pendingOpenTarget = null;
      try {
        state.put("openTarget", target == null ? JSONObject.NULL : target);
        // If the stored log is not a JSON array, the catch removes it and the result carries only
        // openTarget, with no delivered key.
        JSONArray delivered = new JSONArray(prefs(app).getString(KEY_DELIVERED, "[]"));
        state.put("delivered", delivered);
        prefs(app).edit().remove(KEY_DELIVERED).apply();
      } catch (JSONException e) {
        prefs(app).edit().remove(KEY_DELIVERED).apply();
      }
    }
    return state;
  }

  // --- scheduling ------------------------------------------------------

  private static int scheduleNextLocked(Context app, long nowMillis) {
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // FLAG_UPDATE_CURRENT with a fixed request code yields the same PendingIntent identity on
    // every call, so the set and cancel calls below replace or remove earlier alarms.
    PendingIntent fire = fireIntent(app, REQUEST_CODE);
    PendingIntent idle = fireIntent(app, IDLE_REQUEST_CODE);
    List<SunnahReminderPolicy.Entry> entries = read(app);
    // The zone is checked only when entries exist; an empty store is left as is.
    if (!entries.isEmpty() && !zoneValid(app)) {
      // The stored zone no longer matches the device zone: drop every entry.
      clearLocked(app);
      entries = new ArrayList<>();
    }
    List<SunnahReminderPolicy.Entry> pending =
        SunnahReminderPolicy.pending(entries, nowMillis, TimeZone.getDefault());
    // Writes back only when the policy dropped something, avoiding a commit on every call.
    if (pending.size() != entries.size()) replaceEntriesLocked(app, pending);
    long next = SunnahReminderPolicy.nextTrigger(pending, nowMillis, TimeZone.getDefault());
    // Pruning above has already been persisted even when no alarm can be set.
    if (alarms == null) return 0;
    // -1 means nothing is left to schedule; both alarms are cancelled so a stale backup cannot
    // fire.
    if (next == -1L) {
      alarms.cancel(fire);
      alarms.cancel(idle);
      return 0;
    }
    // Inexact 10-minute window, backed by an allow-while-idle alarm at the end of the window.
    alarms.setWindow(AlarmManager.RTC_WAKEUP, next, SunnahReminderPolicy.DELIVERY_WINDOW_MILLIS, fire);
    // Example: with next = T and window W, the first alarm runs somewhere in [T, T+W] and the
    // backup at T+W, even in Doze. Whichever runs later calls onFire again, which finds the
    // earlier call's removals in storage and mostly just re-arms.
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next + SunnahReminderPolicy.DELIVERY_WINDOW_MILLIS, idle);
    return pending.size();
  }

  private static PendingIntent fireIntent(Context app, int requestCode) {
    // Explicit receiver component plus a fixed action; FLAG_IMMUTABLE is required for
    // PendingIntents on recent API levels.
    return PendingIntent.getBroadcast(
        app,
        requestCode,
        new Intent(app, SunnahReminderReceiver.class).setAction(ACTION_FIRE),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static boolean zoneValid(Context app) {
    // A missing zone key is passed to the policy as an empty string.
    return SunnahReminderPolicy.zoneStillValid(
        prefs(app).getString(KEY_ZONE, ""), TimeZone.getDefault().getID());
  }

  private static void clearLocked(Context app) {
    // Committed synchronously; the language key is kept.
    prefs(app).edit().remove(KEY_ENTRIES).remove(KEY_ZONE).commit();
  }

  private static void replaceEntriesLocked(Context app, List<SunnahReminderPolicy.Entry> entries) {
    JSONArray array = new JSONArray();
    try {
      for (SunnahReminderPolicy.Entry entry : entries) {
        // Must use the same k/at/d keys as replace, because read parses exactly these.
        array.put(new JSONObject().put("k", entry.kind.wire).put("at", entry.atMillis).put("d", entry.detail));
      }
    } catch (JSONException e) {
      array = new JSONArray();
    }
    if (array.length() == 0) {
      // Only the entries key is removed here; the stored zone stays until replace or clearLocked.
      prefs(app).edit().remove(KEY_ENTRIES).commit();
    } else {
      prefs(app).edit().putString(KEY_ENTRIES, array.toString()).commit();
    }
  }

  private static List<SunnahReminderPolicy.Entry> read(Context app) {
    List<SunnahReminderPolicy.Entry> entries = new ArrayList<>();
    try {
      // A missing key parses as an empty array, giving an empty list.
      JSONArray array = new JSONArray(prefs(app).getString(KEY_ENTRIES, "[]"));
      // At most the first 24 stored entries are read.
      for (int i = 0; i < array.length() && i < 24; i++) {
        JSONObject item = array.getJSONObject(i);
        // Unknown kinds and invalid details are skipped.
        SunnahReminderPolicy.Kind kind = SunnahReminderPolicy.Kind.parse(item.optString("k"));
        int detail = item.optInt("d", 0);
        if (kind == null || !SunnahReminderPolicy.validDetail(kind, detail)) continue;
        // getLong throws when "at" is missing or not numeric, which aborts the whole read.
        entries.add(new SunnahReminderPolicy.Entry(kind, item.getLong("at"), detail));
      }
    } catch (JSONException | ClassCastException e) {
      // One malformed item makes the whole list read as empty. Nothing is then posted or scheduled
      // until replace writes a fresh list, because scheduleNextLocked writes back only when
      // pruning changed the size.
      return new ArrayList<>();
    }
    return entries;
  }

  private static void recordDelivered(Context app, SunnahReminderPolicy.Entry entry) {
    try {
      JSONArray array = new JSONArray(prefs(app).getString(KEY_DELIVERED, "[]"));
      JSONArray trimmed = new JSONArray();
      // Example: with 10 stored records, i starts at max(0, 10 - 7) = 3 and copies records 3 to 9
      // (seven items); adding the new record makes eight.
      for (int i = Math.max(0, array.length() - (MAX_DELIVERED - 1)); i < array.length(); i++) {
        trimmed.put(array.get(i));
      }
      trimmed.put(
          new JSONObject()
              .put("kind", entry.kind.wire)
              .put("atMillis", entry.atMillis));
      prefs(app).edit().putString(KEY_DELIVERED, trimmed.toString()).apply();
    } catch (JSONException e) {
      // A corrupt log is discarded together with this record.
      prefs(app).edit().remove(KEY_DELIVERED).apply();
    }
  }

  // --- notification ----------------------------------------------------

  static void ensureChannel(Context app, Context localized) {
    // Channels exist only from API 26; older releases post without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_SUNNAH,
            localized.getString(R.string.sunnah_reminders_channel),
            NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(localized.getString(R.string.sunnah_reminders_channel_description));
    // The channel is silent and does not vibrate. Calling createNotificationChannel again for an
    // existing id updates its name and description but keeps the user's importance and sound
    // settings.
    channel.setSound(null, null);
    channel.enableVibration(false);
    channel.setShowBadge(true);
    channel.setBypassDnd(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
  }

  /** Posts one due reminder if notifications can currently be delivered. */
  private static boolean post(Context app, SunnahReminderPolicy.Entry entry) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier releases count as
    // granted.
    boolean hasPermission =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(app, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    NotificationManagerCompat manager = NotificationManagerCompat.from(app);
    boolean enabled = false;
    try {
      enabled = manager.areNotificationsEnabled();
    } catch (RuntimeException ignored) {
      // Treated as disabled.
    }
    // This first check passes false for channel blocking, so localization and channel creation
    // happen only when permission and the app-wide switch allow posting.
    if (!SunnahReminderPolicy.postable(Build.VERSION.SDK_INT, hasPermission, enabled, false)) {
      return false;
    }
    Context localized =
        RingingDisplay.localized(app, app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "system"));
    ensureChannel(app, localized);
    // Channel importance is checked after the channel exists.
    if (!SunnahReminderPolicy.postable(
        Build.VERSION.SDK_INT, hasPermission, enabled, channelBlocked(app))) {
      return false;
    }

    String title;
    String body;
    if (entry.kind == SunnahReminderPolicy.Kind.JUMUAH_EVE) {
      title = localized.getString(R.string.sunnah_reminder_jumuah_eve_title);
      body = localized.getString(R.string.sunnah_reminder_jumuah_eve_body);
    } else if (entry.kind == SunnahReminderPolicy.Kind.FAST_EVE_WHITE) {
      title = localized.getString(R.string.sunnah_reminder_fast_eve_title);
      // The white-days body formats the entry's detail number into its text.
      body = localized.getString(R.string.sunnah_reminder_fast_eve_white_body, entry.detail);
    } else {
      // Monday (detail 1) or otherwise Thursday.
      title = localized.getString(R.string.sunnah_reminder_fast_eve_title);
      body =
          localized.getString(
              entry.detail == 1
                  ? R.string.sunnah_reminder_fast_eve_monday_body
                  : R.string.sunnah_reminder_fast_eve_thursday_body);
    }
    Intent open =
        new Intent(app, MainActivity.class)
            .putExtra(EXTRA_OPEN_TARGET, OPEN_TARGET_DAY_SUNAN)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int id = entry.kind == SunnahReminderPolicy.Kind.JUMUAH_EVE ? NOTIFICATION_ID : FAST_NOTIFICATION_ID;
    // The request code equals the notification id, keeping the Jumu'ah and fast tap intents
    // separate; FLAG_UPDATE_CURRENT refreshes their extras.
    PendingIntent content =
        PendingIntent.getActivity(
            app, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification =
        new NotificationCompat.Builder(app, CHANNEL_SUNNAH)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(content)
            .setAutoCancel(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Neutral public stub: no reminder-kind wording on the lock screen.
            .setPublicVersion(
                new NotificationCompat.Builder(app, CHANNEL_SUNNAH)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(localized.getString(R.string.app_name))
                    .setContentText(localized.getString(R.string.sunnah_reminders_channel))
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build())
            .build();
    try {
      // A SecurityException, for example when permission is revoked between the check and notify,
      // reports false; onFire still removes the entry.
      manager.notify(id, notification);
    } catch (SecurityException e) {
      return false;
    }
    return true;
  }

  private static boolean channelBlocked(Context app) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    NotificationChannel channel =
        manager == null ? null : manager.getNotificationChannel(CHANNEL_SUNNAH);
    // A missing channel or missing manager counts as not blocked.
    return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
  }

  private static SharedPreferences prefs(Context app) {
    return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
