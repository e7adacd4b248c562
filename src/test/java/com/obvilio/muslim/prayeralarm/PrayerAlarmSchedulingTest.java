/*
 * Robolectric tests that drive the "PrayerAlarm" plugin through AppHarness.call and then inspect
 * ShadowAlarmManager, notifications and stored data. They cover this path: a version 3 request is
 * validated, the queue is stored and its earliest alarm is armed. After that, cancelAll, the boot
 * and time-zone broadcasts, a package update that replaces a legacy queue, and tampering with the
 * sealed store must each leave the expected alarms and errors.
 * ShadowAlarmManager.setCanScheduleExactAlarms is static, so each test that needs exact mode sets
 * it again. The status test reuses request and FINGERPRINT.
 */
package com.obvilio.muslim.prayeralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obvilio.muslim.AppHarness;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmSchedulingTest {

    /**
     * Fixed 64-character calculation fingerprint, shared with PrayerStatusAndSunnahTest so both
     * send the same value.
     */
    static final String FINGERPRINT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Builds a valid version 3 batch of two alarms one hour apart. zoneId is the JVM default zone
     * so the zone check passes. Callers override single keys such as protocolVersion to test
     * refusals.
     */
    static JSONObject request(long firstAt, String mode) throws Exception {
        return new JSONObject()
                .put("protocolVersion", 3)
                .put("calculationFingerprint", FINGERPRINT)
                .put("zoneId", TimeZone.getDefault().getID())
                .put("alarms", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("prayerKey", "dhuhr").put("atMillis", firstAt))
                        .put(new JSONObject().put("id", 2).put("prayerKey", "asr")
                                .put("atMillis", firstAt + 3_600_000L)))
                .put("mode", mode)
                .put("fajrStrong", true)
                .put("vibrationIntensity", "strong")
                .put("vibrationStyle", "double")
                .put("display", new JSONObject().put("language", "en").put("audience", "general")
                        .put("reminders", true));
    }

    @Test
    public void scheduleBatchArmsTheEarliestAlarm() throws Exception {
        AppHarness app = AppHarness.start().withActiveProfile();
        // Exact alarms must be allowed for the result to report EXACT and for the alarm to be set
        // at the exact trigger time.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // One minute ahead is strictly future and well inside the allowed horizon.
        long firstAt = System.currentTimeMillis() + 60_000L;
        JSONObject result = app.call("PrayerAlarm", "scheduleBatch", request(firstAt, "visual+vibration"));
        JSONObject data = result.getJSONObject("data");
        assertTrue(data.toString(), data.getBoolean("scheduled"));
        assertTrue(data.getLong("queueGeneration") > 0);
        AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals("EXACT", data.getString("schedulingMode"));
        // Only the first alarm of the batch is armed, at exactly firstAt and not firstAt plus an
        // hour.
        assertEquals(firstAt, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void harmlessMistakesInTheRequestAreRefused() throws Exception {
        AppHarness app = AppHarness.start().withActiveProfile();
        long at = System.currentTimeMillis() + 60_000L;
        // A version 2 style payload, with no protocolVersion and a per-entry title, is recognized
        // and refused with its own message.
        JSONObject v2 = new JSONObject().put("alarms", new JSONArray().put(new JSONObject()
                .put("id", 1).put("prayerKey", "dhuhr").put("atMillis", at).put("title", "Dhuhr")));
        assertEquals("V2_TEXT_PAYLOAD_RETIRED", app.call("PrayerAlarm", "scheduleBatch", v2)
                .getJSONObject("error").getString("message"));
        // A request that is otherwise valid but claims protocol 2 fails the version 3 check.
        assertEquals("V3_REQUEST_INVALID", app.call("PrayerAlarm", "scheduleBatch",
                request(at, "visual").put("protocolVersion", 2)).getJSONObject("error").getString("message"));

        // Adhan alone, with no approved recording, schedules nothing and says why.
        JSONObject adhanOnly = app.call("PrayerAlarm", "scheduleBatch",
                request(at, "adhan").put("preferredAudioRightsId", "unknown-recording"))
                .getJSONObject("data");
        assertFalse(adhanOnly.getBoolean("scheduled"));
        assertEquals(AdhanAudioRights.REASON_UNKNOWN_RIGHTS_ID, adhanOnly.getString("reason"));
        AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void cancelAllInvalidatesTheQueueAndItsAlarm() throws Exception {
        AppHarness app = AppHarness.start().withActiveProfile();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.call("PrayerAlarm", "scheduleBatch", request(System.currentTimeMillis() + 60_000L, "visual"));
        // The status reports an armed alarm and exact-alarm permission before cancelling, so the
        // later false result proves cancelAll caused it.
        JSONObject before = app.call("PrayerAlarm", "getSchedulingStatus").getJSONObject("data");
        assertTrue(before.getBoolean("alarmScheduled"));
        assertTrue(app.call("PrayerAlarm", "getPermissionStatus").getJSONObject("data").getBoolean("exactAlarm"));

        // After cancelAll the armed alarm is gone and the status no longer reports it.
        assertTrue(app.call("PrayerAlarm", "cancelAll").getBoolean("success"));
        AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(app.call("PrayerAlarm", "getSchedulingStatus").getJSONObject("data")
                .getBoolean("alarmScheduled"));
    }

    @Test
    public void bootReArmsTheQueueAndAZoneChangeInvalidatesIt() throws Exception {
        AppHarness app = AppHarness.start().withActiveProfile();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long at = System.currentTimeMillis() + 60_000L;
        app.call("PrayerAlarm", "scheduleBatch", request(at, "visual"));
        Application application = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // Posting the "reschedule" notice checked below needs the notification permission.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // A reboot clears every alarm; the boot broadcast arms the queue again.
        while (shadowOf(alarms).getNextScheduledAlarm() != null) { }
        // setPackage limits the broadcast to this app's receivers, and idling the main looper runs
        // them before the assertion.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(application.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver re-arms the earliest stored alarm at its original time.
        assertEquals(at, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // Switches to a zone that always differs from the stored one. The finally block restores
        // the default so later tests keep their zone.
        TimeZone home = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(
                    "Asia/Tokyo".equals(home.getID()) ? "Europe/Paris" : "Asia/Tokyo"));
            application.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                    .setPackage(application.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            TimeZone.setDefault(home);
        }
        // A zone change invalidates the queue: no alarm stays armed, and the user is asked by
        // notification to reschedule.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        NotificationManager notifications =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean noticePosted = false;
        for (android.service.notification.StatusBarNotification posted
                : notifications.getActiveNotifications()) {
            CharSequence text = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            noticePosted |= text != null && text.toString().contains("Open the app to reschedule");
        }
        assertTrue(noticePosted);
    }

    @Test
    public void anUpdateCancelsEveryAlarmOfAnOlderVersionQueue() throws Exception {
        // No active profile is needed here. The state comes only from the legacy preferences and
        // alarms set up below.
        AppHarness.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application application = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // A queue saved before versions were stamped has every one of its alarms installed.
        long at = System.currentTimeMillis() + 60_000L;
        JSONArray batch = new JSONArray();
        for (int id = 1; id <= 2; id++) {
            // Entries are one hour apart, and each alarm's request code is its entry id, as a
            // pre-versioning queue would have installed them.
            long atMillis = at + (id - 1) * 3_600_000L;
            batch.put(new JSONObject().put("id", id).put("atMillis", atMillis)
                    .put("prayerKey", "dhuhr").put("title", "Dhuhr").put("body", "Time for Dhuhr"));
            alarms.setExact(AlarmManager.RTC_WAKEUP, atMillis,
                    PendingIntent.getBroadcast(application, id,
                            new Intent(application, PrayerAlarmReceiver.class),
                            PendingIntent.FLAG_IMMUTABLE));
        }
        // commit writes synchronously, so the stored legacy batch is on disk before the broadcast
        // is sent.
        application.getSharedPreferences("prayer_alarm_prefs", Context.MODE_PRIVATE).edit()
                .putString("batch_json", batch.toString()).commit();

        application.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(application.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // After the update broadcast exactly one alarm remains, at the first entry's time, so the
        // second legacy alarm is gone.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(at, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * Returns null when the active queue can be read, or otherwise the code of the store error
     * that refused it.
     */
    private static String storeError(Context context) {
        try {
            new PrayerAlarmStore(context).readActive();
            return null;
        } catch (PrayerAlarmStore.StoreException refused) {
            return refused.error().code();
        }
    }

    @Test
    public void theAlarmStoreRefusesForeignAndTamperedData() throws Exception {
        AppHarness app = AppHarness.start().withActiveProfile();
        app.call("PrayerAlarm", "scheduleBatch", request(System.currentTimeMillis() + 60_000L, "visual"));
        Context context = app.activity.getApplicationContext();
        // A freshly scheduled batch reads back without error, which is the baseline for the two
        // corruptions below.
        assertNull(storeError(context));
        android.content.SharedPreferences prefs = context.getSharedPreferences(
                PrayerAlarmStorePolicy.opaqueName("preferences"), Context.MODE_PRIVATE);

        // Any unexpected key makes the store report corruption. It is removed again so the tamper
        // check that follows is isolated.
        prefs.edit().putString("foreign", "value").commit();
        assertEquals(PrayerAlarmStore.Error.STORAGE_CORRUPT.code(), storeError(context));
        prefs.edit().remove("foreign").commit();

        // One changed character in each sealed value breaks its authentication tag.
        AppHarness.tamperEveryString(prefs);
        String tampered = storeError(context);
        // Depending on which value is read first, tampering surfaces as either an authentication
        // failure or corruption, so both codes are accepted.
        assertTrue(tampered, PrayerAlarmStore.Error.CRYPTO_FAILURE.code().equals(tampered)
                || PrayerAlarmStore.Error.STORAGE_CORRUPT.code().equals(tampered));
        // With the store unreadable, a new batch is not scheduled.
        assertFalse(app.call("PrayerAlarm", "scheduleBatch",
                request(System.currentTimeMillis() + 60_000L, "visual")).getJSONObject("data").getBoolean("scheduled"));
    }
}
