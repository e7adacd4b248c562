/*
 * Holds the fixed set of eight extra names permitted on opaque alarm intents. isAllowed is
 * null-safe, and requireAllowed turns a rejected key into an IllegalArgumentException.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Closed allow-list of opaque alarm intent extras. */
final class PrayerAlarmOpaqueIntentPolicy {

    /**
     * Wrapped as unmodifiable so allowedKeys can hand out the same set without callers being able
     * to change it.
     */
    private static final Set<String> ALLOWED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "protocolVersion",
            "profileId",
            "profileRevision",
            "queueGeneration",
            "eventToken",
            "expectedAtEpochMillis",
            "calculationFingerprint",
            "zoneId")));

    private PrayerAlarmOpaqueIntentPolicy() {
    }

    static boolean isAllowed(String key) {
        return key != null && ALLOWED.contains(key);
    }

    static void requireAllowed(String key) {
        if (!isAllowed(key)) {
            throw new IllegalArgumentException("non-opaque alarm extra");
        }
    }

    static Set<String> allowedKeys() {
        return ALLOWED;
    }
}
