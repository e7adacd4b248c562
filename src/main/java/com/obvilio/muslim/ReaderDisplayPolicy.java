package com.obvilio.muslim;

import java.util.Objects;

/** Pure display-session transitions; identical transactions are no-ops. */
final class ReaderDisplayPolicy {
    enum State { STANDARD, IMMERSIVE }
    enum Event { ENABLE, DISABLE, DESTROY }
    /**
     * Outcome of one poll of the orientation request.  WAIT means keep
     * polling; every other value is terminal.  Both NOT_APPLIED variants
     * report a false {@code applied} value; they differ in
     * {@code requestKept}, which tells whether the request was withdrawn.
     */
    enum OrientationStep { APPLIED, WAIT, NOT_APPLIED_WITHDRAWN, NOT_APPLIED_KEPT }

    /**
     * The current state is ignored. ENABLE gives IMMERSIVE, and DISABLE or DESTROY give STANDARD,
     * so a repeated event is a no-op. Null arguments throw NullPointerException.
     */
    static State transition(State current, Event event) {
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(event, "event");
        return event == Event.ENABLE ? State.IMMERSIVE : State.STANDARD;
    }

    static boolean needsSystemBarRestoration(State state) {
        return Objects.requireNonNull(state, "state") == State.IMMERSIVE;
    }

    /**
     * A landscape request not yet reflected in the configuration keeps
     * waiting.  Devices that may ignore the request give up after
     * {@link #ORIENTATION_MAX_WAIT_MS} and withdraw it; other devices give up
     * after {@link #ORIENTATION_MAX_WAIT_HONOURED_MS} and keep it.
     * Non-landscape requests count as applied immediately.
     */
    static OrientationStep orientationStep(
        boolean wantsLandscape,
        boolean currentlyLandscape,
        long elapsedMs,
        boolean ignoreEligible
    ) {
        // An unlocked request, or a device already in landscape, counts as applied whatever the
        // elapsed time.
        if (!wantsLandscape || currentlyLandscape) return OrientationStep.APPLIED;
        if (ignoreEligible) {
            // At a 100 ms poll interval this gives about six polls (0 to 500 ms). The 500 ms bound
            // itself is terminal.
            return elapsedMs >= ORIENTATION_MAX_WAIT_MS
                ? OrientationStep.NOT_APPLIED_WITHDRAWN
                : OrientationStep.WAIT;
        }
        // Here there are about 21 polls up to 2000 ms. The request stays in force, so a later
        // rotation still takes effect.
        return elapsedMs >= ORIENTATION_MAX_WAIT_HONOURED_MS
            ? OrientationStep.NOT_APPLIED_KEPT
            : OrientationStep.WAIT;
    }

    /**
     * True when this device may silently ignore an app-requested landscape
     * orientation: SDK 36 or later on sw&gt;=600dp devices.
     */
    static boolean orientationRequestMayBeIgnored(int buildSdkInt, int smallestWidthDp) {
        // Both bounds are inclusive. SDK 36 at 599dp, or SDK 35 at 600dp, returns false.
        return buildSdkInt >= ORIENTATION_IGNORED_FROM_SDK
            && smallestWidthDp >= ORIENTATION_IGNORED_FROM_SMALLEST_WIDTH_DP;
    }

    /** First SDK version where ignoring app orientation requests is active. */
    static final int ORIENTATION_IGNORED_FROM_SDK = 36;
    /** Android's large-screen threshold for ignoring orientation requests. */
    static final int ORIENTATION_IGNORED_FROM_SMALLEST_WIDTH_DP = 600;
    /** Wait budget on devices that may ignore the request. */
    static final long ORIENTATION_MAX_WAIT_MS = 500;
    /** Wait budget on devices expected to honour the request. */
    static final long ORIENTATION_MAX_WAIT_HONOURED_MS = 2_000;
    /** Polling interval while waiting for the orientation change. */
    static final long ORIENTATION_POLL_MS = 100;

    private ReaderDisplayPolicy() {
    }
}
