package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Prayer-ringing vibration. Fajr ringing always uses a fixed heavy pattern; other rings use the
 * user's intensity and style preferences stored in SharedPreferences. The ringing pattern repeats
 * from its start until stopped. The usage route per API level comes from
 * {@link VibrationUsagePolicy}. {@link #setDeliveryPrefs} and {@link #preview} back the settings UI.
 */
public final class VibrationController {
    // Fajr pattern, exempt from the intensity/style preferences.
    public static final long[] FAJR_STRONG_PATTERN = new long[] {
        0, 1200, 150, 1200, 150, 1200, 150, 1600, 300
    };

    // Medium + pulse pattern, the default when no preference is set.
    public static final long[] NORMAL_PATTERN = new long[] {
        0, 500, 500, 500, 1500
    };

    // Delivery preferences, persisted in SharedPreferences.
    public static final String PREFS = "prayer_vibration_delivery_v1";
    public static final String KEY_INTENSITY = "intensity";
    public static final String KEY_STYLE = "style";
    public static final String INTENSITY_SOFT = "soft";
    public static final String INTENSITY_MEDIUM = "medium";
    public static final String INTENSITY_STRONG = "strong";
    public static final String STYLE_PULSE = "pulse";
    public static final String STYLE_STEADY = "steady";
    public static final String STYLE_DOUBLE = "double";

    private VibrationController() {}

    private static Vibrator vibrator(Context context) {
        // API 31 introduced VibratorManager; older levels get the Vibrator service directly.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Whitelists an intensity id; anything unrecognized (incl. null) becomes medium. */
    public static String sanitizeIntensity(String value) {
        return (INTENSITY_SOFT.equals(value) || INTENSITY_STRONG.equals(value))
            ? value
            : INTENSITY_MEDIUM;
    }

    /** Whitelists a style id; anything unrecognized (incl. null) becomes pulse. */
    public static String sanitizeStyle(String value) {
        return (STYLE_STEADY.equals(value) || STYLE_DOUBLE.equals(value)) ? value : STYLE_PULSE;
    }

    /**
     * Persists the delivery preferences. Values are whitelisted before storage.
     */
    public static void setDeliveryPrefs(Context context, String intensity, String style) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_INTENSITY, sanitizeIntensity(intensity))
            .putString(KEY_STYLE, sanitizeStyle(style))
            .apply();
    }

    /** Stored intensity, sanitized; defaults to medium. */
    public static String intensity(Context context) {
        if (context == null) return INTENSITY_MEDIUM;
        // Stored values are sanitized again on read, so anything written to these keys by other
        // code still maps into the whitelist.
        return sanitizeIntensity(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_INTENSITY, INTENSITY_MEDIUM)
        );
    }

    /** Stored style, sanitized; defaults to pulse. */
    public static String style(Context context) {
        if (context == null) return STYLE_PULSE;
        return sanitizeStyle(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_STYLE, STYLE_PULSE)
        );
    }

    /**
     * The non-Fajr pattern for an intensity and style. Medium + pulse is NORMAL_PATTERN.
     */
    public static long[] patternFor(String rawIntensity, String rawStyle) {
        String intensity = sanitizeIntensity(rawIntensity);
        String style = sanitizeStyle(rawStyle);
        if (STYLE_STEADY.equals(style)) {
            // Steady patterns are one buzz and a short gap, looped. Soft, for example, is 0 delay
            // + 350 on + 250 off, a 600 ms cycle.
            if (INTENSITY_SOFT.equals(intensity)) return new long[] { 0, 350, 250 };
            if (INTENSITY_STRONG.equals(intensity)) return new long[] { 0, 900, 150 };
            return new long[] { 0, 600, 200 };
        }
        if (STYLE_DOUBLE.equals(style)) {
            // Double patterns are two buzzes and a long pause. Soft is 200 + 100 + 200 + 1400 =
            // 1900 ms per cycle.
            if (INTENSITY_SOFT.equals(intensity)) return new long[] { 0, 200, 100, 200, 1400 };
            if (INTENSITY_STRONG.equals(intensity)) return new long[] { 0, 500, 100, 500, 1200 };
            return new long[] { 0, 350, 120, 350, 1400 };
        }
        // Pulse.
        if (INTENSITY_SOFT.equals(intensity)) return new long[] { 0, 300, 700, 300, 1500 };
        if (INTENSITY_STRONG.equals(intensity)) return new long[] { 0, 800, 400, 800, 1200 };
        // The shared public array is returned itself, so callers must not modify the result.
        return NORMAL_PATTERN;
    }

    /**
     * Starts the repeating ringing vibration: the fixed Fajr pattern for Fajr ringing, or the
     * user's delivery pattern otherwise. {@code repeat=0} loops the whole pattern.
     */
    public static void start(Context context, boolean fajr) {
        Vibrator vibrator = vibrator(context);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        long[] timings = fajr ? FAJR_STRONG_PATTERN : patternFor(intensity(context), style(context));
        VibrationUsagePolicy.Path path = VibrationUsagePolicy.pathFor(Build.VERSION.SDK_INT);
        // The SDK_INT checks repeat the policy's decision so the API 33 and API 26 overloads are
        // only reached on levels that have them.
        if (path == VibrationUsagePolicy.Path.VIBRATION_ATTRIBUTES && Build.VERSION.SDK_INT >= 33) {
            vibrator.vibrate(waveform(vibrator, timings, fajr),
                VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
        } else if (path == VibrationUsagePolicy.Path.AUDIO_ATTRIBUTES_EFFECT && Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(waveform(vibrator, timings, fajr), alarmAudioAttributes());
        } else {
            // Repeat index 0 loops from the first timing until stop cancels it.
            vibrator.vibrate(timings, 0, alarmAudioAttributes());
        }
    }

    /**
     * Builds the repeating waveform. Fajr gets its amplitude shape from FajrVibrationPolicy when
     * the hardware has amplitude control; everything else is a plain on/off waveform.
     */
    private static VibrationEffect waveform(Vibrator vibrator, long[] timings, boolean fajr) {
        // The platform requires one amplitude per timing, so FajrVibrationPolicy.amplitudes must
        // return an array of the same length as timings.
        if (fajr && vibrator.hasAmplitudeControl()) {
            return VibrationEffect.createWaveform(
                timings,
                FajrVibrationPolicy.amplitudes(timings),
                0
            );
        }
        return VibrationEffect.createWaveform(timings, 0);
    }

    private static AudioAttributes alarmAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    public static void stop(Context context) {
        Vibrator vibrator = vibrator(context);
        // cancel stops any vibration from this app, including a running preview.
        if (vibrator != null) vibrator.cancel();
    }

    /**
     * One-shot preview of an intensity and style for the settings UI. The chosen values are
     * persisted first, then the stored pattern is played once.
     */
    public static void preview(Context context, String intensity, String style) {
        Vibrator vibrator = vibrator(context);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // The choice is persisted before playing, so the preview plays exactly the sanitized
        // stored pattern.
        setDeliveryPrefs(context, intensity, style);
        long[] timings = patternFor(intensity(context), style(context));
        if (Build.VERSION.SDK_INT >= 26) {
            // Repeat -1 plays the pattern once; there are no alarm attributes, so the preview is
            // not routed as an alarm.
            vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
        } else {
            vibrator.vibrate(timings, -1);
        }
    }
}
