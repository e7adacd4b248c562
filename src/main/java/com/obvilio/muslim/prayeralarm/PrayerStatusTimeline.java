/*
 * Picks the status window to show at a given moment: the one containing now, or else the next to
 * start. select returns a Selection with the window's index, whether it is active, the time to
 * count toward and the span start.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.List;

final class PrayerStatusTimeline {
    private PrayerStatusTimeline() {}

    static final class Window {
        final int index;
        final long atMillis;
        final long endMillis;

        Window(int index, long atMillis, long endMillis) {
            this.index = index;
            this.atMillis = atMillis;
            this.endMillis = endMillis;
        }
    }

    static final class Selection {
        final int index;
        final boolean active;
        final long targetMillis;
        final long spanStartMillis;

        Selection(int index, boolean active, long targetMillis) {
            this(index, active, targetMillis, 0L);
        }

        Selection(int index, boolean active, long targetMillis, long spanStartMillis) {
            this.index = index;
            this.active = active;
            this.targetMillis = targetMillis;
            this.spanStartMillis = spanStartMillis;
        }
    }

    static Selection select(List<Window> windows, long nowMillis) {
        if (windows == null) return null;
        Window active = null;
        Window future = null;
        // Latest positive start or end not after now, or zero if none; used as a future
        // selection's span start.
        long latestBoundaryMillis = 0L;
        for (Window window : windows) {
            if (window == null) continue;
            if (window.atMillis > 0L && window.atMillis <= nowMillis) {
                latestBoundaryMillis = Math.max(latestBoundaryMillis, window.atMillis);
            }
            if (window.endMillis > 0L && window.endMillis <= nowMillis) {
                latestBoundaryMillis = Math.max(latestBoundaryMillis, window.endMillis);
            }
            // Active means start ≤ now < end, so a zero end is never active; equal future starts
            // keep the first.
            if (window.atMillis <= nowMillis && window.endMillis > nowMillis) {
                // On overlap the latest-starting window wins; ties keep the first one.
                if (active == null || window.atMillis > active.atMillis) active = window;
            } else if (window.atMillis > nowMillis && (future == null || window.atMillis < future.atMillis)) {
                future = window;
            }
        }
        if (active != null) {
            return new Selection(active.index, true, active.endMillis, active.atMillis);
        }
        // e.g. windows 9:00–10:00 and 11:00–12:00 at 10:30 give the second, with target 11:00 and
        // span start 10:00.
        return future == null ? null
                : new Selection(future.index, false, future.atMillis, latestBoundaryMillis);
    }
}
