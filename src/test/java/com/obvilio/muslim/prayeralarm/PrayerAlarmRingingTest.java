/*
 * Runs the whole ringing path end to end: a batch is scheduled through the bridge, the shadow
 * AlarmManager's pending intent is fired on the real clock, the receiver starts
 * PrayerRingingService, and the service's notification, vibration and adhan player are checked.
 * Each way of ending the ringing has its own test: the notification stop action, the ringing
 * screen's button, a volume long-press, back, stopAdhanAudio, and the app returning to the
 * foreground. Every one must leave the same stopped state, which assertStopped checks. Calls must
 * follow the order scheduleDhuhrNow, fireNextAlarm, then ring, because ring takes the service that
 * the fired alarm started.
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
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvilio.muslim.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmRingingTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private Application application;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Notification permission and exact alarms start out allowed, so the receiver takes the
        // full ringing path unless a test revokes one.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppHarness.recordAdhanPlayers(players);
        app = AppHarness.start().withActiveProfile();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Schedules dhuhr a moment ahead and asr an hour later; returns dhuhr's time. */
    private long scheduleDhuhrNow(String mode) throws Exception {
        // Scheduling only 300 ms ahead keeps the real-time wait in fireNextAlarm short.
        long firstAt = System.currentTimeMillis() + 300L;
        JSONObject result = app.call("PrayerAlarm", "scheduleBatch",
                PrayerAlarmSchedulingTest.request(firstAt, mode));
        assertTrue(result.toString(), result.getJSONObject("data").getBoolean("scheduled"));
        return firstAt;
    }

    /**
     * Waits for the alarm's time on the real clock, then sends its intent as AlarmManager does,
     * leaving only what the app starts from then on.
     */
    private void fireNextAlarm() throws Exception {
        // Started services are cleared first, so ring and the null checks see only what this alarm
        // starts.
        shadowOf(application).clearStartedServices();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        // A 20 ms margin makes sure the trigger time has passed; a wait of 5 s or more would mean
        // the next alarm is a later one (asr, an hour on), not the one just scheduled.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis() + 20L;
        assertTrue("next alarm is not the one just scheduled", wait < 5_000L);
        if (wait > 0) Thread.sleep(wait);
        alarm.operation.send();
        // The broadcast is only handled once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service intent that the receiver started, as Android would. */
    private Intent ring() {
        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull("ringing service not started", started);
        assertEquals(PrayerRingingService.ACTION_RING, started.getAction());
        // The service gets the receiver's exact intent with flags 0 and start id 1, then the
        // looper is idled so the work it posted runs.
        Robolectric.buildService(PrayerRingingService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private boolean adhanPlaying() {
        // An empty player list means no adhan was ever started, so this returns false without
        // extracting a shadow.
        return !players.isEmpty() && ((ShadowMediaPlayer) Shadow.extract(players.get(players.size() - 1)))
                .getState() == ShadowMediaPlayer.State.STARTED;
    }

    private void assertStopped() {
        // Stopped means every part is gone together: the service, its notification, the vibration
        // and the adhan.
        assertFalse(PrayerRingingService.isLive());
        assertNull(shadowOf(notifications()).getNotification(PrayerRingingService.NOTIF_ID));
        assertFalse(vibrating());
        assertFalse(adhanPlaying());
    }

    @Test
    public void firedAlarmRingsWithNotificationVibrationAndAdhanAndArmsTheNext() throws Exception {
        long dhuhrAt = scheduleDhuhrNow("vibration+adhan");
        fireNextAlarm();
        // Firing dhuhr has already armed asr, one hour (3,600,000 ms) later, before the service
        // runs.
        assertEquals(dhuhrAt + 3_600_000L, shadowOf(alarmManager()).peekNextScheduledAlarm().getTriggerAtMs());
        ring();

        assertTrue(PrayerRingingService.isLive());
        Notification ringing = shadowOf(notifications()).getNotification(PrayerRingingService.NOTIF_ID);
        assertNotNull(ringing);
        // The full-screen intent opens the ringing activity, and the first notification action is
        // aimed at the stop receiver.
        assertEquals(PrayerRingingActivity.class.getName(),
                shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(PrayerRingingStopReceiver.class.getName(),
                shadowOf(ringing.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(vibrating());
        assertTrue(adhanPlaying());

        // Stop action: the HARD_STOP broadcast reaches PrayerRingingStopReceiver.
        ringing.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
    }

    @Test
    public void withoutExactAlarmsTheReceiverPostsTheDegradedReminderInstead() throws Exception {
        scheduleDhuhrNow("vibration");
        // Exact alarms are revoked only after scheduling, so the alarm still fires but finds the
        // permission gone.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        fireNextAlarm();
        assertNull(shadowOf(application).getNextStartedService());
        // Instead of starting the service, the receiver posts a reminder under id 776 whose title
        // begins with the prayer name.
        Notification reminder = shadowOf(notifications()).getNotification(776);
        assertTrue(reminder.extras.getString(Notification.EXTRA_TITLE).startsWith("Dhuhr"));

        // With the app's notifications off, nothing rings and nothing is posted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The earlier reminder is cleared first so that the size check below counts only what this
        // firing posts.
        notifications().cancelAll();
        shadowOf(notifications()).setNotificationsEnabled(false);
        scheduleDhuhrNow("vibration");
        fireNextAlarm();
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals(0, shadowOf(notifications()).size());
    }

    private static List<TextView> texts(View view, List<TextView> into) {
        // Collects the TextViews under a view depth-first; Button extends TextView, so buttons are
        // collected too.
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private ActivityController<PrayerRingingActivity> openRingingScreen() throws Exception {
        scheduleDhuhrNow("vibration");
        fireNextAlarm();
        ring();
        Notification ringing = shadowOf(notifications()).getNotification(PrayerRingingService.NOTIF_ID);
        // The activity is built from the full-screen intent the service saved, so it gets the same
        // extras the system would deliver.
        Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(PrayerRingingActivity.class, screen).setup();
    }

    @Test
    public void ringingScreenShowsThePrayerAndItsStopButtonStops() throws Exception {
        ActivityController<PrayerRingingActivity> screen = openRingingScreen();
        StringBuilder shown = new StringBuilder();
        Button stop = null;
        for (TextView view : texts(screen.get().getWindow().getDecorView(), new ArrayList<>())) {
            shown.append(view.getText()).append('\n');
            // The last Button found is taken as the stop button.
            if (view instanceof Button) stop = (Button) view;
        }
        assertTrue(shown.toString(), shown.toString().contains("Dhuhr"));
        assertTrue(shown.toString(), shown.toString().contains("Vibration"));
        // The screen must show a clock time such as 1:05 or 13:05 somewhere among its texts.
        assertTrue(shown.toString(), shown.toString().matches("(?s).*\\d{1,2}:\\d{2}.*"));
        assertEquals("Stop now", stop.getText().toString());
        stop.performClick();
        assertStopped();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void volumeLongPressAndBackStopTheRinging() throws Exception {
        ActivityController<PrayerRingingActivity> screen = openRingingScreen();
        // A short press steps the alarm stream and keeps ringing.
        android.media.AudioManager audio =
                (android.media.AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts at 3 so the one-step increase below can be checked.
        audio.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 3, 0);
        // The up event carries FLAG_TRACKING and no long-press flag, so it ends a short press.
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0, 0, 0, 0,
                KeyEvent.FLAG_TRACKING);
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(screen.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up));
        // A short volume-up press raises the alarm stream by one step, from 3 to 4, and the
        // ringing goes on.
        assertEquals(4, audio.getStreamVolume(android.media.AudioManager.STREAM_ALARM));
        assertTrue(PrayerRingingService.isLive());

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        // A long press on volume down, unlike a short press, ends the ringing.
        screen.get().onKeyLongPress(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertStopped();

        // A fresh alarm and screen are needed because the previous ringing has already stopped.
        screen = openRingingScreen();
        assertTrue(PrayerRingingService.isLive());
        screen.get().getOnBackPressedDispatcher().onBackPressed();
        assertStopped();
    }

    @Test
    public void stopAdhanAudioAndReturningToTheAppEndTheRinging() throws Exception {
        scheduleDhuhrNow("vibration+adhan");
        fireNextAlarm();
        ring();
        // stopAdhanAudio ends the whole ringing, not only the audio: the vibration and the
        // notification stop too.
        assertTrue(app.call("PrayerAlarm", "stopAdhanAudio").getBoolean("success"));
        assertStopped();

        scheduleDhuhrNow("vibration+adhan");
        fireNextAlarm();
        ring();
        assertTrue(PrayerRingingService.isLive());
        // Pausing and resuming the app's main activity, as when the user returns to the app, also
        // ends the ringing.
        app.controller.pause().resume();
        assertStopped();
    }
}
