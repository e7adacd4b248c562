package com.obvilio.muslim.prayeralarm;

/**
 * Pure restart/clock-change policy for the platform alarm receivers.
 *
 * <p>Legacy schedules are restored only for boot/update/exact-alarm actions
 * and only when no opaque generation is active. Clock and timezone changes
 * either keep and re-arm the active generation or invalidate it.
 */
final class PrayerAlarmBootPolicy {

    /** Outcome for the active opaque generation after a clock change. */
    enum ClockChange {
        /**
         * Returned for any action other than TIME_SET or TIMEZONE_CHANGED.
         */
        NOT_CLOCK_CHANGE,
        NO_ACTIVE_GENERATION,
        KEEP_AND_RESCHEDULE,
        INVALIDATE
    }

    static final String TIME_SET = "android.intent.action.TIME_SET";
    static final String TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
    static final String EXACT_ALARM_PERMISSION =
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    static final String BOOT = "android.intent.action.BOOT_COMPLETED";
    static final String PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";
    /**
     * Vendor quick-boot broadcast; it is treated the same as BOOT_COMPLETED.
     */
    static final String QUICK_BOOT =
            "android.intent.action.QUICKBOOT_POWERON";

    private PrayerAlarmBootPolicy() {
    }

    static boolean isClockMutation(String action) {
        return TIME_SET.equals(action) || TIMEZONE_CHANGED.equals(action);
    }

    /**
     * Decide what to do with an opaque generation after an OS clock mutation.
     *
     * <p>A generation is kept only if it is readable, bound to the current
     * zone and was created no later than now. An unreadable generation, a
     * missing or different zone, or an unknown or future creation time
     * invalidates it.
     */
    static ClockChange classifyClockChange(String action,
                                           boolean activeGenerationReadable,
                                           boolean activeGenerationPresent,
                                           String activeZoneId,
                                           String currentZoneId,
                                           long activeCreatedAtEpochMillis,
                                           long nowEpochMillis) {
        if (!isClockMutation(action)) return ClockChange.NOT_CLOCK_CHANGE;
        // An unreadable generation cannot prove absence.
        if (!activeGenerationReadable) return ClockChange.INVALIDATE;
        // Presence is checked before the zone, so a missing generation is reported as absent
        // rather than invalidated.
        if (!activeGenerationPresent) return ClockChange.NO_ACTIVE_GENERATION;
        // This is an exact string match, so two different ids for the same zone still invalidate.
        // A null or empty id on either side invalidates too.
        if (activeZoneId == null || activeZoneId.isEmpty()
                || currentZoneId == null || currentZoneId.isEmpty()
                || !activeZoneId.equals(currentZoneId)) return ClockChange.INVALIDATE;
        // Unknown creation time, or one after the current clock, is invalid.
        if (activeCreatedAtEpochMillis <= 0
                || nowEpochMillis < activeCreatedAtEpochMillis) {
            return ClockChange.INVALIDATE;
        }
        // For example, created at 1000, now 5000, same zone: kept. Equal creation and current
        // times are also kept.
        return ClockChange.KEEP_AND_RESCHEDULE;
    }

    /** Boot/update/OEM-quickboot/exact-alarm actions re-register the opaque generation. */
    static boolean reschedulesOpaqueGeneration(String action) {
        return BOOT.equals(action) || PACKAGE_REPLACED.equals(action)
                || QUICK_BOOT.equals(action)
                || EXACT_ALARM_PERMISSION.equals(action);
    }

    /** Every action this receiver handles. */
    static boolean handlesLegacy(String action) {
        return isClockMutation(action) || reschedulesOpaqueGeneration(action);
    }

    /**
     * Permit legacy plaintext replay only for rescheduling actions and only
     * when no opaque generation is active. Return true to restore legacy storage.
     */
    static boolean shouldRestoreLegacy(String action, boolean opaqueGenerationActive) {
        // Clock mutations never restore legacy, even with no active generation.
        if (!reschedulesOpaqueGeneration(action)) return false;
        return !opaqueGenerationActive;
    }

    /**
     * Whether a kept queue still needs recalculation: it was armed before the
     * replay but nothing is armed after it.
     */
    static boolean keptQueueNeedsRecalculation(boolean wasScheduled, boolean stillArmed) {
        // For example, armed before and nothing armed after gives true; never armed before gives
        // false.
        return wasScheduled && !stillArmed;
    }
}
