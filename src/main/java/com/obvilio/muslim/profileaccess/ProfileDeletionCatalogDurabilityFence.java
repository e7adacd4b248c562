/*
 * Keeps one process-wide flag under a single lock. markUncertain sets it, and the acquire check
 * then throws the durability-uncertain exception. Nothing here clears the flag.
 */
package com.obvilio.muslim.profileaccess;

/** Process-wide flag that, once set, blocks acquisition with a durability-uncertain error. */
final class ProfileDeletionCatalogDurabilityFence {

    private static final Object LOCK = new Object();
    /**
     * This is read and written only under LOCK, so a mark made on one thread is seen by later
     * checks on other threads.
     */
    private static boolean uncertain;

    private ProfileDeletionCatalogDurabilityFence() {
    }

    /**
     * Returns normally only while the flag is unset.
     */
    static void requireClearBeforeAcquireByAuthority()
            throws ProfileAccessTransactionDurabilityFence.DurabilityUncertainException {
        synchronized (LOCK) {
            if (uncertain) {
                throw ProfileAccessTransactionDurabilityFence.newUncertainException();
            }
        }
    }

    static void markUncertain() {
        synchronized (LOCK) {
            uncertain = true;
        }
    }
}
