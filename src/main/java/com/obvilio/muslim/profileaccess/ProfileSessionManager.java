/*
 * Keeps one process-wide profile session as an immutable Snapshot, replacing it rather than
 * mutating it whenever the session opens, is touched or locks. Most entry points first read the
 * monotonic clock through observeClock, which rejects negative or backwards readings, and then
 * call evaluate. evaluate locks an open session whose idle deadline has passed or whose background
 * period has reached 30 s. Any clock fault becomes a CLOCK_INVALID lock. Each newly opened or
 * locked snapshot gets a fresh epoch from nextEpoch, which is how isCurrent tells a holder's
 * original snapshot apart from a later one for the same profile. backgroundStartedElapsed is state
 * shared across calls: onBackground sets it, and opening, locking or returning to the foreground
 * clears it.
 */
package com.obvilio.muslim.profileaccess;

import android.os.SystemClock;

import com.obvilio.muslim.profileaccess.ProfileAccessPolicy.AccessState;
import com.obvilio.muslim.profileaccess.ProfileAccessPolicy.Error;
import com.obvilio.muslim.profileaccess.ProfileAccessPolicy.LockReason;
import com.obvilio.muslim.profileaccess.ProfileAccessPolicy.PolicyException;
import com.obvilio.muslim.profileaccess.ProfileAccessPolicy.SessionState;

/**
 * Single authority for the current profile session of the process.
 *
 * <p>Only the credential-free legacy path is served here; every other route
 * fails closed.
 *
 * <p>THREAD SAFETY: every public method is {@code synchronized} on the single
 * manager instance. Monotonic time comes from {@link Clock}
 * (production: {@code SystemClock.elapsedRealtime()}), never wall-clock, and
 * the manager never trusts a clock that moved backwards.
 */
public final class ProfileSessionManager {

    /** Time source abstraction; production uses SystemClock.elapsedRealtime(). */
    public interface Clock {
        /**
         * Readings must be non-negative and non-decreasing across calls; observeClock turns any
         * other value into CLOCK_INVALID.
         */
        long elapsedRealtime();
    }

    /**
     * Immutable view of the current session.
     * Produced only by {@link ProfileSessionManager}.
     */
    public static final class Snapshot {
        private final SessionState state;
        private final AccessState accessState;
        private final LockReason lockReason;
        private final String profileId;
        private final long profileRevision;
        private final long credentialEpoch;
        private final boolean authenticated;
        /**
         * A touched copy keeps this epoch, but any lock or reopen replaces it, and isCurrent
         * compares it.
         */
        private final long sessionEpoch;
        private final long createdElapsed;
        private final long lastInteractionElapsed;
        /**
         * Set to last interaction plus idleTimeoutMs; evaluate locks once the clock reaches it.
         */
        private final long expiresElapsed;
        private final long idleTimeoutMs;

        private Snapshot(
                SessionState state,
                AccessState accessState,
                LockReason lockReason,
                String profileId,
                long profileRevision,
                long credentialEpoch,
                boolean authenticated,
                long sessionEpoch,
                long createdElapsed,
                long lastInteractionElapsed,
                long expiresElapsed,
                long idleTimeoutMs) {
            this.state = state;
            this.accessState = accessState;
            this.lockReason = lockReason;
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.credentialEpoch = credentialEpoch;
            this.authenticated = authenticated;
            this.sessionEpoch = sessionEpoch;
            this.createdElapsed = createdElapsed;
            this.lastInteractionElapsed = lastInteractionElapsed;
            this.expiresElapsed = expiresElapsed;
            this.idleTimeoutMs = idleTimeoutMs;
        }

        /**
         * A locked snapshot has no profile binding and zeroed times, so isOpen is false for it;
         * only the epoch and the reason distinguish one lock from another.
         */
        private static Snapshot locked(long sessionEpoch, LockReason lockReason) {
            return new Snapshot(SessionState.LOCKED, null, lockReason, null,
                    0L, 0L, false, sessionEpoch, 0L, 0L, 0L, 0L);
        }

        /**
         * Legacy sessions always have credentialEpoch 0 and authenticated false, and created and
         * last interaction both start at now.
         */
        private static Snapshot legacy(String profileId, long profileRevision,
                long sessionEpoch, long now, long expiresElapsed,
                long idleTimeoutMs) {
            return new Snapshot(SessionState.LEGACY_OPEN, AccessState.LEGACY_OPEN,
                    null, profileId, profileRevision, 0L, false, sessionEpoch,
                    now, now, expiresElapsed, idleTimeoutMs);
        }

        /**
         * Changes only the interaction time and the deadline, and keeps sessionEpoch so that
         * holders of the earlier snapshot still pass isCurrent.
         */
        private Snapshot withInteraction(long now, long expiresElapsed) {
            return new Snapshot(state, accessState, lockReason, profileId,
                    profileRevision, credentialEpoch, authenticated, sessionEpoch,
                    createdElapsed, now, expiresElapsed, idleTimeoutMs);
        }

        public SessionState getState() { return state; }
        public AccessState getAccessState() { return accessState; }
        public LockReason getLockReason() { return lockReason; }
        public String getProfileId() { return profileId; }
        public long getProfileRevision() { return profileRevision; }
        public long getCredentialEpoch() { return credentialEpoch; }
        public boolean isAuthenticated() { return authenticated; }
        public long getSessionEpoch() { return sessionEpoch; }
        public long getCreatedElapsed() { return createdElapsed; }
        public long getLastInteractionElapsed() { return lastInteractionElapsed; }
        public long getExpiresElapsed() { return expiresElapsed; }
        public long getIdleTimeoutMs() { return idleTimeoutMs; }
    }

    /**
     * Built at class load with the real monotonic clock.
     */
    private static final ProfileSessionManager INSTANCE =
            new ProfileSessionManager(SystemClock::elapsedRealtime);

    public static ProfileSessionManager getInstance() {
        return INSTANCE;
    }

    private final Clock clock;
    /**
     * The last epoch handed out; the initial locked snapshot uses 0, so the first nextEpoch
     * returns 1.
     */
    private long sessionEpoch = 0L;
    /**
     * Long.MIN_VALUE means no reading yet, so the first reading only has to be non-negative.
     */
    private long lastObservedElapsed = Long.MIN_VALUE;
    /**
     * -1 means not in the background; otherwise it holds the reading at which onBackground first
     * saw an open session.
     */
    private long backgroundStartedElapsed = -1L;
    /**
     * The process starts locked; lock() refuses INITIAL as an explicit reason.
     */
    private Snapshot current = Snapshot.locked(0L, LockReason.INITIAL);

    // The clock is injectable; tests pass a fake.
    ProfileSessionManager(Clock clock) {
        // A null clock is rejected here instead of failing later on first use.
        if (clock == null) {
            throw new IllegalArgumentException("clock");
        }
        this.clock = clock;
    }

    // -- open / introspection ---------------------------------------------

    /**
     * Open a credential-free legacy session with a five-minute idle timeout.
     */
    public synchronized Snapshot openLegacy(String profileId, long profileRevision)
            throws PolicyException {
        // 300000 ms is the five-minute idle timeout.
        return openCredentialFree(AccessState.LEGACY_OPEN, profileId,
                profileRevision, 300000L);
    }

    /** Opens a credential-free session, reusing an identical open one. */
    public synchronized Snapshot openCredentialFree(AccessState state, String profileId,
            long profileRevision, long idleTimeoutMs) throws PolicyException {
        // The clock is read before the arguments are checked, so a clock fault locks the session
        // even when the call is invalid.
        long now;
        try { now = observeClock(); } catch (PolicyException exception) {
            // A clock fault locks the session before the error is reported.
            publishLocked(LockReason.CLOCK_INVALID);
            throw exception;
        }
        // Binding and state failures throw before evaluate runs, leaving the current session as it
        // was.
        if (!ProfileAccessPolicy.validBinding(profileId, profileRevision)) {
            throw new PolicyException(Error.ACCESS_DENIED);
        }
        if (!ProfileAccessPolicy.isCredentialFreeOpenAllowed(state)) {
            throw new PolicyException(Error.CREDENTIAL_BACKEND_REQUIRED);
        }
        // The value returned here, not the argument, is what gets compared and stored.
        long timeout = ProfileAccessPolicy.requireIdleTimeout(idleTimeoutMs);
        // Expiry is applied first, so an idle-expired session is locked and replaced rather than
        // handed back.
        evaluate(now);
        Snapshot existing = current;
        // An identical request returns the same snapshot unchanged: same epoch, and no refresh of
        // last interaction or expiry.
        if (isOpen(existing)
                && existing.profileId.equals(profileId)
                && existing.profileRevision == profileRevision
                && existing.idleTimeoutMs == timeout) {
            return existing;
        }
        // A different binding first publishes an AUTHORITY_CHANGED lock, which uses up an epoch.
        // For example, open at epoch 1, then open another profile: lock at 2, new session at 3.
        if (isOpen(existing)) {
            publishLocked(LockReason.AUTHORITY_CHANGED);
        }
        long expires;
        // If now plus timeout overflows, the session is locked with CLOCK_INVALID and nothing
        // opens.
        try { expires = safeAdd(now, timeout); } catch (PolicyException exception) {
            publishLocked(LockReason.CLOCK_INVALID);
            throw exception;
        }
        Snapshot opened = Snapshot.legacy(
                profileId, profileRevision, nextEpoch(), now, expires, timeout);
        this.current = opened;
        // A freshly opened session starts in the foreground.
        this.backgroundStartedElapsed = -1L;
        return opened;
    }

    /** Returns the current snapshot after applying expiry; expired sessions become LOCKED. */
    public synchronized Snapshot snapshot() {
        // Never throws; a clock fault is reported as a locked snapshot instead.
        try {
            evaluate(observeClock());
        } catch (PolicyException exception) {
            publishLocked(LockReason.CLOCK_INVALID);
        }
        return current;
    }

    // -- liveness ----------------------------------------------------------

    public synchronized boolean touch(String profileId, long profileRevision) {
        // Only an open session bound to the same profile and revision is extended. An open session
        // with a different binding is locked, and false means no extension happened.
        long now;
        try {
            now = observeClock();
            evaluate(now);
        } catch (PolicyException exception) {
            publishLocked(LockReason.CLOCK_INVALID);
            return false;
        }
        Snapshot existing = current;
        if (isOpen(existing)
                && existing.profileId.equals(profileId)
                && existing.profileRevision == profileRevision) {
            // Uses the saturating add, so an overflow gives a Long.MAX_VALUE deadline instead of
            // an exception.
            current = existing.withInteraction(
                    now, safeAddUnchecked(now, existing.idleTimeoutMs));
            return true;
        }
        if (isOpen(existing)) {
            publishLocked(LockReason.AUTHORITY_CHANGED);
        }
        return false;
    }

    // -- lifecycle ---------------------------------------------------------

    public synchronized Snapshot onBackground() {
        try {
            long now = observeClock();
            evaluate(now);
            // Only the first call while open records the start, so repeated background events do
            // not push the 30 s window later.
            if (isOpen(current) && backgroundStartedElapsed < 0L) {
                backgroundStartedElapsed = now;
            }
        } catch (PolicyException exception) {
            // Any clock fault locks the session.
            publishLocked(LockReason.CLOCK_INVALID);
        }
        return current;
    }

    public synchronized Snapshot onForeground() {
        try {
            long now = observeClock();
            evaluate(now);
            // On either branch backgroundStartedElapsed ends at -1: publishLocked clears it, or
            // the else does.
            if (isOpen(current)
                    && backgroundStartedElapsed >= 0L
                    && now - backgroundStartedElapsed >= 30000L) {
                publishLocked(LockReason.BACKGROUND_EXPIRED);
            } else {
                backgroundStartedElapsed = -1L;
            }
        } catch (PolicyException exception) {
            publishLocked(LockReason.CLOCK_INVALID);
        }
        return current;
    }

    public synchronized Snapshot onScreenOff() {
        // Locks at once without reading the clock.
        return publishLocked(LockReason.SCREEN_OFF);
    }

    /** Explicit lock; never consults the clock. */
    public synchronized Snapshot lock(LockReason reason) {
        // A null or INITIAL reason throws and leaves the session unchanged.
        if (reason == null || reason == LockReason.INITIAL) {
            throw new IllegalArgumentException("explicit lock reason");
        }
        return publishLocked(reason);
    }

    // -- drop-time owner check --------------------------------------------

    /**
     * A side-effect owner proves still-current by passing back its ORIGINAL
     * snapshot: epoch, credential epoch, access state, auth flag and both
     * public ids must still be current. A null, relabeled, stale, or
     * cross-epoch snapshot fails closed.
     */
    public synchronized boolean isCurrent(
            Snapshot snapshot, String profileId, long profileRevision) {
        // Goes through snapshot(), so expiry or a clock fault can lock the session before the
        // comparison is made.
        Snapshot now = snapshot();
        // For example, an owner holding epoch 3 still passes after touches, because touches keep
        // epoch 3. After a lock (epoch 4) and a reopen of the same profile (epoch 5), it fails.
        return snapshot != null
                && isOpen(now)
                && isOpen(snapshot)
                && snapshot.sessionEpoch == now.sessionEpoch
                && snapshot.credentialEpoch == now.credentialEpoch
                // The access state and authenticated flag are part of the
                // owner proof.
                && snapshot.accessState == now.accessState
                && snapshot.authenticated == now.authenticated
                && snapshot.profileId.equals(profileId)
                && snapshot.profileRevision == profileRevision
                && now.profileId.equals(profileId)
                && now.profileRevision == profileRevision;
    }

    // -- internals ---------------------------------------------------------

    private void evaluate(long now) {
        // Locked sessions are left alone, so their reason and epoch stay stable.
        Snapshot existing = current;
        if (!isOpen(existing)) {
            return;
        }
        // Checked before the idle deadline, so when both hold the reason is BACKGROUND_EXPIRED.
        // For example, background at 10000 and now 40000 gives 30000, which locks.
        if (backgroundStartedElapsed >= 0L
                && now - backgroundStartedElapsed >= 30000L) {
            publishLocked(LockReason.BACKGROUND_EXPIRED);
            return;
        }
        // Uses >=, so reaching the deadline exactly locks: opened at 1000 with a 300000 timeout,
        // it locks at 301000.
        if (now >= existing.expiresElapsed) {
            publishLocked(LockReason.IDLE_EXPIRED);
        }
    }

    private long observeClock() throws PolicyException {
        long now = clock.elapsedRealtime();
        // A backwards (or negative) reading means the monotonic source was
        // spoofed/reset: the unlocked state cannot be preserved.
        if (now < 0L
                || (lastObservedElapsed != Long.MIN_VALUE && now < lastObservedElapsed)) {
            throw new PolicyException(Error.CLOCK_INVALID);
        }
        // Equal readings pass. The high-water mark moves only on success, so after a backwards
        // reading, later readings at or above the old mark are accepted again.
        lastObservedElapsed = now;
        return now;
    }

    private Snapshot publishLocked(LockReason reason) {
        Snapshot existing = current;
        // Relocking with the same reason reuses the snapshot and its epoch; a different reason on
        // an already-locked session still gets a new epoch.
        if (existing.state == SessionState.LOCKED
                && existing.lockReason == reason) {
            return existing;
        }
        Snapshot locked = Snapshot.locked(nextEpoch(), reason);
        this.current = locked;
        this.backgroundStartedElapsed = -1L;
        return locked;
    }

    private long nextEpoch() {
        // Throws an unchecked IllegalStateException out of whichever public method asked for an
        // epoch.
        if (sessionEpoch == Long.MAX_VALUE) {
            // Epoch exhaustion must fail closed rather than reuse an epoch.
            throw new IllegalStateException("session epoch exhausted");
        }
        return ++sessionEpoch;
    }

    private static long safeAdd(long base, long delta) throws PolicyException {
        // A negative delta is rejected along with overflow.
        if (delta < 0L || base > Long.MAX_VALUE - delta) {
            throw new PolicyException(Error.CLOCK_INVALID);
        }
        return base + delta;
    }

    // Saturates instead of wrapping.
    private static long safeAddUnchecked(long base, long delta) {
        // A negative delta also gives Long.MAX_VALUE rather than an earlier deadline.
        if (delta < 0L || base > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        return base + delta;
    }

    private static boolean isOpen(Snapshot snapshot) {
        // Tolerates null; only LEGACY_OPEN counts as open.
        return snapshot != null && snapshot.state == SessionState.LEGACY_OPEN;
    }
}
