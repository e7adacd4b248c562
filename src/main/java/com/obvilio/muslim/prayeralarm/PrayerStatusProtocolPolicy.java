/*
 * Checks whether a refresh broadcast has the exact V3 shape: the V3 action string, protocol
 * version 3, and an extras key set equal to six fixed names.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Exact V3 broadcast shape accepted by the status receiver. */
final class PrayerStatusProtocolPolicy {
    /**
     * Set equality means a missing or extra key fails, while key order does not matter.
     */
    private static final Set<String> EXACT_EXTRAS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "protocolVersion",
                    "profileId",
                    "profileRevision",
                    "statusGeneration",
                    "calculationFingerprint",
                    "zoneId"
            )));

    private PrayerStatusProtocolPolicy() {
    }

    /**
     * For example, the right action and version with one additional extra key still returns false,
     * and so does a null key set.
     */
    static boolean accepts(String action, int protocolVersion, Set<String> extrasKeys) {
        return "com.obvilio.muslim.prayeralarm.STATUS_REFRESH_V3".equals(action)
                && protocolVersion == 3
                && extrasKeys != null
                && EXACT_EXTRAS.equals(extrasKeys);
    }
}
