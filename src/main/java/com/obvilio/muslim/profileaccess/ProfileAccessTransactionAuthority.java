/*
 * Grants one thread at a time a credential transaction on one profile and hands it leases. acquire
 * creates an Ownership and its first Lease when the authority is free, gives further leases to the
 * same thread for the same profile, and otherwise waits on LOCK. Closing the last lease clears
 * active and wakes the waiters. Both durability fences are checked before the lock and again on
 * every loop pass, and a freshly created ownership is released at once if its own fence check
 * fails.
 */
package com.obvilio.muslim.profileaccess;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Process-wide owner of one profile credential transaction at a time.
 * The owning thread may reenter for the same profile; every other
 * thread waits until all of the owner's leases are closed.
 */
final class ProfileAccessTransactionAuthority {
    /**
     * Guards active, nextGeneration, every Lease.closed flag and each ownership's lease set; it is
     * also the monitor that waiting acquirers sleep on.
     */
    private static final Object LOCK = new Object();

    /**
     * Null means no thread owns a transaction.
     */
    private static Ownership active;
    /**
     * Pre-incremented, so the first ownership gets generation 1 and each later one a larger value;
     * a stale lease from an earlier ownership never matches a newer one.
     */
    private static long nextGeneration;

    private ProfileAccessTransactionAuthority() {
    }

    static final class Lease {
        private final String profileId;
        private final Thread owner;
        private final long generation;

        private boolean closed;

        private Lease(String profileId, Thread owner, long generation) {
            this.profileId = profileId;
            this.owner = owner;
            this.generation = generation;
        }

        /**
         * Only the owner thread may close; a second close returns quietly, and closing the last
         * outstanding lease frees the authority.
         */
        void close() {
            synchronized (LOCK) {
                Thread caller = Thread.currentThread();
                if (caller != owner) {
                    throw new IllegalStateException("transaction lease owner mismatch");
                }
                if (closed) {
                    return;
                }
                // Checks that this lease still belongs to the current ownership; remove returns
                // false if it was never in the set.
                if (active == null
                        || active.owner != owner
                        || !active.profileId.equals(profileId)
                        || active.generation != generation
                        || !active.leases.remove(this)) {
                    throw new IllegalStateException("transaction authority state mismatch");
                }
                closed = true;
                if (active.leases.isEmpty()) {
                    active = null;
                    // Wakes every thread blocked in LOCK.wait() inside acquire so that each can
                    // retry.
                    LOCK.notifyAll();
                }
            }
        }
    }

    private static final class Ownership {
        private final String profileId;
        private final Thread owner;
        private final long generation;
        /**
         * Keyed by identity, so each Lease object counts separately regardless of equals.
         */
        private final Set<Lease> leases = Collections.newSetFromMap(new IdentityHashMap<>());

        private Ownership(String profileId, Thread owner, long generation) {
            this.profileId = profileId;
            this.owner = owner;
            this.generation = generation;
        }

        private Lease newLease() {
            Lease lease = new Lease(profileId, owner, generation);
            if (!leases.add(lease)) {
                throw new IllegalStateException("transaction lease identity collision");
            }
            return lease;
        }
    }

    /**
     * Throws InterruptedException when interrupted before or while waiting, and
     * DurabilityUncertainException when the profile is fenced.
     */
    static Lease acquire(String profileId)
            throws InterruptedException,
            ProfileAccessTransactionDurabilityFence.DurabilityUncertainException {
        requireProfileId(profileId);
        // Thread.interrupted() also clears the flag, so the interruption is reported only through
        // the exception.
        if (Thread.interrupted()) {
            throw new InterruptedException("transaction acquisition interrupted");
        }
        ProfileAccessTransactionDurabilityFence.requireClearBeforeAcquireByAuthority(profileId);
        ProfileDeletionCatalogDurabilityFence.requireClearBeforeAcquireByAuthority();
        Thread caller = Thread.currentThread();
        synchronized (LOCK) {
            while (true) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("transaction acquisition interrupted");
                }
                // Checked again on every pass because a fence may have been set while this thread
                // was waiting.
                ProfileAccessTransactionDurabilityFence.requireClearBeforeAcquireByAuthority(profileId);
                ProfileDeletionCatalogDurabilityFence.requireClearBeforeAcquireByAuthority();
                if (active == null) {
                    if (nextGeneration == Long.MAX_VALUE) {
                        throw new IllegalStateException("transaction generation exhausted");
                    }
                    // Generation 1 for the first ownership, because nextGeneration starts at 0 and
                    // is pre-incremented.
                    Ownership ownership = new Ownership(profileId, caller, ++nextGeneration);
                    Lease lease = ownership.newLease();
                    // Set before requireClear, because requireClear calls requireHeld, which only
                    // accepts a lease of the active ownership.
                    active = ownership;
                    try {
                        ProfileAccessTransactionDurabilityFence.requireClear(lease, profileId);
                        ProfileDeletionCatalogDurabilityFence.requireClearBeforeAcquireByAuthority();
                    } catch (
                            ProfileAccessTransactionDurabilityFence.DurabilityUncertainException
                                    uncertainError
                    ) {
                        // The new lease is the only one, so closing it resets active to null and
                        // wakes waiters before the exception propagates.
                        lease.close();
                        throw uncertainError;
                    }
                    return lease;
                }
                // A reentrant call from the owner gets an extra lease of the same generation; each
                // lease must be closed before another thread can proceed.
                if (active.owner == caller) {
                    if (!active.profileId.equals(profileId)) {
                        throw new IllegalStateException("transaction profile mismatch");
                    }
                    return active.newLease();
                }
                // wait() releases LOCK while blocked; after waking, the loop rechecks
                // interruption, the fences and ownership from the start.
                LOCK.wait();
            }
        }
    }

    /**
     * Throws IllegalStateException unless the lease is open, owned by the calling thread, for this
     * profile, and still in the current ownership's set with a matching generation.
     */
    static void requireHeld(Lease lease, String profileId) {
        requireProfileId(profileId);
        synchronized (LOCK) {
            if (lease == null
                    || active == null
                    || lease.closed
                    || lease.owner != Thread.currentThread()
                    || !lease.profileId.equals(profileId)
                    || active.owner != lease.owner
                    || !active.profileId.equals(profileId)
                    || active.generation != lease.generation
                    || !active.leases.contains(lease)) {
                throw new IllegalStateException("transaction lease required");
            }
        }
    }

    static boolean isOwnedForTests(String profileId) {
        requireProfileId(profileId);
        synchronized (LOCK) {
            return active != null && active.profileId.equals(profileId);
        }
    }

    private static void requireProfileId(String profileId) {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
    }
}
