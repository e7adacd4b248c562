package com.obvilio.muslim.prayeralarm;

/** Pure helpers describing the contract of the normal and Fajr patterns. */
final class FajrVibrationPolicy {

    static final int MAX_AMPLITUDE = 255;

    private FajrVibrationPolicy() {
    }

    /**
     * Share of the total pattern duration spent vibrating. Android patterns
     * start with an off delay, so odd indices are the vibration pulses.
     */
    static double vibratedShare(long[] pattern) {
        // Negative durations count as zero. For example, {0, 500, 500, 500} vibrates 1000 of 1500
        // ms, giving about 0.667.
        if (pattern == null || pattern.length == 0) return 0;
        long total = 0;
        long vibrating = 0;
        for (int index = 0; index < pattern.length; index++) {
            long duration = Math.max(0, pattern[index]);
            total += duration;
            if (index % 2 == 1) vibrating += duration;
        }
        return total == 0 ? 0 : (double) vibrating / total;
    }

    /** Longest single vibration pulse (odd indices). */
    static long longestPulse(long[] pattern) {
        if (pattern == null) return 0;
        long longest = 0;
        // Negative entries are not clamped, but the result never drops below 0. Null, empty or
        // one-element patterns return 0.
        for (int index = 1; index < pattern.length; index += 2) {
            longest = Math.max(longest, pattern[index]);
        }
        return longest;
    }

    /** PWM contract: pause indices are zero, vibration indices are maximal. */
    static int[] amplitudes(long[] pattern) {
        // The output length matches the pattern, so it pairs index by index with the timings; null
        // gives an empty array.
        int[] values = new int[pattern == null ? 0 : pattern.length];
        for (int index = 0; index < values.length; index++) {
            values[index] = index % 2 == 1 ? MAX_AMPLITUDE : 0;
        }
        return values;
    }
}
