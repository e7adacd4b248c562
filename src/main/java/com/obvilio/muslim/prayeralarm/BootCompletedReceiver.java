/*
 * Handles reboot, package replacement, quick-boot, exact-alarm permission and clock or timezone
 * broadcasts, and decides afterwards whether the opaque alarm generation or the legacy stored
 * schedule owns prayer alarms and the status display. Clock changes are classified by
 * PrayerAlarmBootPolicy and lead to invalidating the generation, re-arming it from now, or only
 * restoring the status side. Rescheduling actions re-arm the opaque generation directly. Four
 * flags are gathered along the way, and any true flag counts as an active opaque generation that
 * blocks legacy replay. The cover-screen widget and Sunnah reminders are refreshed for every
 * handled action.
 */
package com.obvilio.muslim.prayeralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvilio.muslim.coverscreen.CoverScreenPrayerWidget;

import java.util.TimeZone;

/**
 * Restores legacy alarms and reschedules or invalidates opaque generations
 * after reboot, package replacement, exact-alarm permission changes and
 * clock or timezone changes.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Any action outside clock changes and the four rescheduling actions returns here, so not
        // even the widget or Sunnah reminders are touched.
        if (!PrayerAlarmBootPolicy.handlesLegacy(action)) return;
        // All four flags start false and are only ever set to true; their OR at the final decision
        // is what blocks restoring the legacy schedule.
        boolean opaqueScheduled = false;
        boolean opaqueNeedsRecalculation = false;
        boolean statusNeedsRecalculation = false;
        boolean statusAwaitingUnlockHygiene = false;
        if (PrayerAlarmBootPolicy.isClockMutation(action)) {
            // Readability is checked before the zone comparison: an unreadable
            // active generation is invalidated, never treated as absent.
            PrayerAlarmV3Coordinator.ActiveZone active =
                    PrayerAlarmV3Coordinator.readActiveZone(context);
            PrayerAlarmBootPolicy.ClockChange clock =
                    PrayerAlarmBootPolicy.classifyClockChange(
                            action,
                            active.isReadable(),
                            active.isPresent(),
                            active.getZoneId(),
                            TimeZone.getDefault().getID(),
                            active.getCreatedAtEpochMillis(),
                            System.currentTimeMillis());
            // On invalidation every flag stays false, but the legacy side is marked for
            // recalculation and the user is told, rather than silently replaying old alarms.
            if (clock == PrayerAlarmBootPolicy.ClockChange.INVALIDATE) {
                PrayerAlarmV3Coordinator.invalidateActive(context);
                PrayerStatusNotifier.invalidateOpaqueV3(context);
                AlarmScheduler.markNeedsRecalculation(context);
                PrayerRecalculationNotice.post(context);
            } else if (clock == PrayerAlarmBootPolicy.ClockChange.KEEP_AND_RESCHEDULE) {
                // The same generation is kept and re-armed from now. If the
                // legacy schedule was armed but the replay armed nothing, the
                // user is asked to recalculate.
                boolean legacyWasScheduled =
                        AlarmScheduler.getSchedulingState(context).isScheduled();
                opaqueScheduled = PrayerAlarmV3Coordinator.scheduleNextAfter(
                        context, System.currentTimeMillis());
                // For example, legacy armed before and the replay returning false gives true, so
                // recalculation is requested; armed on both sides gives false.
                if (PrayerAlarmBootPolicy.keptQueueNeedsRecalculation(
                        legacyWasScheduled, opaqueScheduled)) {
                    AlarmScheduler.markNeedsRecalculation(context);
                    PrayerRecalculationNotice.post(context);
                }
                // Even when nothing was armed, a generation that blocks legacy fallback still sets
                // a flag, which keeps the legacy schedule suspended below.
                opaqueNeedsRecalculation = PrayerAlarmV3Coordinator.blocksLegacyFallback(context);
                statusNeedsRecalculation =
                        PrayerStatusV3Coordinator.blocksLegacyFallback(context);
                statusAwaitingUnlockHygiene =
                        PrayerStatusNotifier.restoreOpaqueV3(context);
            } else {
                // Reached for NO_ACTIVE_GENERATION, since isClockMutation already excluded
                // NOT_CLOCK_CHANGE; only the status side is checked and the alarm flags stay
                // false.
                statusNeedsRecalculation =
                        PrayerStatusV3Coordinator.blocksLegacyFallback(context);
                statusAwaitingUnlockHygiene =
                        PrayerStatusNotifier.restoreOpaqueV3(context);
            }
        } else if (PrayerAlarmBootPolicy.reschedulesOpaqueGeneration(action)) {
            // Re-arms from the current time, so alarms whose times passed while the device was off
            // or the app was replaced are not replayed.
            opaqueScheduled = PrayerAlarmV3Coordinator.scheduleNextAfter(
                    context, System.currentTimeMillis());
            opaqueNeedsRecalculation = PrayerAlarmV3Coordinator.blocksLegacyFallback(context);
            statusNeedsRecalculation =
                    PrayerStatusV3Coordinator.blocksLegacyFallback(context);
            statusAwaitingUnlockHygiene =
                    PrayerStatusNotifier.restoreOpaqueV3(context);
        }
        // For clock and timezone actions shouldRestoreLegacy returns false whatever the flags are,
        // so those actions always take the suspend branch.
        if (PrayerAlarmBootPolicy.shouldRestoreLegacy(
                action,
                opaqueScheduled || opaqueNeedsRecalculation
                        || statusNeedsRecalculation || statusAwaitingUnlockHygiene)) {
            AlarmScheduler.rescheduleFromStorage(context);
            PrayerStatusNotifier.refreshFromStorage(context);
        } else {
            // An active opaque queue owns the schedule. Do not recreate a
            // plaintext fallback alarm or a plaintext visual-status display.
            AlarmScheduler.suspendLegacySchedule(context);
            PrayerStatusNotifier.suspendLegacyDisplay(context);
        }
        // Runs after either branch, so the widget and Sunnah reminders follow whichever schedule
        // now owns alarms.
        CoverScreenPrayerWidget.requestUpdate(context);
        SunnahReminderScheduler.rescheduleFromStorage(context);
    }
}
