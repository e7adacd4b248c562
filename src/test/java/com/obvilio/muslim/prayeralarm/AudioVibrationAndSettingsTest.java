/*
 * Drives the PrayerAlarm bridge through the app harness as the web layer would, then checks the
 * answers and the platform effects through Robolectric shadows: media players, vibrator patterns,
 * permission requests and started activities. Each call's result must report success, and its data
 * carries the values that are checked. A preferred recording is set through scheduleBatch and then
 * read back through getAudioAvailability or preview. Notification permission is a two-phase call:
 * it is posted, the activity records a request, the test feeds the system's answer back, and only
 * then is the result read.
 */
package com.obvilio.muslim.prayeralarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.obvilio.muslim.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioVibrationAndSettingsTest {

    /**
     * Filled by the harness with each adhan MediaPlayer the app creates; the newest player is
     * always the last entry.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application application;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The recorder is registered before start so that players created during and after startup
        // are captured.
        AppHarness.recordAdhanPlayers(players);
        app = AppHarness.start();
    }

    /**
     * Fails the test with the whole response when success is false, so a broken call is not
     * mistaken for empty data.
     */
    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject result = app.call("PrayerAlarm", method, options);
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("data");
    }

    @Test
    public void audioAvailabilityFollowsThePreferredRecording() throws Exception {
        JSONObject initial = data("getAudioAvailability", new JSONObject());
        assertTrue(initial.getBoolean("available"));
        assertEquals("adhan_bysa_aaqib", initial.getString("rightsId"));

        // The scheduling calls below run with an active profile in place.
        app.withActiveProfile();
        // A batch's preferredAudioRightsId is stored and read back by getAudioAvailability, which
        // takes no arguments of its own.
        data("scheduleBatch", PrayerAlarmSchedulingTest.request(System.currentTimeMillis() + 60_000L, "visual")
                .put("preferredAudioRightsId", "adhan_cc0_marylebone"));
        assertEquals("adhan_cc0_marylebone", data("getAudioAvailability", new JSONObject()).getString("rightsId"));

        // An unknown id is still stored, and availability then reports it as unavailable with the
        // unknown-id reason instead of falling back to the default.
        data("scheduleBatch", PrayerAlarmSchedulingTest.request(System.currentTimeMillis() + 60_000L, "visual")
                .put("preferredAudioRightsId", "no-such-recording"));
        JSONObject unknown = data("getAudioAvailability", new JSONObject());
        assertFalse(unknown.getBoolean("available"));
        assertEquals(AdhanAudioRights.REASON_UNKNOWN_RIGHTS_ID, unknown.getString("reason"));
    }

    @Test
    public void previewPlaysAnApprovedRecordingUntilStopped() throws Exception {
        JSONObject played = data("previewPlayApprovedAdhan",
                new JSONObject().put("preferredAudioRightsId", "adhan_cc0_diafarabe"));
        assertTrue(played.getBoolean("played"));
        assertEquals("PLAYING", played.getString("reason"));
        // Preview created a new player, so the last recorded one is the player that is playing.
        ShadowMediaPlayer player = Shadow.extract(players.get(players.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        assertTrue(app.call("PrayerAlarm", "stopAdhanAudio").getBoolean("success"));
        // Stopping drives the player to END, not just to paused or stopped.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        JSONObject refused = data("previewPlayApprovedAdhan",
                new JSONObject().put("preferredAudioRightsId", "no-such-recording"));
        assertFalse(refused.getBoolean("played"));
        assertEquals(AdhanAudioRights.REASON_UNKNOWN_RIGHTS_ID, refused.getString("reason"));
    }

    @Test
    public void vibrationPreviewPlaysTheComposedPatternAndEchoesSanitizedValues() throws Exception {
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        // The echoed intensity and style are the values after sanitising; an unknown intensity
        // comes back as "medium", and the pattern changes with it.
        JSONObject strong = data("previewVibration",
                new JSONObject().put("vibrationIntensity", "strong").put("vibrationStyle", "steady"));
        assertEquals("strong", strong.getString("intensity"));
        assertEquals("steady", strong.getString("style"));
        // Strong plus steady is one 900 ms pulse then a 150 ms pause, and the medium fallback
        // below is 600 then 200.
        assertArrayEquals(new long[] {0, 900, 150}, shadowOf(vibrator).getPattern());

        JSONObject unknown = data("previewVibration",
                new JSONObject().put("vibrationIntensity", "thunder").put("vibrationStyle", "steady"));
        assertEquals("medium", unknown.getString("intensity"));
        assertArrayEquals(new long[] {0, 600, 200}, shadowOf(vibrator).getPattern());
    }

    /** Asks as the web layer does, lets the system answer, and returns what the call resolved. */
    private JSONObject requestNotificationsAndAnswer(boolean granted) throws Exception {
        String callbackId = app.post("PrayerAlarm", "requestNotificationPermission", new JSONObject());
        // This first wait lets the posted call run far enough that the activity has recorded a
        // permission request, which the next lines require.
        app.awaitResult(callbackId);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The grant is applied before the result is delivered, so that any later check of the
        // permission agrees with the answer.
        if (granted) shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The second wait returns the result the call resolved with once the system's answer
        // arrives.
        return app.awaitResult(callbackId).getJSONObject("data");
    }

    @Test
    public void grantedNotificationPermissionResolvesAfterTheSystemAnswers() throws Exception {
        JSONObject answered = requestNotificationsAndAnswer(true);
        assertTrue(answered.getBoolean("notifications"));
        assertEquals("granted", answered.getString("notificationsPermission"));
    }

    @Test
    public void deniedNotificationPermissionResolvesAfterTheSystemAnswers() throws Exception {
        JSONObject answered = requestNotificationsAndAnswer(false);
        assertFalse(answered.getBoolean("notifications"));
        assertEquals("denied", answered.getString("notificationsPermission"));
    }

    @Test
    public void settingsCallsOpenTheirScreenOrItsFallback() throws Exception {
        // Each bridge method paired with the settings action it must start when that screen is
        // available.
        String[][] expected = {
                {"requestExactAlarmPermission", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
                {"requestFullScreenIntentPermission", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
                {"requestBatteryOptExemption", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS},
                {"openNotificationSettings", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"openLocationSettings", Settings.ACTION_LOCATION_SOURCE_SETTINGS}};
        for (String[] call : expected) {
            JSONObject result = data(call[0], new JSONObject());
            assertTrue(call[0], result.getBoolean("opened"));
            assertFalse(call[0], result.getBoolean("fallback"));
            // Taking the next started activity also removes it, so each loop pass sees only its
            // own launch.
            Intent started = shadowOf(application).getNextStartedActivity();
            assertEquals(call[0], call[1], started.getAction());
        }

        // With only the app-details screen installed, the exact-alarm call falls back to it.
        shadowOf(application).checkActivities(true);
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + application.getPackageName())),
                new android.content.pm.ResolveInfo());
        // The exact-alarm screen no longer resolves, so the call opens app details and reports it
        // as a fallback.
        JSONObject fallback = data("requestExactAlarmPermission", new JSONObject());
        assertTrue(fallback.getBoolean("opened"));
        assertTrue(fallback.getBoolean("fallback"));
        // The location call also reaches a fallback screen rather than failing when its own screen
        // is missing.
        JSONObject none = data("openLocationSettings", new JSONObject());
        assertTrue(none.getBoolean("fallback"));
    }
}
