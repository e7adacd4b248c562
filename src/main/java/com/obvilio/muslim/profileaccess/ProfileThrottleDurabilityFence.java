/*
 * Remembers, for the life of the process, which profile and proof-domain pairs have been marked
 * uncertain. Once markUncertain adds a pair, requireClear throws DurabilityUncertainException for
 * it until clearForTests removes it. The set is static and guarded by LOCK, so all callers share
 * it. Each entry point validates its arguments through requireTarget before taking the lock, so an
 * invalid id or domain throws IllegalArgumentException without touching the set.
 */
package com.obvilio.muslim.profileaccess;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-process uncertainty marker for throttle state durability.
 *
 * <p>A profile/proof-domain target marked uncertain fails {@link #requireClear}
 * for the rest of the process.
 */
final class ProfileThrottleDurabilityFence {

    private static final String DOMAIN_PIN = "PIN";
    private static final String DOMAIN_RECOVERY = "RECOVERY";
    private static final Object LOCK = new Object();
    /**
     * Kept only in memory as a static field, so it is empty again in a new process.
     */
    private static final Set<Target> UNCERTAIN_TARGETS = new HashSet<>();

    private ProfileThrottleDurabilityFence() {
    }

    static void requireClear(String profileId, String proofDomain)
            throws DurabilityUncertainException {
        Target target = requireTarget(profileId, proofDomain);
        synchronized (LOCK) {
            if (UNCERTAIN_TARGETS.contains(target)) {
                throw new DurabilityUncertainException();
            }
        }
    }

    static void markUncertain(String profileId, String proofDomain) {
        Target target = requireTarget(profileId, proofDomain);
        synchronized (LOCK) {
            // Marking the same pair twice has no further effect, because a set ignores duplicates.
            UNCERTAIN_TARGETS.add(target);
        }
    }

    static boolean isUncertainForTests(String profileId, String proofDomain) {
        Target target = requireTarget(profileId, proofDomain);
        synchronized (LOCK) {
            return UNCERTAIN_TARGETS.contains(target);
        }
    }

    static void clearForTests(String profileId, String proofDomain) {
        Target target = requireTarget(profileId, proofDomain);
        synchronized (LOCK) {
            UNCERTAIN_TARGETS.remove(target);
        }
    }

    private static Target requireTarget(String profileId, String proofDomain) {
        // The id must satisfy ProfileCredentialPolicy.isCredentialProfileId, and the domain must
        // be exactly "PIN" or "RECOVERY"; the comparison is case-sensitive and null fails it.
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
        if (!DOMAIN_PIN.equals(proofDomain) && !DOMAIN_RECOVERY.equals(proofDomain)) {
            throw new IllegalArgumentException("proofDomain");
        }
        return new Target(profileId, proofDomain);
    }

    /**
     * A checked exception, so callers of requireClear must handle or declare it.
     */
    static final class DurabilityUncertainException extends Exception {
        private static final long serialVersionUID = 1L;

        private DurabilityUncertainException() {
            super("throttle durability state is uncertain");
        }
    }

    private static final class Target {
        private final String profileId;
        private final String proofDomain;

        private Target(String profileId, String proofDomain) {
            this.profileId = profileId;
            this.proofDomain = proofDomain;
        }

        @Override
        public boolean equals(Object other)
        {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Target)) {
                return false;
            }
            Target target = (Target) other;
            return profileId.equals(target.profileId) && proofDomain.equals(target.proofDomain);
        }

        @Override
        public int hashCode() {
            // Combines both fields in the same way equals does, so equal targets land in the same
            // HashSet bucket.
            return profileId.hashCode() * 31 + proofDomain.hashCode();
        }
    }
}
