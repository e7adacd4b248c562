package com.obvilio.muslim.prayeralarm;

/**
 * حدّ مدّة رنين التنبيه: 10 دقائق من بدء الرنين، لا أكثر.
 *
 * صفر أو قيمة لا منطقية تُعاد الدقائق العشر كاملة.
 */
final class RingDurationPolicy {
    static final int MAX_RING_MINUTES = 10;
    static final long MAX_RING_DURATION_MS = MAX_RING_MINUTES * 60L * 1000L;

    private RingDurationPolicy() {}

    /**
     * الزمن المتبقّي للرنين (ms).
     *
     * @param ringStartMs وقت بدء الرنين؛ صفر (لم يُسجَّل بعد) يُساوي المدّة كاملة
     * @param nowMs الوقت الحاضر
     */
    static long remainingMillis(long ringStartMs, long nowMs) {
        // A clock that runs backwards (now before start) also gives the full ten minutes, never
        // more than the cap.
        if (ringStartMs <= 0L || nowMs < ringStartMs) {
            return MAX_RING_DURATION_MS;
        }
        final long elapsed = nowMs - ringStartMs;
        // Example: start 1000, now 241000 leaves 600000 − 240000 = 360000 ms. Ten minutes or more
        // gives 0, never a negative value.
        return elapsed >= MAX_RING_DURATION_MS ? 0L : MAX_RING_DURATION_MS - elapsed;
    }
}
