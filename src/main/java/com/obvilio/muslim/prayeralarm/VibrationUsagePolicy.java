package com.obvilio.muslim.prayeralarm;

/**
 * Pure cross-API vibration usage policy.
 *
 * <p>Path by API level:
 * <ul>
 *   <li>API 33+ — {@code VibrationAttributes} with the alarm usage.</li>
 *   <li>API 26–32 — {@code VibrationEffect} with alarm {@code AudioAttributes}.</li>
 *   <li>&lt;26 — pattern overload with the same alarm attributes.</li>
 * </ul>
 */
final class VibrationUsagePolicy {
    /**
     * Plain ints keep this policy free of android.os.Build lookups.
     */
    static final int SDK_O = 26;
    static final int SDK_TIRAMISU = 33;

    enum Path { VIBRATION_ATTRIBUTES, AUDIO_ATTRIBUTES_EFFECT, AUDIO_ATTRIBUTES_PATTERN }
    enum Usage { ALARM, DEFAULT }

    private VibrationUsagePolicy() {}

    /** Vibration route for prayer-ringing vibration. */
    static Path pathFor(int sdkInt) {
        // Boundaries: 33 and above use VibrationAttributes, 26–32 use an effect with
        // AudioAttributes, 25 and below use the pattern overload.
        if (sdkInt >= SDK_TIRAMISU) return Path.VIBRATION_ATTRIBUTES;
        if (sdkInt >= SDK_O) return Path.AUDIO_ATTRIBUTES_EFFECT;
        return Path.AUDIO_ATTRIBUTES_PATTERN;
    }

    /** Usage for preview vibration — not the alarm class. */
    static Usage previewUsage() {
        // Keeps previews out of the alarm usage that ringing uses.
        return Usage.DEFAULT;
    }

    static Usage ringingUsage() {
        return Usage.ALARM;
    }
}
