/*
 * Schedules prayer alarms one at a time through AlarmManager. The queue comes either from a JSON
 * batch kept in private SharedPreferences or from an opaque JSON record that the caller passes in.
 * For either queue, the earliest entry later than a cut-off is turned into a broadcast
 * PendingIntent and a display PendingIntent. installOne installs it as an alarm clock when exact
 * alarms are allowed, or as an inexact while-idle alarm otherwise, and publishOutcome records the
 * result. The delivery keys in preferences (flag, mode, reason, timestamp and pending identity)
 * are shared state: getSchedulingState reads them, each publish rewrites them, and
 * identity-matched cancellations reset them. Failure paths cancel the outcome's PendingIntent
 * before writing the unscheduled state.
 */
package com.obvilio.muslim.prayeralarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.obvilio.muslim.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; all state lives in the prayer_alarm_prefs file returned by prefs().
 */
public final class AlarmScheduler {

    /**
     * Immutable snapshot built by getSchedulingState. Both predicates also require scheduled, so a
     * leftover mode string with scheduled false reports neither exact nor degraded.
     */
    public static final class SchedulingState {
        private final boolean scheduled;
        private final String mode;
        private final String reason;
        private final long updatedAtEpochMillis;

        private SchedulingState(
                boolean scheduled,
                String mode,
                String reason,
                long updatedAtEpochMillis) {
            this.scheduled = scheduled;
            this.mode = mode;
            this.reason = reason;
            this.updatedAtEpochMillis = updatedAtEpochMillis;
        }

        public boolean isScheduled() { return scheduled; }
        public String getMode() { return mode; }
        public String getReason() { return reason; }
        public long getUpdatedAtEpochMillis() { return updatedAtEpochMillis; }

        public boolean isDegraded() {
            return scheduled && MODE_DEGRADED.equals(mode);
        }

        public boolean isExactSchedulingActive() {
            return scheduled && MODE_EXACT.equals(mode);
        }
    }

    /**
     * Result of one install attempt, passed from installOne to publishOutcome. identity is set
     * only on scheduled outcomes and becomes the stored pending identity. operation may be kept on
     * failure so cancelOutcome can release it.
     */
    final static class ScheduleOutcome {
        private final boolean scheduled;
        private final String mode;
        private final String reason;
        private final String identity;
        private final PendingIntent operation;

        private ScheduleOutcome(
                boolean scheduled,
                String mode,
                String reason,
                String identity,
                PendingIntent operation) {
            this.scheduled = scheduled;
            this.mode = mode;
            this.reason = reason;
            this.identity = identity;
            this.operation = operation;
        }

        static ScheduleOutcome scheduled(
                String mode,
                String reason,
                String identity,
                PendingIntent operation) {
            return new ScheduleOutcome(true, mode, reason, identity, operation);
        }

        static ScheduleOutcome failed(String reason) {
            return new ScheduleOutcome(false, MODE_UNSCHEDULED, reason, null, null);
        }

        /**
         * Used when the PendingIntent was created but AlarmManager refused it, so publishOutcome
         * still cancels it.
         */
        static ScheduleOutcome failed(String reason, PendingIntent operation) {
            return new ScheduleOutcome(false, MODE_UNSCHEDULED, reason, null, operation);
        }

        boolean isScheduled() { return scheduled; }
        String getMode() { return mode; }
        String getReason() { return reason; }
    }

    private static final String MODE_EXACT = "EXACT";
    private static final String MODE_DEGRADED = "DEGRADED_INEXACT";
    private static final String MODE_UNSCHEDULED = "UNSCHEDULED";
    private static final String REASON_EXACT_ALLOWED = "EXACT_ALARM_ALLOWED";
    private static final String REASON_PERMISSION_DENIED = "EXACT_ALARM_PERMISSION_DENIED";
    private static final String REASON_EXACT_REJECTED = "EXACT_ALARM_REJECTED";
    private static final String REASON_MANAGER_UNAVAILABLE = "ALARM_MANAGER_UNAVAILABLE";
    private static final String REASON_INEXACT_REJECTED = "INEXACT_ALARM_REJECTED";
    private static final String REASON_CANCELLED = "CANCELLED";
    private static final String REASON_NO_FUTURE_EVENT = "NO_FUTURE_EVENT";
    static final String REASON_NEEDS_RECALCULATION = "NEEDS_RECALCULATION";
    private static final String REASON_NOT_SCHEDULED = "NOT_SCHEDULED";
    /**
     * Legacy identities are "v2:" plus the id; opaque ones are built by opaqueIdentity. The
     * distinct prefixes keep a legacy cancel from clearing an opaque identity that has the same
     * request code.
     */
    private static final String IDENTITY_LEGACY_PREFIX = "v2:";
    private static final String IDENTITY_OPAQUE_PREFIX = "v3:";

    /**
     * Default for KEY_SCHEDULED_ID reads; cancelScheduled treats this value as no tracked alarm.
     */
    private static final int NO_ID = Integer.MIN_VALUE;
    /**
     * Both limits are enforced by acceptableBatch, and MAX_BATCH_CHARS is also checked on raw
     * strings before they are parsed.
     */
    static final int MAX_ALARMS = 650;
    static final int MAX_BATCH_CHARS = 1000000;
    private AlarmScheduler() {}

    private static final String PREFS = "prayer_alarm_prefs";
    private static final String KEY_BATCH = "batch_json";
    private static final String KEY_QUEUE_VERSION = "queue_version";
    private static final String KEY_SCHEDULED_ID = "scheduled_id";
    private static final String KEY_DELIVERY_SCHEDULED = "delivery_scheduled";
    private static final String KEY_DELIVERY_MODE = "delivery_mode";
    private static final String KEY_DELIVERY_REASON = "delivery_reason";
    private static final String KEY_DELIVERY_UPDATED_AT = "delivery_updated_at";
    private static final String KEY_PENDING_IDENTITY = "pending_identity";
    /**
     * A batch stamped with this version has at most one live alarm, tracked by KEY_SCHEDULED_ID.
     * cancelAllPersisted reads a missing version as 1 and then cancels every id in the batch.
     */
    private static final int QUEUE_VERSION = 2;

    /**
     * A stored scheduled=true is trusted only when a non-empty pending identity and an EXACT or
     * DEGRADED_INEXACT mode are present. For example, scheduled=true with mode UNSCHEDULED is
     * reported as unscheduled with reason SCHEDULING_STATE_INVALID, keeping the stored timestamp.
     * When scheduled is false, the mode is forced to UNSCHEDULED and the stored reason is
     * returned.
     */
    public static SchedulingState getSchedulingState(Context context) {
        if (context == null) {
            return new SchedulingState(false, MODE_UNSCHEDULED, REASON_NOT_SCHEDULED, 0L);
        }
        SharedPreferences prefs = prefs(context);
        boolean scheduled = prefs.getBoolean(KEY_DELIVERY_SCHEDULED, false);
        String mode = prefs.getString(KEY_DELIVERY_MODE, MODE_UNSCHEDULED);
        String reason = prefs.getString(KEY_DELIVERY_REASON, REASON_NOT_SCHEDULED);
        long updatedAt = prefs.getLong(KEY_DELIVERY_UPDATED_AT, 0L);
        String pendingIdentity = prefs.getString(KEY_PENDING_IDENTITY, null);
        boolean stateComplete = scheduled
                && pendingIdentity != null
                && !pendingIdentity.isEmpty()
                && (MODE_EXACT.equals(mode) || MODE_DEGRADED.equals(mode));
        if (scheduled && !stateComplete) {
            return new SchedulingState(false, MODE_UNSCHEDULED, "SCHEDULING_STATE_INVALID", updatedAt);
        }
        return new SchedulingState(
                stateComplete,
                scheduled ? mode : MODE_UNSCHEDULED,
                reason,
                updatedAt);
    }

    /**
     * Maps the stored mode string to a policy Mode, with anything unknown becoming UNAVAILABLE.
     * The result is true when the stored mode no longer matches what installOne would choose now:
     * an EXACT schedule whose permission is gone, or a DEGRADED one whose permission has since
     * been granted.
     */
    public static boolean requiresPermissionReconciliation(Context context) {
        SchedulingState state = getSchedulingState(context);
        AlarmSchedulingPolicy.Mode activeMode = MODE_EXACT.equals(state.getMode())
                ? AlarmSchedulingPolicy.Mode.EXACT
                : MODE_DEGRADED.equals(state.getMode())
                        ? AlarmSchedulingPolicy.Mode.DEGRADED_INEXACT
                        : AlarmSchedulingPolicy.Mode.UNAVAILABLE;
        return AlarmSchedulingPolicy.needsPermissionReconciliation(
                Build.VERSION.SDK_INT,
                state.isScheduled(),
                activeMode,
                canScheduleExactAlarms(context));
    }

    /**
     * Null context or missing manager gives false; below API level 31 it gives true without asking
     * the manager.
     */
    public static boolean canScheduleExactAlarms(Context context) {
        if (context == null) return false;
        return canScheduleExact(
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * A rejected batch returns false before anything is cancelled or written. The old alarms are
     * cancelled before the batch is overwritten, because cancelAllPersisted reads the previous
     * KEY_BATCH and queue version to know which ids to cancel.
     */
    public static boolean persistAndSchedule(Context context, JSONArray batch) {
        if (!acceptableBatch(batch)) return false;
        cancelAllPersisted(context);
        prefs(context).edit()
                .putString(KEY_BATCH, batch.toString())
                .putInt(KEY_QUEUE_VERSION, QUEUE_VERSION)
                .remove(KEY_SCHEDULED_ID)
                .apply();
        return scheduleNextFuture(context, batch, System.currentTimeMillis());
    }

    /**
     * Prepares and publishes in one step, so the delivery state always reflects this call's
     * result.
     */
    @SuppressWarnings("deprecation")
    public static boolean scheduleNextOpaque(
            Context context,
            String opaqueRecordJson,
            long nowEpochMillis) {
        return publishOutcome(
                context,
                prepareNextOpaque(context, opaqueRecordJson, nowEpochMillis));
    }

    /**
     * Accepts only format_version 1 with state PREPARED or ACTIVE and an acceptable alarm_queue.
     * It then picks the PENDING entry with the smallest trigger strictly after nowEpochMillis. No
     * delivery state is written here; a caller publishes the returned outcome through
     * publishPreparedOutcome.
     */
    @SuppressWarnings("deprecation")
    static ScheduleOutcome prepareNextOpaque(
            Context context,
            String opaqueRecordJson,
            long nowEpochMillis) {
        if (context == null || opaqueRecordJson == null
                || opaqueRecordJson.length() > MAX_BATCH_CHARS) {
            return ScheduleOutcome.failed("INVALID_OPAQUE_RECORD");
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return ScheduleOutcome.failed(REASON_MANAGER_UNAVAILABLE);
        try {
            JSONObject record = new JSONObject(opaqueRecordJson);
            if (record.getInt("format_version") != 1) {
                return ScheduleOutcome.failed("INVALID_OPAQUE_RECORD");
            }
            String state = record.getString("state");
            if (!"PREPARED".equals(state) && !"ACTIVE".equals(state)) {
                return ScheduleOutcome.failed("INVALID_OPAQUE_RECORD");
            }
            JSONArray queue = record.getJSONArray("alarm_queue");
            if (!acceptableBatch(queue)) return ScheduleOutcome.failed("INVALID_OPAQUE_RECORD");
            JSONObject nextEntry = null;
            // Strict comparisons keep the first of equal times. For example, with now=2000 and
            // PENDING entries at 5000 and 3000, the 3000 entry wins; an entry at exactly 2000 is
            // never chosen.
            long nextAt = Long.MAX_VALUE;
            for (int index = 0; index < queue.length(); index++) {
                JSONObject entry = queue.getJSONObject(index);
                long triggerAt = entry.getLong("trigger_at_epoch_ms");
                if ("PENDING".equals(entry.getString("status"))
                        && triggerAt > nowEpochMillis
                        && triggerAt < nextAt) {
                    nextEntry = entry;
                    nextAt = triggerAt;
                }
            }
            if (nextEntry == null) return ScheduleOutcome.failed(REASON_NO_FUTURE_EVENT);
            return scheduleOpaqueOne(context, am, record, nextEntry);
        } catch (JSONException | SecurityException | IllegalStateException error) {
            return ScheduleOutcome.failed("ALARM_MANAGER_REJECTED");
        }
    }

    /**
     * Publishes an outcome from prepareNextOpaque, writing scheduled state or cancelling its
     * operation.
     */
    @SuppressWarnings({"deprecation", "unused"})
    static boolean publishPreparedOutcome(Context context, ScheduleOutcome outcome) {
        return publishOutcome(context, outcome);
    }

    /**
     * Same cancellation as cancelOpaqueExact, with the success flag discarded.
     */
    public static void cancelOpaque(Context context, String opaqueRecordJson) {
        cancelOpaqueExact(context, opaqueRecordJson);
    }

    /**
     * Cancels every queue entry whatever its status by rebuilding the matching broadcast intent.
     * Returns false on an oversized or malformed record, but cancellations made before a bad entry
     * stay done. The stored legacy batch is not touched.
     */
    public static boolean cancelOpaqueExact(Context context, String opaqueRecordJson) {
        if (context == null || opaqueRecordJson == null
                || opaqueRecordJson.length() > MAX_BATCH_CHARS) return false;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        try {
            JSONArray queue = new JSONObject(opaqueRecordJson).getJSONArray("alarm_queue");
            if (!acceptableBatch(queue)) return false;
            for (int index = 0; index < queue.length(); index++) {
                JSONObject entry = queue.getJSONObject(index);
                cancelOpaquePending(
                        context,
                        am,
                        entry.getInt("request_code"),
                        entry.getString("event_id"));
            }
            return true;
        } catch (JSONException | RuntimeException error) {
            return false;
        }
    }

    /**
     * Cancels only the tracked legacy alarm and forgets its id; the stored batch stays, so
     * rescheduleFromStorage can restore it.
     */
    static void suspendLegacySchedule(Context context) {
        cancelScheduled(context);
    }

    /**
     * Writes unscheduled state only; no installed alarm is cancelled.
     */
    public static boolean markNeedsRecalculation(Context context) {
        return writeUnscheduledState(context, REASON_NEEDS_RECALCULATION);
    }

    /**
     * Cancellation runs first because it needs the stored batch for legacy ids. The CANCELLED
     * state is written last so it overrides whatever clearStateIfIdentity wrote during
     * cancellation.
     */
    public static void cancelAll(Context context) {
        cancelAllPersisted(context);
        prefs(context).edit()
                .remove(KEY_BATCH)
                .remove(KEY_QUEUE_VERSION)
                .remove(KEY_SCHEDULED_ID)
                .apply();
        writeUnscheduledState(context, REASON_CANCELLED);
    }

    /** يعيد جدولة إنذار واحد فقط من الطابور المخزون. */
    public static boolean rescheduleFromStorage(Context context) {
        // A missing, oversized, unparsable or unacceptable stored batch is wiped via cancelAll
        // rather than left to fail again.
        SharedPreferences prefs = prefs(context);
        String batchJson = prefs.getString(KEY_BATCH, null);
        if (batchJson == null || batchJson.length() > MAX_BATCH_CHARS) {
            cancelAll(context);
            return false;
        }
        cancelAllPersisted(context); // يلغي الإنذارات القديمة دون حذف الطابور المخزون.
        try {
            JSONArray arr = new JSONArray(batchJson);
            if (!acceptableBatch(arr)) {
                cancelAll(context);
                return false;
            }
            // Stamped only after cancelAllPersisted has cancelled a version-1 batch's per-id
            // alarms, so later cancels only need the tracked id.
            prefs.edit().putInt(KEY_QUEUE_VERSION, QUEUE_VERSION).apply();
            return scheduleNextFuture(
                    context,
                    arr,
                    System.currentTimeMillis());
        } catch (JSONException ignored) {
            cancelAll(context);
            return false;
        }
    }

    /**
     * Forgets the tracked id without calling AlarmManager, then picks the next entry after both
     * now and afterMillis plus one second.
     */
    public static boolean scheduleNextAfter(Context context, long afterMillis) {
        SharedPreferences prefs = prefs(context);
        // الإنذار الذي أطلق في الجهاز لا يُلغى؛ يُزال معرّفه المحفوظ فقط.
        prefs.edit().remove(KEY_SCHEDULED_ID).apply();
        String json = prefs.getString(KEY_BATCH, null);
        if (json == null || json.length() > MAX_BATCH_CHARS) {
            cancelAll(context);
            return false;
        }
        try {
            long nowMillis = System.currentTimeMillis();
            // For example, afterMillis=10000 and now=10500 give a cut-off of 11000, so an entry at
            // 11000 is skipped and one at 11001 is chosen. The extra second keeps an entry at or
            // just after afterMillis from being picked again.
            long notBeforeMillis = Math.max(nowMillis, afterMillis + 1000L);
            JSONArray batch = new JSONArray(json);
            if (!acceptableBatch(batch)) {
                cancelAll(context);
                return false;
            }
            return scheduleNextFuture(context, batch, notBeforeMillis);
        } catch (JSONException ignored) {
            cancelAll(context);
            return false;
        }
    }

    /**
     * Every exit goes through publishOutcome, so the delivery state always matches this attempt.
     */
    @SuppressWarnings("deprecation")
    private static boolean scheduleNextFuture(
            Context context,
            JSONArray batch,
            long notBeforeMillis) {
        JSONObject next = null;
        long nextAt = Long.MAX_VALUE;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return publishOutcome(
                    context,
                    ScheduleOutcome.failed(REASON_MANAGER_UNAVAILABLE));
        }
        for (int index = 0; index < batch.length(); index++) {
            try {
                JSONObject item = batch.getJSONObject(index);
                long at = item.getLong("atMillis");
                // Items that are not objects or have no atMillis are skipped. If none is strictly
                // after the cut-off, the result is NO_FUTURE_EVENT.
                if (at > notBeforeMillis && at < nextAt) {
                    next = item;
                    nextAt = at;
                }
            } catch (JSONException ignored) {}
        }
        if (next == null) {
            return publishOutcome(
                    context,
                    ScheduleOutcome.failed(REASON_NO_FUTURE_EVENT));
        }
        // If the chosen item lacks a required field, the result is ALARM_RECORD_INVALID; the next
        // candidate is not tried.
        try {
            return publishOutcome(
                    context,
                    scheduleOne(context, am, next));
        } catch (JSONException ignored) {
            return publishOutcome(
                    context,
                    ScheduleOutcome.failed("ALARM_RECORD_INVALID"));
        } catch (SecurityException ignored) {
            return publishOutcome(
                    context,
                    ScheduleOutcome.failed("ALARM_MANAGER_SECURITY_REJECTED"));
        } catch (IllegalStateException ignored) {
            return publishOutcome(
                    context,
                    ScheduleOutcome.failed("ALARM_MANAGER_STATE_REJECTED"));
        }
    }

    /**
     * A manager exception counts as not allowed, so choose falls back to DEGRADED_INEXACT instead
     * of failing.
     */
    private static boolean canScheduleExact(AlarmManager am) {
        if (am == null) return false;
        if (Build.VERSION.SDK_INT < AlarmSchedulingPolicy.EXACT_PERMISSION_API) {
            return true; // SCHEDULE_EXACT_ALARM يصبح نوعي السماح تلقائيًا قبل Android 12.
        }
        try {
            return am.canScheduleExactAlarms();
        } catch (RuntimeException ignored) {
            return false; // لا تُسقط التطبيق إذا رفض مدير الجهاز هذا الاستعلام.
        }
    }

    /**
     * Requires 1 to 650 entries. The length check runs on the re-serialized JSON, not on the
     * caller's original string.
     */
    private static boolean acceptableBatch(JSONArray batch) {
        return batch != null
                && batch.length() > 0
                && batch.length() <= MAX_ALARMS
                && batch.toString().length() <= MAX_BATCH_CHARS;
    }

    /**
     * Required fields (id, atMillis, prayerKey, title, body) throw JSONException when missing.
     * Optional ones default to null, false or "visual" before sanitize. The id serves as the
     * request code for both PendingIntents, and FLAG_UPDATE_CURRENT replaces the extras of an
     * existing one with the same id.
     */
    @SuppressWarnings("deprecation")
    private static ScheduleOutcome scheduleOne(
            Context context,
            AlarmManager am,
            JSONObject item) throws JSONException {
        int id = item.getInt("id");
        long atMillis = item.getLong("atMillis");

        Intent intent = new Intent(context, PrayerAlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("atMillis", atMillis);
        intent.putExtra("prayerKey", item.getString("prayerKey"));
        intent.putExtra("title", item.getString("title"));
        intent.putExtra("body", item.getString("body"));
        intent.putExtra(
                "cancelLabel",
                item.optString("cancelLabel", null));
        intent.putExtra(
                "stopLabel",
                item.optString("stopLabel", null));
        intent.putExtra("fajr", item.optBoolean("fajr", false));
        intent.putExtra(
                "alarmMode",
                PrayerAlarmMode.sanitize(item.optString("alarmMode", "visual")));
        intent.putExtra(
                "fajrStrong",
                item.optBoolean("fajrStrong", false));
        intent.putExtra(
                "audioRightsId",
                item.optString("audioRightsId", null));

        // Extras do not take part in PendingIntent matching, so cancelPendingId can find this one
        // with a bare intent to the receiver class.
        PendingIntent show = PendingIntent.getBroadcast(
                context, id, intent, pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(
                context, id, open, pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        ScheduleOutcome outcome = installOne(
                am,
                atMillis,
                openPi,
                show,
                IDENTITY_LEGACY_PREFIX + id);
        // The id is stored only on success, which makes it the single alarm cancelScheduled knows
        // about.
        if (outcome.scheduled) {
            prefs(context).edit().putInt(KEY_SCHEDULED_ID, id).apply();
        }
        return outcome;
    }

    /**
     * Sends only identifiers and the fingerprint, never display text. Each extra passes through
     * putOpaqueExtra. The opaque path never writes KEY_SCHEDULED_ID, so these alarms are tracked
     * only through the pending identity.
     */
    @SuppressWarnings({"deprecation", "NewApi", "ObsoleteSdkInt"})
    private static ScheduleOutcome scheduleOpaqueOne(
            Context context,
            AlarmManager am,
            JSONObject record,
            JSONObject entry) throws JSONException {
        String eventId = entry.getString("event_id");
        int requestCode = entry.getInt("request_code");
        long triggerAtMillis = entry.getLong("trigger_at_epoch_ms");
        JSONObject fingerprint = record.getJSONObject("calculation_fingerprint");
        String fingerprintSha256 = fingerprint.getString("sha256");
        String zoneId = fingerprint.getString("zone_id");

        Intent intent = new Intent(context, PrayerAlarmReceiver.class);
        // Action, package and per-event data URI, together with the request code, decide which
        // PendingIntent this matches. cancelOpaquePending must rebuild exactly the same four
        // values.
        intent.setAction("com.obvilio.muslim.prayeralarm.TRIGGER_V3");
        intent.setPackage(context.getPackageName());
        intent.setData(opaqueUri(eventId));
        putOpaqueExtra(
                intent, "protocolVersion", 3);
        putOpaqueExtra(
                intent, "profileId",
                record.getString("profile_id"));
        putOpaqueExtra(
                intent, "profileRevision",
                record.getLong("profile_revision"));
        putOpaqueExtra(
                intent, "queueGeneration",
                record.getLong("queue_generation"));
        putOpaqueExtra(
                intent, "eventToken", eventId);
        putOpaqueExtra(
                intent,
                "expectedAtEpochMillis",
                triggerAtMillis);
        putOpaqueExtra(
                intent,
                "calculationFingerprint",
                fingerprintSha256);
        putOpaqueExtra(intent, "zoneId", zoneId);
        PendingIntent operation = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        // Opens the main activity; setAlarmClock uses it as the alarm clock's show intent. It
        // carries the same event URI so separate events do not share one PendingIntent.
        Intent open = new Intent(context, MainActivity.class);
        open.setAction("com.obvilio.muslim.prayeralarm.SHOW_V3");
        open.setData(opaqueUri(eventId));
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent displayOperation = PendingIntent.getActivity(
                context,
                requestCode,
                open,
                pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        return installOne(
                am,
                triggerAtMillis,
                displayOperation,
                operation,
                opaqueIdentity(requestCode, eventId));
    }

    @SuppressWarnings("deprecation")
    private static ScheduleOutcome installOne(
            AlarmManager am,
            long triggerAtMillis,
            PendingIntent display,
            PendingIntent operation,
            String identity) {
        // Callers have already checked am for null; choose still returns UNAVAILABLE if it is
        // null.
        boolean exactAllowed = canScheduleExact(am);
        AlarmSchedulingPolicy.Mode planned = AlarmSchedulingPolicy.choose(
                Build.VERSION.SDK_INT,
                am != null,
                exactAllowed);
        if (planned == AlarmSchedulingPolicy.Mode.UNAVAILABLE) {
            return ScheduleOutcome.failed(REASON_MANAGER_UNAVAILABLE);
        }
        // The reason tells why the inexact path was reached. EXACT_ALARM_REJECTED means exact was
        // allowed but setAlarmClock threw. EXACT_ALARM_PERMISSION_DENIED means exact was never
        // attempted.
        String exactFallbackReason = planned == AlarmSchedulingPolicy.Mode.EXACT
                ? REASON_EXACT_REJECTED
                : REASON_PERMISSION_DENIED;

        if (planned == AlarmSchedulingPolicy.Mode.EXACT) {
            try {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, display), operation);
                return ScheduleOutcome.scheduled(MODE_EXACT, REASON_EXACT_ALLOWED, identity, operation);
            } catch (RuntimeException ignored) {
                // الرفض هنا ينتقل إلى الجدولة الاحتياطية غير الدقيقة.
            }
        }
        // Reached directly when choose returns DEGRADED_INEXACT, or after setAlarmClock throws.
        try {
            // تطبيق بلا إذن دقيق يبقى مستقرًا ويحافظ على Doze لكنه لا يدعي دقة لا يملكها Android.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
            return ScheduleOutcome.scheduled(
                    MODE_DEGRADED,
                    exactFallbackReason,
                    identity,
                    operation);
        } catch (RuntimeException ignored) {
            // operation لم يُستخدم؛ لذلك ينظفه المستدعي.
            return ScheduleOutcome.failed(REASON_INEXACT_REJECTED, operation);
        }
    }

    /**
     * Returns true only when the outcome is scheduled and its state was committed. A failed
     * outcome cancels any operation it carries before its reason is recorded.
     */
    private static boolean publishOutcome(Context context, ScheduleOutcome outcome) {
        if (context == null || outcome == null) return false;
        if (!outcome.isScheduled()) {
            cancelOutcome(context, outcome);
            writeUnscheduledState(context, outcome.reason);
            return false;
        }
        // writeScheduledState commits synchronously, so false here means the identity was not
        // saved.
        if (writeScheduledState(context, outcome)) return true;
        // لا يُسمح لجهاز تعذّر حفظ مرجعه إن يبقى مع إنذار مجهول إلى الأبد.
        cancelOutcome(context, outcome);
        writeUnscheduledState(context, "SCHEDULING_STATE_PERSISTENCE_FAILED");
        return false;
    }

    /**
     * Removes the alarm from the manager, ignoring manager errors, then cancels the PendingIntent
     * itself so it can no longer be sent.
     */
    private static void cancelOutcome(Context context, ScheduleOutcome outcome) {
        if (context == null || outcome == null || outcome.operation == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try {
                am.cancel(outcome.operation);
            } catch (RuntimeException ignored) {
            }
        }
        // Runs even when the manager is missing or refused the cancel.
        outcome.operation.cancel();
    }

    /**
     * commit is used instead of apply because publishOutcome decides whether to keep the alarm
     * based on this return value. Outcomes without an identity are refused.
     */
    private static boolean writeScheduledState(Context context, ScheduleOutcome outcome) {
        if (context == null || outcome == null || !outcome.scheduled
                || outcome.identity == null || outcome.identity.isEmpty()) return false;
        return prefs(context).edit()
                .putBoolean(KEY_DELIVERY_SCHEDULED, true)
                .putString(KEY_DELIVERY_MODE, outcome.mode)
                .putString(KEY_DELIVERY_REASON, outcome.reason)
                .putLong(KEY_DELIVERY_UPDATED_AT, System.currentTimeMillis())
                .putString(KEY_PENDING_IDENTITY, outcome.identity)
                .commit();
    }

    /**
     * A null or empty reason becomes NOT_SCHEDULED. Removing the pending identity makes later
     * identity-matched cancels no-ops.
     */
    private static boolean writeUnscheduledState(Context context, String reason) {
        if (context == null) return false;
        return prefs(context).edit()
                .putBoolean(KEY_DELIVERY_SCHEDULED, false)
                .putString(KEY_DELIVERY_MODE, MODE_UNSCHEDULED)
                .putString(
                        KEY_DELIVERY_REASON,
                        reason == null || reason.isEmpty() ? REASON_NOT_SCHEDULED : reason)
                .putLong(KEY_DELIVERY_UPDATED_AT, System.currentTimeMillis())
                .remove(KEY_PENDING_IDENTITY)
                .commit();
    }

    /**
     * Resets the state only when the cancelled alarm is the one recorded. For example, with
     * "v3:7:abc" stored, cancelling request 8 leaves it untouched.
     */
    private static void clearStateIfIdentity(Context context, String identity) {
        try {
            if (context != null
                    && identity != null
                    && identity.equals(prefs(context).getString(KEY_PENDING_IDENTITY, null))) {
                writeUnscheduledState(context, REASON_CANCELLED);
            }
        } catch (RuntimeException ignored) {
            // Do not raise secondary failures from a best-effort cancellation path.
            writeUnscheduledState(context, "SCHEDULING_STATE_INVALID");
        }
    }

    /**
     * For example, request code 7 and event "abc" give "v3:7:abc".
     */
    private static String opaqueIdentity(int requestCode, String eventId) {
        return IDENTITY_OPAQUE_PREFIX + requestCode + ":" + eventId;
    }

    @SuppressWarnings("deprecation")
    private static void cancelAllPersisted(Context context) {
        SharedPreferences prefs = prefs(context);
        String json = prefs.getString(KEY_BATCH, null);
        // A batch written without a version key reads as 1 and takes the per-id path below.
        int queueVersion = prefs.getInt(KEY_QUEUE_VERSION, 1);
        cancelScheduled(context);

        // طابور الإصدار القديم: تُلغى إنذاراته واحدًا واحدًا حسب المعرّف.
        if (queueVersion >= QUEUE_VERSION || json == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            JSONArray batch = new JSONArray(json);
            for (int index = 0; index < batch.length(); index++) {
                cancelPendingId(context, am, batch.getJSONObject(index).getInt("id"));
            }
        } catch (JSONException ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    private static void cancelScheduled(Context context) {
        SharedPreferences prefs = prefs(context);
        // The key is removed afterwards even when no id was stored or no manager exists.
        int id = prefs.getInt(KEY_SCHEDULED_ID, NO_ID);
        if (id != NO_ID) {
            AlarmManager am =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) cancelPendingId(context, am, id);
        }
        prefs.edit().remove(KEY_SCHEDULED_ID).apply();
    }

    @SuppressWarnings("deprecation")
    private static void cancelPendingId(
            Context context,
            AlarmManager am,
            int requestCode) {
        // FLAG_NO_CREATE returns null when nothing matches, so no PendingIntent is created just to
        // be cancelled.
        Intent intent = new Intent(context, PrayerAlarmReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                pendingFlags(PendingIntent.FLAG_NO_CREATE));
        if (operation != null) {
            am.cancel(operation);
            operation.cancel();
        }
        // Runs even when no PendingIntent was found, so a stale matching identity is still
        // cleared.
        clearStateIfIdentity(context, IDENTITY_LEGACY_PREFIX + requestCode);
    }

    /**
     * Rebuilds the intent from scheduleOpaqueOne; changing the action, package or URI in only one
     * place would leave those alarms impossible to find here.
     */
    private static void cancelOpaquePending(
            Context context,
            AlarmManager am,
            int requestCode,
            String eventId) {
        Intent intent = new Intent(context, PrayerAlarmReceiver.class);
        intent.setAction("com.obvilio.muslim.prayeralarm.TRIGGER_V3");
        intent.setPackage(context.getPackageName());
        intent.setData(opaqueUri(eventId));
        PendingIntent operation = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                pendingFlags(PendingIntent.FLAG_NO_CREATE));
        if (operation != null) {
            am.cancel(operation);
            operation.cancel();
        }
        clearStateIfIdentity(context, opaqueIdentity(requestCode, eventId));
    }

    /**
     * appendPath encodes the event id as one path segment. A different URI per event makes the
     * intents distinct even when request codes repeat.
     */
    private static Uri opaqueUri(String eventId) {
        return new Uri.Builder()
                .scheme("waqtuna-prayer-alarm")
                .authority("v3")
                .appendPath(eventId)
                .build();
    }

    /**
     * Each overload checks the key through PrayerAlarmOpaqueIntentPolicy.requireAllowed before
     * writing the extra.
     */
    private static void putOpaqueExtra(Intent intent, String key, int value) {
        PrayerAlarmOpaqueIntentPolicy.requireAllowed(key);
        intent.putExtra(key, value);
    }

    private static void putOpaqueExtra(Intent intent, String key, long value) {
        PrayerAlarmOpaqueIntentPolicy.requireAllowed(key);
        intent.putExtra(key, value);
    }

    private static void putOpaqueExtra(Intent intent, String key, String value) {
        PrayerAlarmOpaqueIntentPolicy.requireAllowed(key);
        intent.putExtra(key, value);
    }

    /**
     * One private file backs every key in this class.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Applied to every PendingIntent here, including FLAG_NO_CREATE lookups, so holders cannot
     * fill in or alter the intent.
     */
    private static int pendingFlags(int base) {
        // FLAG_IMMUTABLE إلزامي في Android 12+.
        return base | PendingIntent.FLAG_IMMUTABLE;
    }
}
