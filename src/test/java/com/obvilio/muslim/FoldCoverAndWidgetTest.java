/*
 * Tests FoldCover and the cover-screen widget it feeds. The first test reads the mode after
 * changing Robolectric qualifiers, so the mode follows the current configuration at each getState.
 * The widget tests use ShadowAppWidgetManager to place a CoverScreenPrayerWidget and read its
 * inflated views: one after publishSnapshot, and one after a refresh broadcast over an old stored
 * snapshot. Both also check the alarm the widget schedules.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvilio.muslim.coverscreen.CoverScreenPrayerWidget;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FoldCoverAndWidgetTest {

    /**
     * Calls getState and returns only data.mode; used after each qualifier change.
     */
    private static String mode(AppHarness app) throws Exception {
        return app.call("FoldCover", "getState").getJSONObject("data").getString("mode");
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void stateFollowsTheDisplaySize() throws Exception {
        AppHarness app = AppHarness.start();
        // A 411 by 891 dp window is reported as open, and the first listed display has id 0.
        assertEquals("open", mode(app));
        JSONArray displays = app.call("FoldCover", "listDisplays").getJSONObject("data").getJSONArray("displays");
        assertEquals(0, displays.getJSONObject(0).getInt("id"));

        // Shrinking to 320 by 640 dp makes the state compact without restarting the harness.
        RuntimeEnvironment.setQualifiers("w320dp-h640dp");
        assertEquals("compact", mode(app));

        SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        // With a sensor of type 36 added and a landscape 700 by 400 dp window, the mode becomes
        // flex.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(36));
        RuntimeEnvironment.setQualifiers("w700dp-h400dp-land");
        assertEquals("flex", mode(app));
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void publishedSnapshotReachesThePlacedWidget() throws Exception {
        AppHarness app = AppHarness.start();
        int widgetId = widgets().createWidget(CoverScreenPrayerWidget.class, R.layout.cover_screen_prayer_widget);
        // Before any snapshot, the freshly placed widget shows the empty text.
        assertEquals("Open the app to update", text(widgets().getViewFor(widgetId), R.id.cover_next_name));

        long now = System.currentTimeMillis();
        // Dhuhr started 10 minutes ago and ends in 30; Asr starts in one hour and ends in two.
        // That makes Dhuhr the current window and Asr the next prayer.
        JSONArray slots = new JSONArray()
                .put(new JSONObject().put("name", "Dhuhr").put("atMs", now - 600_000L).put("endMs", now + 1_800_000L))
                .put(new JSONObject().put("name", "Asr").put("atMs", now + 3_600_000L).put("endMs", now + 7_200_000L));
        JSONObject published = app.call("FoldCover", "publishSnapshot", new JSONObject()
                .put("nextName", "Asr").put("nextAtMs", now + 3_600_000L)
                .put("remainName", "Dhuhr").put("windowEndAtMs", now + 1_800_000L)
                .put("slots", slots).put("zoneId", TimeZone.getDefault().getID()));
        // The reply counts the stored slots, 2 here.
        assertEquals(2, published.getJSONObject("data").getInt("slots"));
        // Idling the main looper lets the widget update triggered by the publish run before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = widgets().getViewFor(widgetId);
        assertEquals("Asr", text(widget, R.id.cover_next_name));
        assertEquals("Dhuhr", text(widget, R.id.cover_remain_name));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.cover_remain_chrono).getVisibility());
        AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is due one second after the current window ends: now + 1,800,000 + 1,000
        // ms.
        assertEquals(now + 1_800_000L + 1_000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aStaleSnapshotShowsTheEmptyTextOnRefresh() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        int widgetId = widgets().createWidget(CoverScreenPrayerWidget.class, R.layout.cover_screen_prayer_widget);
        // Writes the snapshot straight into the widget's preferences file with updated_ms eight
        // days back (8 × 86,400,000 ms), while next_at_ms is still an hour ahead.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 86_400_000L;
        application.getSharedPreferences("waqtuna_cover_screen_snapshot", Context.MODE_PRIVATE).edit()
                .putString("next_name", "Asr").putLong("next_at_ms", System.currentTimeMillis() + 3_600_000L)
                .putLong("updated_ms", eightDaysAgo).commit();
        // An explicit refresh broadcast to the widget receiver. After idling, the old update time
        // alone makes the widget show the empty text and --:--, with no alarm scheduled.
        application.sendBroadcast(new Intent(application, CoverScreenPrayerWidget.class)
                .setAction(CoverScreenPrayerWidget.ACTION_REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets().getViewFor(widgetId);
        assertNotNull(widget);
        assertEquals("Open the app to update", text(widget, R.id.cover_next_name));
        assertEquals("--:--", text(widget, R.id.cover_next_time));
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
