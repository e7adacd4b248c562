/*
 * Keeps a process-wide set of profile ids whose transaction durability is uncertain and blocks
 * work on them. Marking a profile and checking with a lease both require a lease that requireHeld
 * accepts, while requireClearBeforeAcquireByAuthority checks without one so that acquire can test
 * before any lease exists. The set is private and this class only adds to it, so a marked profile
 * stays fenced for the rest of the process.
 */
package com.obvilio.muslim.profileaccess;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide record of profiles whose transaction durability is uncertain.
 * Marking a profile requires an active authority lease.
 */
final class ProfileAccessTransactionDurabilityFence {
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK; entries are added and never removed in this class.
     */
    private static final Set<String> UNCERTAIN_PROFILES = new HashSet<>();

    private ProfileAccessTransactionDurabilityFence() {
    }

    static final class DurabilityUncertainException extends Exception {
        private static final long serialVersionUID = 1L;

        private DurabilityUncertainException() {
            super("profile transaction durability state is uncertain");
        }
    }

    /**
     * The lease is validated first, so an unheld lease raises IllegalStateException even when the
     * profile is not marked.
     */
    static void requireClear(ProfileAccessTransactionAuthority.Lease lease, String profileId)
            throws DurabilityUncertainException {
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireClearBeforeAcquireByAuthority(profileId);
    }

    /**
     * Needs no lease; acquire calls it both before and under its own lock.
     */
    static void requireClearBeforeAcquireByAuthority(String profileId)
            throws DurabilityUncertainException {
        requireProfileId(profileId);
        synchronized (LOCK) {
            if (UNCERTAIN_PROFILES.contains(profileId)) {
                throw new DurabilityUncertainException();
            }
        }
    }

    static void markUncertain(ProfileAccessTransactionAuthority.Lease lease, String profileId) {
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        synchronized (LOCK) {
            UNCERTAIN_PROFILES.add(profileId);
        }
    }

    static boolean isUncertainForTests(String profileId) {
        requireProfileId(profileId);
        synchronized (LOCK) {
            return UNCERTAIN_PROFILES.contains(profileId);
        }
    }

    /**
     * Lets other classes create the exception, because its constructor is private.
     */
    static DurabilityUncertainException newUncertainException() {
        return new DurabilityUncertainException();
    }

    private static void requireProfileId(String profileId) {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
    }
}
