/*
 * Bridges the app's JavaScript side to native prayer-alarm scheduling through Capacitor plugin
 * methods. scheduleBatch and updateStatusNotification both accept only protocol-3 requests. They
 * normalize entries through policy classes, hand the result to the v3 coordinators and report the
 * outcome together with the current scheduling state. The permission and status queries, and each
 * return of the activity to the foreground, first reconcile alarms after an exact-alarm permission
 * change. The settings methods all go through openSettings: SettingsLaunchPolicy picks the
 * screens, and settingsIntent turns each screen into an Intent.
 */
package com.obvilio.muslim.prayeralarm;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "notifications" alias maps to POST_NOTIFICATIONS; requestNotificationPermission and
 * appendNotificationState refer to it by that alias string, so the two must stay in step with this
 * declaration.
 */
@CapacitorPlugin(
    name = "PrayerAlarm",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class PrayerAlarmPlugin extends Plugin {

    // Log tag used when a v3 schedule or status update is rejected.
    private static final String TAG = "PrayerAlarmPlugin";

    // Schedules a batch of prayer alarms. A rejection returns a code for a missing array, a non-v3
    // request, an oversized batch, a validation failure or bad JSON; otherwise the call resolves
    // with the schedule outcome. The vibration and audio preferences are saved before the batch is
    // validated, so a later rejection still leaves them saved.
    @PluginMethod
    public void scheduleBatch(PluginCall call) {
        JSArray arr = call.getArray("alarms");
        if (arr == null) {
            call.reject("NO_ALARMS");
            return;
        }
        try {
            JSObject request = call.getData();
            // Any one v3 field marks the request as v3. With none present the payload counts as
            // retired v2 text; with some present but a wrong version or a non-string field it
            // counts as invalid v3. Example: {protocolVersion: 3, zoneId: "X"} has no fingerprint,
            // so it is rejected as V3_REQUEST_INVALID.
            boolean opaqueV3Request =
                request.has("protocolVersion")
                || request.has("calculationFingerprint")
                || request.has("zoneId");
            if (
                !opaqueV3Request ||
                request.optInt("protocolVersion", -1) != 3 ||
                !(request.opt("calculationFingerprint") instanceof String) ||
                !(request.opt("zoneId") instanceof String)
            ) {
                call.reject(opaqueV3Request ? "V3_REQUEST_INVALID" : "V2_TEXT_PAYLOAD_RETIRED");
                return;
            }
            String mode = PrayerAlarmMode.sanitize(call.getString("mode", "visual"));
            // getBoolean returns a boxed Boolean, so the equals test turns a null into false.
            boolean fajrStrong = Boolean.TRUE.equals(call.getBoolean("fajrStrong", false));
            VibrationController.setDeliveryPrefs(
                getContext(),
                call.getString("vibrationIntensity", "medium"),
                call.getString("vibrationStyle", "pulse")
            );
            AdhanAudioRights.setPreferredRightsId(
                getContext(),
                call.getString("preferredAudioRightsId", null)
            );
            AdhanAudioRights.setPreferredFajrRightsId(
                getContext(),
                call.getString("preferredFajrAudioRightsId", null)
            );
            // The approval is inspected only after both preferred rights ids have been stored.
            AdhanAudioRights.Approval approval = AdhanAudioRights.inspect(getContext());
            // When the mode wants adhan audio that is not approved, a mode with neither visual nor
            // vibration output left resolves with scheduled false and the approval reason rather
            // than rejecting. Any other mode keeps its remaining outputs, with the adhan removed.
            if (PrayerAlarmMode.playsAdhan(mode) && !approval.available) {
                PrayerAlarmMode.Flags fallback = PrayerAlarmMode.parse(mode);
                if (!fallback.visual && !fallback.vibration) {
                    JSObject missingAudio = new JSObject();
                    missingAudio.put("scheduled", false);
                    missingAudio.put("reason", approval.reason);
                    missingAudio.put("audioAvailable", false);
                    call.resolve(missingAudio);
                    return;
                }
                mode = fallback.withoutAdhan().encode();
            }
            JSONArray rawAlarms = new JSONArray(arr.toString());
            // The limit is on serialized characters, not entries: one million characters of JSON
            // text.
            if (rawAlarms.toString().length() > 1_000_000) {
                call.reject("ALARM_BATCH_TOO_LARGE");
                return;
            }
            // Non-object elements are kept as null at their index, so the policy sees every
            // position of the input.
            java.util.List<java.util.Map<String, Object>> rawEntries =
                new java.util.ArrayList<>(rawAlarms.length());
            for (int i = 0; i < rawAlarms.length(); i++) {
                Object raw = rawAlarms.opt(i);
                rawEntries.add(raw instanceof JSONObject ? copyJsonFields((JSONObject) raw) : null);
            }
            // Normalization is checked against the current time; its ValidationException is turned
            // into a rejection with its own code by the catch below.
            java.util.List<PrayerAlarmOpaqueBatchPolicy.Entry> normalized =
                PrayerAlarmOpaqueBatchPolicy.normalize(
                    rawEntries,
                    System.currentTimeMillis(),
                    650
                );
            // Every rebuilt alarm gets the same final mode. fajrStrong is set only when the mode
            // vibrates, the flag was requested and the key is "fajr". Example: a vibrating mode
            // with fajrStrong true and entries fajr and dhuhr gives true for fajr and false for
            // dhuhr.
            JSONArray alarms = new JSONArray();
            for (PrayerAlarmOpaqueBatchPolicy.Entry alarm : normalized) {
                String prayerKey = alarm.getPrayerKey();
                JSONObject out = new JSONObject();
                out.put("id", alarm.getId());
                out.put("atMillis", alarm.getAtMillis());
                out.put("prayerKey", prayerKey);
                out.put("alarmMode", mode);
                out.put(
                    "fajrStrong",
                    PrayerAlarmMode.vibrates(mode)
                        && fajrStrong
                        && "fajr".equals(prayerKey)
                );
                alarms.put(out);
            }
            // Checked again because each rebuilt entry gains alarmMode and fajrStrong fields, so
            // the output can pass the limit even when the input did not.
            if (alarms.toString().length() > 1_000_000) {
                call.reject("ALARM_BATCH_TOO_LARGE");
                return;
            }

            JSObject result = new JSObject();
            // Without a display object, each PrayerDisplayPolicy function receives null and
            // chooses its own value.
            JSONObject display = request.optJSONObject("display");
            JSONObject displayPreferences = new JSONObject();
            displayPreferences.put(
                "language",
                PrayerDisplayPolicy.language(display == null ? null : display.opt("language"))
            );
            displayPreferences.put(
                "audience",
                PrayerDisplayPolicy.audience(display == null ? null : display.opt("audience"))
            );
            displayPreferences.put(
                "reminders",
                PrayerDisplayPolicy.remindersAllowed(
                    display == null ? null : display.opt("reminders")
                )
            );
            // getString cannot throw here because both fields were checked to be strings above;
            // the zone id is converted to its device form before the commit.
            PrayerAlarmV3Coordinator.ScheduleResult v3Result =
                PrayerAlarmV3Coordinator.prepareScheduleAndCommit(
                    getContext(),
                    alarms,
                    mode,
                    fajrStrong,
                    request.getString("calculationFingerprint"),
                    ZoneIdPolicy.deviceForm(request.getString("zoneId")),
                    displayPreferences
                );
            result.put("scheduled", v3Result.isScheduled());
            result.put("protocolVersion", 3);
            // A successful commit clears any pending recalculation notice; a refusal is reported
            // with its reason and logged.
            if (v3Result.isScheduled()) {
                result.put("queueGeneration", v3Result.getQueueGeneration());
                PrayerRecalculationNotice.cancel(getContext());
            } else {
                result.put("reason", v3Result.getReason());
                Log.w(TAG, "Opaque v3 schedule rejected: " + v3Result.getReason());
            }
            result.put("mode", mode);
            // Reports the audio approval, not the final mode: after a fallback, mode lacks adhan
            // and audioAvailable is false.
            result.put("audioAvailable", approval.available);
            appendSchedulingState(result, getContext());
            call.resolve(result);
        } catch (PrayerAlarmOpaqueBatchPolicy.ValidationException ignored) {
            call.reject(ignored.getCode());
        } catch (JSONException ignored) {
            call.reject("BAD_JSON", ignored);
        }
    }

    // Invalidates the active v3 queue, cancels the alarms known to AlarmScheduler, stops any
    // ringing and removes the recalculation notice, then resolves with no data.
    @PluginMethod
    public void cancelAll(PluginCall call) {
        PrayerAlarmV3Coordinator.invalidateActive(getContext());
        AlarmScheduler.cancelAll(getContext());
        PrayerRingingService.hardStop(getContext());
        PrayerRecalculationNotice.cancel(getContext());
        call.resolve();
    }

    // Reports the current audio approval; rightsId is added only when the approval names one.
    @PluginMethod
    public void getAudioAvailability(PluginCall call) {
        AdhanAudioRights.Approval approval = AdhanAudioRights.inspect(getContext());
        JSObject result = new JSObject();
        result.put("available", approval.available);
        result.put("reason", approval.reason);
        if (approval.rightsId != null) result.put("rightsId", approval.rightsId);
        call.resolve(result);
    }

    // A missing or blank preferred id falls back to the default inspection; otherwise the trimmed
    // id is checked. An unavailable approval resolves with played false and its reason instead of
    // rejecting.
    @PluginMethod
    public void previewPlayApprovedAdhan(PluginCall call) {
        String requestedRightsId = call.getString("preferredAudioRightsId", null);
        AdhanAudioRights.Approval approval = requestedRightsId == null || requestedRightsId.trim().isEmpty()
            ? AdhanAudioRights.inspect(getContext())
            : AdhanAudioRights.inspect(getContext(), requestedRightsId.trim());
        JSObject result = new JSObject();
        if (!approval.available) {
            result.put("played", false);
            result.put("reason", approval.reason);
            call.resolve(result);
            return;
        }
        // The reason becomes PLAYING or PLAYBACK_FAILED, depending on whether the controller
        // reports that playback started.
        boolean played = AdhanAudioController.start(getContext(), approval.rawResourceId);
        result.put("played", played);
        result.put("reason", played ? "PLAYING" : "PLAYBACK_FAILED");
        if (approval.rightsId != null) result.put("rightsId", approval.rightsId);
        call.resolve(result);
    }

    // Uses the same hard stop as cancelAll, without touching scheduled alarms.
    @PluginMethod
    public void stopAdhanAudio(PluginCall call) {
        PrayerRingingService.hardStop(getContext());
        call.resolve();
    }

    // Plays a vibration preview and echoes the sanitized intensity and style, so the caller sees
    // the values actually applied; ok is always true.
    @PluginMethod
    public void previewVibration(PluginCall call) {
        String intensity = call.getString("vibrationIntensity", "medium");
        String style = call.getString("vibrationStyle", "pulse");
        VibrationController.preview(getContext(), intensity, style);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("intensity", VibrationController.sanitizeIntensity(intensity));
        result.put("style", VibrationController.sanitizeStyle(style));
        call.resolve(result);
    }

    // Replaces the Sunnah reminders with the normalized entries and resolves with the count the
    // scheduler reports. A non-empty list is refused unless the device-form zone equals the
    // device's default time zone id; an empty list skips the zone check.
    @PluginMethod
    public void scheduleSunnahReminders(PluginCall call) {
        JSArray arr = call.getArray("entries");
        if (arr == null) {
            call.reject("NO_SUNNAH_REMINDERS");
            return;
        }
        try {
            JSONArray rawArray = new JSONArray(arr.toString());
            java.util.List<java.util.Map<String, Object>> rawEntries = new java.util.ArrayList<>(rawArray.length());
            for (int i = 0; i < rawArray.length(); i++) {
                Object raw = rawArray.opt(i);
                rawEntries.add(raw instanceof JSONObject ? copyJsonFields((JSONObject) raw) : null);
            }
            java.util.List<SunnahReminderPolicy.Entry> entries =
                SunnahReminderPolicy.normalize(rawEntries, System.currentTimeMillis());
            String requestedZone = call.getString("zoneId", "");
            String zoneId = ZoneIdPolicy.deviceForm(requestedZone);
            if (
                !entries.isEmpty() &&
                (zoneId == null || !TimeZone.getDefault().getID().equals(zoneId))
            ) {
                call.reject("SUNNAH_REMINDERS_ZONE_MISMATCH");
                return;
            }
            int scheduled = SunnahReminderScheduler.replace(
                getContext(),
                entries,
                zoneId,
                call.getString("language", "system")
            );
            JSObject result = new JSObject();
            result.put("scheduled", scheduled);
            call.resolve(result);
        } catch (SunnahReminderPolicy.InvalidException ignored) {
            call.reject(ignored.getMessage());
        } catch (JSONException ignored) {
            call.reject("BAD_SUNNAH_JSON", ignored);
        }
    }

    // Returns the stored reminder state: openTarget only when it is a string, otherwise null, and
    // delivered as an empty array when it is absent.
    @PluginMethod
    public void consumeSunnahReminderState(PluginCall call) {
        JSONObject state = SunnahReminderScheduler.consumeState(getContext());
        JSObject result = new JSObject();
        Object openTarget = state.opt("openTarget");
        result.put("openTarget", openTarget instanceof String ? openTarget : null);
        JSONArray delivered = state.optJSONArray("delivered");
        result.put("delivered", delivered == null ? new JSONArray() : delivered);
        call.resolve(result);
    }

    // Replaces the status notification entries and uses the same v3 gate as scheduleBatch, with
    // STATUS_-prefixed codes. Up to 400 entries pass the first size check, but
    // normalizeOpaqueStatusEntries allows at most 200. For example, 300 entries are rejected as
    // BAD_STATUS_JSON, not STATUS_BATCH_TOO_LARGE.
    @PluginMethod
    public void updateStatusNotification(PluginCall call) {
        JSArray arr = call.getArray("entries");
        if (arr == null) {
            call.reject("NO_STATUS_ENTRIES");
            return;
        }
        try {
            JSObject request = call.getData();
            boolean opaqueV3Request =
                request.has("protocolVersion")
                || request.has("calculationFingerprint")
                || request.has("zoneId");
            if (
                !opaqueV3Request ||
                request.optInt("protocolVersion", -1) != 3 ||
                !(request.opt("calculationFingerprint") instanceof String) ||
                !(request.opt("zoneId") instanceof String)
            ) {
                call.reject(
                    opaqueV3Request
                        ? "STATUS_V3_REQUEST_INVALID"
                        : "STATUS_V2_TEXT_PAYLOAD_RETIRED"
                );
                return;
            }
            JSONArray raw = new JSONArray(arr.toString());
            if (raw.length() > 400 || raw.toString().length() > 1_000_000) {
                call.reject("STATUS_BATCH_TOO_LARGE");
                return;
            }
            JSObject result = new JSObject();
            JSONArray opaqueEntries = normalizeOpaqueStatusEntries(raw);
            PrayerStatusV3Coordinator.UpdateResult v3Result =
                PrayerStatusV3Coordinator.replaceActive(
                    getContext(),
                    opaqueEntries,
                    request.getString("calculationFingerprint"),
                    ZoneIdPolicy.deviceForm(request.getString("zoneId"))
                );
            // shown reflects whether the coordinator accepted the update; on success the caller
            // receives the new status generation.
            result.put("shown", v3Result.isUpdated());
            result.put("protocolVersion", 3);
            if (v3Result.isUpdated()) {
                result.put("statusGeneration", v3Result.getStatusGeneration());
            } else {
                result.put("reason", v3Result.getReason());
                Log.w(TAG, "Opaque v3 status rejected: " + v3Result.getReason());
            }
            call.resolve(result);
        } catch (JSONException ignored) {
            call.reject("BAD_STATUS_JSON", ignored);
        }
    }

    // Invalidates the opaque v3 status first and then disables the notifier.
    @PluginMethod
    public void cancelStatusNotification(PluginCall call) {
        PrayerStatusNotifier.invalidateOpaqueV3(getContext());
        PrayerStatusNotifier.disable(getContext());
        call.resolve();
    }

    // Reconciles first, so the exact-alarm flag and scheduling state it reports already account
    // for a permission change made outside the app.
    @PluginMethod
    public void getPermissionStatus(PluginCall call) {
        Context ctx = getContext();
        reconcileAfterExactPermissionChange(ctx);


        boolean exactAlarm = AlarmScheduler.canScheduleExactAlarms(ctx);

        // USE_FULL_SCREEN_INTENT is treated as granted below Android 14 and
        // checked at runtime on Android 14+.
        boolean fullScreenIntent = true;
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            fullScreenIntent = nm != null && nm.canUseFullScreenIntent();
        }

        JSObject result = new JSObject();
        result.put("exactAlarm", exactAlarm);
        result.put("fullScreenIntent", fullScreenIntent);
        appendNotificationState(result, ctx);
        // Whether the app is exempt from battery optimizations.
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reports the app as not exempt.
        boolean batteryExempt = pm != null
            && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        result.put("batteryExempt", batteryExempt);
        appendSchedulingState(result, ctx);
        call.resolve(result);
    }

    // Reports the same exact-alarm, notification and scheduling fields as getPermissionStatus,
    // without the full-screen-intent and battery checks.
    @PluginMethod
    public void getSchedulingStatus(PluginCall call) {
        Context ctx = getContext();
        reconcileAfterExactPermissionChange(ctx);
        JSObject result = new JSObject();
        result.put("exactAlarm", AlarmScheduler.canScheduleExactAlarms(ctx));
        appendNotificationState(result, ctx);
        appendSchedulingState(result, ctx);
        call.resolve(result);
    }

    // On Android 13 and later the result arrives in notificationPermCallback, which Capacitor
    // finds by the method name given as a string, so renaming that method breaks the callback.
    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAlias("notifications", call, "notificationPermCallback");
        } else {
            // Pre-Android-13: no runtime prompt — the grant is install-time.
            resolveNotificationState(call);
        }
    }

    @PermissionCallback
    private void notificationPermCallback(PluginCall call) {
        resolveNotificationState(call);
    }

    // Resolves with only the notification fields, whatever the user chose in the prompt.
    private void resolveNotificationState(PluginCall call) {
        JSObject result = new JSObject();
        appendNotificationState(result, getContext());
        call.resolve(result);
    }

    /** Appends the "notifications", "notificationsRequestable" and
     * "notificationsPermission" fields onto result.
     */
    private void appendNotificationState(JSObject result, Context ctx) {
        // Below Android 13 the permission counts as granted and never denied; whether
        // notifications are usable then depends on the system switch read below.
        boolean postNotificationsGranted = true;
        boolean postNotificationsDenied = false;
        String permission = PermissionState.GRANTED.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionState state = getPermissionState("notifications");
            postNotificationsGranted = state == PermissionState.GRANTED;
            postNotificationsDenied = state == PermissionState.DENIED;
            // A null state is reported as "prompt" in the text field, while the granted and denied
            // flags both stay false.
            if (state == null) state = PermissionState.PROMPT;
            permission = state.toString();
        }

        // A null context, or any runtime failure from the compat check, counts as notifications
        // turned off.
        boolean areNotificationsEnabled = false;
        if (ctx != null) {
            try {
                areNotificationsEnabled =
                    NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            } catch (RuntimeException ignored) {
                areNotificationsEnabled = false;
            }
        }

        result.put("notifications", NotificationAccessPolicy.usable(
            Build.VERSION.SDK_INT,
            postNotificationsGranted,
            areNotificationsEnabled
        ));
        result.put("notificationsRequestable", NotificationAccessPolicy.requestable(
            Build.VERSION.SDK_INT,
            postNotificationsGranted,
            postNotificationsDenied,
            areNotificationsEnabled
        ));
        result.put("notificationsPermission", permission);
    }

    // Copies only the top-level fields, in the object's key order, into an insertion-ordered map;
    // nested objects and arrays stay as org.json values.
    private static java.util.Map<String, Object> copyJsonFields(JSONObject value) {
        java.util.Map<String, Object> fields =
            new java.util.LinkedHashMap<>();
        java.util.Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            fields.put(key, value.opt(key));
        }
        return fields;
    }

    // Matches exactly five lowercase keys; callers lowercase the input first.
    private static boolean isPrayerKey(String value) {
        return "fajr".equals(value) || "dhuhr".equals(value)
            || "asr".equals(value) || "maghrib".equals(value)
            || "isha".equals(value);
    }

    // Converts status entries into snake_case objects, or throws JSONException for any bad count,
    // shape or value. The count must be 1 to 200, atMillis must strictly increase and lie at most
    // 45 days ahead, and a past entry is kept only while still active. Example: with now = 1000,
    // {at 500, end 2000} passes but {at 500, no end} fails.
    private static JSONArray normalizeOpaqueStatusEntries(JSONArray source) throws JSONException {
        if (source.length() < 1 || source.length() > 200) {
            throw new JSONException("invalid opaque status count");
        }
        JSONArray entries = new JSONArray();
        long now = System.currentTimeMillis();
        long previousAt = Long.MIN_VALUE;
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.getJSONObject(i);
            // An entry must have exactly prayerKey and atMillis, or those two plus endMillis; any
            // extra field, such as {prayerKey, atMillis, note}, is rejected.
            if (
                (entry.length() != 2 && (entry.length() != 3 || !entry.has("endMillis")))
                || !entry.has("prayerKey")
                || !entry.has("atMillis")
            ) {
                throw new JSONException("invalid opaque status shape");
            }
            // Lowercasing with Locale.ROOT lets "FAJR" match whatever the device language; the
            // lowercased key is also what gets stored.
            String prayerKey = entry.getString("prayerKey").toLowerCase(Locale.ROOT);
            long atMillis = entry.getLong("atMillis");
            // An absent end is stored as 0, meaning the entry has no end time.
            long endMillis = entry.has("endMillis") ? entry.getLong("endMillis") : 0L;
            // A non-zero end must fall after the start and no more than 24 hours (86,400,000 ms)
            // later.
            boolean endShapeValid = endMillis == 0L
                || (endMillis > atMillis && endMillis <= atMillis + 24L * 60L * 60L * 1000L);
            boolean statusActiveNow = atMillis <= now && endMillis > now;
            // The 45-day horizon is 3,888,000,000 ms; an entry starting at or before now is
            // accepted only when its end is still in the future.
            if (
                !isPrayerKey(prayerKey)
                || atMillis <= previousAt
                || atMillis > now + 45L * 24L * 60L * 60L * 1000L
                || (atMillis <= now && !statusActiveNow)
                || !endShapeValid
            ) {
                throw new JSONException("invalid opaque status entry");
            }
            JSONObject out = new JSONObject();
            out.put("prayer_key", prayerKey);
            out.put("at_epoch_ms", atMillis);
            out.put("end_epoch_ms", endMillis);
            entries.put(out);
            previousAt = atMillis;
        }
        return entries;
    }

    /**
     * Open the system Settings page where the user can grant
     * SCHEDULE_EXACT_ALARM.
     */
    @PluginMethod
    public void requestExactAlarmPermission(PluginCall call) {
        openSettings(call, SettingsLaunchPolicy.Target.EXACT_ALARM);
    }

    /**
     * Open Android 14+'s per-app full-screen-intent permission page.
     */
    @PluginMethod
    public void requestFullScreenIntentPermission(PluginCall call) {
        openSettings(call, SettingsLaunchPolicy.Target.FULL_SCREEN_INTENT);
    }

    /** Open the battery-optimization settings. */
    @PluginMethod
    public void requestBatteryOptExemption(PluginCall call) {
        openSettings(call, SettingsLaunchPolicy.Target.BATTERY_OPTIMIZATION);
    }

    /** Deep link to per-app notification settings. */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        openSettings(call, SettingsLaunchPolicy.Target.NOTIFICATIONS);
    }

    /** Open this app's details page in Settings. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        openSettings(call, SettingsLaunchPolicy.Target.APP_DETAILS);
    }

    // Opens the system location settings through the same policy as the other settings methods.
    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        openSettings(call, SettingsLaunchPolicy.Target.LOCATION_SOURCE);
    }

    // SettingsLaunchPolicy plans the screens for the target and the SDK level, and launch starts
    // each through the lambda. Any RuntimeException, such as a missing settings activity, resolves
    // with opened false and NO_SETTINGS_ACTIVITY, so the call never rejects.
    private void openSettings(PluginCall call, SettingsLaunchPolicy.Target target) {
        JSObject ret = new JSObject();
        try {
            Context ctx = getContext();
            SettingsLaunchPolicy.Result result = SettingsLaunchPolicy.launch(
                SettingsLaunchPolicy.plan(target, Build.VERSION.SDK_INT),
                screen -> ctx.startActivity(settingsIntent(ctx, screen))
            );
            ret.put("opened", result.opened);
            ret.put("fallback", result.fallback);
            if (result.reason != null) ret.put("reason", result.reason);
        } catch (RuntimeException ignored) {
            ret.put("opened", false);
            ret.put("fallback", false);
            ret.put("reason", "NO_SETTINGS_ACTIVITY");
        }
        call.resolve(ret);
    }

    // The exact-alarm, full-screen and app-details screens receive a package: URI. The
    // notification screen names the package through an extra, and the remaining screens are
    // global.
    private static Intent settingsIntent(Context context, SettingsLaunchPolicy.Screen screen) {
        Uri pkgUri = Uri.parse("package:" + context.getPackageName());
        Intent intent;
        switch (screen) {
            case EXACT_ALARM_ACCESS:
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkgUri);
                break;
            case FULL_SCREEN_INTENT_ACCESS:
                intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkgUri);
                break;
            case BATTERY_OPTIMIZATION_LIST:
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            case APP_NOTIFICATIONS:
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                break;
            case LOCATION_SOURCE:
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case SYSTEM_SETTINGS:
                intent = new Intent(Settings.ACTION_SETTINGS);
                break;
            default:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri);
                break;
        }
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added to every screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // Re-checks exact-alarm scheduling whenever the activity returns to the
    // foreground; when reconciliation is required, the v3 queue is scheduled
    // again or the stored legacy alarms are rescheduled.
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        reconcileAfterExactPermissionChange(getContext());
    }

    // Runs only when AlarmScheduler reports that reconciliation is needed. It first asks the v3
    // coordinator to schedule its next alarm after a point two seconds before now. If that
    // succeeds, or v3 blocks the legacy fallback, the legacy schedule is suspended; otherwise the
    // legacy alarms are rescheduled from storage.
    private static void reconcileAfterExactPermissionChange(Context context) {
        if (context == null || !AlarmScheduler.requiresPermissionReconciliation(context)) return;
        if (PrayerAlarmV3Coordinator.scheduleNextAfter(
            context,
            System.currentTimeMillis() - 2_000L
        )) {
            AlarmScheduler.suspendLegacySchedule(context);
            return;
        }
        if (PrayerAlarmV3Coordinator.blocksLegacyFallback(context)) {
            AlarmScheduler.suspendLegacySchedule(context);
            return;
        }
        AlarmScheduler.rescheduleFromStorage(context);
    }

    // exactSchedulingActive also requires the permission to be held right now, so a revoked
    // permission reports false even when the stored state says exact. deliveryPresentation is NONE
    // when nothing is scheduled, NOTIFICATION_ONLY when degraded, and FULL_ALARM_REQUESTED
    // otherwise.
    private static void appendSchedulingState(JSObject result, Context context) {
        AlarmScheduler.SchedulingState state = AlarmScheduler.getSchedulingState(context);
        boolean exactAlarm = AlarmScheduler.canScheduleExactAlarms(context);
        result.put("alarmScheduled", state.isScheduled());
        result.put("schedulingMode", state.getMode());
        result.put("schedulingDegraded", state.isDegraded());
        result.put("schedulingReason", state.getReason());
        result.put(
            "exactSchedulingActive",
            state.isExactSchedulingActive() && exactAlarm
        );
        result.put(
            "deliveryPresentation",
            !state.isScheduled()
                ? "NONE"
                : state.isDegraded()
                    ? "NOTIFICATION_ONLY"
                    : "FULL_ALARM_REQUESTED"
        );
        result.put("schedulingStateUpdatedAt", state.getUpdatedAtEpochMillis());
    }
}
