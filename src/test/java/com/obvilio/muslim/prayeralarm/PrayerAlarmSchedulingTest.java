package com.obvilio.muslim.prayeralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.obvilio.muslim.AppHarness;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmSchedulingTest {

    static final String FINGERPRINT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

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
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long firstAt = System.currentTimeMillis() + 60_000L;
        JSONObject result = app.call("PrayerAlarm", "scheduleBatch", request(firstAt, "visual+vibration"));
        JSONObject data = result.getJSONObject("data");
        assertTrue(data.toString(), data.getBoolean("scheduled"));
        assertTrue(data.getLong("queueGeneration") > 0);
        AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals("EXACT", data.getString("schedulingMode"));
        assertEquals(firstAt, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }
}
