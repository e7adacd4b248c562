package com.obvilio.muslim.prayeralarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Policy for the Sunnah reminder batch: validation, pending/due selection
 * and the next alarm trigger.
 */
final class SunnahReminderPolicy {

    static final long DELIVERY_WINDOW_MILLIS = 600000L;
    /**
     * LATE_CATCH_UP_MILLIS is twenty minutes: the minimum lateness still delivered even when the
     * next local day starts sooner.
     */
    static final long LATE_CATCH_UP_MILLIS = 1200000L;
    static final int MAX_ENTRIES = 24;
    /**
     * MAX_HORIZON_MILLIS is nine days (777,600,000 ms) ahead of now. A later entry rejects the
     * whole batch.
     */
    static final long MAX_HORIZON_MILLIS = 777600000L;

    /** No pending entry. */
    static final long NO_TRIGGER = -1L;

    /**
     * The three reminder kinds. {@code jumuah-eve} carries no detail.
     */
    enum Kind {
        JUMUAH_EVE("jumuah-eve"),
        FAST_EVE_WHITE("fast-eve-white"),
        FAST_EVE_MONTHU("fast-eve-monthu");

        final String wire;

        Kind(String wire) {
            this.wire = wire;
        }

        static Kind parse(Object value) {
            if (!(value instanceof String)) return null;
            for (Kind kind : values()) {
                if (kind.wire.equals(value)) return kind;
            }
            return null;
        }
    }

    static final class Entry {
        final Kind kind;
        final long atMillis;
        final int detail;

        Entry(Kind kind, long atMillis, int detail) {
            this.kind = kind;
            this.atMillis = atMillis;
            this.detail = detail;
        }
    }

    static final class InvalidException extends Exception {
        InvalidException(String message) {
            super(message);
        }
    }

    private SunnahReminderPolicy() {}

    /**
     * Validates the raw batch and fails closed. Entries must be strictly
     * ascending, in the future and within the horizon.
     */
    static List<Entry> normalize(List<Map<String, Object>> raw, long now) throws InvalidException {
        if (raw == null) throw new InvalidException("SUNNAH_REMINDERS_MISSING");
        if (raw.size() > MAX_ENTRIES) {
            throw new InvalidException("SUNNAH_REMINDERS_TOO_MANY");
        }
        final List<Entry> entries = new ArrayList<>(raw.size());
        // Long.MIN_VALUE lets the first entry pass the ascending check.
        long previousAt = Long.MIN_VALUE;
        for (Map<String, Object> item : raw) {
            if (item == null || !item.containsKey("kind") || !item.containsKey("atMillis")) {
                throw new InvalidException("SUNNAH_REMINDER_SHAPE");
            }
            final boolean hasDetail = item.containsKey("detail");
            // An exact key count means any extra, unknown key rejects the entry.
            if (item.size() != (hasDetail ? 3 : 2)) {
                throw new InvalidException("SUNNAH_REMINDER_SHAPE");
            }
            final Kind kind = Kind.parse(item.get("kind"));
            final Object rawAt = item.get("atMillis");
            // A missing detail reads as 0, which only jumuah-eve accepts.
            final Object rawDetail = hasDetail ? item.get("detail") : 0;
            if (kind == null || !(rawAt instanceof Number) || !(rawDetail instanceof Number)) {
                throw new InvalidException("SUNNAH_REMINDER_INVALID");
            }
            final long atMillis = ((Number) rawAt).longValue();
            // detail goes through double so a fractional value like 1.5 fails the comparison
            // instead of being truncated.
            final double detailNumber = ((Number) rawDetail).doubleValue();
            final int detail = (int) detailNumber;
            if (detail != detailNumber
                    || ((Number) rawAt).doubleValue() != atMillis
                    || !validDetail(kind, detail)
                    || atMillis <= now
                    || atMillis > now + MAX_HORIZON_MILLIS
                    || atMillis <= previousAt) {
                throw new InvalidException("SUNNAH_REMINDER_INVALID");
            }
            entries.add(new Entry(kind, atMillis, detail));
            previousAt = atMillis;
        }
        return Collections.unmodifiableList(entries);
    }

    static boolean validDetail(Kind kind, int detail) {
        if (kind == Kind.FAST_EVE_WHITE) return detail >= 1 && detail <= 30;
        if (kind == Kind.FAST_EVE_MONTHU) return detail == 1 || detail == 4;
        return detail == 0;
    }

    /**
     * Notifications are usable and not suppressed.
     */
    static boolean postable(int sdkInt, boolean enabled, boolean grantedPost, boolean suppressed) {
        return NotificationAccessPolicy.usable(sdkInt, enabled, grantedPost) && !suppressed;
    }

    /**
     * The start of the next local day after the scheduled moment, but never
     * earlier than LATE_CATCH_UP_MILLIS after it.
     */
    static long catchUpDeadline(long scheduledAt, TimeZone zone) {
        // A null zone means the device default zone.
        final Calendar calendar = Calendar.getInstance(zone == null ? TimeZone.getDefault() : zone);
        calendar.setTimeInMillis(scheduledAt);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        // Example: an entry at 23:50 local would reach midnight after only 10 minutes, so the
        // deadline becomes 00:10. An entry at 09:00 keeps the next midnight.
        return Math.max(calendar.getTimeInMillis(), scheduledAt + LATE_CATCH_UP_MILLIS);
    }

    /** Whether the entry is still before its catch-up deadline. */
    static boolean pending(Entry entry, long now, TimeZone zone) {
        return entry != null && now < catchUpDeadline(entry.atMillis, zone);
    }

    /** Every entry still pending at {@code now}. */
    static List<Entry> pending(List<Entry> entries, long now, TimeZone zone) {
        final List<Entry> kept = new ArrayList<>();
        if (entries != null) {
            for (Entry entry : entries) {
                if (pending(entry, now, zone)) kept.add(entry);
            }
        }
        return kept;
    }

    /**
     * The entries to deliver NOW: scheduled within a one-minute grace of {@code
     * now} AND still pending (catch-up). Earliest first.
     */
    static List<Entry> due(List<Entry> entries, long now, TimeZone zone) {
        final List<Entry> ready = new ArrayList<>();
        if (entries == null) return ready;
        for (Entry entry : entries) {
            if (entry != null
                    && entry.atMillis <= now + 60_000L
                    && pending(entry, now, zone)) {
                ready.add(entry);
            }
        }
        // Sorted here so delivery order does not depend on the input order.
        Collections.sort(ready, (a, b) -> Long.compare(a.atMillis, b.atMillis));
        return ready;
    }

    /**
     * When the alarm should next fire: the earliest entry that is still
     * PENDING, clamped to {@code now} so an overdue-but-pending entry
     * fires immediately instead of being skipped.
     */
    static long nextTrigger(List<Entry> entries, long now, TimeZone zone) {
        if (entries == null) return NO_TRIGGER;
        long earliest = NO_TRIGGER;
        for (Entry entry : entries) {
            // Entries past their catch-up deadline are skipped even when they are the earliest.
            if (!pending(entry, now, zone)) continue;
            final long at = Math.max(entry.atMillis, now);
            if (earliest == NO_TRIGGER || at < earliest) earliest = at;
        }
        return earliest;
    }

    /**
     * Whether the stored zone matches the current one. Blank never matches.
     */
    static boolean zoneStillValid(String storedZoneId, String currentZoneId) {
        // A null current zone also fails the match, because equals returns false.
        return storedZoneId != null && !storedZoneId.isEmpty() && storedZoneId.equals(currentZoneId);
    }
}
