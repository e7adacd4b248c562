/*
 * Unit checks of the pure decision rules behind prayer alarms, with no Android runtime involved. A
 * batch of alarm entries is validated by PrayerAlarmOpaqueBatchPolicy. AlarmSchedulingPolicy
 * chooses the scheduling mode, and PrayerAlarmMode normalizes mode strings. RingingStartPolicy
 * decides whether ringing may start as a foreground service, and PrayerAlarmBootPolicy classifies
 * boot and clock broadcasts. Each test feeds boundary inputs straight into static methods and
 * asserts the returned value or the error code. Every batch is judged against the fixed clock NOW
 * with a limit of three entries.
 */
package com.obvilio.muslim.prayeralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules that scheduling, firing and ringing rest on. */
public class PrayerAlarmRulesTest {

    /**
     * Fixed reference time, so every "future" and "due" comparison is deterministic and does not
     * depend on the real clock.
     */
    private static final long NOW = 1_800_000_000_000L;

    /**
     * Values are typed Object so tests can hand the validator wrong types, such as a double id or
     * a Long id. LinkedHashMap keeps the key order predictable when a rejected batch is printed in
     * a failure message.
     */
    private static Map<String, Object> entry(Object id, Object prayerKey, Object atMillis) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", id);
        entry.put("prayerKey", prayerKey);
        entry.put("atMillis", atMillis);
        return entry;
    }

    /**
     * Runs normalize with a limit of three. If normalize returns, fail throws an AssertionError,
     * which the catch below does not swallow, so acceptance always fails the test. A rejection
     * passes only if its code matches the expected one.
     */
    private static void assertRejected(String code, List<Map<String, Object>> batch) {
        try {
            PrayerAlarmOpaqueBatchPolicy.normalize(batch, NOW, 3);
            fail("accepted " + batch);
        } catch (PrayerAlarmOpaqueBatchPolicy.ValidationException expected) {
            assertEquals(code, expected.getCode());
        }
    }

    @Test
    public void batchAcceptsOnlyOrderedFutureDistinctEntries() throws Exception {
        // An Integer id and a Long id are both accepted. "Fajr" comes back lower-cased as "fajr",
        // and the Long id 2L reads back equal to 2.
        List<PrayerAlarmOpaqueBatchPolicy.Entry> ok = PrayerAlarmOpaqueBatchPolicy.normalize(Arrays.asList(
                entry(1, "Fajr", NOW + 1), entry(2L, "dhuhr", NOW + 2)), NOW, 3);
        assertEquals("fajr", ok.get(0).getPrayerKey());
        assertEquals(2, ok.get(1).getId());

        // An empty batch gets the same size error as an oversized one, so the allowed size is 1 to
        // 3 entries.
        assertRejected("ALARM_BATCH_TOO_LARGE", new ArrayList<>());
        assertRejected("ALARM_BATCH_TOO_LARGE", Arrays.asList(entry(1, "fajr", NOW + 1),
                entry(2, "dhuhr", NOW + 2), entry(3, "asr", NOW + 3), entry(4, "isha", NOW + 4)));
        // Any key beyond id, prayerKey and atMillis makes an entry invalid, here a display title.
        Map<String, Object> extra = entry(1, "fajr", NOW + 1);
        extra.put("title", "Fajr");
        assertRejected("ALARM_ENTRY_INVALID", Arrays.asList(extra));
        // A double id is refused even when its value is whole.
        assertRejected("ALARM_ENTRY_INVALID", Arrays.asList(entry(1.0, "fajr", NOW + 1)));
        // Two entries may not share an id, even for different prayers.
        assertRejected("ALARM_ENTRY_INVALID", Arrays.asList(entry(1, "fajr", NOW + 1), entry(1, "asr", NOW + 2)));
        // "sunrise" is not an accepted prayer key.
        assertRejected("ALARM_ENTRY_INVALID", Arrays.asList(entry(1, "sunrise", NOW + 1)));
        // An entry exactly at NOW is refused, so times must lie strictly in the future.
        assertRejected("ALARM_ENTRY_INVALID", Arrays.asList(entry(1, "fajr", NOW)));
        // One millisecond past the MAX_FUTURE_MILLIS horizon is refused.
        assertRejected("ALARM_ENTRY_INVALID", Arrays.asList(
                entry(1, "fajr", NOW + PrayerAlarmOpaqueBatchPolicy.MAX_FUTURE_MILLIS + 1)));
        // Two entries at the same instant (NOW + 2) are refused, so times must strictly increase.
        assertRejected("ALARM_ENTRY_INVALID", Arrays.asList(entry(1, "asr", NOW + 2), entry(2, "fajr", NOW + 2)));
    }

    @Test
    public void schedulingModeAndReconciliationFollowTheExactPermission() {
        // Arguments are an SDK level and two flags. With the first flag false the mode is
        // UNAVAILABLE. From level 31 the second flag decides EXACT versus DEGRADED_INEXACT, while
        // at level 30 it is ignored and the mode is EXACT.
        assertEquals(AlarmSchedulingPolicy.Mode.UNAVAILABLE, AlarmSchedulingPolicy.choose(35, false, true));
        assertEquals(AlarmSchedulingPolicy.Mode.DEGRADED_INEXACT, AlarmSchedulingPolicy.choose(31, true, false));
        assertEquals(AlarmSchedulingPolicy.Mode.EXACT, AlarmSchedulingPolicy.choose(30, true, false));
        assertEquals(AlarmSchedulingPolicy.Mode.EXACT, AlarmSchedulingPolicy.choose(35, true, true));

        // Reconciliation is needed when the stored mode no longer matches the second flag: stored
        // EXACT with false, or stored DEGRADED_INEXACT with true. It is never needed when the
        // first flag is false or the SDK level is below 31.
        assertTrue(AlarmSchedulingPolicy.needsPermissionReconciliation(35, true, AlarmSchedulingPolicy.Mode.EXACT, false));
        assertTrue(AlarmSchedulingPolicy.needsPermissionReconciliation(35, true, AlarmSchedulingPolicy.Mode.DEGRADED_INEXACT, true));
        assertFalse(AlarmSchedulingPolicy.needsPermissionReconciliation(35, true, AlarmSchedulingPolicy.Mode.EXACT, true));
        assertFalse(AlarmSchedulingPolicy.needsPermissionReconciliation(35, false, AlarmSchedulingPolicy.Mode.EXACT, false));
        assertFalse(AlarmSchedulingPolicy.needsPermissionReconciliation(30, true, AlarmSchedulingPolicy.Mode.EXACT, false));

        // isDue takes the current time, then the alarm time. Equal times are due, one millisecond
        // ahead is not, and a zero time is never due.
        assertTrue(AlarmSchedulingPolicy.isDue(NOW, NOW));
        assertFalse(AlarmSchedulingPolicy.isDue(NOW, NOW + 1));
        assertFalse(AlarmSchedulingPolicy.isDue(NOW, 0));
    }

    @Test
    public void modesParseEncodeAndLoseAdhanSafely() {
        // sanitize accepts any case and "+", ",", "|" or space separators. It emits lower-case
        // tokens in a fixed order, with visual before adhan. toStored uses the upper-case
        // underscore form.
        assertEquals("visual|adhan", PrayerAlarmMode.sanitize("Adhan+VISUAL"));
        assertEquals("VIBRATION_ADHAN", PrayerAlarmMode.parse("adhan, vibration").toStored());
        // Null or an unknown token falls back to "visual".
        assertEquals("visual", PrayerAlarmMode.sanitize(null));
        assertEquals("visual", PrayerAlarmMode.sanitize("loud"));
        // Removing adhan from an adhan-only mode leaves "visual" rather than an empty mode.
        assertEquals("visual", PrayerAlarmMode.stripAdhan("adhan"));
        assertEquals("vibration", PrayerAlarmMode.stripAdhan("VIBRATION_ADHAN"));
        // Empty tokens between separators are ignored.
        assertTrue(PrayerAlarmMode.vibrates("visual||vibration"));
        assertFalse(PrayerAlarmMode.playsAdhan("visual vibration"));
    }

    @Test
    public void ringingStartsOnlyWithPermissionServiceAndALiveChannel() {
        // decide takes an SDK level, two flags and a channel importance. The first flag must be
        // true at every level. The second flag only counts from level 33 on: at 33 false degrades,
        // at 32 false still starts.
        assertEquals(RingingStartPolicy.Decision.START_FGS, RingingStartPolicy.decide(35, true, true, 4));
        assertEquals(RingingStartPolicy.Decision.DEGRADED, RingingStartPolicy.decide(33, true, false, 4));
        assertEquals(RingingStartPolicy.Decision.START_FGS, RingingStartPolicy.decide(32, true, false, 4));
        assertEquals(RingingStartPolicy.Decision.DEGRADED, RingingStartPolicy.decide(35, false, true, 4));
        // From level 26 a missing channel or importance 0 degrades ringing. At level 25 the
        // importance is ignored, because Android had no notification channels before level 26.
        assertEquals(RingingStartPolicy.Decision.DEGRADED,
                RingingStartPolicy.decide(35, true, true, RingingStartPolicy.CHANNEL_MISSING));
        assertEquals(RingingStartPolicy.Decision.DEGRADED, RingingStartPolicy.decide(35, true, true, 0));
        assertEquals(RingingStartPolicy.Decision.START_FGS, RingingStartPolicy.decide(25, true, true, 0));

        // The flag decides whether adhan survives in the effective mode, and the result is
        // sanitized either way.
        assertEquals("vibration|adhan", RingingStartPolicy.effectiveMode("vibration+adhan", true));
        assertEquals("vibration", RingingStartPolicy.effectiveMode("vibration+adhan", false));
    }

    @Test
    public void clockChangesKeepOnlyAReadableSameZoneGeneration() {
        // Arguments are the broadcast action, two flags, the stored zone, the current zone, a
        // stamp and now. BOOT is never a clock change. With the first flag false the result is
        // INVALIDATE. With the first flag true but the second false it is NO_ACTIVE_GENERATION. A
        // different zone, or a stamp later than now, also invalidates. Only the same zone with a
        // stamp not after now is kept and rescheduled.
        String tz = PrayerAlarmBootPolicy.TIMEZONE_CHANGED;
        assertEquals(PrayerAlarmBootPolicy.ClockChange.NOT_CLOCK_CHANGE, PrayerAlarmBootPolicy.classifyClockChange(
                PrayerAlarmBootPolicy.BOOT, true, true, "Europe/Paris", "Europe/Paris", 1, NOW));
        assertEquals(PrayerAlarmBootPolicy.ClockChange.INVALIDATE, PrayerAlarmBootPolicy.classifyClockChange(
                tz, false, false, null, "Europe/Paris", 0, NOW));
        assertEquals(PrayerAlarmBootPolicy.ClockChange.NO_ACTIVE_GENERATION, PrayerAlarmBootPolicy.classifyClockChange(
                tz, true, false, null, "Europe/Paris", 0, NOW));
        assertEquals(PrayerAlarmBootPolicy.ClockChange.INVALIDATE, PrayerAlarmBootPolicy.classifyClockChange(
                tz, true, true, "Europe/Paris", "Asia/Tokyo", 1, NOW));
        assertEquals(PrayerAlarmBootPolicy.ClockChange.INVALIDATE, PrayerAlarmBootPolicy.classifyClockChange(
                PrayerAlarmBootPolicy.TIME_SET, true, true, "Europe/Paris", "Europe/Paris", NOW + 1, NOW));
        assertEquals(PrayerAlarmBootPolicy.ClockChange.KEEP_AND_RESCHEDULE, PrayerAlarmBootPolicy.classifyClockChange(
                tz, true, true, "Europe/Paris", "Europe/Paris", NOW, NOW));

        // Legacy handling covers boot-type actions such as QUICK_BOOT but not unrelated ones like
        // SCREEN_ON.
        assertTrue(PrayerAlarmBootPolicy.handlesLegacy(PrayerAlarmBootPolicy.QUICK_BOOT));
        assertFalse(PrayerAlarmBootPolicy.handlesLegacy("android.intent.action.SCREEN_ON"));
        // A legacy queue is restored after a package replacement when the flag is false. It is not
        // restored on boot with the flag true, nor on a zone change.
        assertTrue(PrayerAlarmBootPolicy.shouldRestoreLegacy(PrayerAlarmBootPolicy.PACKAGE_REPLACED, false));
        assertFalse(PrayerAlarmBootPolicy.shouldRestoreLegacy(PrayerAlarmBootPolicy.BOOT, true));
        assertFalse(PrayerAlarmBootPolicy.shouldRestoreLegacy(tz, false));
        // A kept queue needs recalculation only when the first flag is true.
        assertTrue(PrayerAlarmBootPolicy.keptQueueNeedsRecalculation(true, false));
        assertFalse(PrayerAlarmBootPolicy.keptQueueNeedsRecalculation(false, false));
    }
}
