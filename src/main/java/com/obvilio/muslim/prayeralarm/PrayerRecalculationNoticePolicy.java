package com.obvilio.muslim.prayeralarm;

import android.app.NotificationManager;

final class PrayerRecalculationNoticePolicy {
    private PrayerRecalculationNoticePolicy() {
    }

    /**
     * Prefers the visual channel and falls back to the status channel; returns null when neither
     * is usable. Pre-O callers pass Integer.MAX_VALUE, which is always usable; Integer.MIN_VALUE
     * marks a missing channel.
     */
    static String channel(int visualImportance, int statusImportance) {
        if (usable(visualImportance)) {
            return "prayer_visual_v2";
        }
        if (usable(statusImportance)) {
            return "prayer_status_v2";
        }
        return null;
    }

    /**
     * IMPORTANCE_NONE means the channel is blocked. Every other real importance counts as usable,
     * including low ones.
     */
    private static boolean usable(int importance) {
        return importance != NotificationManager.IMPORTANCE_NONE
                && importance != Integer.MIN_VALUE;
    }
}
