package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the compass, the reader display and the keyboard padding rest on. */
public class CompassAndDisplayRulesTest {

    /** Rows of NOAA's published WMM2025 test values: year, km, lat, lon, X, Y, Z (nT), D (deg). */
    private static final double[][] WMM2025_TEST_VALUES = {
            {2025.0, 0, 80, 0, 6521.6, 145.9, 54791.5, 1.28},
            {2025.0, 0, 0, 120, 39677.8, -109.6, -10580.2, -0.16},
            {2025.0, 0, -80, 240, 6117.5, 15751.9, -52022.5, 68.78},
            {2025.0, 100, 80, 0, 6216.0, 92.4, 52598.8, 0.85},
            {2027.5, 0, 80, 0, 6500.8, 294.5, 54869.4, 2.59},
    };

    @Test
    public void wmm2025MatchesThePublishedTestValues() {
        for (double[] row : WMM2025_TEST_VALUES) {
            Wmm2025Field field = new Wmm2025Field(row[2], row[3], row[1] * 1000.0, row[0]);
            String at = row[0] + " " + row[1] + "km " + row[2] + "," + row[3];
            assertEquals(at, row[4], field.getX(), 0.2);
            assertEquals(at, row[5], field.getY(), 0.2);
            assertEquals(at, row[6], field.getZ(), 0.2);
            assertEquals(at, row[7], field.getDeclination(), 0.01);
        }
        assertTrue(Wmm2025Field.isModelValid(2029.99));
        assertFalse(Wmm2025Field.isModelValid(2030.0));
        assertEquals(Wmm2025Field.Zone.BLACKOUT, Wmm2025Field.zoneForHorizontalStrength(1999));
        assertEquals(Wmm2025Field.Zone.CAUTION, Wmm2025Field.zoneForHorizontalStrength(2000));
        assertEquals(Wmm2025Field.Zone.NORMAL, Wmm2025Field.zoneForHorizontalStrength(6000));
        assertEquals(Double.POSITIVE_INFINITY, Wmm2025Field.declinationUncertaintyDeg(0), 0);
    }

    @Test
    public void fusionSourceAnglesAndFieldWindows() {
        assertNull(CompassPlugin.selectFusionSource(true, true, true, false));
        assertEquals("rotation_vector", CompassPlugin.selectFusionSource(true, true, true, true));
        assertEquals("geomagnetic_rotation_vector", CompassPlugin.selectFusionSource(false, true, true, true));
        assertNull(CompassPlugin.selectFusionSource(false, false, false, true));

        assertEquals(0f, CompassPlugin.normalizeDeg(-0.00001f), 0f);
        assertEquals(-170f, CompassPlugin.wrapDeg(190f), 1e-4);
        assertEquals(20f, CompassPlugin.agreementDeg(350f, 10f), 1e-4);
        assertEquals(-1f, CompassPlugin.agreementDeg(Float.NaN, 10f), 0f);
        assertEquals(5f, CompassPlugin.trueHeadingFromMagnetic(358f, 7f), 1e-4);

        assertTrue(CompassPlugin.isFieldNormInWindow(72f, 50f));
        assertFalse(CompassPlugin.isFieldNormInWindow(72.1f, 50f));
        assertTrue(CompassPlugin.isFieldNormInWindow(18f, -1f));
        assertFalse(CompassPlugin.isFieldNormInWindow(76f, -1f));
        assertFalse(CompassPlugin.isFlat(10f, 75.5f));
        assertTrue(CompassPlugin.isSensorSampleFresh(1L, 1_000_000_001L));
        assertFalse(CompassPlugin.isSensorSampleFresh(2_000L, 1_000L));
        assertTrue(CompassPlugin.isWmm2025Current(CompassPlugin.WMM2025_VALID_FROM_UTC_MS));
        assertFalse(CompassPlugin.isWmm2025Current(CompassPlugin.WMM2025_VALID_UNTIL_UTC_MS));
    }

    @Test
    public void confirmationNeedsReliableAgreementUnderFiveDegrees() {
        assertTrue(CompassPlugin.isConfirmationEligible(true, "OK", 4.9f, true, true));
        assertFalse(CompassPlugin.isConfirmationEligible(true, "OK", 5f, true, true));
        assertFalse(CompassPlugin.isConfirmationEligible(true, "OK", -1f, true, true));
        assertFalse(CompassPlugin.isConfirmationEligible(true, "VERIFYING", 1f, true, true));
        assertFalse(CompassPlugin.isConfirmationEligible(true, "OK", 1f, false, true));
    }

    @Test
    public void headingGuardWarmsVerifiesAndFlagsAStuckReference() {
        CompassPlugin.HeadingGuard guard = new CompassPlugin.HeadingGuard();
        assertEquals("WARMING", guard.update(0, 10f, 10f, 0f, 0f, false, true));
        assertEquals("OK", guard.update(100, 10f, 11f, 0f, 0f, true, true));
        assertEquals("DISTURBED", guard.update(200, 10f, 11f, 0f, 0f, true, false));
        assertEquals("OK", guard.update(300, 10f, 30f, 0f, 0f, true, true));
        assertEquals("OK", guard.update(1300, 10f, 30f, 0f, 0f, true, true));
        assertEquals("VERIFYING", guard.update(1301, 10f, 30f, 0f, 0f, true, true));

        CompassPlugin.HeadingGuard spun = new CompassPlugin.HeadingGuard();
        for (long ms = 0; ms <= 600; ms += 50) {
            spun.update(ms, 90f, 90f, 40f, 2f, true, true);
        }
        assertEquals("STUCK", spun.update(650, 90f, 90f, 40f, 2f, true, true));

        CompassPlugin.HeadingGuard drifting = new CompassPlugin.HeadingGuard();
        String state = "";
        for (long ms = 0; ms <= 900; ms += 100) {
            state = drifting.update(ms, ms / 50f, ms / 50f, 0.5f, 0f, true, true);
        }
        assertEquals("DISTURBED", state);
    }

    @Test
    public void fieldTrustRecoversOnlyAfterAnUnbrokenSpan() {
        CompassPlugin.FieldTrust trust = new CompassPlugin.FieldTrust();
        assertTrue(trust.update(true, 100));
        assertFalse(trust.update(false, 200));
        assertFalse(trust.update(true, 5_000));
        assertFalse(trust.update(true, 6_199));
        assertTrue(trust.update(true, 6_200));

        CompassPlugin.YawComplementaryFilter filter = new CompassPlugin.YawComplementaryFilter();
        filter.correct(350f, 0f, 0.4f);
        assertEquals(350f, filter.headingDeg(), 0f);
        filter.correct(10f, 0.1f, 0.4f);
        assertEquals(354f, filter.headingDeg(), 1e-3);
        filter.correct(100f, 0.1f, 0.4f);
        assertEquals(100f, filter.headingDeg(), 0f);
        filter.propagate(100f, 0.2f);
        assertEquals(100f, filter.headingDeg(), 0f);
    }

    @Test
    public void readerDisplayAndKeyboardPaddingRules() {
        assertEquals(ReaderDisplayPolicy.State.IMMERSIVE,
                ReaderDisplayPolicy.transition(ReaderDisplayPolicy.State.IMMERSIVE, ReaderDisplayPolicy.Event.ENABLE));
        assertEquals(ReaderDisplayPolicy.State.STANDARD,
                ReaderDisplayPolicy.transition(ReaderDisplayPolicy.State.IMMERSIVE, ReaderDisplayPolicy.Event.DESTROY));
        assertTrue(ReaderDisplayPolicy.needsSystemBarRestoration(ReaderDisplayPolicy.State.IMMERSIVE));
        assertEquals(ReaderDisplayPolicy.OrientationStep.APPLIED,
                ReaderDisplayPolicy.orientationStep(false, false, 0, false));
        assertEquals(ReaderDisplayPolicy.OrientationStep.WAIT,
                ReaderDisplayPolicy.orientationStep(true, false, 499, true));
        assertEquals(ReaderDisplayPolicy.OrientationStep.NOT_APPLIED_WITHDRAWN,
                ReaderDisplayPolicy.orientationStep(true, false, 500, true));
        assertEquals(ReaderDisplayPolicy.OrientationStep.NOT_APPLIED_KEPT,
                ReaderDisplayPolicy.orientationStep(true, false, 2_000, false));
        assertTrue(ReaderDisplayPolicy.orientationRequestMayBeIgnored(36, 600));
        assertFalse(ReaderDisplayPolicy.orientationRequestMayBeIgnored(35, 600));

        assertEquals(0, ImeInsetsPolicy.bottomPadding(false, 300));
        assertEquals(0, ImeInsetsPolicy.bottomPadding(true, -4));
        assertEquals(300, ImeInsetsPolicy.bottomPadding(true, 300));
        assertFalse(ImeInsetsPolicy.needsUpdate(300, 300));
    }
}
