package com.obvilio.muslim.coverscreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure timeline logic for the cover-screen widget.
 *
 * <p>Deliberately Android-free (only {@code java.util}) so the selection can be
 * exercised on a plain JVM.</p>
 *
 * <p><b>Boundary contract.</b> The timeline is half-open: the prayer that owns
 * <i>now</i> is the one whose slot starts at or before now and whose end is still
 * in the future. At the exact instant a slot ends the next prayer takes over, so
 * a refresh scheduled at the earliest upcoming boundary &plus; a small
 * {@link #BOUNDARY_SLACK_MS} always re-evaluates against fresh data.</p>
 */
final class CoverScreenSlotSelector {

    /** Cached timelines older than this are treated as expired, not live. */
    static final long MAX_SNAPSHOT_AGE_MS = 7L * 86_400_000L;

    /** Only prayers inside this horizon are worth showing as "next". */
    static final long HORIZON_MS = 7L * 86_400_000L;

    /**
     * Delay past the computed boundary before re-reading. Must be large enough
     * that {@code System.currentTimeMillis()} unambiguously belongs to the new
     * slot: half-open windows make a millisecond-exact previous owner lose.
     */
    static final long BOUNDARY_SLACK_MS = 1_000L;

    /** Longest accepted zone id. */
    static final int MAX_ZONE_LENGTH = 64;

    /** Prayer names are cut to this many characters. */
    static final int MAX_NAME_LENGTH = 48;

    /** Windows longer than this are treated as having no known end. */
    static final long MAX_WINDOW_MS = 24L * CoverScreenSlotSelector.HOUR_MS;

    static final long HOUR_MS = 3_600_000L;

    /** Defensive cap against a runaway/hostile WebView payload. */
    static final int MAX_SLOTS = 40;

    /**
     * Sentinel meaning no alarm is needed; callers cancel rather than schedule.
     */
    static final long NO_BOUNDARY = -1L;

    private CoverScreenSlotSelector() {
    }

    /** One prayer window on the timeline (all times epoch-millis). */
    static final class Slot {
        final String name;
        final long atMs;
        /** Exclusive end of the prayer window; 0 when unknown. */
        final long endMs;

        Slot(String name, long atMs, long endMs) {
            this.name = name;
            this.atMs = atMs;
            this.endMs = endMs;
        }
    }

    /** What the widget should render at a given instant. */
    static final class Selection {
        final Slot next;
        final Slot current;

        Selection(Slot next, Slot current) {
            this.next = next;
            this.current = current;
        }

        boolean isEmpty() {
            return next == null && current == null;
        }
    }

    /**
     * Drop entries the widget must never display: empty names, non-positive
     * timestamps, and windows entirely in the past or further out than the
     * horizon. Result is sorted by {@code atMs} and duplicate starts collapsed
     * (first one wins). Never returns null.
     */
    static List<Slot> sanitize(List<Slot> raw, long nowMs) {
        List<Slot> kept = new ArrayList<>();
        if (raw == null) return kept;
        for (Slot s : raw) {
            if (s == null) continue;
            String name = sanitizeName(s.name);
            if (name.isEmpty()) continue;
            if (s.atMs <= 0L) continue;
            long end = s.endMs;
            // An end not after the start, or more than 24 h after it, becomes 0 (unknown). A slot
            // at 05:00 ending 04:30, or one ending 30 h later, both lose their end.
            if (end != 0L && (end <= s.atMs || end - s.atMs > MAX_WINDOW_MS)) {
                end = 0L;
            }
            boolean future = s.atMs > nowMs && s.atMs <= nowMs + HORIZON_MS;
            // A slot with an unknown end is never in progress, so it survives only while its start
            // is still ahead.
            boolean inProgress = s.atMs <= nowMs && end > nowMs;
            if (!future && !inProgress) continue;
            kept.add(new Slot(name, s.atMs, end));
        }
        // Collections.sort is stable, so among equal starts the earlier input entry stays first
        // and wins the dedup below.
        Collections.sort(kept, (a, b) -> Long.compare(a.atMs, b.atMs));
        List<Slot> deduped = new ArrayList<>();
        for (Slot s : kept) {
            if (!deduped.isEmpty()
                    && deduped.get(deduped.size() - 1).atMs == s.atMs) {
                continue;
            }
            deduped.add(s);
            // The cap counts distinct starts: at most 40 survive.
            if (deduped.size() >= MAX_SLOTS) break;
        }
        return deduped;
    }

    /** Trims a widget label and cuts it to {@link #MAX_NAME_LENGTH}. */
    static String sanitizeName(String raw) {
        if (raw == null) return "";
        String name = raw.trim();
        return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
    }

    /**
     * Accepts only slash-separated segments of letters, digits, '_', '+' and '-', up to 64
     * characters. Anything else becomes "", which zoneMatches treats as matching every zone.
     */
    static String sanitizeZone(String raw) {
        if (raw == null) return "";
        String zone = raw.trim();
        if (zone.isEmpty() || zone.length() > MAX_ZONE_LENGTH
                || !zone.matches("[A-Za-z0-9_+\\-]+(/[A-Za-z0-9_+\\-]+)*")) {
            return "";
        }
        return zone;
    }

    /** A snapshot without a stored zone matches any current zone. */
    static boolean zoneMatches(String stored, String current) {
        String zone = sanitizeZone(stored);
        // The stored id is sanitised; the current one is compared exactly as given.
        return zone.isEmpty() || zone.equals(current);
    }

    /**
     * Zone-checked entry point used by the widget; a mismatch renders nothing.
     */
    static Selection select(List<Slot> raw, long nowMs, long updatedMs, String storedZone, String currentZone) {
        if (!zoneMatches(storedZone, currentZone)) return new Selection(null, null);
        return select(raw, nowMs, updatedMs);
    }

    /**
     * A zone mismatch means no refresh alarm until the next save or update.
     */
    static long refreshAt(List<Slot> raw, long nowMs, long updatedMs, String storedZone, String currentZone) {
        if (!zoneMatches(storedZone, currentZone)) return NO_BOUNDARY;
        return refreshAt(raw, nowMs, updatedMs);
    }

    /**
     * Pick the next prayer and the in-progress window at {@code nowMs}.
     * Returns {@link Selection#isEmpty()} when nothing plausible is schedulable
     * (empty/stale timeline), so callers never render a fabricated prayer.
     */
    static Selection select(List<Slot> raw, long nowMs, long updatedMs) {
        if (isStale(updatedMs, nowMs)) return new Selection(null, null);
        Slot next = null;
        Slot current = null;
        if (raw == null) return new Selection(null, null);
        for (Slot s : raw) {
            if (s == null) continue;
            // Half-open: a slot starting exactly at nowMs counts as current, not next. The input
            // does not need to be sorted.
            if (s.atMs > nowMs) {
                if (next == null || s.atMs < next.atMs) next = s;
            } else if (s.endMs > nowMs) {
                // When windows overlap, the one that started latest is current.
                if (current == null || s.atMs > current.atMs) current = s;
            }
        }
        return new Selection(next, current);
    }

    /**
     * The next instant at which the selection changes: earliest of any slot
     * start or end strictly after {@code nowMs}, capped at the horizon boundary
     * so a stale snapshot is observed and retired. {@link #NO_BOUNDARY} for an
     * empty or stale timeline.
     */
    static long nextBoundary(List<Slot> raw, long nowMs, long updatedMs) {
        if (isStale(updatedMs, nowMs) || raw == null || raw.isEmpty()) return NO_BOUNDARY;
        long boundary = Long.MAX_VALUE;
        for (Slot s : raw) {
            if (s == null) continue;
            if (s.atMs > nowMs) boundary = Math.min(boundary, s.atMs);
            if (s.endMs > nowMs) boundary = Math.min(boundary, s.endMs);
        }
        if (boundary == Long.MAX_VALUE) return NO_BOUNDARY;
        // Wake so the widget re-renders (and clears itself) when the horizon expires.
        long horizonEnd = updatedMs + MAX_SNAPSHOT_AGE_MS;
        // The snapshot ages out at updatedMs + 7 days. refreshAt adds 1 s to that, so isStale then
        // sees 7 days + 1 s and the widget clears.
        if (horizonEnd > nowMs) boundary = Math.min(boundary, horizonEnd);
        return boundary;
    }

    /** {@link #nextBoundary} plus slack, i.e. the safe refresh instant. */
    static long refreshAt(List<Slot> raw, long nowMs, long updatedMs) {
        long boundary = nextBoundary(raw, nowMs, updatedMs);
        return boundary == NO_BOUNDARY ? NO_BOUNDARY : boundary + BOUNDARY_SLACK_MS;
    }

    /**
     * Adapt a legacy two-field snapshot (the next prayer plus the window that
     * was running at update time, ending at {@code windowEndMs}) into a timeline.
     */
    static List<Slot> fromLegacy(String nextName, long nextAtMs, String remainName,
                                 long windowEndMs, long updatedMs) {
        List<Slot> out = new ArrayList<>(2);
        String remain = sanitizeName(remainName);
        // The running window's real start is unknown, so it starts at the update time. It is
        // dropped if it had already ended when saved.
        if (!remain.isEmpty() && windowEndMs > 0L && updatedMs > 0L
                && updatedMs < windowEndMs) {
            out.add(new Slot(remain, updatedMs, windowEndMs));
        }
        String next = sanitizeName(nextName);
        if (!next.isEmpty() && nextAtMs > 0L) {
            // Without an end, the legacy next prayer can never become current; it drops out once
            // its start passes.
            out.add(new Slot(next, nextAtMs, 0L));
        }
        return out;
    }

    /**
     * An updatedMs of 0 means never written. A snapshot exactly 7 days old still counts as fresh,
     * because the comparison is strictly greater.
     */
    static boolean isStale(long updatedMs, long nowMs) {
        return updatedMs <= 0L || nowMs - updatedMs > MAX_SNAPSHOT_AGE_MS;
    }
}
