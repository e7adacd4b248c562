package com.obvilio.muslim;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Android Compass — magnetic heading plus field trust and motion guard.
 *
 * <h3>Filtering</h3>
 * The heading is a complementary filter. When a fresh gyroscope rate is
 * available, the measured yaw rate propagates the heading between reference
 * samples; each reference sample (rotation vector, geomagnetic rotation vector
 * or accelerometer + magnetometer) then pulls the estimate toward itself with
 * time constant {@link #YAW_FILTER_TAU_S}, or {@link #YAW_FILTER_TAU_NO_GYRO_S}
 * without a fresh gyro rate. Corrections larger than
 * {@link #YAW_FILTER_SNAP_DEG} snap to the reference.
 *
 * <h3>Trust, confirmation, and safety</h3>
 * Payloads expose separate contracts:
 *
 * <ul>
 *   <li><b>{@code guidanceEligible}</b> — fresh sample, acceptable HAL heading
 *       accuracy, device not tilted, geomagnetic zone not BLACKOUT, valid
 *       location, current WMM-2025 model and guard not STUCK.</li>
 *   <li><b>{@code reliable}</b> — guidance-eligible plus medium-or-better
 *       magnetometer accuracy, a seen magnetometer sample, trusted field,
 *       no interference and guard state {@code OK}.</li>
 *   <li><b>{@code confirmationEligible}</b> — reliable, guard state {@code OK},
 *       normal geomagnetic zone, current model, and rotation-vector /
 *       independent-heading agreement below 5°.</li>
 * </ul>
 *
 * Safety checks:
 *
 * <ul>
 *   <li>Magnetic-field trust ({@link FieldTrust}) — once any out-of-window
 *       magnetometer sample is seen, trust returns only after the field has
 *       stayed inside the expected window for {@link #FIELD_RECOVERY_MS}.</li>
 *   <li>STUCK — the gyro yaw rate stays above {@link #STUCK_RATE_DEG_S} for at
 *       least {@link #STUCK_WINDOW_MS} and the gyro yaw accumulates at least
 *       10°, while the reference moves less than
 *       {@link #STUCK_MAX_REFERENCE_MOVE_DEG}; held for {@link #STATE_HOLD_MS}.</li>
 *   <li>DISTURBED — the field is out of window, or the reference moves more
 *       than {@link #DISTURBED_MIN_REFERENCE_MOVE_DEG} over at least
 *       {@link #DISTURBED_MIN_SPAN_MS} while every gyro rate in the window is
 *       below {@link #DISTURBED_MAX_RATE_DEG_S}; held for {@link #STATE_HOLD_MS}.</li>
 *   <li>VERIFYING — the reference and the independent accelerometer +
 *       magnetometer heading differ by more than
 *       {@link #AGREEMENT_VERIFY_DEG} for longer than {@link #STATE_HOLD_MS}.</li>
 * </ul>
 */
@CapacitorPlugin(name = "Compass")
public class CompassPlugin extends Plugin implements SensorEventListener {

    static final int EMIT_MIN_INTERVAL_MS = 40;       // ~25 Hz cap
    static final long MAX_SENSOR_SAMPLE_AGE_MS = 1000;
    static final float FIELD_WINDOW_UT = 22f;         // |mag| vs expected
    static final float FIELD_ABSOLUTE_MIN_UT = 18f;   // used without a model expectation
    static final float FIELD_ABSOLUTE_MAX_UT = 75f;
    static final float MAX_TILT_DEG = 75f;            // beyond this heading is junk

    // Low-pass weights for the gravity and geomagnetic vectors.
    static final float GRAVITY_LOW_PASS_ALPHA = 0.2f;
    static final float MAG_LOW_PASS_ALPHA = 0.5f;

    // Complementary-filter time constants with and without a fresh gyro rate.
    // Reference corrections larger than YAW_FILTER_SNAP_DEG snap the filter to
    // the reference; reference intervals are capped at MAX_REFERENCE_DT_S.
    static final float YAW_FILTER_TAU_S = 0.40f;
    static final float YAW_FILTER_TAU_NO_GYRO_S = 0.15f;
    static final float YAW_FILTER_SNAP_DEG = 45f;
    static final float MAX_REFERENCE_DT_S = 0.5f;

    // An out-of-window magnetometer sample drops field trust; the field must
    // then remain continuously in range for FIELD_RECOVERY_MS before trust
    // returns.
    static final long FIELD_RECOVERY_MS = 1200;

    // How long STUCK / DISTURBED are held once triggered.
    static final long STATE_HOLD_MS = 1000;
    // Gyro yaw rate above which the guard watches for a stuck reference.
    static final float STUCK_RATE_DEG_S = 20f;
    // Minimum fast-rotation span and maximum net reference movement for STUCK.
    static final long STUCK_WINDOW_MS = 500;
    static final float STUCK_MAX_REFERENCE_MOVE_DEG = 2f;
    // Gyro rates older than this are not used; larger gyro intervals are dropped.
    static final long MAX_GYRO_RATE_AGE_MS = 200;
    static final float MAX_GYRO_DT_S = 0.1f;
    static final float DISTURBED_MIN_REFERENCE_MOVE_DEG = 10f;
    static final long DISTURBED_MIN_SPAN_MS = 800;

    // Disagreement between the selected reference and the independent
    // accelerometer + magnetometer heading that leads to VERIFYING.
    static final float AGREEMENT_VERIFY_DEG = 12f;
    static final float DISTURBED_MAX_RATE_DEG_S = 2f;
    static final float CONFIRMATION_MAX_AGREEMENT_DEG = 5f;
    // The independent heading is used only while it is at most this old.
    static final long INDEPENDENT_MAX_AGE_MS = 500;

    // Sliding window of (time, reference heading, yaw rate) samples kept by
    // HeadingGuard.
    static final long DISTURBED_WINDOW_MS = 1000;

    static final String FUSION_ROTATION_VECTOR = "rotation_vector";
    static final String FUSION_GEOMAGNETIC_ROTATION_VECTOR = "geomagnetic_rotation_vector";
    static final String FUSION_ACCEL_MAG = "accel_mag";

    static final String STATE_WARMING = "WARMING";
    static final String STATE_OK = "OK";
    static final String STATE_VERIFYING = "VERIFYING";
    static final String STATE_DISTURBED = "DISTURBED";
    static final String STATE_STUCK = "STUCK";

    static final float MAX_HEADING_ACCURACY_DEG = 15f;

    // WMM-2025 validity interval (UTC).
    static final int WMM2025_LAST_VALID_YEAR = 2029;
    static final long WMM2025_VALID_FROM_UTC_MS = 1735689600000L;
    static final long WMM2025_VALID_UNTIL_UTC_MS = 1893456000000L;

    // Below this squared horizontal norm the heading rate is degenerate.
    private static final double YAW_RATE_DEGENERATE_NORM = 0.05;

    private SensorManager sensorManager;
    private Sensor rotationSensor, accelSensor, magSensor, gyroSensor;
    private DisplayManager.DisplayListener displayListener;
    private DisplayManager displayManager;
    private String fusionSource = null;

    private float declination = 0f;
    /**
     * Expected local field norm (µT) from {@link Wmm2025Field}, used to
     * detect magnetic interference.
     */
    private float expectedFieldUt = -1f;
    private float expectedHorizontalUt = -1f;
    private float modelDeclinationUncertaintyDeg = Float.POSITIVE_INFINITY;
    private Wmm2025Field.Zone geomagneticZone = Wmm2025Field.Zone.BLACKOUT;
    // True once a valid location has been evaluated against the model.
    private boolean hasLocation = false;
    private int sensorAccuracy = -1;
    // Latest magnetometer accuracy, taken from sensor events and from
    // onAccuracyChanged, and passed on in emitted heading payloads.
    private int magAccuracy = -1;
    private float magNormUt = -1f;
    private boolean magSampleSeen = false;
    // Whether the latest magnetometer norm is inside the expected field
    // window; FieldTrust adds hysteresis on top of it.
    private boolean magFieldInWindow = false;
    private long lastEmit = 0;
    private boolean started = false;

    // Magnetometer field hysteresis — see FIELD_RECOVERY_MS.
    private final FieldTrust fieldTrust = new FieldTrust();

    // ---- Heading filter and guard ----
    private final YawComplementaryFilter yawFilter = new YawComplementaryFilter();
    private final HeadingGuard headingGuard = new HeadingGuard();

    // Guard state label reported to JS. One of WARMING / OK / VERIFYING / DISTURBED / STUCK.
    private String guardState = STATE_WARMING;
    // Scratch buffers (reused across events).
    private final float[] rvTrunc = new float[4];
    private final float[] rotMat = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];
    private final float[] magRotMat = new float[9];
    private final float[] magRemapped = new float[9];
    private final float[] magOrientation = new float[3];
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] upInDevice = new float[] { 0f, 0f, 1f };
    private boolean gravitySeen = false;
    private boolean upKnown = false;
    private long lastGyroTimestampNs = 0;
    private long lastReferenceTimestampNs = 0;
    private float lastVerticalRateDegPerSec = Float.NaN;
    private float gyroYawSinceGuardDeg = 0f;
    private float independentMagneticDeg = Float.NaN;
    private long independentAtMs = 0;

    // Current display rotation, used to remap sensor axes onto the display
    // frame. A DisplayListener watches for rotation changes, which reset the
    // fusion state.
    private int displayRotation = Surface.ROTATION_0;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        boolean hasRV = sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
        boolean hasGeomRV = sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null;
        boolean hasAcc = sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        boolean hasMag = sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        boolean hasGyro = sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        String src = selectFusionSource(hasRV, hasGeomRV, hasAcc, hasMag);
        JSObject out = new JSObject();
        out.put("available", src != null);
        out.put("rotationAvailable", hasRV || hasGeomRV);
        out.put("magnetometerAvailable", hasMag);
        out.put("gyroscopeAvailable", hasGyro);
        out.put("fusionSource", src == null ? "none" : src);
        out.put("modelCurrent", isWmm2025Current(System.currentTimeMillis()));
        putModelMetadata(out);
        call.resolve(out);
    }

    static String selectFusionSource(
            boolean hasRotationVector,
            boolean hasGeomRotationVector,
            boolean hasAccel,
            boolean hasMag) {
        // The magnetometer is required even when a fused rotation vector exists, because field
        // trust, interference and reliability are all computed from it.
        if (!hasMag) return null;
        // Order of preference: rotation vector, then geomagnetic rotation vector, then
        // accelerometer plus magnetometer.
        if (hasRotationVector) return FUSION_ROTATION_VECTOR;
        if (hasGeomRotationVector) return FUSION_GEOMAGNETIC_ROTATION_VECTOR;
        if (hasAccel) return FUSION_ACCEL_MAG;
        return null;
    }

    private static void putModelMetadata(JSObject out) {
        out.put("modelName", "WMM-2025");
        out.put("modelEpoch", 2025.0);
        out.put("modelValidThroughYear", WMM2025_LAST_VALID_YEAR);
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /** Normalize an angle into `[0, 360)`; non-finite input has no heading. */
    static float normalizeDeg(float degrees) {
        if (!finite(degrees)) return Float.NaN;
        float out = degrees % 360f;
        if (out < 0f) out += 360f;
        // Float rounding can make a tiny negative remainder plus 360 come out as exactly 360. For
        // example, -0.00001 + 360 rounds to 360f, so it is folded to 0 to keep the result below
        // 360.
        if (out >= 360f) out = 0f;
        return out;
    }

    /** Wrap an angular delta to `[-180, 180)`. */
    static float wrapDeg(float deltaDeg) {
        if (!finite(deltaDeg)) return Float.NaN;
        // Examples: 190 gives 370 % 360 = 10, and 10 - 180 = -170. -190 gives -10, which becomes
        // 350, and 350 - 180 = 170.
        float out = (deltaDeg + 180f) % 360f;
        if (out < 0f) out += 360f;
        return out - 180f;
    }

    /**
     * Shortest angular distance between two headings.
     * Returns -1 for missing evidence instead of treating 0° as agreement.
     */
    static float agreementDeg(float a, float b) {
        // The result is in [0, 180] for valid input. -1 is reserved for a missing heading.
        if (!finite(a) || !finite(b)) return -1f;
        return Math.abs(wrapDeg(a - b));
    }

    /**
     * Projection of an angular-rate vector onto the up direction
     * `(ux, uy, uz)`, in degrees per second, negated so that it has the sign
     * of a compass-heading change. Non-finite or degenerate input gives NaN.
     */
    static float verticalYawRateDegPerSec(
            float wx, float wy, float wz,
            float ux, float uy, float uz) {
        if (!finite(wx) || !finite(wy) || !finite(wz)) return Float.NaN;
        double norm = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (!finite(norm) || norm < 1e-6) return Float.NaN;
        return (float) -Math.toDegrees(
                (wx * ux + wy * uy + wz * uz) / norm);
    }

    /**
     * Compass-heading rate in degrees per second from a device-frame gyro
     * vector. The vector is rotated into the world frame with
     * `forwardRotation`; the heading rate then follows from the east column
     * `[remapped[1], remapped[4], remapped[7]]` of the display-remapped
     * rotation. Non-finite input, or a near-degenerate horizontal east
     * component, gives NaN.
     */
    static float exactYawRateDegPerSec(
            float wx, float wy, float wz,
            float[] forwardRotation,
            float[] remappedCompassRotation) {
        if (!finite(wx) || !finite(wy) || !finite(wz)) return Float.NaN;
        if (forwardRotation == null || forwardRotation.length < 9
                || remappedCompassRotation == null
                || remappedCompassRotation.length < 9) {
            return Float.NaN;
        }
        for (int i = 0; i < 9; i++) {
            if (!finite(forwardRotation[i]) || !finite(remappedCompassRotation[i])) {
                return Float.NaN;
            }
        }

        // w0..w2 is the gyro vector expressed in the frame of forwardRotation's rows.
        double w0 = forwardRotation[0] * wx + forwardRotation[1] * wy
                + forwardRotation[2] * wz;
        double w1 = forwardRotation[3] * wx + forwardRotation[4] * wy
                + forwardRotation[5] * wz;
        double w2 = forwardRotation[6] * wx + forwardRotation[7] * wy
                + forwardRotation[8] * wz;
        double eastX = remappedCompassRotation[1];
        double eastY = remappedCompassRotation[4];
        double eastZ = remappedCompassRotation[7];
        double denominator = eastX * eastX + eastY * eastY;
        // sqrt(0.05) is about 0.224, so the rate is dropped when the horizontal part of column 1
        // is shorter than that, which means the column is within about 13° of vertical.
        if (!finite(denominator) || denominator < YAW_RATE_DEGENERATE_NORM) return Float.NaN;
        double numerator = eastY * (w1 * eastZ - w2 * eastY)
                - eastX * (w2 * eastX - w0 * eastZ);
        return (float) Math.toDegrees(numerator / denominator);
    }

    /**
     * A usable compass is not expected to be perfectly level in a hand,
     * but beyond ±75° pitch/roll the Euler heading is unreliable.
     */
    static boolean isFlat(float pitchDeg, float rollDeg) {
        return finite(pitchDeg)
                && finite(rollDeg)
                && Math.abs(pitchDeg) <= MAX_TILT_DEG
                && Math.abs(rollDeg) <= MAX_TILT_DEG;
    }

    /**
     * With a model expectation, the measured norm must lie within
     * FIELD_WINDOW_UT of it; without one, it must lie in the absolute
     * FIELD_ABSOLUTE_MIN_UT..FIELD_ABSOLUTE_MAX_UT range.
     */
    static boolean isFieldNormInWindow(float magNormUt, float expectedFieldUt) {
        if (!finite(magNormUt) || magNormUt < 0f) return false;
        if (finite(expectedFieldUt) && expectedFieldUt > 0f) {
            // For example, an expected field of 50 µT accepts norms from 28 to 72 µT. The -1
            // sentinel falls through to the absolute 18..75 µT range.
            return Math.abs(magNormUt - expectedFieldUt) <= FIELD_WINDOW_UT;
        }
        return magNormUt >= FIELD_ABSOLUTE_MIN_UT
                && magNormUt <= FIELD_ABSOLUTE_MAX_UT;
    }

    /**
     * Confirmation-feedback contract. Callers pass fused
     * rotation-vector/independent-heading agreement or -1 for non-fused
     * sources. Missing agreement keeps guidance available but closes the
     * stricter confirmation channel.
     */
    static boolean isConfirmationEligible(
            boolean reliable,
            String compassState,
            float agreementDeg,
            boolean geomagneticNormal,
            boolean modelCurrent) {
        // The -1 sentinel fails the agreementDeg >= 0 test, and the limit is strict, so 5° itself
        // does not confirm.
        return reliable
                && STATE_OK.equals(compassState)
                && geomagneticNormal
                && modelCurrent
                && finite(agreementDeg)
                && agreementDeg >= 0f
                && agreementDeg < CONFIRMATION_MAX_AGREEMENT_DEG;
    }

    private boolean updateLocation(double lat, double lng, double alt) {
        // Latitude ±90 and longitude ±180 are accepted inclusively. NaN or infinite altitude also
        // fails.
        if (!finite(lat)
                || !finite(lng)
                || !finite(alt)
                || Math.abs(lat) > 90
                || Math.abs(lng) > 180) {
            invalidateModelLocation();
            return false;
        }
        try {
            long nowMs = System.currentTimeMillis();
            Wmm2025Field field = new Wmm2025Field(
                    lat,
                    lng,
                    alt,
                    Wmm2025Field.decimalYearUtc(nowMs));
            if (!field.isModelValid()) {
                invalidateModelLocation();
                return false;
            }
            declination = (float) field.getDeclination();
            // The model strengths are divided by 1000 to match the µT magnetometer norm. For
            // example, 50000 becomes 50.
            expectedFieldUt = (float) (field.getFieldStrength() / 1_000.0);
            expectedHorizontalUt = (float) (field.getHorizontalStrength() / 1_000.0);
            modelDeclinationUncertaintyDeg = (float)
                    field.getDeclinationUncertaintyDeg();
            geomagneticZone = field.getZone();
            hasLocation = true;
            return true;
        } catch (IllegalArgumentException e) {
            // WMM domain checks must never crash the plugin.
            invalidateModelLocation();
            return false;
        }
    }

    private void invalidateModelLocation() {
        hasLocation = false;
        declination = 0f;
        expectedFieldUt = -1f;
        expectedHorizontalUt = -1f;
        modelDeclinationUncertaintyDeg = Float.POSITIVE_INFINITY;
        geomagneticZone = Wmm2025Field.Zone.BLACKOUT;
    }

    /**
     * guardState goes back to WARMING. The next reference sample recomputes it.
     */
    private void resetFusionState() {
        yawFilter.reset();
        headingGuard.reset();
        guardState = STATE_WARMING;
        lastGyroTimestampNs = 0;
        lastReferenceTimestampNs = 0;
        lastVerticalRateDegPerSec = Float.NaN;
        gyroYawSinceGuardDeg = 0f;
        independentMagneticDeg = Float.NaN;
        independentAtMs = 0;
    }

    private void resetTrustState() {
        sensorAccuracy = -1;
        magAccuracy = -1;
        magNormUt = -1f;
        magSampleSeen = false;
        magFieldInWindow = false;
        fieldTrust.reset();
        lastEmit = 0;
        gravitySeen = false;
        upKnown = false;
        resetFusionState();
    }

    @PluginMethod
    public void start(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        double alt = call.getDouble("alt", 0d);
        // A rejected location also clears the model state through updateLocation. An already
        // running session keeps emitting, but with guidanceEligible false and no trueHeading.
        if (lat == null || lng == null || !updateLocation(lat, lng, alt)) {
            call.reject("INVALID_LOCATION");
            return;
        }

        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) {
            call.reject("NO_SENSOR_SERVICE");
            return;
        }

        Sensor rv = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor geomRV = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        fusionSource = selectFusionSource(
                rv != null,
                geomRV != null,
                accelSensor != null,
                magSensor != null);
        if (fusionSource == null) {
            call.reject(magSensor == null ? "NO_MAGNETOMETER" : "NO_SENSOR");
            return;
        }
        rotationSensor =
                FUSION_ROTATION_VECTOR.equals(fusionSource)
                        ? rv
                        : FUSION_GEOMAGNETIC_ROTATION_VECTOR.equals(fusionSource)
                                ? geomRV
                                : null;

        // Clearing every listener first keeps a repeated start from double-registering.
        sensorManager.unregisterListener(this);
        // lastEmit becomes 0 here, so the first usable sample emits immediately.
        resetTrustState();

        displayRotation = readDisplayRotation();
        // Registration happens before the sensors, so a rotation during startup still resets
        // fusion.
        registerDisplayListener();

        if (!registerSensors()) {
            unregisterDisplayListener();
            call.reject("SENSOR_REGISTRATION_FAILED");
            return;
        }
        // started is set only after a successful registration. handleOnResume re-registers only
        // when started is true.
        started = true;
        JSObject res = new JSObject();
        res.put("declination", declination);
        res.put("modelCurrent", isWmm2025Current(System.currentTimeMillis()));
        res.put("modelDeclinationUncertaintyDeg", modelDeclinationUncertaintyDeg);
        res.put("fusionSource", fusionSource);
        // True means a gyroscope was found when the session started.
        res.put("gyroscopeAvailable", gyroSensor != null);
        putModelMetadata(res);
        call.resolve(res);
    }

    /**
     * Update location without stopping sensors. Useful when the
     * app learns a more accurate fix during an active compass session.
     */
    @PluginMethod
    public void setLocation(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        double alt = call.getDouble("alt", 0d);
        // The same applies here: an invalid fix turns guidance off for the running session rather
        // than keeping the previous location.
        if (lat == null || lng == null || !updateLocation(lat, lng, alt)) {
            call.reject("INVALID_LOCATION");
            return;
        }
        // Field window bounds depend on expectedFieldUt, which just changed.
        // Re-evaluate membership against the cached norm immediately.
        if (magSampleSeen) {
            // An in-window result is not fed to fieldTrust here. The next magnetometer sample does
            // that.
            magFieldInWindow = isFieldNormInWindow(magNormUt, expectedFieldUt);
            // An out-of-window result is an anomaly for the field hysteresis
            // and restarts its recovery timer.
            if (!magFieldInWindow) fieldTrust.update(false, SystemClock.elapsedRealtime());
        }
        JSObject res = new JSObject();
        res.put("declination", declination);
        res.put("modelCurrent", isWmm2025Current(System.currentTimeMillis()));
        res.put("modelDeclinationUncertaintyDeg", modelDeclinationUncertaintyDeg);
        putModelMetadata(res);
        call.resolve(res);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        unregisterDisplayListener();
        started = false;
        resetTrustState();
        call.resolve();
    }

    private boolean registerSensors() {
        if (magSensor == null) return false;
        // The magnetometer is mandatory. A failed rotation sensor undoes every registration. A
        // failed accelerometer is fatal only for accel_mag, where it is the sole gravity source.
        if (!sensorManager.registerListener(
                this, magSensor, SensorManager.SENSOR_DELAY_GAME)) {
            return false;
        }
        if (rotationSensor != null
                && !sensorManager.registerListener(
                        this, rotationSensor, SensorManager.SENSOR_DELAY_GAME)) {
            sensorManager.unregisterListener(this);
            return false;
        }
        boolean accelRegistered = accelSensor != null
                && sensorManager.registerListener(
                        this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        if (!accelRegistered && FUSION_ACCEL_MAG.equals(fusionSource)) {
            sensorManager.unregisterListener(this);
            return false;
        }
        // Gyroscope used for stuck-detection and turn-rate measurement.
        if (gyroSensor != null) {
            // The period is in microseconds, so 10_000 requests 100 Hz. The result is not checked;
            // without gyro events the filter runs on the no-gyro time constant.
            sensorManager.registerListener(
                    this, gyroSensor, 10_000 /* 100 Hz target */);
        }
        return true;
    }

    private int readDisplayRotation() {
        try {
            Display d;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                d = getContext().getDisplay();
            } else {
                d = getActivity().getWindowManager().getDefaultDisplay();
            }
            return d != null ? d.getRotation() : Surface.ROTATION_0;
        } catch (Exception e) {
            return Surface.ROTATION_0;
        }
    }

    private void registerDisplayListener() {
        // The early return keeps a repeated start or resume from registering a second listener.
        if (displayListener != null) return;
        try {
            if (displayManager == null) {
                displayManager = (DisplayManager) getContext()
                        .getSystemService(Context.DISPLAY_SERVICE);
            }
            if (displayManager != null) {
                displayListener = new DisplayManager.DisplayListener() {
                    @Override public void onDisplayAdded(int id) {}
                    @Override public void onDisplayRemoved(int id) {}
                    @Override public void onDisplayChanged(int id) {
                        onDisplayMaybeRotated();
                    }
                };
                displayManager.registerDisplayListener(displayListener,
                        new Handler(Looper.getMainLooper()));
            }
        } catch (Exception e) {
            // Leaving the listener null lets a later start or resume try again.
            displayListener = null;
        }
    }

    private void unregisterDisplayListener() {
        if (displayManager != null && displayListener != null) {
            try {
                displayManager.unregisterDisplayListener(displayListener);
            } catch (Exception ignored) {}
        }
        displayListener = null;
    }

    private void onDisplayMaybeRotated() {
        int newRot = readDisplayRotation();
        // Display changes that keep the same rotation leave the fusion state untouched.
        if (newRot == displayRotation) return;
        displayRotation = newRot;
        // Frame changed — flush stale heading history immediately.
        resetFusionState();
    }

    /**
     * Re-express a rotation matrix in the currently reported display frame.
     * The remap is always applied to the original source matrix.
     */
    private boolean remapForDisplay(float[] source, float[] out) {
        int axisX;
        int axisY;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_0:
            default:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;
                break;
        }
        // source and out must be different arrays, or remapCoordinateSystem fails. Every caller
        // passes a separate output buffer.
        return SensorManager.remapCoordinateSystem(source, axisX, axisY, out);
    }

    /**
     * Low-pass filter `incoming` into `state` with weight `alpha`.
     * First sample passes through untouched so the filter starts at
     * the true reading instead of 0. Used for the gravity
     * (GRAVITY_LOW_PASS_ALPHA) and geomagnetic (MAG_LOW_PASS_ALPHA) vectors.
     */
    private static void lowPass(float[] state, float[] incoming, float alpha, boolean firstSample) {
        for (int i = 0; i < 3; i++) {
            // Each sample moves the state by alpha times the difference. For example, with alpha
            // 0.2, a state of 0 and a reading of 10 give 2.
            state[i] = firstSample ? incoming[i] : state[i] + alpha * (incoming[i] - state[i]);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            onMagnetometer(event);
            return;
        }
        if (sensorType == Sensor.TYPE_GYROSCOPE) {
            onGyroscope(event);
            return;
        }
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            onAccelerometer(event);
            return;
        }
        onRotationVector(event);
    }

    private void onMagnetometer(SensorEvent event) {
        long nowMs = SystemClock.elapsedRealtime();
        float mx = event.values[0], my = event.values[1], mz = event.values[2];
        // Magnetometer field magnitude in µT, compared against the WMM
        // expectedFieldUt.
        magNormUt = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        magAccuracy = event.accuracy;
        // Smoothed magnetic vector for the independent accelerometer +
        // magnetometer heading (and the accel_mag reference).
        lowPass(geomagnetic, event.values, MAG_LOW_PASS_ALPHA, !magSampleSeen);
        magSampleSeen = true;
        magFieldInWindow = isFieldNormInWindow(magNormUt, expectedFieldUt);
        // Feed the field hysteresis every sample.
        fieldTrust.update(magFieldInWindow, nowMs);
        updateIndependentHeading();
        if (FUSION_ACCEL_MAG.equals(fusionSource)) {
            onAccelMagReference(event.timestamp);
        }
    }

    /**
     * Smooths the gravity vector. Without a rotation sensor, gravity also
     * provides the up direction in device coordinates.
     */
    private void onAccelerometer(SensorEvent event) {
        // The same ordering applies here: gravitySeen must still be false for the first sample.
        lowPass(gravity, event.values, GRAVITY_LOW_PASS_ALPHA,
                !gravitySeen);
        gravitySeen = true;
        // With no rotation sensor, gravity is the up vector. In accel_mag mode,
        // onAccelMagReference then replaces it with row 3 of the solved matrix.
        if (rotationSensor == null) {
            upInDevice[0] = gravity[0];
            upInDevice[1] = gravity[1];
            upInDevice[2] = gravity[2];
            upKnown = true;
        }
        updateIndependentHeading();
        if (FUSION_ACCEL_MAG.equals(fusionSource)) {
            onAccelMagReference(event.timestamp);
        }
    }

    private void onGyroscope(SensorEvent event) {
        long nowNs = event.timestamp;
        // The yaw rate is derived from rotMat and remapped, which are filled by the latest
        // reference sample. Until a reference has run they are all zero, the denominator is 0, and
        // the rate is NaN, so no propagation happens.
        if (lastGyroTimestampNs != 0 && upKnown) {
            float dtSec = (nowNs - lastGyroTimestampNs) / 1e9f;
            // Reject stale, out-of-order, zero and oversized intervals.
            if (dtSec > 0f && dtSec <= MAX_GYRO_DT_S) {
                float yawRateDegPerSec = exactYawRateDegPerSec(
                        event.values[0], event.values[1], event.values[2],
                        rotMat, remapped);
                if (finite(yawRateDegPerSec)) {
                    lastVerticalRateDegPerSec = yawRateDegPerSec;
                    yawFilter.propagate(yawRateDegPerSec, dtSec);
                    gyroYawSinceGuardDeg += yawRateDegPerSec * dtSec;
                }
            }
        }
        // The timestamp advances even when the interval is rejected, so one long gap drops only
        // that single interval.
        lastGyroTimestampNs = nowNs;
    }

    private void updateIndependentHeading() {
        if (!gravitySeen || !magSampleSeen) return;
        // A failed solve keeps the previous independent heading. Because independentAtMs is not
        // advanced, that heading ages out after 500 ms.
        if (!SensorManager.getRotationMatrix(magRotMat, null, gravity, geomagnetic)) {
            return;
        }
        // Separate buffers keep this path from overwriting rotMat and remapped, which the gyro
        // path reads.
        if (!remapForDisplay(magRotMat, magRemapped)) return;
        SensorManager.getOrientation(magRemapped, magOrientation);
        independentMagneticDeg = normalizeDeg(
                (float) Math.toDegrees(magOrientation[0]));
        independentAtMs = SystemClock.elapsedRealtime();
    }

    private void onRotationVector(SensorEvent event) {
        sensorAccuracy = event.accuracy;
        // values[4], when present, is the heading accuracy in radians rather than a quaternion
        // component, so only the first four values build the rotation matrix.
        if (event.values.length > 4) {
            System.arraycopy(event.values, 0, rvTrunc, 0, 4);
            SensorManager.getRotationMatrixFromVector(rotMat, rvTrunc);
        } else {
            SensorManager.getRotationMatrixFromVector(rotMat, event.values);
        }
        // The vertical rate comes only from the gyroscope branch; here only
        // the up direction is cached.
        upInDevice[0] = rotMat[6];
        upInDevice[1] = rotMat[7];
        upInDevice[2] = rotMat[8];
        upKnown = true;
        // -1 marks an unknown accuracy. Only a known value above 15° marks the HAL accuracy as
        // bad. For example, 0.3 rad is about 17.2°, which counts as bad.
        float headingAccuracyDeg = event.values.length > 4 && event.values[4] >= 0f
                ? (float) Math.toDegrees(event.values[4]) : -1f;

        if (!remapForDisplay(rotMat, remapped)) return;
        SensorManager.getOrientation(remapped, orientation);

        float azDeg = normalizeDeg((float) Math.toDegrees(orientation[0]));
        float pitchDeg = (float) Math.toDegrees(orientation[1]);
        float rollDeg = (float) Math.toDegrees(orientation[2]);

        applyReference(azDeg, pitchDeg, rollDeg, event.timestamp,
                headingAccuracyDeg);
    }

    /**
     * Magnetometer + accelerometer fallback path. The device does
     * not produce a fused rotation vector, so one is built from the
     * smoothed gravity vector and the smoothed magnetic field with
     * `SensorManager.getRotationMatrix`.
     */
    private void onAccelMagReference(long timestampNs) {
        if (!gravitySeen || !magSampleSeen) return;
        boolean ok = SensorManager.getRotationMatrix(
                rotMat, null, gravity, geomagnetic);
        if (!ok) return;  // degenerate input; skip this sample
        // Cache the up direction in device coordinates (row 3 of the
        // device-to-world rotation matrix).
        upInDevice[0] = rotMat[6];
        upInDevice[1] = rotMat[7];
        upInDevice[2] = rotMat[8];
        upKnown = true;

        if (!remapForDisplay(rotMat, remapped)) return;
        SensorManager.getOrientation(remapped, orientation);

        float azDeg = normalizeDeg((float) Math.toDegrees(orientation[0]));
        float pitchDeg = (float) Math.toDegrees(orientation[1]);
        float rollDeg = (float) Math.toDegrees(orientation[2]);
        applyReference(azDeg, pitchDeg, rollDeg, timestampNs, -1f);
    }

    /**
     * Corrects the heading filter with a new reference sample, updates the
     * heading guard, and emits a "heading" payload at most every
     * EMIT_MIN_INTERVAL_MS.
     */
    private void applyReference(
            float magneticHeadingDeg,
            float pitchDeg,
            float rollDeg,
            long referenceTimestampNs,
            float headingAccuracyDeg
    ) {
        if (!finite(magneticHeadingDeg)) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        long elapsedRealtimeNs = SystemClock.elapsedRealtimeNanos();

        // Interval since the previous reference sample; zero for the first.
        float dtSec = 0f;
        if (lastReferenceTimestampNs != 0) {
            dtSec = (referenceTimestampNs - lastReferenceTimestampNs) / 1e9f;
        }
        lastReferenceTimestampNs = referenceTimestampNs;

        // A gyro rate counts as fresh only if the last gyro event is at most 200 ms older than
        // now. Otherwise the filter uses the shorter no-gyro time constant and the guard gets NaN.
        boolean hasFreshGyroRate = lastGyroTimestampNs != 0
                && elapsedRealtimeNs - lastGyroTimestampNs
                        <= MAX_GYRO_RATE_AGE_MS * 1_000_000L;
        // ── Complementary filter ──
        // Pull the gyro-propagated heading toward the current reference.
        yawFilter.correct(
                magneticHeadingDeg,
                dtSec,
                hasFreshGyroRate
                        ? YAW_FILTER_TAU_S
                        : YAW_FILTER_TAU_NO_GYRO_S);
        // ── Shared guard ──
        float independentMagneticDeg = independentAtMs != 0
                && nowMs - independentAtMs <= INDEPENDENT_MAX_AGE_MS
                ? this.independentMagneticDeg
                : Float.NaN;
        float verticalRateDegPerSec = hasFreshGyroRate
                ? lastVerticalRateDegPerSec
                : Float.NaN;
        // The guard sees every reference sample, including those the emit cap later skips.
        guardState = headingGuard.update(
                nowMs,
                magneticHeadingDeg,
                independentMagneticDeg,
                verticalRateDegPerSec,
                gyroYawSinceGuardDeg,
                magSampleSeen,
                !magSampleSeen || magFieldInWindow);
        // Each guard update receives only the gyro yaw integrated since the previous reference
        // sample.
        gyroYawSinceGuardDeg = 0f;

        // ── Emit frame output at EMIT_MIN_INTERVAL_MS cap.
        if (nowMs - lastEmit < EMIT_MIN_INTERVAL_MS) return;
        float headingDeg = yawFilter.headingDeg();
        // lastEmit is not advanced here, so the next sample may emit.
        if (!finite(headingDeg)) {
            return;
        }
        lastEmit = nowMs;
        long epochMs = System.currentTimeMillis();
        long sampleAgeNs = elapsedRealtimeNs - referenceTimestampNs;
        // A reference timestamp later than now is reported as -1.
        long sampleAgeMs = sampleAgeNs >= 0 ? sampleAgeNs / 1_000_000L : -1L;
        boolean sampleFresh =
                isSensorSampleFresh(referenceTimestampNs, elapsedRealtimeNs);
        float relHeading = trueHeadingFromMagnetic(headingDeg, declination);

        boolean tilted = !isFlat(pitchDeg, rollDeg);

        float agreementDeg = headingGuard.agreementDeg();
        boolean halHeadingAccuracyBad =
                headingAccuracyDeg >= 0f && headingAccuracyDeg > MAX_HEADING_ACCURACY_DEG;
        boolean wmm2025CurrentNow = isWmm2025Current(epochMs);
        boolean fieldModelUnavailable =
                geomagneticZone == Wmm2025Field.Zone.BLACKOUT;
        boolean magInterference =
                magSampleSeen && !magFieldInWindow;
        boolean geomagneticNormal =
                geomagneticZone == Wmm2025Field.Zone.NORMAL;
        boolean stuck = STATE_STUCK.equals(guardState);
        boolean guidanceEligible = sampleFresh
                && !halHeadingAccuracyBad
                && !tilted
                && !fieldModelUnavailable
                && hasLocation
                && wmm2025CurrentNow
                && !stuck;
        boolean reliable = guidanceEligible
                && magAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                && magSampleSeen
                && fieldTrust.isTrusted()
                && !magInterference
                && STATE_OK.equals(guardState);
        // For accel_mag, the reference is built from the same smoothed gravity and magnetic
        // vectors as the independent heading, so their agreement is not counted as independent
        // evidence. Only the rotation_vector source passes a real agreement to confirmation.
        boolean independentAgreement = FUSION_ROTATION_VECTOR.equals(fusionSource);
        // Confirmation is stricter: normal geomagnetic zone, current model,
        // and observed, small rotation-vector/independent-heading agreement.
        boolean confirmationEligible = isConfirmationEligible(
                reliable,
                guardState,
                independentAgreement ? agreementDeg : -1f,
                geomagneticNormal,
                wmm2025CurrentNow);

        JSObject out = new JSObject();
        out.put("magneticHeading", headingDeg);
        out.put("referenceMagneticHeading", magneticHeadingDeg);
        if (finite(independentMagneticDeg)) {
            out.put("independentMagneticHeading", independentMagneticDeg);
        }
        out.put("agreementDeg", agreementDeg);
        out.put("agreementIndependent", independentAgreement);
        out.put("compassState", guardState);
        out.put("fusionSource", fusionSource);
        boolean verticalRateOk =
                hasFreshGyroRate && finite(verticalRateDegPerSec);
        out.put("gyroscopeActive", verticalRateOk);
        out.put("rotationRateDegPerSec",
                verticalRateOk ? Math.abs(verticalRateDegPerSec) : -1.0);
        // trueHeading and declination are left out rather than sent stale, so JS must handle their
        // absence.
        if (hasLocation && wmm2025CurrentNow) {
            out.put("trueHeading", relHeading);
            out.put("declination", declination);
        }
        out.put("modelCurrent", wmm2025CurrentNow);
        out.put("modelDeclinationUncertaintyDeg", modelDeclinationUncertaintyDeg);
        putModelMetadata(out);
        out.put("accuracy", sensorAccuracy);
        out.put("sampleFresh", sampleFresh);
        out.put("sampleAgeMs", sampleAgeMs);
        out.put("halHeadingAccuracyDeg", headingAccuracyDeg);
        out.put("magAccuracy", magAccuracy);
        // `magSampleSeen` distinguishes "no mag sample yet" from
        // a measured field.
        out.put("magSampleSeen", magSampleSeen);
        // Magnetometer diagnostics. The live band is the local expected
        // field magnitude ±22 µT; trust is separately hysteretic.
        out.put("magNormUt", magNormUt);
        out.put("magFieldExpectedUt", expectedFieldUt);
        out.put("magHorizontalExpectedUt", expectedHorizontalUt);
        out.put("magFieldInWindow", magFieldInWindow);
        // Geomagnetic zone diagnostics.
        out.put("geomagneticCaution", geomagneticZone != Wmm2025Field.Zone.NORMAL);
        out.put("geomagneticBlackout", geomagneticZone == Wmm2025Field.Zone.BLACKOUT);
        out.put("geomagneticZone", geomagneticZone.name().toLowerCase(
                Locale.ROOT));
        out.put("reliable", reliable);
        out.put("guidanceEligible", guidanceEligible);
        out.put("confirmationEligible", confirmationEligible);
        out.put("interference", magInterference);
        // `tilted` is the heading-junk flag (Euler garbage past ±75°),
        // not merely "device not perfectly level".
        out.put("tilted", tilted);
        out.put("pitchDeg", pitchDeg);
        out.put("rollDeg", rollDeg);
        notifyListeners("heading", out);
    }

    static boolean isSensorSampleFresh(long sensorTimestampNs, long nowNs) {
        // A zero or future timestamp is never fresh. Exactly 1000 ms old still counts as fresh.
        return sensorTimestampNs > 0
                && nowNs >= sensorTimestampNs
                && nowNs - sensorTimestampNs
                        <= MAX_SENSOR_SAMPLE_AGE_MS * 1_000_000L;
    }

    static boolean isWmm2025Current(long epochMs) {
        // The interval is half-open: the upper bound is excluded.
        return epochMs >= WMM2025_VALID_FROM_UTC_MS
                && epochMs < WMM2025_VALID_UNTIL_UTC_MS;
    }

    static float trueHeadingFromMagnetic(float magneticHeadingDeg,
                                         float declinationDeg) {
        // Positive WMM-2025 declination is eastward; true heading adds it.
        return (((magneticHeadingDeg + declinationDeg) % 360f) + 360f) % 360f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        int sensorType = sensor.getType();
        if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            magAccuracy = accuracy;
        } else if (sensorType == Sensor.TYPE_ROTATION_VECTOR
                || sensorType == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            sensorAccuracy = accuracy;
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // started stays true, so handleOnResume can restore the session.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        unregisterDisplayListener();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (started && sensorManager != null && magSensor != null) {
            // Reset field trust and the heading filter — the device may have
            // moved during the pause.
            resetTrustState();
            displayRotation = readDisplayRotation();
            registerDisplayListener();
            if (!registerSensors()) {
                // A failed re-registration ends the session, and later resumes do not retry it.
                started = false;
                unregisterDisplayListener();
            }
        }
    }

    /**
     * Heading-guard state machine over the 1 s observation ring plus the
     * STUCK / DISTURBED hold timers. This drives the `guardState` label
     * emitted to JS.
     */
    static final class HeadingGuard {
        private static final int CAPACITY = 256;

        private final long[] times = new long[CAPACITY];
        private final float[] headings = new float[CAPACITY];
        private final float[] rates = new float[CAPACITY];
        private int first = 0;
        private int size = 0;

        private long disagreeSinceMs = 0;
        private long fastSinceMs = 0;
        private float fastStartReferenceDeg = Float.NaN;
        private float fastGyroYawDeg = 0f;
        private long stuckUntilMs = 0;
        private long disturbedUntilMs = 0;
        private float lastAgreementDeg = -1f;

        void reset() {
            first = 0;
            size = 0;
            disagreeSinceMs = 0;
            fastSinceMs = 0;
            fastStartReferenceDeg = Float.NaN;
            fastGyroYawDeg = 0f;
            stuckUntilMs = 0;
            disturbedUntilMs = 0;
            lastAgreementDeg = -1f;
        }

        float agreementDeg() {
            return lastAgreementDeg;
        }

        private void push(long ms, float headingDeg, float rateDegPerSec) {
            // If more than 256 references arrive within one window, the oldest entries are dropped
            // before trim would remove them, which shortens the observed span.
            if (size == CAPACITY) {
                first = (first + 1) % CAPACITY;
                size--;
            }
            int index = (first + size) % CAPACITY;
            times[index] = ms;
            headings[index] = headingDeg;
            rates[index] = rateDegPerSec;
            size++;
        }

        private void trim(long ms) {
            while (size > 0 && ms - times[first] > DISTURBED_WINDOW_MS) {
                first = (first + 1) % CAPACITY;
                size--;
            }
        }

        String update(
                long ms,
                float referenceHeadingDeg,
                float independentHeadingDeg,
                float rateDegPerSec,
                float gyroYawDeltaDeg,
                boolean magSampleSeen,
                boolean fieldOk
        ) {
            // Agreement is updated before the WARMING return, so the payload's agreementDeg is
            // current even while warming.
            lastAgreementDeg = CompassPlugin.agreementDeg(
                    referenceHeadingDeg, independentHeadingDeg);
            // While WARMING, nothing is pushed and the STUCK, DISTURBED and disagreement timers
            // are left as they are.
            if (!magSampleSeen || !finite(referenceHeadingDeg)) return STATE_WARMING;

            boolean rateFinite = finite(rateDegPerSec);
            // NaN is stored on purpose, so the DISTURBED check can see gyro gaps inside the
            // window.
            push(ms, referenceHeadingDeg,
                    rateFinite ? rateDegPerSec : Float.NaN);
            trim(ms);

            if (rateFinite
                    && Math.abs(rateDegPerSec) > STUCK_RATE_DEG_S) {
                // The sample that opens a fast streak only records the starting reference. Its
                // gyro delta is not added, so rotation is counted from the next sample on.
                if (fastSinceMs == 0) {
                    fastSinceMs = ms;
                    fastStartReferenceDeg = referenceHeadingDeg;
                    fastGyroYawDeg = 0f;
                } else if (finite(gyroYawDeltaDeg)) {
                    fastGyroYawDeg += gyroYawDeltaDeg;
                }
                float referenceDeltaDeg = Math.abs(
                        wrapDeg(referenceHeadingDeg - fastStartReferenceDeg));
                float rotationMagnitudeDeg = Math.abs(fastGyroYawDeg);
                // The rotation threshold is STUCK_MAX_REFERENCE_MOVE_DEG * 5, which is 10°. A turn
                // sustained above 20°/s for 500 ms already integrates at least 10°, so STUCK means
                // the gyro turned about that much while the reference moved less than 2°.
                if (ms - fastSinceMs >= STUCK_WINDOW_MS
                        && rotationMagnitudeDeg >= STUCK_MAX_REFERENCE_MOVE_DEG * 5f
                        && referenceDeltaDeg < STUCK_MAX_REFERENCE_MOVE_DEG) {
                    stuckUntilMs = ms + STATE_HOLD_MS;
                }
            } else {
                // Any sample with a slow or missing rate ends the fast streak, so STUCK needs an
                // unbroken run of fast gyro samples.
                fastSinceMs = 0;
                fastStartReferenceDeg = Float.NaN;
                fastGyroYawDeg = 0f;
            }

            boolean reinforceDisturbedHold = false;
            // Reference-motion DISTURBED needs a finite rate now and in every sample left in the
            // window. Without a gyro, or after any gap longer than MAX_GYRO_RATE_AGE_MS, only an
            // out-of-window field can produce DISTURBED.
            if (rateFinite && size > 1) {
                boolean observationComplete = true;
                float maxRate = 0f;
                for (int i = 0; i < size; i++) {
                    float sampleRate = rates[(first + i) % CAPACITY];
                    if (!finite(sampleRate)) {
                        observationComplete = false;
                        break;
                    }
                    maxRate = Math.max(maxRate, Math.abs(sampleRate));
                }
                // After trim the oldest entry is at most 1000 ms old, so a span of 800 ms or more
                // needs about 0.8 s of samples without a gap.
                long spanMs = ms - times[first];
                // This is the net movement from the oldest to the newest sample, wrapped. Motion
                // that swings away and back within the window nets out and does not count.
                float spanDeltaDeg = Math.abs(
                        wrapDeg(referenceHeadingDeg - headings[first]));
                if (observationComplete
                        && spanMs >= DISTURBED_MIN_SPAN_MS
                        && maxRate < DISTURBED_MAX_RATE_DEG_S
                        && spanDeltaDeg > DISTURBED_MIN_REFERENCE_MOVE_DEG) {
                    reinforceDisturbedHold = true;
                }
            }
            if (reinforceDisturbedHold) {
                disturbedUntilMs = ms + STATE_HOLD_MS;
            }

            // A missing independent heading gives -1, which never exceeds 12°, so missing evidence
            // resets the disagreement clock instead of leading to VERIFYING.
            boolean disagree = lastAgreementDeg > AGREEMENT_VERIFY_DEG;
            if (disagree) {
                if (disagreeSinceMs == 0) disagreeSinceMs = ms;
            } else {
                disagreeSinceMs = 0;
            }
            // The comparison is strict: disagreement must last more than 1000 ms, not exactly 1000
            // ms.
            boolean durableDisagreement = disagreeSinceMs != 0
                    && ms - disagreeSinceMs > STATE_HOLD_MS;

            // Precedence is STUCK, then DISTURBED, then VERIFYING, then OK. An active STUCK hold
            // hides a bad field.
            if (ms < stuckUntilMs) return STATE_STUCK;
            if (!fieldOk || ms < disturbedUntilMs) return STATE_DISTURBED;
            if (durableDisagreement) return STATE_VERIFYING;
            return STATE_OK;
        }
    }

    /**
     * Magnetic-field hysteresis. Out-of-window samples are treated as field
     * anomalies. After an anomaly, trust returns only once the field has
     * stayed in range continuously for {@link #FIELD_RECOVERY_MS}; one
     * out-of-range sample restarts that clock. Timing uses
     * {@link SystemClock#elapsedRealtime() elapsedRealtime}.
     */
    static final class FieldTrust {
        private boolean trusted = false;
        // Once an anomaly has been seen, the first in-range sample does not
        // restore trust: it starts the anomaly-free span, and trust returns
        // only once that span reaches FIELD_RECOVERY_MS.
        private boolean anomalySeen = false;
        private long goodSinceMs = 0;

        void reset() {
            trusted = false;
            anomalySeen = false;
            goodSinceMs = 0;
        }

        boolean isTrusted() {
            return trusted;
        }

        /** Feed one field observation; returns the resulting trust flag. */
        boolean update(boolean inWindow, long elapsedRealtimeMs) {
            if (!inWindow) {
                // An anomaly closes the gate instantly and restarts the
                // recovery clock — the anomaly-free streak is broken.
                trusted = false;
                anomalySeen = true;
                goodSinceMs = 0;
                return false;
            }
            // From the initial or reset state, the first in-window sample trusts the field at
            // once. Hysteresis applies only after an anomaly.
            if (!anomalySeen) {
                // Healthy field: nothing has closed the gate.
                trusted = true;
                return true;
            }
            // Zero is the "no span started" marker. The first in-window sample after an anomaly
            // starts the span, and trust returns once 1200 ms have passed since then. For example,
            // a span that starts at 5000 ms restores trust at 6200 ms or later.
            if (goodSinceMs == 0) goodSinceMs = elapsedRealtimeMs;
            if (elapsedRealtimeMs - goodSinceMs >= FIELD_RECOVERY_MS) {
                trusted = true;
                anomalySeen = false;
                goodSinceMs = 0;
            }
            return trusted;
        }
    }

    /**
     * Heading yaw complementary filter. The gyro yaw rate propagates the
     * heading between reference samples; each reference sample blends the
     * estimate toward itself. Differences wider than
     * ±{@link #YAW_FILTER_SNAP_DEG} snap to the new reading rather than
     * dragging a stale prediction across.
     */
    static final class YawComplementaryFilter {
        private float headingDeg = Float.NaN;

        boolean isInitialized() {
            return finite(headingDeg);
        }

        float headingDeg() {
            return headingDeg;
        }

        void reset() {
            headingDeg = Float.NaN;
        }

        /** Integrate a measured gyro yaw rate over `dtSec`. */
        void propagate(float rateDegPerSec, float dtSec) {
            if (!isInitialized()
                    || !finite(rateDegPerSec)
                    || !finite(dtSec)
                    || dtSec <= 0f
                    || dtSec > 0.1f) return;
            headingDeg = normalizeDeg(headingDeg + rateDegPerSec * dtSec);
        }

        /**
         * Blend a reference heading over `dtSec` with time constant `tauSec`;
         * initializes or snaps to the measurement when there is no usable
         * prediction.
         */
        void correct(float measuredDeg, float dtSec, float tauSec) {
            if (!finite(measuredDeg)) return;
            float measured = normalizeDeg(measuredDeg);
            if (!isInitialized()) {
                headingDeg = measured;
                return;
            }

            float error = wrapDeg(measured - headingDeg);
            // The snap check runs before the dt check, so a jump of more than 45° is taken even on
            // the first reference after a reset, when dt is 0.
            if (Math.abs(error) > YAW_FILTER_SNAP_DEG) {
                headingDeg = measured;
                return;
            }
            // A zero or negative interval, from the first reference of a session or from
            // out-of-order timestamps, leaves the heading unchanged.
            if (!finite(dtSec) || dtSec <= 0f) return;
            // Capping dt at 0.5 s limits one correction to a gain of 0.5 / 0.9, about 0.56 with
            // the gyro tau, so a long gap between references cannot pull the whole error in at
            // once.
            dtSec = Math.min(dtSec, MAX_REFERENCE_DT_S);
            float tau = finite(tauSec) && tauSec > 0f ? tauSec : YAW_FILTER_TAU_S;
            // The blend gain is dt / (dt + tau). For example, with dt 0.02 s and tau 0.40 s the
            // gain is about 0.048, so a 10° error moves the heading about 0.48°. Without a fresh
            // gyro rate (tau 0.15 s) the gain is about 0.118, so the same error moves it about
            // 1.18°.
            headingDeg = normalizeDeg(headingDeg + error * (dtSec / (dtSec + tau)));
        }
    }
}
