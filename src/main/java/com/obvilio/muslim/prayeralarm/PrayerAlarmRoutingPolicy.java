/*
 * Decides whether an opaque V3 trigger still matches stored alarm state, returning ALLOW or the
 * code of the first failing check. Context is a snapshot of local state and Trigger holds the
 * values the alarm carried. evaluate first checks both for shape: patterns, positive counters and
 * times, non-empty zone. Any null or malformed input becomes INVALID_INPUT instead of an
 * exception. The checks then run in a fixed order: single active profile, profile state, identity,
 * revision, queue generation, known event, fingerprint, zone, clock rollback and timing window. A
 * trigger failing several checks reports only the earliest.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Fail-closed routing decisions for opaque V3 prayer-alarm triggers. */
public final class PrayerAlarmRoutingPolicy {
    /**
     * Profile IDs are "wp_" plus 32 lowercase hex digits, event tokens 32 lowercase hex digits and
     * fingerprints 64 lowercase hex digits; uppercase hex fails all three.
     */
    private static final Pattern PROFILE = Pattern.compile("wp_[a-f0-9]{32}");
    private static final Pattern EVENT = Pattern.compile("[a-f0-9]{32}");
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    /** Allowed distance of the trigger from its expected time: never early,
     * at most ten minutes late. */
    static final long MAX_EARLY_MILLIS = 0L;
    /**
     * Accepted window is expected to expected plus 600000 ms, both ends inclusive: with expected
     * 1000000, now 1600000 is allowed, 1600001 is too late and 999999 is too early.
     */
    static final long MAX_LATE_MILLIS = 10L * 60_000L;

    private PrayerAlarmRoutingPolicy() {}

    /**
     * Only ACTIVE passes evaluation; any other state returns PROFILE_NOT_ACTIVE.
     */
    public enum ProfileState { ACTIVE, SWITCHING, REVOKED }

    public enum Code {
        ALLOW, INVALID_INPUT, ACTIVE_PROFILE_AMBIGUOUS, PROFILE_NOT_ACTIVE,
        PROFILE_MISMATCH, PROFILE_REVISION_STALE, QUEUE_GENERATION_STALE,
        EVENT_UNKNOWN, FINGERPRINT_CHANGED, TIME_ZONE_CHANGED, CLOCK_ROLLBACK,
        TRIGGER_TOO_EARLY, TRIGGER_TOO_LATE
    }

    /**
     * Snapshot of local state at trigger time; the event tokens are copied into an unmodifiable
     * set, so later changes to the caller's set do not affect evaluation.
     */
    public static final class Context {
        final String activeProfileId;
        final long profileRevision;
        final long queueGeneration;
        final ProfileState profileState;
        final int activeProfileCount;
        final Set<String> knownEventTokens;
        final String calculationFingerprint;
        final String zoneId;
        final long nowEpochMillis;
        final long lastTrustedWallClockEpochMillis;

        public Context(String activeProfileId, long profileRevision, long queueGeneration,
                ProfileState profileState, int activeProfileCount, Set<String> knownEventTokens,
                String calculationFingerprint, String zoneId, long nowEpochMillis,
                long lastTrustedWallClockEpochMillis) {
            this.activeProfileId = activeProfileId;
            this.profileRevision = profileRevision;
            this.queueGeneration = queueGeneration;
            this.profileState = profileState;
            this.activeProfileCount = activeProfileCount;
            // A null token set stays null here and makes the context invalid.
            this.knownEventTokens = knownEventTokens == null ? null : Collections
                    .unmodifiableSet(new HashSet<>(knownEventTokens));
            this.calculationFingerprint = calculationFingerprint;
            this.zoneId = zoneId;
            this.nowEpochMillis = nowEpochMillis;
            this.lastTrustedWallClockEpochMillis = lastTrustedWallClockEpochMillis;
        }
    }

    /**
     * Values read from the trigger; each is compared against the matching Context field.
     */
    public static final class Trigger {
        final String profileId;
        final long profileRevision;
        final long queueGeneration;
        final String eventToken;
        final long expectedAtEpochMillis;
        final String calculationFingerprint;
        final String zoneId;

        public Trigger(String profileId, long profileRevision, long queueGeneration,
                String eventToken, long expectedAtEpochMillis,
                String calculationFingerprint, String zoneId) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.queueGeneration = queueGeneration;
            this.eventToken = eventToken;
            this.expectedAtEpochMillis = expectedAtEpochMillis;
            this.calculationFingerprint = calculationFingerprint;
            this.zoneId = zoneId;
        }
    }

    public static Code evaluate(Context context, Trigger trigger) {
        if (!validContext(context) || !validTrigger(trigger)) return Code.INVALID_INPUT;
        // validContext admits a count of 0, so both zero and two or more active profiles end here
        // as ambiguous.
        if (context.activeProfileCount != 1) return Code.ACTIVE_PROFILE_AMBIGUOUS;
        if (context.profileState != ProfileState.ACTIVE) return Code.PROFILE_NOT_ACTIVE;
        if (!context.activeProfileId.equals(trigger.profileId)) return Code.PROFILE_MISMATCH;
        if (context.profileRevision != trigger.profileRevision) return Code.PROFILE_REVISION_STALE;
        if (context.queueGeneration != trigger.queueGeneration) {
            return Code.QUEUE_GENERATION_STALE;
        }
        if (!context.knownEventTokens.contains(trigger.eventToken)) return Code.EVENT_UNKNOWN;
        if (!context.calculationFingerprint.equals(trigger.calculationFingerprint)) {
            return Code.FINGERPRINT_CHANGED;
        }
        if (!context.zoneId.equals(trigger.zoneId)) return Code.TIME_ZONE_CHANGED;
        // Rollback is checked before the window, so a clock set back behind the last trusted time
        // reports CLOCK_ROLLBACK instead of TRIGGER_TOO_EARLY.
        if (context.nowEpochMillis < context.lastTrustedWallClockEpochMillis) {
            return Code.CLOCK_ROLLBACK;
        }
        // With MAX_EARLY_MILLIS at 0, now must be at or after the expected time.
        if (context.nowEpochMillis < trigger.expectedAtEpochMillis - MAX_EARLY_MILLIS) {
            return Code.TRIGGER_TOO_EARLY;
        }
        if (context.nowEpochMillis > trigger.expectedAtEpochMillis + MAX_LATE_MILLIS) {
            return Code.TRIGGER_TOO_LATE;
        }
        return Code.ALLOW;
    }

    /**
     * The zone ID is only required to be non-empty; it is compared as a plain string, not parsed.
     */
    private static boolean validContext(Context context) {
        return context != null && context.activeProfileId != null
                && PROFILE.matcher(context.activeProfileId).matches()
                && context.profileRevision > 0 && context.queueGeneration > 0
                && context.profileState != null && context.activeProfileCount >= 0
                && validEventSet(context.knownEventTokens)
                && context.calculationFingerprint != null
                && SHA256.matcher(context.calculationFingerprint).matches()
                && context.zoneId != null && !context.zoneId.isEmpty()
                && context.nowEpochMillis > 0 && context.lastTrustedWallClockEpochMillis > 0;
    }

    private static boolean validTrigger(Trigger trigger) {
        return trigger != null && trigger.profileId != null
                && PROFILE.matcher(trigger.profileId).matches()
                && trigger.profileRevision > 0 && trigger.queueGeneration > 0
                && trigger.eventToken != null && EVENT.matcher(trigger.eventToken).matches()
                && trigger.expectedAtEpochMillis > 0 && trigger.calculationFingerprint != null
                && SHA256.matcher(trigger.calculationFingerprint).matches()
                && trigger.zoneId != null && !trigger.zoneId.isEmpty();
    }

    /**
     * An empty set passes, after which every trigger fails with EVENT_UNKNOWN.
     */
    private static boolean validEventSet(Set<String> tokens) {
        if (tokens == null) return false;
        for (String token : tokens) {
            if (token == null || !EVENT.matcher(token).matches()) return false;
        }
        return true;
    }
}
