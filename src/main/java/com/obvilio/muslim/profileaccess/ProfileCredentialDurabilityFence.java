/*
 * Keeps a static, process-wide set of profile ids marked uncertain; requireClear throws
 * STORAGE_FAILURE for any marked id. Only the test helper removes entries, so a mark otherwise
 * lasts for the life of the process.
 */
package com.obvilio.muslim.profileaccess;

import java.util.HashSet;
import java.util.Set;

/** Process-wide fence that blocks profiles whose credential state was marked uncertain. */
final class ProfileCredentialDurabilityFence {
    /**
     * HashSet is not thread-safe, so every read and write holds this lock.
     */
    private static final Object LOCK = new Object();
    private static final Set<String> UNCERTAIN_PROFILES = new HashSet<>();

    private ProfileCredentialDurabilityFence() {
    }

    static void requireClear(String profileId) throws ProfileCredentialRepository.RepositoryException {
        synchronized (LOCK) {
            if (UNCERTAIN_PROFILES.contains(profileId)) {
                throw new ProfileCredentialRepository.RepositoryException(
                    ProfileCredentialRepository.Error.STORAGE_FAILURE
                );
            }
        }
    }

    static void markUncertain(String profileId) {
        // Nulls are never added, so requireClear(null) always passes.
        if (profileId == null) {
            return;
        }
        synchronized (LOCK) {
            UNCERTAIN_PROFILES.add(profileId);
        }
    }

    static boolean isUncertainForTests(String profileId) {
        synchronized (LOCK) {
            return UNCERTAIN_PROFILES.contains(profileId);
        }
    }

    static void clearForTests(String profileId) {
        synchronized (LOCK) {
            UNCERTAIN_PROFILES.remove(profileId);
        }
    }
}
