package com.obvilio.muslim.prayeralarm;

import android.os.Build;

import java.util.TimeZone;

/**
 * Time-zone identity decisions.
 *
 * Zone ids can be aliases of one another (for example Asia/Calcutta and Asia/Kolkata). sameZone
 * compares canonical ids so an alias counts as the same zone; deviceForm returns the device's own
 * spelling when the given id names the same zone.
 */
public final class ZoneIdPolicy {
    private ZoneIdPolicy() {}

    interface Canonicalizer {
        String canonical(String zoneId);
    }

    static boolean sameZone(String a, String b, Canonicalizer canonicalizer) {
        // Null or empty ids never match, not even two empty strings.
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        // Identical spellings match without consulting the canonicalizer.
        if (a.equals(b)) return true;
        if (canonicalizer == null) return false;
        String canonicalA = canonicalOrNull(canonicalizer, a);
        String canonicalB = canonicalOrNull(canonicalizer, b);
        // Both ids must canonicalize; two unknown ids never count as the same zone.
        return canonicalA != null && canonicalA.equals(canonicalB);
    }

    static String deviceForm(String config, String deviceId, Canonicalizer canonicalizer) {
        // When the ids are not the same zone, config is returned unchanged, including null or
        // empty.
        return sameZone(config, deviceId, canonicalizer) ? deviceId : config;
    }

    public static String deviceForm(String config) {
        return deviceForm(config, TimeZone.getDefault().getID(), ZoneIdPolicy::icuCanonical);
    }

    private static String icuCanonical(String zoneId) {
        // android.icu only exists from API 24; below that, only exact spellings match.
        if (Build.VERSION.SDK_INT < 24) return null;
        try {
            // Null, empty or a thrown RuntimeException are all treated as an unknown zone by
            // canonicalOrNull.
            return android.icu.util.TimeZone.getCanonicalID(zoneId);
        } catch (RuntimeException unknown) {
            return null;
        }
    }

    private static String canonicalOrNull(Canonicalizer canonicalizer, String zoneId) {
        try {
            String canonical = canonicalizer.canonical(zoneId);
            return canonical == null || canonical.isEmpty() ? null : canonical;
        } catch (RuntimeException unknown) {
            return null;
        }
    }
}
