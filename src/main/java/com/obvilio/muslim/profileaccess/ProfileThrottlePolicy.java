package com.obvilio.muslim.profileaccess;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable throttle state for credential proofs.
 *
 * <p>This class is pure data + arithmetic: the caller supplies the three clock
 * readings, so every transition is a replayable pure function. On a boot change
 * or a clock that moved backwards the full penalty is re-armed from the current
 * clocks. The persisted form uses an exact seven-key schema and loader failure
 * is a {@link JSONException}, never an implicit reset.
 */
public final class ProfileThrottlePolicy {

    /** Largest integer exactly representable by an IEEE-754 double. */
    public static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    public static final long DELAY_2_MINUTES_MS = 2L * 60L * 1000L;
    public static final long DELAY_15_MINUTES_MS = 15L * 60L * 1000L;
    public static final long DELAY_5_MINUTES_MS = 5L * 60L * 1000L;
    public static final long DELAY_60_SECONDS_MS = 60L * 1000L;
    public static final long DELAY_30_SECONDS_MS = 30L * 1000L;
    /** Cap for the tenth consecutive failure and every subsequent failure. */
    public static final long MAX_DELAY_MS = 30L * 60L * 1000L;

    private ProfileThrottlePolicy() {
    }

    /**
     * Penalty schedule: free up to 4, 30 s at 5, 60 s at 6, 2 min at 7,
     * 5 min at 8, 15 min at 9, 30 min from 10.
     *
     * @param failureCount post-failure count; must be within the safe integer range
     */
    public static long delayForFailureCount(long failureCount) {
        requireSafe("failure_count", failureCount);
        if (failureCount <= 4) {
            return 0L;
        }
        if (failureCount == 5) {
            return DELAY_30_SECONDS_MS;
        }
        if (failureCount == 6) {
            return DELAY_60_SECONDS_MS;
        }
        if (failureCount == 7) {
            return DELAY_2_MINUTES_MS;
        }
        if (failureCount == 8) {
            return DELAY_5_MINUTES_MS;
        }
        if (failureCount == 9) {
            return DELAY_15_MINUTES_MS;
        }
        return MAX_DELAY_MS;
    }

    /**
     * Validates a persisted state. Exactly the seven schema keys: unknown, missing,
     * wrong-typed, or inconsistent fields — including a {@code not_before} that does
     * not equal the anchor sum for {@code (last, penalty)} — are rejected with a
     * {@link JSONException}. Loading applies no implicit reset.
     */
    static State canonicalState(JSONObject object) throws JSONException {
        if (object == null) {
            throw invalid("throttle object required");
        }
        requireExactKeys(object, "failure_count", "penalty_ms", "boot_count",
                "last_wall_ms", "last_elapsed_ms",
                "not_before_wall_ms", "not_before_elapsed_ms");
        long failureCount = requireSafeInteger(object.get("failure_count"), "failure_count");
        long penaltyMs = requireSafeInteger(object.get("penalty_ms"), "penalty_ms");
        long bootCount = requireSafeInteger(object.get("boot_count"), "boot_count");
        long lastWall = requireSafeInteger(object.get("last_wall_ms"), "last_wall_ms");
        long lastElapsed = requireSafeInteger(object.get("last_elapsed_ms"), "last_elapsed_ms");
        long notBeforeWall = requireSafeInteger(object.get("not_before_wall_ms"), "not_before_wall_ms");
        long notBeforeElapsed =
                requireSafeInteger(object.get("not_before_elapsed_ms"), "not_before_elapsed_ms");
        // The penalty must match the schedule: for example, count 7 must carry 120000, so a
        // lowered persisted penalty is rejected.
        if (penaltyMs != delayForFailureCount(failureCount)) {
            throw invalid("penalty does not match failure count");
        }
        // A delay-free state, with a count of 4 or less, must carry zero deadlines.
        if (penaltyMs == 0L) {
            if (notBeforeWall != 0L || notBeforeElapsed != 0L) {
                throw invalid("delay-free state cannot carry deadlines");
            }
        } else {
            // Fail closed: the deadlines must be exactly the anchor sum, so an
            // internally inconsistent persisted state can never weaken the throttle.
            if (notBeforeWall != saturatingAdd(lastWall, penaltyMs)
                    || notBeforeElapsed != saturatingAdd(lastElapsed, penaltyMs)) {
                throw invalid("throttled state requires fail-closed deadlines");
            }
        }
        return new State(failureCount, penaltyMs, bootCount, lastWall, lastElapsed,
                notBeforeWall, notBeforeElapsed);
    }

    /** Delay-free state anchored to the given clock readings. */
    static State reset(long bootCount, long wallMs, long elapsedMs) {
        requireClockInputs(bootCount, wallMs, elapsedMs);
        return new State(0L, 0L, bootCount, wallMs, elapsedMs, 0L, 0L);
    }

    /**
     * Decide, from the persisted state plus the current clock readings, whether an
     * attempt may be tried. A zero-delay state is always allowed. If the boot count
     * changed or either clock moved backwards, the full penalty is re-armed from the
     * current clocks; otherwise the later of the two remaining delays applies.
     */
    static Evaluation evaluate(State state, long bootCount, long wallMs, long elapsedMs) {
        if (state == null) {
            throw new IllegalArgumentException("state");
        }
        requireClockInputs(bootCount, wallMs, elapsedMs);
        // A zero penalty is allowed even after a reboot or clock regression, because there is
        // nothing to re-arm.
        if (state.penaltyMs == 0L) {
            return Evaluation.allowed(state);
        }
        boolean bootChanged = bootCount != state.bootCount;
        boolean wallRegressed = wallMs < state.lastWallMs;
        boolean elapsedRegressed = elapsedMs < state.lastElapsedMs;
        // Re-arming reports the whole penalty as remaining and returns the state with new anchors
        // in the evaluation; the stored state stays unchanged.
        if (bootChanged || wallRegressed || elapsedRegressed) {
            // The clocks cannot be compared with the old anchors: start the
            // full penalty again from the current clocks.
            State carried = arm(state.failureCount, state.penaltyMs,
                    bootCount, wallMs, elapsedMs);
            return Evaluation.throttled(carried, state.penaltyMs, true);
        }
        // Both clocks must have cleared the delay: with penalty 60000, wall advanced 50000 and
        // elapsed advanced 20000, the remaining time is 40000.
        long remaining = Math.max(
                remainingFromAnchor(state.penaltyMs, state.lastWallMs, wallMs),
                remainingFromAnchor(state.penaltyMs, state.lastElapsedMs, elapsedMs));
        if (remaining == 0L) {
            return Evaluation.allowed(state);
        }
        return Evaluation.throttled(state, remaining, false);
    }

    /**
     * Account for one failed attempt. A failure is never recorded while
     * attempts are throttled.
     */
    static State recordFailure(State state, long bootCount, long wallMs, long elapsedMs) {
        if (state == null) {
            throw new IllegalArgumentException("state");
        }
        // A re-armed evaluation is never allowed, so a failure right after a reboot or clock
        // regression throws.
        Evaluation current = evaluate(state, bootCount, wallMs, elapsedMs);
        if (!current.isAllowed()) {
            throw new IllegalStateException("credential attempts are throttled");
        }
        // The count saturates at the safe maximum so it stays within the range that requireSafe
        // and the loader accept.
        long failureCount = state.failureCount == MAX_SAFE_INTEGER
                ? MAX_SAFE_INTEGER
                : state.failureCount + 1L;
        long penaltyMs = delayForFailureCount(failureCount);
        if (penaltyMs == 0L) {
            // Failures 1 to 4 move the anchors to the current clocks and carry no deadlines.
            return new State(failureCount, 0L, bootCount, wallMs, elapsedMs, 0L, 0L);
        }
        return arm(failureCount, penaltyMs, bootCount, wallMs, elapsedMs);
    }

    private static State arm(long failureCount, long penaltyMs,
            long bootCount, long wallMs, long elapsedMs) {
        return new State(failureCount, penaltyMs, bootCount, wallMs, elapsedMs,
                saturatingAdd(wallMs, penaltyMs),
                saturatingAdd(elapsedMs, penaltyMs));
    }

    private static void requireClockInputs(long bootCount, long wallMs, long elapsedMs) {
        requireSafe("boot_count", bootCount);
        requireSafe("wall clock", wallMs);
        requireSafe("elapsed clock", elapsedMs);
    }

    private static void requireSafe(String name, long value) {
        if (value < 0 || value > MAX_SAFE_INTEGER) {
            throw new IllegalArgumentException(name);
        }
    }

    private static long requireSafeInteger(Object value, String name) throws JSONException {
        // Only Integer or Long values pass; a Double such as 5.0 or a numeric string is rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw invalid(name + " must be an integer");
        }
        long number = ((Number) value).longValue();
        if (number < 0 || number > MAX_SAFE_INTEGER) {
            throw invalid(name + " is outside the safe range");
        }
        return number;
    }

    private static long remainingFromAnchor(long delayMs, long anchor, long now) {
        // evaluate() only calls this when neither clock regressed, so elapsed is never negative
        // here.
        long elapsed = now - anchor;
        if (elapsed >= delayMs) {
            return 0L;
        }
        return delayMs - elapsed;
    }

    private static long saturatingAdd(long left, long right) {
        // The right operand is never negative here. The sum is capped at the safe maximum instead
        // of overflowing, and canonicalState() recomputes the same capped value.
        if (left > MAX_SAFE_INTEGER - right) {
            return MAX_SAFE_INTEGER;
        }
        return left + right;
    }

    private static void requireExactKeys(JSONObject object, String... keys) throws JSONException {
        // The size check rejects extra keys early; the loop then catches a wrong key name when the
        // count is right.
        if (object.length() != keys.length) {
            throw invalid("unexpected throttle schema");
        }
        Set<String> expected = new HashSet<>(Arrays.asList(keys));
        Iterator<String> actual = object.keys();
        while (actual.hasNext()) {
            if (!expected.remove(actual.next())) {
                throw invalid("unexpected throttle schema");
            }
        }
        if (!expected.isEmpty()) {
            throw invalid("unexpected throttle schema");
        }
    }

    private static JSONException invalid(String message) {
        return new JSONException(message);
    }

    /** Persisted throttle record (exactly seven keys). */
    static final class State {
        private final long failureCount;
        private final long penaltyMs;
        private final long bootCount;
        private final long lastWallMs;
        private final long lastElapsedMs;
        private final long notBeforeWallMs;
        private final long notBeforeElapsedMs;

        private State(long failureCount, long penaltyMs, long bootCount,
                long lastWallMs, long lastElapsedMs,
                long notBeforeWallMs, long notBeforeElapsedMs) {
            this.failureCount = failureCount;
            this.penaltyMs = penaltyMs;
            this.bootCount = bootCount;
            this.lastWallMs = lastWallMs;
            this.lastElapsedMs = lastElapsedMs;
            this.notBeforeWallMs = notBeforeWallMs;
            this.notBeforeElapsedMs = notBeforeElapsedMs;
        }

        long getFailureCount() {
            return failureCount;
        }

        long getPenaltyMs() {
            return penaltyMs;
        }

        long getBootCount() {
            return bootCount;
        }

        long getLastWallMs() {
            return lastWallMs;
        }

        long getLastElapsedMs() {
            return lastElapsedMs;
        }

        long getNotBeforeWallMs() {
            return notBeforeWallMs;
        }

        long getNotBeforeElapsedMs() {
            return notBeforeElapsedMs;
        }

        /**
         * Writes exactly the seven keys that canonicalState() requires; every State built here
         * satisfies its penalty and deadline checks, so it reloads unchanged.
         */
        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("failure_count", failureCount);
            object.put("penalty_ms", penaltyMs);
            object.put("boot_count", bootCount);
            object.put("last_wall_ms", lastWallMs);
            object.put("last_elapsed_ms", lastElapsedMs);
            object.put("not_before_wall_ms", notBeforeWallMs);
            object.put("not_before_elapsed_ms", notBeforeElapsedMs);
            return object;
        }
    }

    /** Outcome of evaluating a state against current clocks. */
    static final class Evaluation {
        private final boolean allowed;
        /**
         * Set only when a boot change or clock regression restarted the penalty.
         */
        private final boolean rearmed;
        private final long remainingMs;
        private final State state;

        private Evaluation(boolean allowed, boolean rearmed, long remainingMs, State state) {
            this.allowed = allowed;
            this.rearmed = rearmed;
            this.remainingMs = remainingMs;
            this.state = state;
        }

        private static Evaluation allowed(State state) {
            return new Evaluation(true, false, 0L, state);
        }

        private static Evaluation throttled(State state, long remainingMs, boolean rearmed) {
            return new Evaluation(false, rearmed, remainingMs, state);
        }

        boolean isAllowed() {
            return allowed;
        }

        boolean isRearmed() {
            return rearmed;
        }

        long getRemainingMs() {
            return remainingMs;
        }

        State getState() {
            return state;
        }
    }
}
