package com.obvilio.muslim.prayeralarm;

/**
 * قواعد تخطيط شاشة الرنين.
 */
final class RingingLayoutPolicy {

    private RingingLayoutPolicy() {}

    /**
     * دون هذا الارتفاع تُخفى الحلقة.
     *
     * صفر أو سالب (قياس لم يُنجَز) يُحسَب ظاهراً.
     */
    static boolean showsRing(int screenHeightDp) {
        // Example: a 400dp screen hides the ring. 480dp or an unmeasured 0 shows it.
        return screenHeightDp <= 0 || screenHeightDp >= RING_MIN_SCREEN_HEIGHT_DP;
    }

    /** Ringing geometry in dp. */
    static final int STOP_BUTTON_MIN_WIDTH_DP = 220;
    static final int STOP_BUTTON_MIN_HEIGHT_DP = 56;
    static final int RING_MIN_SCREEN_HEIGHT_DP = 480;
}
