/*
 * evaluate runs a fixed sequence of checks and returns the code of the first that fails. The
 * record's shape is checked first, then the authority's shape, then that the profile is active and
 * matches the record by id and revision, then zone, clock rollback and expiry. Only after all of
 * these does it look at an optional trigger, which must itself be well formed and equal the record
 * field by field. Authority, Entry, Record and Trigger are plain holders built by the coordinator,
 * and all validation lives in the private helpers.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Pure fail-closed authorization for a V3 status timeline.  A record, the
 * active profile authority, and an optional refresh trigger must all agree
 * on profile, revision, generation, fingerprint and time zone.
 */
final class PrayerStatusV3Policy {

    /**
     * A stored record's format_version must equal this value exactly.
     */
    static final int FORMAT_VERSION = 1;
    static final int PROTOCOL_VERSION = 3;
    /**
     * Also used by the coordinator to reject oversized arrays before anything is stored.
     */
    static final int MAX_ENTRIES = 200;
    /**
     * Longest allowed gap between a record's created and valid-until times: 46 days, which is
     * 3,974,400,000 ms.
     */
    static final long MAX_VALIDITY_MILLIS = 46L * 24L * 60L * 60L * 1000L;
    /**
     * Caps both an entry's window length and how far an entry may start before the record's
     * creation time.
     */
    static final long MAX_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Tolerance for a clock that is slightly behind the record's creation time before it counts as
     * a rollback.
     */
    static final long CLOCK_SKEW_MILLIS = 5_000L;

    /**
     * Inclusive bounds used by validEpoch for every stored timestamp.
     */
    private static final long MIN_EPOCH = 946_684_800_000L;
    private static final long MAX_EPOCH = 4_102_444_800_000L;
    /**
     * matches() requires the whole string to fit: "wp_" followed by exactly 32 lowercase hex
     * characters.
     */
    private static final Pattern PROFILE =
            Pattern.compile("wp_[a-f0-9]{32}");
    /**
     * Exactly 64 lowercase hex characters; uppercase is rejected.
     */
    private static final Pattern HASH =
            Pattern.compile("[a-f0-9]{64}");

    /**
     * ALLOW is the only success value; the coordinator passes other values on by name().
     */
    enum Code {
        ALLOW,
        INVALID_RECORD,
        INVALID_AUTHORITY,
        PROFILE_NOT_ACTIVE,
        PROFILE_MISMATCH,
        PROFILE_REVISION_STALE,
        STATUS_GENERATION_STALE,
        FINGERPRINT_CHANGED,
        TIME_ZONE_CHANGED,
        CLOCK_ROLLBACK,
        RECORD_EXPIRED,
        INVALID_TRIGGER
    }

    /**
     * Only ACTIVE records pass validRecord; PREPARED and REVOKED are always rejected.
     */
    enum State { PREPARED, ACTIVE, REVOKED }

    enum AuthorityState { ACTIVE, SWITCHING, REVOKED }

    private PrayerStatusV3Policy() {
    }

    static final class Authority {
        final String profileId;
        final long profileRevision;
        final int activeCount;
        final AuthorityState state;

        Authority(
                String profileId,
                long profileRevision,
                int activeCount,
                AuthorityState state) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.activeCount = activeCount;
            this.state = state;
        }
    }

    static final class Entry {
        final String prayerKey;
        final long atEpochMillis;
        final long endEpochMillis;

        Entry(String prayerKey, long atEpochMillis, long endEpochMillis) {
            this.prayerKey = prayerKey;
            this.atEpochMillis = atEpochMillis;
            this.endEpochMillis = endEpochMillis;
        }
    }

    static final class Record {
        final int formatVersion;
        final String profileId;
        final long profileRevision;
        final long statusGeneration;
        final State state;
        final List<Entry> entries;
        final String fingerprint;
        final String zoneId;
        final long createdAtEpochMillis;
        final long validUntilEpochMillis;

        Record(
                int formatVersion,
                String profileId,
                long profileRevision,
                long statusGeneration,
                State state,
                List<Entry> entries,
                String fingerprint,
                String zoneId,
                long createdAtEpochMillis,
                long validUntilEpochMillis) {
            this.formatVersion = formatVersion;
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.statusGeneration = statusGeneration;
            this.state = state;
            // A null list stays null so validRecord can reject it; otherwise callers get a
            // read-only view.
            this.entries = entries == null ? null
                    : Collections.unmodifiableList(entries);
            this.fingerprint = fingerprint;
            this.zoneId = zoneId;
            this.createdAtEpochMillis = createdAtEpochMillis;
            this.validUntilEpochMillis = validUntilEpochMillis;
        }
    }

    static final class Trigger {
        final String profileId;
        final long profileRevision;
        final long statusGeneration;
        final String fingerprint;
        final String zoneId;

        Trigger(
                String profileId,
                long profileRevision,
                long statusGeneration,
                String fingerprint,
                String zoneId) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.statusGeneration = statusGeneration;
            this.fingerprint = fingerprint;
            this.zoneId = zoneId;
        }
    }

    static Code evaluate(
            Authority authority,
            Record record,
            Trigger trigger,
            String currentZoneId,
            long nowMillis) {
        if (!validRecord(record)) {
            return Code.INVALID_RECORD;
        }
        if (!validAuthority(authority)) {
            return Code.INVALID_AUTHORITY;
        }
        // A valid authority may still have zero or several active profiles, or be switching; all
        // these cases share one code.
        if (authority.activeCount != 1
                || authority.state != AuthorityState.ACTIVE) {
            return Code.PROFILE_NOT_ACTIVE;
        }
        if (!authority.profileId.equals(record.profileId)) {
            return Code.PROFILE_MISMATCH;
        }
        if (authority.profileRevision != record.profileRevision) {
            return Code.PROFILE_REVISION_STALE;
        }
        if (!record.zoneId.equals(currentZoneId)) {
            return Code.TIME_ZONE_CHANGED;
        }
        // Example: with created at 1,000,000, a now of 995,000 is still allowed and 994,999
        // returns CLOCK_ROLLBACK.
        if (nowMillis < record.createdAtEpochMillis - CLOCK_SKEW_MILLIS) {
            return Code.CLOCK_ROLLBACK;
        }
        // A now exactly equal to validUntil is still allowed.
        if (nowMillis > record.validUntilEpochMillis) {
            return Code.RECORD_EXPIRED;
        }
        if (trigger == null) {
            return Code.ALLOW;
        }
        if (!validTrigger(trigger)) {
            return Code.INVALID_TRIGGER;
        }
        // The record has already matched the authority, so a trigger matching the record also
        // matches the live profile.
        if (!record.profileId.equals(trigger.profileId)) {
            return Code.PROFILE_MISMATCH;
        }
        if (record.profileRevision != trigger.profileRevision) {
            return Code.PROFILE_REVISION_STALE;
        }
        if (record.statusGeneration != trigger.statusGeneration) {
            return Code.STATUS_GENERATION_STALE;
        }
        if (!record.fingerprint.equals(trigger.fingerprint)) {
            return Code.FINGERPRINT_CHANGED;
        }
        if (!record.zoneId.equals(trigger.zoneId)) {
            return Code.TIME_ZONE_CHANGED;
        }
        return Code.ALLOW;
    }

    /**
     * activeCount only needs to be non-negative here; a count other than 1 is reported separately
     * as PROFILE_NOT_ACTIVE.
     */
    private static boolean validAuthority(Authority authority) {
        return authority != null
                && authority.profileId != null
                && PROFILE.matcher(authority.profileId).matches()
                && authority.profileRevision > 0L
                && authority.activeCount >= 0
                && authority.state != null;
    }

    private static boolean validRecord(Record record) {
        if (record == null
                || record.formatVersion != FORMAT_VERSION
                || record.state != State.ACTIVE
                || record.profileId == null
                || !PROFILE.matcher(record.profileId).matches()
                || record.profileRevision <= 0L
                || record.statusGeneration <= 0L
                || record.fingerprint == null
                || !HASH.matcher(record.fingerprint).matches()
                || record.zoneId == null
                || record.zoneId.isEmpty()
                || record.zoneId.length() > 128
                || !validEpoch(record.createdAtEpochMillis)
                || !validEpoch(record.validUntilEpochMillis)
                || record.createdAtEpochMillis
                >= record.validUntilEpochMillis
                || record.validUntilEpochMillis
                - record.createdAtEpochMillis > MAX_VALIDITY_MILLIS
                || record.entries == null
                || record.entries.isEmpty()
                || record.entries.size() > MAX_ENTRIES) {
            return false;
        }
        // at times must strictly increase, so duplicate or out-of-order entries reject the whole
        // record.
        long previousAt = Long.MIN_VALUE;
        for (Entry entry : record.entries) {
            if (entry == null
                    || !validPrayerKey(entry.prayerKey)
                    || entry.atEpochMillis <= previousAt
                    || !validEpoch(entry.atEpochMillis)
                    || entry.atEpochMillis > record.validUntilEpochMillis) {
                return false;
            }
            // An end of 0 marks an entry with no window; such an entry must not lie before the
            // record's creation time.
            if (entry.endEpochMillis == 0L) {
                if (entry.atEpochMillis < record.createdAtEpochMillis) {
                    return false;
                }
            } else if (!validEpoch(entry.endEpochMillis)
                    || entry.endEpochMillis <= entry.atEpochMillis
                    || entry.endEpochMillis
                    > entry.atEpochMillis + MAX_WINDOW_MILLIS
                    || entry.endEpochMillis > record.validUntilEpochMillis
                    || (entry.atEpochMillis < record.createdAtEpochMillis
                    && (entry.atEpochMillis
                    < record.createdAtEpochMillis - MAX_WINDOW_MILLIS
                    || entry.endEpochMillis
                    <= record.createdAtEpochMillis))) {
                return false;
            }
            previousAt = entry.atEpochMillis;
        }
        return true;
    }

    /**
     * Mirrors the record's own format checks so that a malformed trigger yields INVALID_TRIGGER
     * instead of a misleading mismatch code.
     */
    private static boolean validTrigger(Trigger trigger) {
        return trigger.profileId != null
                && PROFILE.matcher(trigger.profileId).matches()
                && trigger.profileRevision > 0L
                && trigger.statusGeneration > 0L
                && trigger.fingerprint != null
                && HASH.matcher(trigger.fingerprint).matches()
                && trigger.zoneId != null
                && !trigger.zoneId.isEmpty()
                && trigger.zoneId.length() <= 128;
    }

    /**
     * Exactly these five lowercase keys are accepted; any other spelling or case fails the record.
     */
    private static boolean validPrayerKey(String key) {
        return "fajr".equals(key)
                || "dhuhr".equals(key)
                || "asr".equals(key)
                || "maghrib".equals(key)
                || "isha".equals(key);
    }

    private static boolean validEpoch(long value) {
        return value >= MIN_EPOCH && value <= MAX_EPOCH;
    }
}
