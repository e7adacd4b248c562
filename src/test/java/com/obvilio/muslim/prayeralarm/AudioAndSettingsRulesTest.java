/*
 * Checks the pure policy helpers behind adhan audio, vibration, notification access and settings
 * navigation, calling them directly with API levels, flags and patterns rather than through the
 * bridge. The adhan test shares one application context, so each preference it writes stays in
 * force for the asserts after it, and their order matters. The settings test pairs the plan
 * builder with the launcher: plan gives an ordered list of screens, and launch walks that list
 * through a callback until one screen opens.
 */
package com.obvilio.muslim.prayeralarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvilio.muslim.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that adhan audio, vibration and the settings calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioAndSettingsRulesTest {

    @Test
    public void adhanApprovalFollowsThePreferencesAndFajrHasItsOwn() {
        Context context = RuntimeEnvironment.getApplication();
        // With no preference stored yet, inspection resolves to the bundled default recording.
        AdhanAudioRights.Approval initial = AdhanAudioRights.inspect(context);
        assertTrue(initial.available);
        assertEquals(R.raw.adhan_bysa_aaqib, initial.rawResourceId);

        // The padded id still resolves to the marylebone resource below, so stored ids are matched
        // after trimming.
        AdhanAudioRights.setPreferredRightsId(context, " adhan_cc0_marylebone ");
        AdhanAudioRights.setPreferredFajrRightsId(context, "adhan_cc0_diafarabe");
        // A non-fajr prayer and a null prayer both take the general preference; only "fajr" reads
        // the separate fajr preference.
        assertEquals(R.raw.adhan_cc0_marylebone, AdhanAudioRights.inspectForPrayer(context, "isha").rawResourceId);
        assertEquals(R.raw.adhan_cc0_marylebone, AdhanAudioRights.inspectForPrayer(context, null).rawResourceId);
        assertEquals(R.raw.adhan_cc0_diafarabe, AdhanAudioRights.inspectForPrayer(context, "fajr").rawResourceId);

        // A blank fajr preference counts as unset, so fajr falls back to the general preference
        // instead of failing.
        AdhanAudioRights.setPreferredFajrRightsId(context, "  ");
        assertEquals(R.raw.adhan_cc0_marylebone, AdhanAudioRights.inspectForPrayer(context, "fajr").rawResourceId);
        // Clearing the general preference restores the default id, not an unavailable result.
        AdhanAudioRights.setPreferredRightsId(context, null);
        assertEquals("adhan_bysa_aaqib", AdhanAudioRights.inspect(context).rightsId);

        // The explicit id differs from the known one only in case and is rejected, so lookup is
        // case-sensitive; an unknown id reports no rightsId at all.
        AdhanAudioRights.Approval unknown = AdhanAudioRights.inspect(context, "ADHAN_BYSA_AAQIB");
        assertFalse(unknown.available);
        assertEquals(AdhanAudioRights.REASON_UNKNOWN_RIGHTS_ID, unknown.reason);
        assertNull(unknown.rightsId);
    }

    @Test
    public void vibrationRoutesPatternsAndFajrContract() {
        // The API level picks the vibration path: 33 uses vibration attributes, 26 an effect with
        // audio attributes, and 25 a raw pattern with audio attributes.
        assertEquals(VibrationUsagePolicy.Path.VIBRATION_ATTRIBUTES, VibrationUsagePolicy.pathFor(33));
        assertEquals(VibrationUsagePolicy.Path.AUDIO_ATTRIBUTES_EFFECT, VibrationUsagePolicy.pathFor(26));
        assertEquals(VibrationUsagePolicy.Path.AUDIO_ATTRIBUTES_PATTERN, VibrationUsagePolicy.pathFor(25));
        assertEquals(VibrationUsagePolicy.Usage.ALARM, VibrationUsagePolicy.ringingUsage());
        assertEquals(VibrationUsagePolicy.Usage.DEFAULT, VibrationUsagePolicy.previewUsage());

        // A null intensity and an unrecognised style still give the normal pattern rather than
        // null.
        assertArrayEquals(VibrationController.NORMAL_PATTERN, VibrationController.patternFor(null, "loud"));
        assertArrayEquals(new long[] {0, 200, 100, 200, 1400}, VibrationController.patternFor("soft", "double"));

        long[] fajr = VibrationController.FAJR_STRONG_PATTERN;
        assertTrue(FajrVibrationPolicy.vibratedShare(fajr)
                > FajrVibrationPolicy.vibratedShare(VibrationController.NORMAL_PATTERN));
        assertEquals(1600, FajrVibrationPolicy.longestPulse(fajr));
        // Odd indices are pulses and even ones pauses: {0, 500, 500, 500} vibrates 500 + 500 =
        // 1000 of 1500 ms, so the share is 2/3.
        assertEquals(1000.0 / 1500.0, FajrVibrationPolicy.vibratedShare(new long[] {0, 500, 500, 500}), 1e-9);
        // A negative pulse gives a share of zero rather than a negative or undefined ratio.
        assertEquals(0, FajrVibrationPolicy.vibratedShare(new long[] {0, -5}), 0);
        // Amplitudes mirror the pattern's slots, with 0 on pauses (even indices) and 255 on pulses
        // (odd indices).
        assertArrayEquals(new int[] {0, 255, 0}, FajrVibrationPolicy.amplitudes(new long[] {0, 1, 2}));
    }

    @Test
    public void notificationsAreUsableOrRequestableByApiAndPermission() {
        // The same flags that make notifications usable on API 32 are refused on 33, so the answer
        // changes at that level.
        assertTrue(NotificationAccessPolicy.usable(32, false, true));
        assertFalse(NotificationAccessPolicy.usable(33, false, true));
        assertFalse(NotificationAccessPolicy.usable(33, true, false));
        // Of these cases, a request is possible only on 33 with the flags false, false, true;
        // below 33 it is never requestable.
        assertTrue(NotificationAccessPolicy.requestable(33, false, false, true));
        assertFalse(NotificationAccessPolicy.requestable(33, false, true, true));
        assertFalse(NotificationAccessPolicy.requestable(33, true, false, false));
        assertFalse(NotificationAccessPolicy.requestable(32, false, false, false));
    }

    @Test
    public void settingsPlansFallBackInOrder() {
        assertEquals(Arrays.asList(SettingsLaunchPolicy.Screen.FULL_SCREEN_INTENT_ACCESS,
                SettingsLaunchPolicy.Screen.APP_NOTIFICATIONS, SettingsLaunchPolicy.Screen.APP_DETAILS),
                SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.FULL_SCREEN_INTENT, 34));
        // Full-screen intent access needs no screen below 34, and exact alarms none on 30, so both
        // plans are empty.
        assertTrue(SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.FULL_SCREEN_INTENT, 33).isEmpty());
        assertTrue(SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.EXACT_ALARM, 30).isEmpty());
        assertEquals(Collections.singletonList(SettingsLaunchPolicy.Screen.APP_DETAILS),
                SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.NOTIFICATIONS, 25));
        assertEquals(SettingsLaunchPolicy.Screen.SYSTEM_SETTINGS,
                SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.APP_DETAILS, 35).get(1));

        List<SettingsLaunchPolicy.Screen> tried = new ArrayList<>();
        // The launcher throws for the battery-optimization list, so launch moves on to the next
        // screen in the plan.
        SettingsLaunchPolicy.Result fallback = SettingsLaunchPolicy.launch(
                SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.BATTERY_OPTIMIZATION, 35), screen -> {
                    tried.add(screen);
                    if (screen == SettingsLaunchPolicy.Screen.BATTERY_OPTIMIZATION_LIST) {
                        throw new IllegalStateException("no activity");
                    }
                });
        assertTrue(fallback.opened);
        assertTrue(fallback.fallback);
        // Opening a screen other than the plan's first sets fallback, and launching stops at the
        // first screen that opens, so only two are tried.
        assertEquals(SettingsLaunchPolicy.Screen.APP_DETAILS, fallback.screen);
        assertEquals(2, tried.size());

        SettingsLaunchPolicy.Result none = SettingsLaunchPolicy.launch(
                SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.LOCATION_SOURCE, 35), screen -> {
                    throw new IllegalStateException("no activity");
                });
        assertEquals(SettingsLaunchPolicy.REASON_NO_SETTINGS_ACTIVITY, none.reason);
        // An empty plan reports "not required" rather than a failure, while a null launcher is
        // treated like having no settings activity.
        assertEquals(SettingsLaunchPolicy.REASON_NOT_REQUIRED,
                SettingsLaunchPolicy.launch(Collections.emptyList(), screen -> { }).reason);
        assertEquals(SettingsLaunchPolicy.REASON_NO_SETTINGS_ACTIVITY,
                SettingsLaunchPolicy.launch(SettingsLaunchPolicy.plan(SettingsLaunchPolicy.Target.APP_DETAILS, 35), null).reason);
    }
}
