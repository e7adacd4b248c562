/*
 * Checks the pure rules of the cover-screen widget with a fixed clock: which slots survive
 * sanitising, how current and next slots are chosen, when a snapshot is stale, when the widget
 * should refresh, how legacy snapshots become slots, and which layout a width picks. No Android
 * runtime is needed, because every call takes the current time and the snapshot time as arguments.
 */
package com.obvilio.muslim.coverscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules that the cover-screen widget rests on. */
public class CoverScreenRulesTest {

    /**
     * A fixed clock, so that every slot time below is an exact offset from it.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final long HOUR = CoverScreenSlotSelector.HOUR_MS;

    private static CoverScreenSlotSelector.Slot slot(String name, long at, long end) {
        return new CoverScreenSlotSelector.Slot(name, at, end);
    }

    @Test
    public void timelinesKeepOnlyShowableWindowsInOrder() {
        // Of seven slots only three survive. Dhuhr, still open, comes first. Asr comes second with
        // its name trimmed and its end, which lies before its start, cleared to 0. The third slot
        // also has no end. Output is in start order, not input order.
        List<CoverScreenSlotSelector.Slot> clean = CoverScreenSlotSelector.sanitize(Arrays.asList(
                slot("  Asr  ", NOW + 3 * HOUR, NOW + 2 * HOUR),
                slot("Dhuhr", NOW - HOUR, NOW + HOUR),
                slot("Fajr", NOW - 5 * HOUR, NOW - 4 * HOUR),
                slot("", NOW + HOUR, 0),
                slot("Isha", NOW + 8 * 24 * HOUR, 0),
                slot("Duplicate", NOW + 3 * HOUR, 0),
                slot("Maghrib", NOW + 5 * HOUR, NOW + 30 * HOUR)), NOW);
        assertEquals(3, clean.size());
        assertEquals("Dhuhr", clean.get(0).name);
        assertEquals("Asr", clean.get(1).name);
        assertEquals(0, clean.get(1).endMs);
        assertEquals(0, clean.get(2).endMs);
        // A 60-character name is cut to exactly MAX_NAME_LENGTH.
        assertEquals(CoverScreenSlotSelector.MAX_NAME_LENGTH,
                CoverScreenSlotSelector.sanitizeName("x".repeat(60)).length());
    }

    @Test
    public void selectionAndRefreshFollowTheClockZoneAndAge() {
        List<CoverScreenSlotSelector.Slot> slots = Arrays.asList(
                slot("Dhuhr", NOW - HOUR, NOW + HOUR), slot("Asr", NOW + 3 * HOUR, NOW + 5 * HOUR));
        // With both zones equal, Dhuhr, open at NOW, is current and Asr is next. The third
        // argument acts as the snapshot time, as the staleness checks below show.
        CoverScreenSlotSelector.Selection selection =
                CoverScreenSlotSelector.select(slots, NOW, NOW - 1, "Europe/Paris", "Europe/Paris");
        assertEquals("Dhuhr", selection.current.name);
        assertEquals("Asr", selection.next.name);
        // At exactly Dhuhr's start it already counts as current, so a slot's start is inclusive.
        assertEquals("Dhuhr", CoverScreenSlotSelector.select(slots, NOW - HOUR, NOW - HOUR - 1).current.name);
        // Different zones empty the selection, but an unparsable first zone does not.
        assertTrue(CoverScreenSlotSelector.select(slots, NOW, NOW - 1, "Europe/Paris", "Asia/Tokyo").isEmpty());
        assertFalse(CoverScreenSlotSelector.select(slots, NOW, NOW - 1, "not a zone!", "Asia/Tokyo").isEmpty());
        // A snapshot exactly MAX_SNAPSHOT_AGE_MS old is still fresh; one millisecond older is
        // stale, and a zero snapshot time is always stale.
        long weekAgo = NOW - CoverScreenSlotSelector.MAX_SNAPSHOT_AGE_MS;
        assertFalse(CoverScreenSlotSelector.isStale(weekAgo, NOW));
        assertTrue(CoverScreenSlotSelector.isStale(weekAgo - 1, NOW));
        assertTrue(CoverScreenSlotSelector.isStale(0, NOW));

        // Refresh falls just after Dhuhr ends at NOW + HOUR, padded by BOUNDARY_SLACK_MS.
        assertEquals(NOW + HOUR + CoverScreenSlotSelector.BOUNDARY_SLACK_MS,
                CoverScreenSlotSelector.refreshAt(slots, NOW, NOW - 1));
        // A snapshot taken at weekAgo + 1 turns stale at NOW + 1, before Dhuhr's end, so that
        // moment is the next boundary.
        assertEquals(weekAgo + 1 + CoverScreenSlotSelector.MAX_SNAPSHOT_AGE_MS,
                CoverScreenSlotSelector.nextBoundary(slots, NOW, weekAgo + 1));
        // A stale snapshot, or zones that differ, give NO_BOUNDARY, so no refresh is scheduled.
        assertEquals(CoverScreenSlotSelector.NO_BOUNDARY, CoverScreenSlotSelector.refreshAt(slots, NOW, 0));
        assertEquals(CoverScreenSlotSelector.NO_BOUNDARY,
                CoverScreenSlotSelector.refreshAt(slots, NOW, NOW - 1, "Europe/Paris", "Asia/Tokyo"));
    }

    @Test
    public void legacySnapshotsAndWidgetSizes() {
        // The legacy form yields two slots, the first starting at now. When the fourth argument
        // already lies in the past, only one slot remains, and two hours on the selection has no
        // next slot.
        List<CoverScreenSlotSelector.Slot> legacy =
                CoverScreenSlotSelector.fromLegacy("Asr", NOW + HOUR, "Dhuhr", NOW + 30 * 60_000L, NOW);
        assertEquals(2, legacy.size());
        assertEquals(NOW, legacy.get(0).atMs);
        assertEquals(1, CoverScreenSlotSelector.fromLegacy("Asr", NOW + HOUR, "Dhuhr", NOW - 1, NOW).size());
        assertNull(CoverScreenSlotSelector.select(legacy, NOW + 2 * HOUR, NOW).next);

        // Width 150 picks the compact layout; 180 does not, and neither does a zero width.
        assertTrue(CoverScreenWidgetSizePolicy.useCompactLayout(150));
        assertFalse(CoverScreenWidgetSizePolicy.useCompactLayout(180));
        assertFalse(CoverScreenWidgetSizePolicy.useCompactLayout(0));
        // The end-time label replaces the name when the first flag is true and the second false,
        // but not when both are false.
        assertTrue(CoverScreenWidgetSizePolicy.endTimeLabelReplacesName(true, false));
        assertFalse(CoverScreenWidgetSizePolicy.endTimeLabelReplacesName(false, false));
    }
}
