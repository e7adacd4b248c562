/*
 * Computes the geomagnetic field vector at one place and time from the degree-12 coefficient table
 * and grades how usable a compass heading is there. The constructor does all the work once: it
 * checks the inputs, converts the geodetic position to geocentric, builds Legendre values,
 * longitude harmonics and radius powers, sums the series with coefficients moved linearly from
 * EPOCH, and rotates the sum into north/east/down. The static tables are built at class load from
 * COEFFICIENT_ROWS and shared by every instance. Getters derive angles, strengths, uncertainty and
 * a Zone from the three stored components.
 */
package com.obvilio.muslim;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * WMM2025 harmonic evaluation for the model validity window, 2025.0...2030.0.
 *
 * The coefficients, clipped to degree 12, are embedded below. The field is computed by
 * Schmidt seminormalized spherical-harmonic synthesis on the WGS84 ellipsoid.
 */
public final class Wmm2025Field {
    public static final double EPOCH = 2025.0;
    /**
     * Upper bound used only by isModelValid; the constructor still evaluates years outside [EPOCH,
     * this) by linear extrapolation.
     */
    public static final double VALID_UNTIL_EXCLUSIVE = 2030.0;
    /** Horizontal strengths below this are treated as BLACKOUT by getZone(). */
    public static final double BLACKOUT_HORIZONTAL_NT = 2_000.0;
    /**
     * Horizontal strengths from BLACKOUT_HORIZONTAL_NT up to below this value are graded CAUTION
     * by zoneForHorizontalStrength.
     */
    public static final double CAUTION_HORIZONTAL_NT = 6_000.0;

    /**
     * Sizes every per-degree table: coefficients, Schmidt factors, Legendre rows, longitude
     * harmonics and radius powers.
     */
    private static final int MAX_DEGREE = 12;
    /**
     * Constructor rejects altitudes outside this inclusive range with IllegalArgumentException.
     */
    private static final double MIN_ALTITUDE_METERS = -1_000.0;
    private static final double MAX_ALTITUDE_METERS = 850_000.0;

    private static final double EARTH_SEMI_MAJOR_AXIS_KM = 6_378.137;
    private static final double EARTH_SEMI_MINOR_AXIS_KM = 6_356.7523142;
    /**
     * Reference radius a in the (a/r)^(n+2) radial factor, distinct from the ellipsoid axes used
     * for the geodetic conversion.
     */
    private static final double EARTH_REFERENCE_RADIUS_KM = 6_371.2;

    // Rows of n, m, g, h, gdot, hdot.
    private static final double[][] COEFFICIENT_ROWS = {
            {1, 0, -29351.8, 0.0, 12.0, 0.0},
            {1, 1, -1410.8, 4545.4, 9.7, -21.5},
            {2, 0, -2556.6, 0.0, -11.6, 0.0},
            {2, 1, 2951.1, -3133.6, -5.2, -27.7},
            {2, 2, 1649.3, -815.1, -8.0, -12.1},
            {3, 0, 1361.0, 0.0, -1.3, 0.0},
            {3, 1, -2404.1, -56.6, -4.2, 4.0},
            {3, 2, 1243.8, 237.5, 0.4, -0.3},
            {3, 3, 453.6, -549.5, -15.6, -4.1},
            {4, 0, 895.0, 0.0, -1.6, 0.0},
            {4, 1, 799.5, 278.6, -2.4, -1.1},
            {4, 2, 55.7, -133.9, -6.0, 4.1},
            {4, 3, -281.1, 212.0, 5.6, 1.6},
            {4, 4, 12.1, -375.6, -7.0, -4.4},
            {5, 0, -233.2, 0.0, 0.6, 0.0},
            {5, 1, 368.9, 45.4, 1.4, -0.5},
            {5, 2, 187.2, 220.2, 0.0, 2.2},
            {5, 3, -138.7, -122.9, 0.6, 0.4},
            {5, 4, -142.0, 43.0, 2.2, 1.7},
            {5, 5, 20.9, 106.1, 0.9, 1.9},
            {6, 0, 64.4, 0.0, -0.2, 0.0},
            {6, 1, 63.8, -18.4, -0.4, 0.3},
            {6, 2, 76.9, 16.8, 0.9, -1.6},
            {6, 3, -115.7, 48.8, 1.2, -0.4},
            {6, 4, -40.9, -59.8, -0.9, 0.9},
            {6, 5, 14.9, 10.9, 0.3, 0.7},
            {6, 6, -60.7, 72.7, 0.9, 0.9},
            {7, 0, 79.5, 0.0, -0.0, 0.0},
            {7, 1, -77.0, -48.9, -0.1, 0.6},
            {7, 2, -8.8, -14.4, -0.1, 0.5},
            {7, 3, 59.3, -1.0, 0.5, -0.8},
            {7, 4, 15.8, 23.4, -0.1, 0.0},
            {7, 5, 2.5, -7.4, -0.8, -1.0},
            {7, 6, -11.1, -25.1, -0.8, 0.6},
            {7, 7, 14.2, -2.3, 0.8, -0.2},
            {8, 0, 23.2, 0.0, -0.1, 0.0},
            {8, 1, 10.8, 7.1, 0.2, -0.2},
            {8, 2, -17.5, -12.6, 0.0, 0.5},
            {8, 3, 2.0, 11.4, 0.5, -0.4},
            {8, 4, -21.7, -9.7, -0.1, 0.4},
            {8, 5, 16.9, 12.7, 0.3, -0.5},
            {8, 6, 15.0, 0.7, 0.2, -0.6},
            {8, 7, -16.8, -5.2, -0.0, 0.3},
            {8, 8, 0.9, 3.9, 0.2, 0.2},
            {9, 0, 4.6, 0.0, -0.0, 0.0},
            {9, 1, 7.8, -24.8, -0.1, -0.3},
            {9, 2, 3.0, 12.2, 0.1, 0.3},
            {9, 3, -0.2, 8.3, 0.3, -0.3},
            {9, 4, -2.5, -3.3, -0.3, 0.3},
            {9, 5, -13.1, -5.2, 0.0, 0.2},
            {9, 6, 2.4, 7.2, 0.3, -0.1},
            {9, 7, 8.6, -0.6, -0.1, -0.2},
            {9, 8, -8.7, 0.8, 0.1, 0.4},
            {9, 9, -12.9, 10.0, -0.1, 0.1},
            {10, 0, -1.3, 0.0, 0.1, 0.0},
            {10, 1, -6.4, 3.3, 0.0, 0.0},
            {10, 2, 0.2, 0.0, 0.1, -0.0},
            {10, 3, 2.0, 2.4, 0.1, -0.2},
            {10, 4, -1.0, 5.3, -0.0, 0.1},
            {10, 5, -0.6, -9.1, -0.3, -0.1},
            {10, 6, -0.9, 0.4, 0.0, 0.1},
            {10, 7, 1.5, -4.2, -0.1, 0.0},
            {10, 8, 0.9, -3.8, -0.1, -0.1},
            {10, 9, -2.7, 0.9, -0.0, 0.2},
            {10, 10, -3.9, -9.1, -0.0, -0.0},
            {11, 0, 2.9, 0.0, 0.0, 0.0},
            {11, 1, -1.5, 0.0, -0.0, -0.0},
            {11, 2, -2.5, 2.9, 0.0, 0.1},
            {11, 3, 2.4, -0.6, 0.0, -0.0},
            {11, 4, -0.6, 0.2, 0.0, 0.1},
            {11, 5, -0.1, 0.5, -0.1, -0.0},
            {11, 6, -0.6, -0.3, 0.0, -0.0},
            {11, 7, -0.1, -1.2, -0.0, 0.1},
            {11, 8, 1.1, -1.7, -0.1, -0.0},
            {11, 9, -1.0, -2.9, -0.1, 0.0},
            {11, 10, -0.2, -1.8, -0.1, 0.0},
            {11, 11, 2.6, -2.3, -0.1, 0.0},
            {12, 0, -2.0, 0.0, 0.0, 0.0},
            {12, 1, -0.2, -1.3, 0.0, -0.0},
            {12, 2, 0.3, 0.7, -0.0, 0.0},
            {12, 3, 1.2, 1.0, -0.0, -0.1},
            {12, 4, -1.3, -1.4, -0.0, 0.1},
            {12, 5, 0.6, -0.0, -0.0, -0.0},
            {12, 6, 0.6, 0.6, 0.1, -0.0},
            {12, 7, 0.5, -0.1, -0.0, -0.0},
            {12, 8, -0.1, 0.8, 0.0, 0.0},
            {12, 9, -0.4, 0.1, 0.0, -0.0},
            {12, 10, -0.2, -1.0, -0.1, -0.0},
            {12, 11, -1.3, 0.1, -0.0, 0.0},
            {12, 12, -0.7, 0.2, -0.1, -0.1}
    };

    /**
     * These four tables must stay declared after COEFFICIENT_ROWS, because static initializers run
     * in textual order and coefficientTable reads that array.
     */
    private static final double[][] G_COEFF = coefficientTable(2);
    private static final double[][] H_COEFF = coefficientTable(3);
    private static final double[][] DELTA_G = coefficientTable(4);
    private static final double[][] DELTA_H = coefficientTable(5);
    /**
     * Multiplies the Gauss-normalized Legendre values from LegendreTable to give Schmidt
     * quasi-normalized ones in the summation.
     */
    private static final double[][] SCHMIDT_QUASI_NORM_FACTORS = computeSchmidtQuasiNormFactors(MAX_DEGREE);

    public enum Zone { NORMAL, CAUTION, BLACKOUT }

    /**
     * Kept only so isModelValid() can judge the instance; the field components are fixed at
     * construction.
     */
    private final double decimalYear;
    private final double xNt;
    private final double yNt;
    private final double zNt;

    public Wmm2025Field(double latitudeDeg, double longitudeDeg, double altitudeMeters, double decimalYear) {
        requireFinite(latitudeDeg, "latitudeDeg");
        requireFinite(longitudeDeg, "longitudeDeg");
        requireFinite(altitudeMeters, "altitudeMeters");
        requireFinite(decimalYear, "decimalYear");
        if (latitudeDeg < -90.0 || latitudeDeg > 90.0) {
            throw new IllegalArgumentException("latitudeDeg outside [-90, 90]");
        }
        if (altitudeMeters < MIN_ALTITUDE_METERS || altitudeMeters > MAX_ALTITUDE_METERS) {
            throw new IllegalArgumentException("altitudeMeters outside NOAA WMM range");
        }
        // Longitude is not range-checked; any finite value is wrapped by normalizeLongitude
        // instead.
        this.decimalYear = decimalYear;

        final double longitude = normalizeLongitude(longitudeDeg);
        // Clamping keeps cos(latitude) away from zero, so inverseCosLatitude in the east component
        // stays finite at the poles.
        final double protectedLatitude = Math.min(89.99999, Math.max(-89.99999, latitudeDeg));
        final GeocentricCoordinates geocentric = geocentric(protectedLatitude, longitude, altitudeMeters);

        final LegendreTable legendre = new LegendreTable(MAX_DEGREE, Math.PI / 2.0 - geocentric.latitudeRad);
        // Holds (a/r)^k for k = 0..MAX_DEGREE+2; the loop below reads index degree+2, at most 14,
        // which is why the length is MAX_DEGREE + 3.
        final double[] radiusPowers = new double[MAX_DEGREE + 3];
        radiusPowers[0] = 1.0;
        radiusPowers[1] = EARTH_REFERENCE_RADIUS_KM / geocentric.radiusKm;
        for (int i = 2; i < radiusPowers.length; i++) radiusPowers[i] = radiusPowers[i - 1] * radiusPowers[1];

        final double[] cosineLongitude = new double[MAX_DEGREE + 1];
        final double[] sineLongitude = new double[MAX_DEGREE + 1];
        sineLongitude[0] = 0.0;
        cosineLongitude[0] = 1.0;
        sineLongitude[1] = Math.sin(geocentric.longitudeRad);
        cosineLongitude[1] = Math.cos(geocentric.longitudeRad);
        // Builds sin(mλ) and cos(mλ) by angle addition from two smaller orders already filled; for
        // order 5, left = 2 and right = 3, so sin 5λ = sin 3λ cos 2λ + cos 3λ sin 2λ.
        for (int order = 2; order <= MAX_DEGREE; order++) {
            final int left = order >> 1;
            final int right = order - left;
            sineLongitude[order] = sineLongitude[right] * cosineLongitude[left] + cosineLongitude[right] * sineLongitude[left];
            cosineLongitude[order] = cosineLongitude[right] * cosineLongitude[left] - sineLongitude[right] * sineLongitude[left];
        }

        final double inverseCosLatitude = 1.0 / Math.cos(geocentric.latitudeRad);
        // Secular variation is applied linearly: g(t) = g + gdot·(t − EPOCH), and likewise for h.
        final double yearOffset = decimalYear - EPOCH;
        double bx = 0.0, by = 0.0, bz = 0.0;

        for (int degree = 1; degree <= MAX_DEGREE; degree++) {
            for (int order = 0; order <= degree; order++) {
                final double gCoeff = G_COEFF[degree][order] + DELTA_G[degree][order] * yearOffset;
                final double hCoeff = H_COEFF[degree][order] + DELTA_H[degree][order] * yearOffset;
                final double trig = cosineLongitude[order] * gCoeff + sineLongitude[order] * hCoeff;
                // Combines the radial falloff (a/r)^(n+2) with the Schmidt factor so each
                // Gauss-normalized Legendre value becomes quasi-normalized.
                final double radialWeight = radiusPowers[degree + 2] * SCHMIDT_QUASI_NORM_FACTORS[degree][order];

                // North component comes from the colatitude derivative of each term.
                bx += radialWeight * trig * legendre.pDerivative[degree][order];
                by += order * radialWeight * (gCoeff * sineLongitude[order] - hCoeff * cosineLongitude[order])
                        * legendre.p[degree][order] * inverseCosLatitude;
                // Down component carries the (n+1) factor from differentiating (a/r)^(n+1) with
                // respect to radius, with its sign flipped so positive points down.
                bz -= radialWeight * (degree + 1) * trig * legendre.p[degree][order];
            }
        }

        // Rotate the geocentric components into geodetic north/east/down components.
        final double spherical = Math.toRadians(protectedLatitude) - geocentric.latitudeRad;
        // The angle between geodetic and geocentric latitude tilts the sphere-based north/down
        // pair onto the ellipsoid normal; east needs no rotation.
        xNt = bx * Math.cos(spherical) + bz * Math.sin(spherical);
        yNt = by;
        zNt = -bx * Math.sin(spherical) + bz * Math.cos(spherical);
    }

    /**
     * Returns year plus the fraction of that UTC calendar year elapsed, so leap years divide by
     * 366 days; 2025-07-02 12:00 UTC is 182.5 of 365 days in, giving 2025.5.
     */
    public static double decimalYearUtc(long timeMillisEpoch) {
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        final Calendar at = new GregorianCalendar(utc);
        at.setTimeInMillis(timeMillisEpoch);
        final int year = at.get(Calendar.YEAR);
        final Calendar started = new GregorianCalendar(utc);
        started.clear();
        started.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        final Calendar ends = new GregorianCalendar(utc);
        ends.clear();
        ends.set(year + 1, Calendar.JANUARY, 1, 0, 0, 0);
        return year + (timeMillisEpoch - started.getTimeInMillis()) / (double) (ends.getTimeInMillis() - started.getTimeInMillis());
    }

    /**
     * NaN and infinities fail the finite check before any comparison.
     */
    public static boolean isModelValid(double decimalYear) {
        return finite(decimalYear) && decimalYear >= EPOCH && decimalYear < VALID_UNTIL_EXCLUSIVE;
    }

    public double getDecimalYear() { return decimalYear; }
    public boolean isModelValid() { return isModelValid(decimalYear); }

    /** Local north/east/down components, in nT. */
    public double getX() { return xNt; }
    public double getY() { return yNt; }
    public double getZ() { return zNt; }

    /**
     * atan2(east, north) in degrees, positive when magnetic north lies east of true north, within
     * (−180, 180].
     */
    public double getDeclination() { return Math.toDegrees(Math.atan2(yNt, xNt)); }
    /**
     * Positive when the field points below the horizontal, since Z is the down component.
     */
    public double getInclination() { return Math.toDegrees(Math.atan2(zNt, getHorizontalStrength())); }
    public double getHorizontalStrength() { return Math.hypot(xNt, yNt); }
    public double getFieldStrength() {
        return Math.sqrt(xNt * xNt + yNt * yNt + zNt * zNt);
    }

    /**
     * Declination uncertainty in degrees, combining a fixed term with 5417 / horizontal strength.
     * This value is independent of CAUTION_HORIZONTAL_NT.
     */
    public double getDeclinationUncertaintyDeg() {
        // With H = 5417 nT the ratio term is 1, so the result is hypot(0.26, 1) ≈ 1.033 degrees.
        return declinationUncertaintyDeg(getHorizontalStrength());
    }

    /**
     * Orientation-confidence zone from horizontal-magnetic-strength bands.
     */
    public Zone getZone() {
        // Delegates to the static grading so it can be called without building a field.
        return zoneForHorizontalStrength(getHorizontalStrength());
    }

    static double declinationUncertaintyDeg(double horizontalStrengthNt) {
        // Zero, negative, NaN or infinite strength yields positive infinity instead of dividing.
        if (!finite(horizontalStrengthNt) || horizontalStrengthNt <= 0.0) return Double.POSITIVE_INFINITY;
        return Math.hypot(0.26, 5417.0 / horizontalStrengthNt);
    }

    static Zone zoneForHorizontalStrength(double horizontalStrengthNt) {
        // A non-finite strength falls into BLACKOUT; for example 1,500 nT is BLACKOUT, 5,000 nT is
        // CAUTION and 6,000 nT is NORMAL.
        if (!finite(horizontalStrengthNt) || horizontalStrengthNt < BLACKOUT_HORIZONTAL_NT) return Zone.BLACKOUT;
        if (horizontalStrengthNt < CAUTION_HORIZONTAL_NT) return Zone.CAUTION;
        return Zone.NORMAL;
    }

    public boolean isBlackoutZone() { return getZone() == Zone.BLACKOUT; }
    public boolean isCautionZone() { return getZone() == Zone.CAUTION; }

    /** True only when the model is valid for the year and the zone is NORMAL. */
    public boolean isConfirmationSafe() {
        // Both the year window and the NORMAL zone are needed; an otherwise strong field outside
        // 2025.0..2030.0 returns false.
        return isModelValid() && getZone() == Zone.NORMAL;
    }

    private static void requireFinite(double value, String name) {
        if (!finite(value)) throw new IllegalArgumentException(name + " must be finite");
    }

    private static boolean finite(double value) {
        // Equivalent to Double.isFinite: false for NaN and both infinities.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Turns one column of COEFFICIENT_ROWS into a triangular [degree][order] table; column 2 is g,
     * 3 is h, 4 is gdot and 5 is hdot. Cells without a row, such as [0][0], stay 0.
     */
    private static double[][] coefficientTable(int column) {
        final double[][] table = new double[MAX_DEGREE + 1][];
        for (int degree = 0; degree <= MAX_DEGREE; degree++) table[degree] = new double[degree + 1];
        for (double[] row : COEFFICIENT_ROWS) {
            // A duplicate (n, m) row would silently overwrite the earlier one.
            table[(int) row[0]][(int) row[1]] = row[column];
        }
        return table;
    }

    /**
     * Converts WGS84 geodetic latitude and height to geocentric latitude and radius in km. At the
     * equator with zero altitude, sinLat is 0, so the latitude stays 0 and the radius reduces to
     * a2·a2/a2 under the root, giving 6378.137.
     */
    private static GeocentricCoordinates geocentric(double latitudeDeg, double longitudeDeg, double altitudeMeters) {
        final double altitudeKm = altitudeMeters / 1000.0;
        final double latRad = Math.toRadians(latitudeDeg);
        final double cosLat = Math.cos(latRad);
        final double sinLat = Math.sin(latRad);
        final double a2 = EARTH_SEMI_MAJOR_AXIS_KM * EARTH_SEMI_MAJOR_AXIS_KM;
        final double b2 = EARTH_SEMI_MINOR_AXIS_KM * EARTH_SEMI_MINOR_AXIS_KM;
        final double denominator = a2 * cosLat * cosLat + b2 * sinLat * sinLat;
        // Altitude times sqrt(a²cos²φ + b²sin²φ); used in the tangent ratio that shifts geodetic
        // toward geocentric latitude.
        final double radiusCurvature = altitudeKm * Math.sqrt(denominator);
        final double geocentricLat = Math.atan(
                sinLat / cosLat * (radiusCurvature + b2) / (radiusCurvature + a2));
        final double radiusKm = Math.sqrt(altitudeKm * altitudeKm
                + 2 * altitudeKm * Math.sqrt(denominator)
                + (a2 * a2 * cosLat * cosLat + b2 * b2 * sinLat * sinLat) / denominator);
        return new GeocentricCoordinates(geocentricLat, Math.toRadians(longitudeDeg), radiusKm);
    }

    /**
     * Factors grow by (2n−1)/n per degree for m = 0, then by sqrt((n−m+1)·δ/(n+m)) per order, with
     * δ = 2 only for m = 1. For degree 2 this gives 1.5, √3 ≈ 1.732 and ≈ 0.866.
     */
    private static double[][] computeSchmidtQuasiNormFactors(int maxDegree) {
        final double[][] result = new double[maxDegree + 1][];
        result[0] = new double[] {1.0};
        for (int degree = 1; degree <= maxDegree; degree++) {
            result[degree] = new double[degree + 1];
            result[degree][0] = result[degree - 1][0] * (2.0 * degree - 1.0) / degree;
            for (int order = 1; order <= degree; order++) {
                result[degree][order] = result[degree][order - 1]
                        * Math.sqrt(((degree - order + 1.0) * (order == 1 ? 2.0 : 1.0)) / (degree + order));
            }
        }
        return result;
    }

    private static double normalizeLongitude(double degrees) {
        // Java's % keeps the dividend's sign, so the two corrections map any result into [−180,
        // 180): 190 becomes −170, 540 becomes −180, −540 stays −180.
        double value = degrees % 360.0;
        if (value >= 180.0) value -= 360.0;
        if (value < -180.0) value += 360.0;
        return value;
    }

    /**
     * Immutable holder for the converted position; the longitude is the geodetic one, only in
     * radians.
     */
    private static final class GeocentricCoordinates {
        final double latitudeRad;
        final double longitudeRad;
        final double radiusKm;

        GeocentricCoordinates(double latitudeRad, double longitudeRad, double radiusKm) {
            this.latitudeRad = latitudeRad;
            this.longitudeRad = longitudeRad;
            this.radiusKm = radiusKm;
        }
    }

    /**
     * Gauss-normalized associated Legendre functions and their colatitude derivatives, built row
     * by row so each degree reads only degrees n−1 and n−2.
     */
    private static final class LegendreTable {
        final double[][] p;
        final double[][] pDerivative;

        LegendreTable(int maxDegree, double colatitudeRad) {
            final double cosTheta = Math.cos(colatitudeRad);
            final double sinTheta = Math.sin(colatitudeRad);
            p = new double[maxDegree + 1][];
            pDerivative = new double[maxDegree + 1][];
            p[0] = new double[] {1.0};
            pDerivative[0] = new double[] {0.0};

            for (int degree = 1; degree <= maxDegree; degree++) {
                p[degree] = new double[degree + 1];
                pDerivative[degree] = new double[degree + 1];
                for (int order = 0; order <= degree; order++) {
                    // Sectoral diagonal terms (m = n) come from the previous diagonal times sin θ.
                    if (degree == order) {
                        p[degree][order] = sinTheta * p[degree - 1][order - 1];
                        pDerivative[degree][order] = cosTheta * p[degree - 1][order - 1]
                                + sinTheta * pDerivative[degree - 1][order - 1];
                    } else if (degree == 1 || order == degree - 1) {
                        p[degree][order] = cosTheta * p[degree - 1][order];
                        pDerivative[degree][order] = cosTheta * pDerivative[degree - 1][order]
                                - sinTheta * p[degree - 1][order];
                    } else {
                        // Recurrence coefficient for Gauss normalization; at degree 3, order 0 it
                        // is 4/(5·3) ≈ 0.267.
                        final double k = ((degree - 1.0) * (degree - 1.0) - order * order)
                                / ((2.0 * degree - 1.0) * (2.0 * degree - 3.0));
                        p[degree][order] = cosTheta * p[degree - 1][order] - k * p[degree - 2][order];
                        pDerivative[degree][order] = cosTheta * pDerivative[degree - 1][order]
                                - sinTheta * p[degree - 1][order]
                                - k * pDerivative[degree - 2][order];
                    }
                }
            }
        }
    }
}
