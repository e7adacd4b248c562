/*
 * Keeps the scheduling decisions free of Android calls; SDK level, manager presence and permission
 * arrive as plain arguments.
 */
package com.obvilio.muslim.prayeralarm;

/** يفصل منطق القرار عن مخاطبات AlarmManager. */
final class AlarmSchedulingPolicy {

    enum Mode {
        EXACT,
        DEGRADED_INEXACT,
        UNAVAILABLE
    }

    static final int EXACT_PERMISSION_API = 31; // Build.VERSION_CODES.S

    private AlarmSchedulingPolicy() {}

    /**
     * For example, SDK 30 without permission gives EXACT, SDK 31 without permission gives
     * DEGRADED_INEXACT, and no manager gives UNAVAILABLE at any level.
     */
    static Mode choose(int sdkInt, boolean hasAlarmManager, boolean canScheduleExact) {
        if (!hasAlarmManager) return Mode.UNAVAILABLE;
        if (sdkInt >= EXACT_PERMISSION_API && !canScheduleExact) {
            return Mode.DEGRADED_INEXACT;
        }
        return Mode.EXACT;
    }

    static boolean needsPermissionReconciliation(
            int sdkInt,
            boolean scheduled,
            Mode persistedMode,
            boolean canScheduleExact) {
        if (sdkInt < EXACT_PERMISSION_API || !scheduled || persistedMode == null) return false;
        return (persistedMode == Mode.EXACT && !canScheduleExact)
                || (persistedMode == Mode.DEGRADED_INEXACT && canScheduleExact);
    }

    /**
     * A zero or negative time is never due; a positive one is due from exactly atMillis on.
     */
    static boolean isDue(long nowMillis, long atMillis) {
        return atMillis > 0L && nowMillis >= atMillis;
    }
}
