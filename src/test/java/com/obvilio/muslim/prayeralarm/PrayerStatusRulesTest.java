/*
 * Exercises the pure rules behind the prayer status notification, its progress ring, the Sunnah
 * reminders, display preferences and reminder picking. Each test feeds fixed inputs placed around
 * NOW and checks the returned code, value or refusal, so a failing assertion names the rule that
 * moved. The record helper and ENTRIES build one valid status record, and each negative case
 * changes a single input. No test depends on another or on call order, since every helper builds
 * fresh values.
 */
package com.obvilio.muslim.prayeralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the status notification and the Sunnah reminders rest on. */
public class PrayerStatusRulesTest {

    /**
     * A fixed instant in epoch milliseconds, so every bound below is a plain offset from it; HOUR
     * is 3,600,000 ms.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final long HOUR = 3_600_000L;
    /**
     * ID and HASH are well-formed values shared by record, authority and trigger, and a mismatch
     * is made by altering one copy, as "wp_x" or HASH with every 0 turned to f.
     */
    private static final String ID = "wp_0123456789abcdef0123456789abcdef";
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static PrayerStatusV3Policy.Record record(List<PrayerStatusV3Policy.Entry> entries) {
        // Revision 2 and generation 5 are the values that the authority and trigger below must
        // match, and NOW to NOW + 24 h is the span in which the record may be shown.
        return new PrayerStatusV3Policy.Record(1, ID, 2, 5, PrayerStatusV3Policy.State.ACTIVE, entries,
                HASH, "Europe/Paris", NOW, NOW + 24 * HOUR);
    }

    /**
     * Dhuhr is open across NOW and asr starts two hours later with an end of 0, and evaluate
     * accepts this list as a valid record.
     */
    private static final List<PrayerStatusV3Policy.Entry> ENTRIES = Arrays.asList(
            new PrayerStatusV3Policy.Entry("dhuhr", NOW - HOUR, NOW + HOUR),
            new PrayerStatusV3Policy.Entry("asr", NOW + 2 * HOUR, 0));

    private static PrayerStatusV3Policy.Code evaluate(PrayerStatusV3Policy.Authority authority,
            PrayerStatusV3Policy.Record record, PrayerStatusV3Policy.Trigger trigger, String zone, long now) {
        return PrayerStatusV3Policy.evaluate(authority, record, trigger, zone, now);
    }

    @Test
    public void statusRecordIsShownOnlyForItsActiveProfileZoneAndTime() {
        PrayerStatusV3Policy.Authority active =
                new PrayerStatusV3Policy.Authority(ID, 2, 1, PrayerStatusV3Policy.AuthorityState.ACTIVE);
        PrayerStatusV3Policy.Record record = record(ENTRIES);
        PrayerStatusV3Policy.Trigger trigger = new PrayerStatusV3Policy.Trigger(ID, 2, 5, HASH, "Europe/Paris");
        assertEquals(PrayerStatusV3Policy.Code.ALLOW, evaluate(active, record, trigger, "Europe/Paris", NOW));
        // Evaluating 5,000 ms before the record's start is still allowed, while 5,001 ms gives
        // CLOCK_ROLLBACK below, so that is the exact tolerance.
        assertEquals(PrayerStatusV3Policy.Code.ALLOW, evaluate(active, record, null, "Europe/Paris", NOW - 5_000));

        // Two entries starting at the same instant, asr listed before dhuhr, make the whole record
        // invalid.
        assertEquals(PrayerStatusV3Policy.Code.INVALID_RECORD, evaluate(active, record(Arrays.asList(
                new PrayerStatusV3Policy.Entry("asr", NOW + HOUR, 0),
                new PrayerStatusV3Policy.Entry("dhuhr", NOW + HOUR, 0))), null, "Europe/Paris", NOW));
        // An entry starting 25 hours before NOW is refused even though its window covers NOW.
        assertEquals(PrayerStatusV3Policy.Code.INVALID_RECORD, evaluate(active, record(Collections.singletonList(
                new PrayerStatusV3Policy.Entry("dhuhr", NOW - 25 * HOUR, NOW + HOUR))), null, "Europe/Paris", NOW));
        assertEquals(PrayerStatusV3Policy.Code.INVALID_AUTHORITY, evaluate(
                new PrayerStatusV3Policy.Authority("wp_x", 2, 1, PrayerStatusV3Policy.AuthorityState.ACTIVE),
                record, null, "Europe/Paris", NOW));
        assertEquals(PrayerStatusV3Policy.Code.PROFILE_NOT_ACTIVE, evaluate(
                new PrayerStatusV3Policy.Authority(ID, 2, 1, PrayerStatusV3Policy.AuthorityState.SWITCHING),
                record, null, "Europe/Paris", NOW));
        // An authority at revision 3 outranks the record's revision 2.
        assertEquals(PrayerStatusV3Policy.Code.PROFILE_REVISION_STALE, evaluate(
                new PrayerStatusV3Policy.Authority(ID, 3, 1, PrayerStatusV3Policy.AuthorityState.ACTIVE),
                record, null, "Europe/Paris", NOW));
        assertEquals(PrayerStatusV3Policy.Code.TIME_ZONE_CHANGED, evaluate(active, record, null, "Asia/Tokyo", NOW));
        assertEquals(PrayerStatusV3Policy.Code.CLOCK_ROLLBACK, evaluate(active, record, null, "Europe/Paris", NOW - 5_001));
        // One millisecond past NOW + 24 h is already expired.
        assertEquals(PrayerStatusV3Policy.Code.RECORD_EXPIRED,
                evaluate(active, record, null, "Europe/Paris", NOW + 24 * HOUR + 1));
        // A trigger generation of 4, below the record's 5, is stale.
        assertEquals(PrayerStatusV3Policy.Code.STATUS_GENERATION_STALE, evaluate(active, record,
                new PrayerStatusV3Policy.Trigger(ID, 2, 4, HASH, "Europe/Paris"), "Europe/Paris", NOW));
        assertEquals(PrayerStatusV3Policy.Code.FINGERPRINT_CHANGED, evaluate(active, record,
                new PrayerStatusV3Policy.Trigger(ID, 2, 5, HASH.replace('0', 'f'), "Europe/Paris"), "Europe/Paris", NOW));
        // A generation of 0 gives INVALID_TRIGGER rather than STATUS_GENERATION_STALE, although 0
        // is also below 5.
        assertEquals(PrayerStatusV3Policy.Code.INVALID_TRIGGER, evaluate(active, record,
                new PrayerStatusV3Policy.Trigger(ID, 2, 0, HASH, "Europe/Paris"), "Europe/Paris", NOW));
    }

    @Test
    public void timelinePicksTheOpenWindowOrTheNextStart() {
        // Windows 0 and 1 both contain NOW and index 1, the later start, is chosen; the trailing
        // null is skipped without error, and the target is the chosen window's end.
        PrayerStatusTimeline.Selection open = PrayerStatusTimeline.select(Arrays.asList(
                new PrayerStatusTimeline.Window(0, NOW - 2 * HOUR, NOW + HOUR),
                new PrayerStatusTimeline.Window(1, NOW - HOUR, NOW + HOUR),
                null), NOW);
        assertEquals(1, open.index);
        assertTrue(open.active);
        assertEquals(NOW + HOUR, open.targetMillis);

        // With no open window, index 2 wins because its start at +2 h comes before index 1's at +3
        // h, regardless of list order. The span then starts at NOW - HOUR, the end of the window
        // that closed.
        PrayerStatusTimeline.Selection next = PrayerStatusTimeline.select(Arrays.asList(
                new PrayerStatusTimeline.Window(0, NOW - 2 * HOUR, NOW - HOUR),
                new PrayerStatusTimeline.Window(1, NOW + 3 * HOUR, 0),
                new PrayerStatusTimeline.Window(2, NOW + 2 * HOUR, 0)), NOW);
        assertEquals(2, next.index);
        assertFalse(next.active);
        assertEquals(NOW - HOUR, next.spanStartMillis);
        // A window ending exactly at NOW is not open and nothing follows it, so there is no
        // selection.
        assertNull(PrayerStatusTimeline.select(Collections.singletonList(
                new PrayerStatusTimeline.Window(0, NOW - HOUR, NOW)), NOW));
    }

    @Test
    public void progressColoursByTimeLeftAndRefreshesEveryFiveMinutes() {
        // One hour into a two-hour span gives 500, so value runs on a 0 to 1000 scale.
        StatusProgressPolicy.Progress half = StatusProgressPolicy.compute(NOW, NOW + 2 * HOUR, NOW + HOUR);
        assertEquals(500, half.value);
        assertEquals(StatusProgressPolicy.Level.WARN, half.level);
        assertEquals(StatusProgressPolicy.Level.CALM, StatusProgressPolicy.compute(NOW, NOW + 2 * HOUR, NOW).level);
        // With 18 minutes left of two hours the ring already takes the urgent colour.
        assertEquals(StatusProgressPolicy.COLOR_URGENT,
                StatusProgressPolicy.compute(NOW, NOW + 2 * HOUR, NOW + 2 * HOUR - 18 * 60_000L).color());
        // A 25-hour span gets no progress, and neither does a time equal to the end.
        assertNull(StatusProgressPolicy.compute(NOW, NOW + 25 * HOUR, NOW + HOUR));
        assertNull(StatusProgressPolicy.compute(NOW, NOW + HOUR, NOW + HOUR));

        // A target one minute away is itself the next refresh. A target an hour away refreshes
        // after the fixed interval while active, and at the target when inactive.
        assertEquals(NOW + 60_000L, StatusProgressPolicy.nextRefreshAt(NOW, NOW + 60_000L, true));
        assertEquals(NOW + StatusProgressPolicy.REFRESH_INTERVAL_MILLIS, StatusProgressPolicy.nextRefreshAt(NOW, NOW + HOUR, true));
        assertEquals(NOW + HOUR, StatusProgressPolicy.nextRefreshAt(NOW, NOW + HOUR, false));
    }

    /**
     * Builds the raw map form that normalize reads; a null detail leaves the key out instead of
     * storing null.
     */
    private static Map<String, Object> reminder(String kind, long at, Object detail) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("kind", kind);
        entry.put("atMillis", at);
        if (detail != null) entry.put("detail", detail);
        return entry;
    }

    /**
     * Passes only when normalize throws InvalidException; any accepted batch fails the test.
     */
    private static void assertInvalid(List<Map<String, Object>> batch) {
        try {
            SunnahReminderPolicy.normalize(batch, NOW);
            fail("accepted " + batch);
        } catch (SunnahReminderPolicy.InvalidException expected) {
            // refused
        }
    }

    @Test
    public void sunnahRemindersValidateTheirKindsAndComeDueWithinTheirDay() throws Exception {
        List<SunnahReminderPolicy.Entry> entries = SunnahReminderPolicy.normalize(Arrays.asList(
                reminder("jumuah-eve", NOW + HOUR, null),
                reminder("fast-eve-white", NOW + 2 * HOUR, 13),
                reminder("fast-eve-monthu", NOW + 3 * HOUR, 4.0)), NOW);
        // The detail 4.0 comes back as the integer 4, so whole-number doubles are narrowed.
        assertEquals(4, entries.get(2).detail);
        // Each batch changes one thing from the accepted one: a monthu detail of 2, a fractional
        // white detail, a detail on jumuah-eve, an unknown kind, a time past the horizon, and two
        // times out of order.
        assertInvalid(Arrays.asList(reminder("fast-eve-monthu", NOW + HOUR, 2)));
        assertInvalid(Arrays.asList(reminder("fast-eve-white", NOW + HOUR, 1.5)));
        assertInvalid(Arrays.asList(reminder("jumuah-eve", NOW + HOUR, 1)));
        assertInvalid(Arrays.asList(reminder("eid-eve", NOW + HOUR, null)));
        assertInvalid(Arrays.asList(reminder("jumuah-eve", NOW + SunnahReminderPolicy.MAX_HORIZON_MILLIS + 1, null)));
        assertInvalid(Arrays.asList(reminder("jumuah-eve", NOW + 2 * HOUR, null), reminder("jumuah-eve", NOW + HOUR, null)));

        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Builds 23:50 UTC on NOW's day, ten minutes before midnight.
        Calendar lateEvening = Calendar.getInstance(utc);
        lateEvening.setTimeInMillis(NOW);
        lateEvening.set(Calendar.HOUR_OF_DAY, 23);
        lateEvening.set(Calendar.MINUTE, 50);
        long at = lateEvening.getTimeInMillis();
        assertEquals(at + SunnahReminderPolicy.LATE_CATCH_UP_MILLIS, SunnahReminderPolicy.catchUpDeadline(at, utc));
        SunnahReminderPolicy.Entry late = new SunnahReminderPolicy.Entry(SunnahReminderPolicy.Kind.JUMUAH_EVE, at, 0);
        // The reminder is due 59 seconds before its time but not 61, so it may fire up to a minute
        // early.
        assertEquals(1, SunnahReminderPolicy.due(Collections.singletonList(late), at - 59_000L, utc).size());
        assertTrue(SunnahReminderPolicy.due(Collections.singletonList(late), at - 61_000L, utc).isEmpty());
        // Twenty-one minutes after its time the reminder is no longer pending.
        assertTrue(SunnahReminderPolicy.pending(Collections.singletonList(late), at + 21 * 60_000L, utc).isEmpty());
        // A minute after its time the reminder is overdue but still caught up, so the next trigger
        // is the current instant.
        assertEquals(at + 60_000L, SunnahReminderPolicy.nextTrigger(Collections.singletonList(late), at + 60_000L, utc));
        // An empty stored zone never counts as valid.
        assertFalse(SunnahReminderPolicy.zoneStillValid("", "UTC"));
    }

    @Test
    public void displayPreferencesNormalizeAndStayExact() throws Exception {
        // The language is trimmed and lower-cased, and an unsupported one falls back to "system".
        assertEquals("en", PrayerDisplayPolicy.language(" EN "));
        assertEquals("system", PrayerDisplayPolicy.language("de"));
        // A non-string audience becomes "general", and the string "true" does not count as
        // enabled.
        assertEquals("general", PrayerDisplayPolicy.audience(3));
        assertFalse(PrayerDisplayPolicy.remindersAllowed("true"));
        assertTrue(PrayerDisplayPolicy.showsJumuah("dhuhr", Calendar.FRIDAY, "adult-male"));
        assertFalse(PrayerDisplayPolicy.showsJumuah("dhuhr", Calendar.FRIDAY, "adult-female"));
        // The ring title joins name and time with a middle dot; with the flag set and an empty
        // time only the name remains.
        assertEquals("Dhuhr · 13:05", PrayerDisplayPolicy.ringTitle("Dhuhr", "13:05", false));
        assertEquals("Dhuhr", PrayerDisplayPolicy.ringTitle("Dhuhr", "", true));

        // storedDisplay writes the language already normalised to "ar", so the stored object
        // validates.
        JSONObject stored = new JSONObject().put("alarm_enabled", true).put("status_enabled", true)
                .put("mode", "visual").put("fajr_strong", false)
                .put("display", PrayerDisplayPolicy.storedDisplay(new JSONObject().put("language", "AR")));
        assertTrue(PrayerDisplayPolicy.validStoredPreferences(stored));
        assertEquals("ar", PrayerDisplayPolicy.readStored(stored).language);
        // Writing the raw "AR" back fails validation, so stored values must already be normalised.
        // An unknown top-level key fails too.
        stored.getJSONObject("display").put("language", "AR");
        assertFalse(PrayerDisplayPolicy.validStoredPreferences(stored));
        assertFalse(PrayerDisplayPolicy.validStoredPreferences(stored.put("extra", 1)));
    }

    @Test
    public void remindersArePickedByPrayerAndAudienceWithoutRepeating() {
        // pools and audiences are parallel arrays read by index, and an audience string may hold
        // several space-separated tokens.
        String[] pools = {"general", "fajr", "child", "dhuhr"};
        String[] audiences = {"general adult-male", "adult-female", "child", " adult-male "};
        // Index 0 matches through its "adult-male" token, and index 3 through a token padded with
        // spaces.
        assertEquals(Arrays.asList(0, 3), ReminderPickPolicy.candidates(pools, audiences, "dhuhr", "adult-male"));
        assertEquals(Arrays.asList(2), ReminderPickPolicy.candidates(pools, audiences, "fajr", "child"));
        // An audiences array shorter than pools yields no candidates, and sunrise yields none.
        assertTrue(ReminderPickPolicy.candidates(pools, new String[] {"general"}, "fajr", "general").isEmpty());
        assertTrue(ReminderPickPolicy.candidates(pools, audiences, "sunrise", "general").isEmpty());
        // Audiences match by whole token, so "children" does not match "child".
        assertFalse(ReminderPickPolicy.audienceMatches("children", "child"));

        // The last shown index 3 is avoided when another candidate exists. A sole candidate is
        // returned even if it repeats, and an empty list gives NONE.
        assertEquals(7, ReminderPickPolicy.pick(Arrays.asList(3, 7), 3, new Random(1)));
        assertEquals(3, ReminderPickPolicy.pick(Arrays.asList(3), 3, new Random(1)));
        assertEquals(ReminderPickPolicy.NONE, ReminderPickPolicy.pick(Collections.emptyList(), -1, new Random(1)));
        // The Fajr lead shows only for the fajr prayer.
        assertTrue(ReminderPickPolicy.showsFajrLead("fajr", "general adult-male", "adult-male"));
        assertFalse(ReminderPickPolicy.showsFajrLead("isha", "general adult-male", "adult-male"));
    }
}
