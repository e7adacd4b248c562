package com.obvilio.muslim.prayeralarm;

/**
 * حلقة تقدّم الحالة نحو وقت الصلاة، تُلوَّن بالمتبقّي: هادئ/تحذير/عاجل.
 */
final class StatusProgressPolicy {
    /**
     * value runs from 0 to 1000, so 500 means halfway through the window.
     */
    static final int MAX = 1000;
    static final long URGENT_REMAINING_MILLIS = 15 * 60 * 1000L;
    static final long REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000L;

    /** color tiers (0xAARRGGBB). */
    static final int COLOR_CALM = 0xFFD9B45A;
    static final int COLOR_WARN = 0xFFE8892E;
    static final int COLOR_URGENT = 0xFFD9483B;

    enum Level { CALM, WARN, URGENT }

    static final class Progress {
        final int value;   // 0..MAX
        final Level level;

        Progress(int value, Level level) {
            this.value = value;
            this.level = level;
        }

        int color() {
            return level == Level.URGENT ? COLOR_URGENT
                    : level == Level.WARN ? COLOR_WARN : COLOR_CALM;
        }
    }

    private StatusProgressPolicy() {}

    /**
     * Progress across [openedAtMillis, prayerAtMillis). Null when either
     * edge is unusable (non-positive, inverted), the window exceeds a day,
     * or «now» is outside the window.
     */
    static Progress compute(long openedAtMillis, long prayerAtMillis, long nowMillis) {
        if (openedAtMillis <= 0 || prayerAtMillis <= openedAtMillis
                || nowMillis < openedAtMillis || nowMillis >= prayerAtMillis) {
            return null;
        }
        final long total = prayerAtMillis - openedAtMillis;
        // Windows longer than one day give no progress at all.
        if (total > 24L * 60 * 60 * 1000) return null;
        final long remaining = prayerAtMillis - nowMillis;
        // The multiply is done in long before dividing. Example: 45 minutes into a 60-minute
        // window gives 45 × 1000 / 60 = 750.
        final int value = (int) Math.min(MAX, Math.max(0,
                (nowMillis - openedAtMillis) * (long) MAX / total));
        // URGENT comes at 15 minutes left or the last 15%, whichever is earlier, and WARN from
        // halfway. Example: a 2-hour window turns WARN at 60 minutes left and URGENT at 18 minutes
        // left.
        final Level level = remaining <= URGENT_REMAINING_MILLIS
                || remaining * 100 <= total * 15 // remaining <= 15%
                ? Level.URGENT
                : (remaining * 2 <= total ? Level.WARN : Level.CALM);
        return new Progress(value, level);
    }

    /**
     * Next refresh time: when permitted, the earlier of the exact time and
     * now + REFRESH_INTERVAL_MILLIS; otherwise the exact time.
     */
    static long nextRefreshAt(long nowMillis, long exactAtMillis, boolean permitted) {
        if (!permitted) return exactAtMillis;
        final long candidate = nowMillis + REFRESH_INTERVAL_MILLIS;
        // A non-positive exact time is ignored and the five-minute tick is used instead.
        return exactAtMillis > 0 && exactAtMillis < candidate ? exactAtMillis : candidate;
    }

}
