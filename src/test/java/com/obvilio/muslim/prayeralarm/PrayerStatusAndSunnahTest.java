/*
 * Robolectric tests of the ongoing prayer status notification and the Sunnah reminders, driven
 * through AppHarness calls. The status request carries prayer windows, and the app shows the
 * current or next prayer and arms a refresh alarm. Sending that alarm moves the text to the next
 * prayer. Boot, time changes and alarm batches must not disturb the status, while cancelling it
 * must also remove its refresh alarm. Sunnah reminders are scheduled as kind, time and detail
 * triplets, fired by sending the armed alarm, and their tap target and delivery list are consumed
 * once from MainActivity. setUp grants the notification permission and exact alarms before
 * starting a profiled harness.
 */
package com.obvilio.muslim.prayeralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obvilio.muslim.AppHarness;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerStatusAndSunnahTest {

    /**
     * Notification id under which the status notification is posted and looked up.
     */
    private static final int STATUS_ID = 772;
    private Application application;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app = AppHarness.start().withActiveProfile();
    }

    private NotificationManager notifications() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager alarms() {
        return (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private JSONObject statusRequest(JSONArray entries) throws Exception {
        return new JSONObject().put("protocolVersion", 3)
                .put("calculationFingerprint", PrayerAlarmSchedulingTest.FINGERPRINT)
                .put("zoneId", TimeZone.getDefault().getID())
                .put("entries", entries);
    }

    @Test
    public void statusNotificationShowsTheCurrentPrayerThenRefreshesToTheNext() throws Exception {
        // Dhuhr began ten minutes ago and ends 1.5 s ahead, and Asr starts in an hour. The status
        // first shows Dhuhr, and the refresh soon moves it to Asr.
        long now = System.currentTimeMillis();
        long dhuhrEnd = now + 1_500L;
        JSONArray entries = new JSONArray()
                .put(new JSONObject().put("prayerKey", "dhuhr").put("atMillis", now - 600_000L)
                        .put("endMillis", dhuhrEnd))
                .put(new JSONObject().put("prayerKey", "asr").put("atMillis", now + 3_600_000L)
                        .put("endMillis", now + 7_200_000L));
        JSONObject shown = app.call("PrayerAlarm", "updateStatusNotification", statusRequest(entries));
        assertTrue(shown.toString(), shown.getJSONObject("data").getBoolean("shown"));
        Notification status = shadowOf(notifications()).getNotification(STATUS_ID);
        assertNotNull(status);
        assertEquals("prayer_status_v2", status.getChannelId());
        assertTrue(title(status), title(status).startsWith("Dhuhr until"));
        // getNextScheduledAlarm also removes the refresh from the shadow, so the later peek sees
        // only a newly armed refresh.
        ShadowAlarmManager.ScheduledAlarm refresh = shadowOf(alarms()).getNextScheduledAlarm();
        assertNotNull(refresh);

        // Sleeps until 20 ms past the refresh trigger on the real clock, so that when it runs the
        // short Dhuhr window has ended and the title turns to "Next: Asr".
        Thread.sleep(Math.max(0L, refresh.getTriggerAtMs() - System.currentTimeMillis() + 20L));
        refresh.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title(shadowOf(notifications()).getNotification(STATUS_ID)).startsWith("Next: Asr"));
        // Handling the refresh arms the following refresh.
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // A reboot, a clock change and a new alarm batch leave the status and its refresh alarm.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED}) {
            application.sendBroadcast(new Intent(action).setPackage(application.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, title(shadowOf(notifications()).getNotification(STATUS_ID)).startsWith("Next: Asr"));
        }
        long batchAt = System.currentTimeMillis() + 60_000L;
        app.call("PrayerAlarm", "scheduleBatch", PrayerAlarmSchedulingTest.request(batchAt, "visual"));
        assertTrue(title(shadowOf(notifications()).getNotification(STATUS_ID)).startsWith("Next: Asr"));
        // Two alarms coexist: the status refresh and the earliest alarm of the new batch.
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());

        app.call("PrayerAlarm", "cancelStatusNotification");
        assertNull(shadowOf(notifications()).getNotification(STATUS_ID));
        // The first alarm removed is the batch alarm and nothing remains after it, so cancelling
        // the status also removed its refresh alarm.
        assertEquals(batchAt, shadowOf(alarms()).getNextScheduledAlarm().getTriggerAtMs());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void statusRequestsWithoutEntriesOrWithAnotherProtocolAreRefused() throws Exception {
        // An explicit null entry list is refused with its own message.
        assertEquals("NO_STATUS_ENTRIES", app.call("PrayerAlarm", "updateStatusNotification",
                statusRequest(new JSONArray()).put("entries", JSONObject.NULL))
                .getJSONObject("error").getString("message"));
        // Protocol 4 is refused, so only version 3 status requests are accepted.
        assertEquals("STATUS_V3_REQUEST_INVALID", app.call("PrayerAlarm", "updateStatusNotification",
                statusRequest(new JSONArray()).put("protocolVersion", 4))
                .getJSONObject("error").getString("message"));
    }

    /**
     * Reads arguments in threes: kind, atMillis and detail. A null detail leaves the key out of
     * the entry. Zone and language are always added.
     */
    private JSONObject sunnah(Object... kindAtDetail) throws Exception {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < kindAtDetail.length; i += 3) {
            JSONObject entry = new JSONObject().put("kind", kindAtDetail[i]).put("atMillis", kindAtDetail[i + 1]);
            if (kindAtDetail[i + 2] != null) entry.put("detail", kindAtDetail[i + 2]);
            entries.put(entry);
        }
        return new JSONObject().put("entries", entries).put("zoneId", TimeZone.getDefault().getID())
                .put("language", "en");
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Delivers the reminder alarm to SunnahReminderReceiver as AlarmManager does. */
    private void fireReminders() throws Exception {
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sunnahRemindersFireWithTheirKindsTextsAndOpenTheDaySunan() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject scheduled = app.call("PrayerAlarm", "scheduleSunnahReminders",
                sunnah("jumuah-eve", now + 10_000L, null, "fast-eve-monthu", now + 20_000L, 1));
        assertEquals(2, scheduled.getJSONObject("data").getInt("scheduled"));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // Sending the one next alarm is enough to post both reminders asserted below.
        fireReminders();
        StringBuilder posted = new StringBuilder();
        Notification tapped = null;
        for (android.service.notification.StatusBarNotification shown : notifications().getActiveNotifications()) {
            posted.append(title(shown.getNotification())).append(" / ").append(text(shown.getNotification())).append('\n');
            // Keeps the last posted notification, whose content intent is replayed as the tap.
            tapped = shown.getNotification();
        }
        assertTrue(posted.toString(), posted.toString().contains("Jumu'ah is tomorrow / Tomorrow is Friday"));
        assertTrue(posted.toString(), posted.toString().contains("Fast tomorrow / Tomorrow is Monday"));

        // A new schedule replaces the list. Its detail, 14, appears as the day number in the text.
        app.call("PrayerAlarm", "scheduleSunnahReminders", sunnah("fast-eve-white", now + 10_000L, 14));
        fireReminders();
        boolean white = false;
        for (android.service.notification.StatusBarNotification shown : notifications().getActiveNotifications()) {
            white |= text(shown.getNotification()).equals("Tomorrow is white day 14, a day to fast.");
        }
        assertTrue(white);

        // The tap reaches the running MainActivity as a new intent.
        app.controller.newIntent(shadowOf(tapped.contentIntent).getSavedIntent());
        JSONObject state = app.call("PrayerAlarm", "consumeSunnahReminderState").getJSONObject("data");
        assertEquals("daySunan", state.getString("openTarget"));
        // Delivered reminders accumulate across both firings, three in all, until consumed.
        assertEquals(3, state.getJSONArray("delivered").length());
        // Consuming clears both the open target and the delivery list, so a second read is empty.
        JSONObject again = app.call("PrayerAlarm", "consumeSunnahReminderState").getJSONObject("data");
        assertTrue(again.isNull("openTarget"));
        assertEquals(0, again.getJSONArray("delivered").length());

        // A cold start from the tap captures it in onCreate.
        AppHarness cold = AppHarness.start(shadowOf(tapped.contentIntent).getSavedIntent());
        assertEquals("daySunan", cold.call("PrayerAlarm", "consumeSunnahReminderState")
                .getJSONObject("data").getString("openTarget"));
    }

    @Test
    public void sunnahRemindersInAnotherZoneOrWithoutAListAreRefused() throws Exception {
        // A zone id other than the device default is refused.
        JSONObject otherZone = sunnah("jumuah-eve", System.currentTimeMillis() + 10_000L, null)
                .put("zoneId", "Asia/Tokyo".equals(TimeZone.getDefault().getID()) ? "Europe/Paris" : "Asia/Tokyo");
        assertEquals("SUNNAH_REMINDERS_ZONE_MISMATCH", app.call("PrayerAlarm", "scheduleSunnahReminders",
                otherZone).getJSONObject("error").getString("message"));
        // A request with no entries key at all is refused.
        assertEquals("NO_SUNNAH_REMINDERS", app.call("PrayerAlarm", "scheduleSunnahReminders",
                new JSONObject()).getJSONObject("error").getString("message"));
    }
}
