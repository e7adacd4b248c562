/*
 * Manages a versioned alarm queue, called a generation, kept in an encrypted store, and turns
 * every outcome into a string code instead of an exception. prepareScheduleAndCommit checks the
 * request and takes a snapshot of the active profile. It then builds and writes a PREPARED record
 * with random event tokens and request codes, schedules its first alarm, checks the profile again,
 * commits and publishes. If any of these steps fails, it cancels, revokes and purges that
 * generation. authorize checks a trigger intent against the stored ACTIVE record, the live profile
 * authority and the routing policy, and allows it only after the store reports the event consumed.
 * The other entry points read the active record to reschedule, gate the legacy path, report its
 * zone or invalidate it, all sharing the swappable static profile authority and one SecureRandom.
 */
package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvilio.muslim.ProfileVaultRepository;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class PrayerAlarmV3Coordinator {
    /**
     * Source of the current profile snapshot. prepareScheduleAndCommit calls it twice, once before
     * writing and once after scheduling, and authorize calls it once per trigger; any exception it
     * throws is reported as PROFILE_AUTHORITY_UNAVAILABLE or, on the second prepare read, as an
     * authority change.
     */
    public interface ProfileAuthority {
        ActiveProfileSnapshot getActive(Context context) throws Exception;
    }

    /**
     * Immutable capture of the profile authority; its fields are package-private and read directly
     * here. validActiveAuthority accepts it only with a non-null id, a revision above zero, an
     * active count of exactly one and state ACTIVE.
     */
    public static final class ActiveProfileSnapshot {
        final String profileId;
        final long profileRevision;
        final int activeCount;
        final PrayerAlarmRoutingPolicy.ProfileState state;

        public ActiveProfileSnapshot(
                String profileId,
                long profileRevision,
                int activeCount,
                PrayerAlarmRoutingPolicy.ProfileState state
        ) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.activeCount = activeCount;
            this.state = state;
        }
    }

    /**
     * Result of authorize. A denied result carries only its code plus fixed defaults, so callers
     * can still read a usable mode and display values; an allowed result carries the code name of
     * ALLOW and the event's routing data.
     */
    public static final class Authorization {
        private final boolean allowed;
        private final String code;
        private final String profileId;
        private final int requestCode;
        private final long expectedAtEpochMillis;
        private final String prayerKey;
        private final String mode;
        private final boolean fajrStrong;
        private final String audioRightsId;
        private final String displayLanguage;
        private final String displayAudience;
        private final boolean remindersAllowed;

        private Authorization(boolean allowed, String code, String profileId, int requestCode, long expectedAtEpochMillis,
                              String prayerKey, String mode, boolean fajrStrong, String audioRightsId,
                              String displayLanguage, String displayAudience, boolean remindersAllowed) {
            this.allowed = allowed;
            this.code = code;
            this.profileId = profileId;
            this.requestCode = requestCode;
            this.expectedAtEpochMillis = expectedAtEpochMillis;
            this.prayerKey = prayerKey;
            this.mode = mode;
            this.fajrStrong = fajrStrong;
            this.audioRightsId = audioRightsId;
            this.displayLanguage = displayLanguage;
            this.displayAudience = displayAudience;
            this.remindersAllowed = remindersAllowed;
        }

        static Authorization denied(String code) {
            // Defaults for denials: mode "visual", language "system", audience "general", request
            // code 0, no audio rights, no reminders and no strong Fajr.
            return new Authorization(false, code, null, 0, 0L, null, "visual", false, null, "system", "general", false);
        }

        static Authorization allowed(String profileId, int requestCode, long expectedAtEpochMillis, String prayerKey,
                                     String mode, boolean fajrStrong, String audioRightsId,
                                     String displayLanguage, String displayAudience, boolean remindersAllowed) {
            return new Authorization(true, PrayerAlarmRoutingPolicy.Code.ALLOW.name(), profileId, requestCode,
                    expectedAtEpochMillis, prayerKey, mode, fajrStrong, audioRightsId,
                    displayLanguage, displayAudience, remindersAllowed);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public String getCode() {
            return code;
        }

        public String getProfileId() {
            return profileId;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public long getExpectedAtEpochMillis() {
            return expectedAtEpochMillis;
        }

        public String getPrayerKey() {
            return prayerKey;
        }

        public String getMode() {
            return mode;
        }

        public boolean isFajrStrong() {
            return fajrStrong;
        }

        public String getAudioRightsId() {
            return audioRightsId;
        }

        public String getDisplayLanguage() {
            return displayLanguage;
        }

        public String getDisplayAudience() {
            return displayAudience;
        }

        public boolean isRemindersAllowed() {
            return remindersAllowed;
        }
    }

    /**
     * Result of prepareScheduleAndCommit: a scheduled result has a null reason, and a denied one
     * has queue generation 0 plus a reason code taken from validation, the store or the scheduler.
     */
    public static final class ScheduleResult {
        private final boolean scheduled;
        private final long queueGeneration;
        private final String reason;

        private ScheduleResult(boolean scheduled, long queueGeneration, String reason) {
            this.scheduled = scheduled;
            this.queueGeneration = queueGeneration;
            this.reason = reason;
        }

        static ScheduleResult scheduled(long queueGeneration) {
            return new ScheduleResult(true, queueGeneration, null);
        }

        static ScheduleResult denied(String reason) {
            return new ScheduleResult(false, 0L, reason);
        }

        public boolean isScheduled() {
            return scheduled;
        }

        public long getQueueGeneration() {
            return queueGeneration;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Zone of the stored active record. readable false means the context was null or the store or
     * JSON read failed; readable true with present false means the store was read but held no
     * active record.
     */
    public static final class ActiveZone {
        private final boolean readable;
        private final boolean present;
        private final String zoneId;
        private final long createdAtEpochMillis;

        ActiveZone(boolean readable, boolean present, String zoneId, long createdAtEpochMillis) {
            this.readable = readable;
            this.present = present;
            this.zoneId = zoneId;
            this.createdAtEpochMillis = createdAtEpochMillis;
        }

        public boolean isReadable() {
            return readable;
        }

        public boolean isPresent() {
            return present;
        }

        public String getZoneId() {
            return zoneId;
        }

        public long getCreatedAtEpochMillis() {
            return createdAtEpochMillis;
        }
    }

    private static final String TAG = "PrayerAlarmV3";
    /**
     * Ten minutes, 600,000 ms, added to the last alarm time to give the record's
     * valid_until_epoch_ms.
     */
    private static final long VALIDITY_GRACE_MILLIS = 10L * 60L * 1000L;
    /**
     * Exactly 64 lowercase hex characters, the length of a hex SHA-256 digest, which is stored
     * under the sha256 key.
     */
    private static final Pattern FINGERPRINT = Pattern.compile("[a-f0-9]{64}");
    /**
     * Bounds how many times a prepare retries after the store reports that the drawn generation
     * number already exists.
     */
    private static final int MAX_PREPARE_ATTEMPTS = 4;
    /**
     * One shared generator for both event tokens and request codes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Volatile so a replacement installed on one thread is seen by calls on others; the default
     * reads the profile vault repository.
     */
    private static volatile ProfileAuthority profileAuthority = new RepositoryProfileAuthority();

    private PrayerAlarmV3Coordinator() {
    }

    /**
     * Package-private hook to swap the authority; null is rejected so later getActive calls always
     * have a target.
     */
    static void installProfileAuthority(ProfileAuthority authority) {
        if (authority == null) {
            throw new IllegalArgumentException("profile authority required");
        }
        profileAuthority = authority;
    }

    public static ScheduleResult prepareScheduleAndCommit(
            Context context,
            JSONArray alarms,
            String mode,
            boolean fajrStrong,
            String fingerprint,
            String zoneId
    ) {
        // Same as the full overload with no display options, so the stored preferences get no
        // display entry.
        return prepareScheduleAndCommit(context, alarms, mode, fajrStrong, fingerprint, zoneId, null);
    }

    public static ScheduleResult prepareScheduleAndCommit(
            Context context,
            JSONArray alarms,
            String mode,
            boolean fajrStrong,
            String fingerprint,
            String zoneId,
            JSONObject displayOptions
    ) {
        // Rejects the request before touching the store: the fingerprint must be 64 lowercase hex
        // characters, the zone must be valid and equal to the device's current default zone, and
        // there must be between one and MAX_ALARMS alarms.
        if (context == null || !validFingerprint(fingerprint) || !validZoneId(zoneId)
                || !TimeZone.getDefault().getID().equals(zoneId)
                || alarms == null || alarms.length() == 0
                || alarms.length() > PrayerAlarmStorePolicy.MAX_ALARMS) {
            return ScheduleResult.denied("V3_REQUEST_INVALID");
        }
        final ActiveProfileSnapshot active;
        try {
            // This snapshot is written into the record and compared again after scheduling, so a
            // profile switch during the prepare is caught.
            active = profileAuthority.getActive(context.getApplicationContext());
        } catch (Exception exception) {
            return ScheduleResult.denied("PROFILE_AUTHORITY_UNAVAILABLE");
        }
        if (!validActiveAuthority(active)) {
            return ScheduleResult.denied("PROFILE_AUTHORITY_INVALID");
        }
        PrayerAlarmStore store = new PrayerAlarmStore(context);
        // One clock reading serves as the future-time bound for every alarm, the created and
        // updated timestamps, and the scheduling reference.
        long now = System.currentTimeMillis();
        String previousActive;
        try {
            // Read once before the loop so that, after the new generation is committed and
            // published, this earlier record's alarm can be cancelled.
            previousActive = store.readActive();
        } catch (PrayerAlarmStore.StoreException exception) {
            Log.w(TAG, "Encrypted alarm store rejected at active-read: " + exception.error().code());
            return ScheduleResult.denied(exception.error().code());
        }
        // Each attempt draws a new generation number; only GENERATION_EXISTS from the prepare
        // write continues the loop, every other outcome returns within the iteration, and four
        // collisions in a row end in GENERATION_CONTENTION.
        for (int attempt = 0; attempt < MAX_PREPARE_ATTEMPTS; attempt++) {
            long queueGeneration;
            try {
                queueGeneration = store.nextQueueGeneration();
            } catch (PrayerAlarmStore.StoreException exception) {
                Log.w(TAG, "Encrypted alarm store rejected at generation-read: " + exception.error().code());
                return ScheduleResult.denied(exception.error().code());
            }
            final JSONObject prepared;
            try {
                // Rebuilt on each attempt because the record embeds the generation number and
                // fresh random tokens and request codes.
                prepared = buildPreparedRecord(active, queueGeneration, alarms, mode, fajrStrong,
                        fingerprint, zoneId, now, displayOptions);
            } catch (JSONException | IllegalArgumentException exception) {
                // Malformed JSON, misordered or past alarm times, an invalid prayer key and a
                // failed routing preflight all surface here as the same invalid-request code.
                return ScheduleResult.denied("V3_REQUEST_INVALID");
            }
            try {
                store.writePrepared(prepared.toString());
            } catch (PrayerAlarmStore.StoreException exception) {
                if (exception.error() == PrayerAlarmStore.Error.GENERATION_EXISTS) {
                    continue;
                }
                Log.w(TAG, "Encrypted alarm store rejected at prepare-write: " + exception.error().code());
                return ScheduleResult.denied(exception.error().code());
            }

            AlarmScheduler.ScheduleOutcome outcome =
                    AlarmScheduler.prepareNextOpaque(context, prepared.toString(), now);
            if (!outcome.isScheduled()) {
                // Rollback pattern used at each later failure: cancel whatever was scheduled from
                // this record, revoke and purge this generation, then return the reason.
                AlarmScheduler.cancelOpaque(context, prepared.toString());
                revokeAndPurgeQuietly(store, active.profileId, active.profileRevision, queueGeneration);
                return ScheduleResult.denied(outcome.getReason());
            }
            // A failed second read leaves null, which sameActiveAuthority rejects, so it counts as
            // an authority change.
            ActiveProfileSnapshot current = null;
            try {
                current = profileAuthority.getActive(context.getApplicationContext());
            } catch (Exception ignored) {
                // Treated as an authority change below.
            }
            // Denies if the profile id or revision moved, or the profile stopped being a single
            // active profile, while the alarm was being scheduled.
            if (!sameActiveAuthority(active, current)) {
                AlarmScheduler.cancelOpaque(context, prepared.toString());
                revokeAndPurgeQuietly(store, active.profileId, active.profileRevision, queueGeneration);
                return ScheduleResult.denied("PROFILE_AUTHORITY_CHANGED");
            }
            try {
                // The commit is bound to the profile id and revision from the first snapshot,
                // which the second read has just confirmed.
                store.commitGeneration(active.profileId, active.profileRevision, queueGeneration);
            } catch (PrayerAlarmStore.StoreException exception) {
                AlarmScheduler.cancelOpaque(context, prepared.toString());
                revokeAndPurgeQuietly(store, active.profileId, active.profileRevision, queueGeneration);
                return ScheduleResult.denied(exception.error().code());
            }
            // Runs only after the commit; if publishing fails, the just-committed generation is
            // cancelled and revoked as well.
            if (!AlarmScheduler.publishPreparedOutcome(context, outcome)) {
                AlarmScheduler.cancelOpaque(context, prepared.toString());
                revokeAndPurgeQuietly(store, active.profileId, active.profileRevision, queueGeneration);
                return ScheduleResult.denied("SCHEDULING_STATE_PERSISTENCE_FAILED");
            }
            // The earlier record is cancelled only here, so every failure path above leaves its
            // alarm untouched.
            if (previousActive != null) {
                AlarmScheduler.cancelOpaque(context, previousActive);
            }
            // Storage cleanup after success; its failure does not change the scheduled result.
            purgeRevokedQuietly(store);
            // Once the new generation is live, the legacy schedule and legacy status display are
            // suspended.
            AlarmScheduler.suspendLegacySchedule(context);
            PrayerStatusNotifier.suspendLegacyDisplay(context);
            return ScheduleResult.scheduled(queueGeneration);
        }
        return ScheduleResult.denied("GENERATION_CONTENTION");
    }

    public static Authorization authorize(Context context, Intent intent) {
        // Accepts only the TRIGGER_V3 action with protocolVersion extra 3; a missing extra reads
        // as 0 and is denied.
        if (context == null || intent == null
                || !"com.obvilio.muslim.prayeralarm.TRIGGER_V3".equals(intent.getAction())
                || intent.getIntExtra("protocolVersion", 0) != 3) {
            return Authorization.denied("INVALID_PROTOCOL");
        }
        PrayerAlarmStore store = new PrayerAlarmStore(context);
        String recordText;
        try {
            recordText = store.readActive();
        } catch (PrayerAlarmStore.StoreException exception) {
            return Authorization.denied(exception.error().code());
        }
        if (recordText == null) {
            return Authorization.denied("NO_ACTIVE_GENERATION");
        }
        try {
            JSONObject record = new JSONObject(recordText);
            // A record still PREPARED, or in any state other than ACTIVE, cannot authorize a
            // trigger.
            if (!"ACTIVE".equals(record.getString("state"))) {
                return Authorization.denied("GENERATION_NOT_ACTIVE");
            }
            String activeProfile = record.getString("profile_id");
            long activeProfileRevision = record.getLong("profile_revision");
            long activeQueueGeneration = record.getLong("queue_generation");
            JSONObject activeFingerprint = record.getJSONObject("calculation_fingerprint");
            String activeFingerprintHash = activeFingerprint.getString("sha256");
            String activeZone = activeFingerprint.getString("zone_id");
            long createdAt = activeFingerprint.getLong("created_at_epoch_ms");
            JSONArray events = record.getJSONArray("alarm_queue");
            // The loop keeps going after a match so the policy receives every event id in the
            // queue.
            Set<String> eventIds = new HashSet<>();
            JSONObject matchedEvent = null;
            // A missing eventToken is null, which never equals a stored id, so it ends in
            // EVENT_UNKNOWN.
            String eventToken = intent.getStringExtra("eventToken");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                String eventId = event.getString("event_id");
                eventIds.add(eventId);
                if (eventId.equals(eventToken)) {
                    matchedEvent = event;
                }
            }
            if (matchedEvent == null) {
                return Authorization.denied("EVENT_UNKNOWN");
            }
            // A missing extra reads as 0, which cannot match a stored trigger time because
            // buildPreparedRecord only stores times after its current clock.
            long expectedAt = intent.getLongExtra("expectedAtEpochMillis", 0L);
            if (matchedEvent.getLong("trigger_at_epoch_ms") != expectedAt) {
                return Authorization.denied("EVENT_BINDING_MISMATCH");
            }

            ActiveProfileSnapshot active;
            try {
                active = profileAuthority.getActive(context.getApplicationContext());
            } catch (Exception exception) {
                return Authorization.denied("PROFILE_AUTHORITY_UNAVAILABLE");
            }

            // A null snapshot is denied here; the other validity checks are left to the routing
            // policy, which receives state and active count.
            if (active == null) {
                return Authorization.denied("PROFILE_AUTHORITY_INVALID");
            }
            // The policy context combines the live authority, the record's generation, event ids
            // and fingerprint, and the device's current zone and clock.
            PrayerAlarmRoutingPolicy.Context policyContext = new PrayerAlarmRoutingPolicy.Context(
                    active.profileId,
                    active.profileRevision,
                    activeQueueGeneration,
                    active.state,
                    active.activeCount,
                    eventIds,
                    activeFingerprintHash,
                    TimeZone.getDefault().getID(),
                    System.currentTimeMillis(),
                    createdAt
            );
            // Missing revision or generation extras read as 0 and missing strings as null, so
            // incomplete intents fail the comparisons below.
            PrayerAlarmRoutingPolicy.Trigger trigger = new PrayerAlarmRoutingPolicy.Trigger(
                    intent.getStringExtra("profileId"),
                    intent.getLongExtra("profileRevision", 0L),
                    intent.getLongExtra("queueGeneration", 0L),
                    eventToken,
                    expectedAt,
                    intent.getStringExtra("calculationFingerprint"),
                    intent.getStringExtra("zoneId")
            );
            PrayerAlarmRoutingPolicy.Code code =
                    PrayerAlarmRoutingPolicy.evaluate(policyContext, trigger);
            if (code != PrayerAlarmRoutingPolicy.Code.ALLOW) {
                return Authorization.denied(code.name());
            }
            // The policy compares the trigger with the live authority; this second check binds it
            // to the stored record itself, including its zone, which the policy context takes from
            // the device instead.
            if (!activeProfile.equals(trigger.profileId)
                    || activeProfileRevision != trigger.profileRevision
                    || activeQueueGeneration != trigger.queueGeneration
                    || !activeFingerprintHash.equals(trigger.calculationFingerprint)
                    || !activeZone.equals(trigger.zoneId)) {
                return Authorization.denied("GENERATION_BINDING_MISMATCH");
            }
            boolean consumed;
            try {
                // Consumption is the last check, so any trigger denied earlier leaves the event
                // pending.
                consumed = store.consumePendingEvent(activeProfile, activeProfileRevision,
                        activeQueueGeneration, eventToken, System.currentTimeMillis());
            } catch (PrayerAlarmStore.StoreException exception) {
                return Authorization.denied(exception.error().code());
            }
            if (!consumed) {
                return Authorization.denied("EVENT_NOT_PENDING");
            }
            JSONObject preferences = record.getJSONObject("preferences");
            String prayerKey = matchedEvent.getString("prayer_key");
            // Converts the stored mode back to the legacy mode string that PrayerAlarmMode works
            // with.
            String mode = toLegacyMode(matchedEvent.getString("mode"));
            String audioRightsId = null;
            // An adhan mode needs available audio rights for this prayer; without them the mode
            // drops its adhan part and audioRightsId stays null.
            if (PrayerAlarmMode.playsAdhan(mode)) {
                AdhanAudioRights.Approval audioRights =
                        AdhanAudioRights.inspectForPrayer(context, prayerKey);
                if (audioRights.available) {
                    audioRightsId = audioRights.rightsId;
                } else {
                    mode = PrayerAlarmMode.stripAdhan(mode);
                }
            }
            // Strong Fajr needs the stored flag, a vibrating mode after any adhan stripping, and
            // the fajr prayer key.
            boolean fajrStrong = preferences.getBoolean("fajr_strong")
                    && PrayerAlarmMode.vibrates(mode)
                    && "fajr".equals(prayerKey);
            PrayerDisplayPolicy.Stored display = PrayerDisplayPolicy.readStored(preferences);
            return Authorization.allowed(
                    activeProfile,
                    matchedEvent.getInt("request_code"),
                    expectedAt,
                    prayerKey,
                    mode,
                    fajrStrong,
                    audioRightsId,
                    display.language,
                    display.audience,
                    display.reminders
            );
        } catch (JSONException | RuntimeException exception) {
            // Any missing key, wrong type or runtime failure while reading the record or its
            // events ends in this one code.
            return Authorization.denied("ACTIVE_GENERATION_INVALID");
        }
    }

    /**
     * Reschedules the next alarm of the stored active generation, no earlier than one second after the given time.
     */
    public static boolean scheduleNextAfter(Context context, long after) {
        if (context == null) {
            return false;
        }
        try {
            PrayerAlarmStore store = new PrayerAlarmStore(context);
            String recordText = store.readActive();
            // The target is the later of now and one second after the given time: with after
            // 1,000,000 and now 900,000 it is 1,001,000; with now 2,000,000 it is 2,000,000. No
            // stored record returns false.
            return recordText != null && AlarmScheduler.scheduleNextOpaque(
                    context, recordText, Math.max(System.currentTimeMillis(), after + 1_000L));
        } catch (PrayerAlarmStore.StoreException | RuntimeException exception) {
            return false;
        }
    }

    /** Coarse predicate only; never exposes stored generation contents. */
    public static boolean blocksLegacyFallback(Context context) {
        // Unknown state counts as blocking: a null context or a failed read returns true, as a
        // present record does; only a successful read with no record returns false.
        if (context == null) {
            return true;
        }
        try {
            return new PrayerAlarmStore(context).readActive() != null;
        } catch (PrayerAlarmStore.StoreException | RuntimeException exception) {
            return true;
        }
    }

    // No exception text or storage detail is exposed.
    public static ActiveZone readActiveZone(Context context) {
        if (context == null) {
            return new ActiveZone(false, false, null, 0L);
        }
        try {
            String recordText = new PrayerAlarmStore(context).readActive();
            if (recordText == null) {
                return new ActiveZone(true, false, null, 0L);
            }
            // Only calculation_fingerprint is read; the record's state is not checked, so a stored
            // record in any state reports its zone.
            JSONObject fingerprint = new JSONObject(recordText).getJSONObject("calculation_fingerprint");
            return new ActiveZone(true, true, fingerprint.getString("zone_id"),
                    fingerprint.getLong("created_at_epoch_ms"));
        } catch (PrayerAlarmStore.StoreException | JSONException | RuntimeException exception) {
            return new ActiveZone(false, false, null, 0L);
        }
    }

    /**
     * Cancels and revokes the active V3 generation.
     * Returns true when no active generation is left, false on any storage or parse failure.
     */
    public static boolean invalidateActive(Context context) {
        // A null context cannot reach the store, so it reports failure.
        if (context == null) {
            return false;
        }
        PrayerAlarmStore store = new PrayerAlarmStore(context);
        try {
            String recordText = store.readActive();
            if (recordText == null) {
                return true;
            }
            JSONObject record = new JSONObject(recordText);
            // Cancels before revoking; if the revoke then throws, the method returns false with
            // the alarm already cancelled.
            AlarmScheduler.cancelOpaque(context, recordText);
            store.revokeGeneration(record.getString("profile_id"), record.getLong("profile_revision"),
                    record.getLong("queue_generation"));
            // A purge failure is ignored, and the revoke alone counts as success.
            purgeRevokedQuietly(store);
            return true;
        } catch (PrayerAlarmStore.StoreException | JSONException | RuntimeException exception) {
            // Operations return false instead of surfacing persistence details.
            return false;
        }
    }

    /**
     * Builds the PREPARED generation JSON from the request and throws IllegalArgumentException or
     * JSONException on bad input, which the caller turns into V3_REQUEST_INVALID.
     */
    private static JSONObject buildPreparedRecord(
            ActiveProfileSnapshot active,
            long queueGeneration,
            JSONArray inputEvents,
            String mode,
            boolean fajrStrong,
            String fingerprint,
            String zoneId,
            long now,
            JSONObject displayOptions
    ) throws JSONException {
        String storedMode = toStoredMode(mode);
        JSONArray events = new JSONArray();
        Set<String> eventIds = new HashSet<>();
        Set<Integer> requestCodes = new HashSet<>();
        // Long.MIN_VALUE lets the first alarm pass the ordering check; after that each alarm must
        // be strictly later than the one before.
        long previousAt = Long.MIN_VALUE;
        for (int i = 0; i < inputEvents.length(); i++) {
            JSONObject input = inputEvents.getJSONObject(i);
            long atMillis = input.getLong("atMillis");
            String prayerKey = input.getString("prayerKey");
            // With now 1,000 the times [2,000, 2,000] fail on the second alarm because equal times
            // are rejected, and [500] fails because it is not after now.
            if (atMillis <= now || atMillis <= previousAt
                    || !PrayerAlarmStorePolicy.isValidPrayerKey(prayerKey)) {
                throw new IllegalArgumentException("invalid alarm order");
            }
            String eventId;
            // Redraws until the token is unique within this generation.
            do {
                eventId = randomEventToken();
            } while (!eventIds.add(eventId));
            int requestCode;
            // Request codes are likewise unique within the generation.
            do {
                requestCode = randomRequestCode();
            } while (!requestCodes.add(requestCode));
            JSONObject event = new JSONObject();
            event.put("event_id", eventId);
            event.put("request_code", requestCode);
            event.put("trigger_at_epoch_ms", atMillis);
            event.put("prayer_key", prayerKey);
            // Every event starts PENDING with the same stored mode; authorize consumes events one
            // by one.
            event.put("status", "PENDING");
            event.put("mode", storedMode);
            events.put(event);
            previousAt = atMillis;
        }
        // The last alarm time plus the grace period: a last alarm at 5,000,000 gives 5,600,000.
        // addExact throws ArithmeticException instead of wrapping on overflow.
        long validUntil = Math.addExact(previousAt, VALIDITY_GRACE_MILLIS);

        JSONObject generation = new JSONObject();
        generation.put("format_version", 1);
        generation.put("profile_id", active.profileId);
        generation.put("profile_revision", active.profileRevision);
        generation.put("queue_generation", queueGeneration);
        // Stored as PREPARED with status disabled; authorize denies the record until the store
        // holds it as ACTIVE.
        generation.put("state", "PREPARED");
        generation.put("alarm_queue", events);
        JSONObject status = new JSONObject();
        status.put("enabled", false);
        status.put("current_event_id", JSONObject.NULL);
        status.put("updated_at_epoch_ms", now);
        generation.put("status", status);
        JSONObject preferences = new JSONObject();
        preferences.put("alarm_enabled", true);
        preferences.put("status_enabled", false);
        preferences.put("mode", storedMode);
        // Strong Fajr is stored only when the requested mode vibrates.
        preferences.put("fajr_strong", PrayerAlarmMode.vibrates(mode) && fajrStrong);
        if (displayOptions != null) {
            // The display entry is written only when options were given;
            // PrayerDisplayPolicy.readStored reads the preferences back in authorize.
            preferences.put("display", PrayerDisplayPolicy.storedDisplay(displayOptions));
        }
        generation.put("preferences", preferences);
        JSONObject fingerprintObject = new JSONObject();
        fingerprintObject.put("sha256", fingerprint);
        fingerprintObject.put("zone_id", zoneId);
        fingerprintObject.put("created_at_epoch_ms", now);
        fingerprintObject.put("valid_until_epoch_ms", validUntil);
        generation.put("calculation_fingerprint", fingerprintObject);

        // Every event must pass the routing policy before the generation is stored.
        for (int i = 0; i < events.length(); i++) {
            // Each event is evaluated as if it fired on time: the context clock is its own trigger
            // time, the creation time is now, and the trigger matches the record exactly.
            JSONObject event = events.getJSONObject(i);
            Set<String> allIds = new HashSet<>();
            for (int j = 0; j < events.length(); j++) {
                allIds.add(events.getJSONObject(j).getString("event_id"));
            }
            long atMillis = event.getLong("trigger_at_epoch_ms");
            PrayerAlarmRoutingPolicy.Code code = PrayerAlarmRoutingPolicy.evaluate(
                    new PrayerAlarmRoutingPolicy.Context(active.profileId, active.profileRevision,
                            queueGeneration, active.state, active.activeCount, allIds, fingerprint,
                            zoneId, atMillis, now),
                    new PrayerAlarmRoutingPolicy.Trigger(active.profileId, active.profileRevision,
                            queueGeneration, event.getString("event_id"), atMillis, fingerprint, zoneId)
            );
            if (code != PrayerAlarmRoutingPolicy.Code.ALLOW) {
                throw new IllegalArgumentException("routing preflight failed");
            }
        }
        return generation;
    }

    private static boolean validActiveAuthority(ActiveProfileSnapshot active) {
        // Requires a named profile with a positive revision that is the only active profile and is
        // in state ACTIVE.
        return active != null
                && active.profileId != null
                && active.profileRevision > 0L
                && active.activeCount == 1
                && active.state == PrayerAlarmRoutingPolicy.ProfileState.ACTIVE;
    }

    static boolean sameActiveAuthority(ActiveProfileSnapshot left, ActiveProfileSnapshot right) {
        // Both snapshots must be valid on their own, and they must also agree on profile id and
        // revision.
        return validActiveAuthority(left) && validActiveAuthority(right)
                && left.profileId.equals(right.profileId)
                && left.profileRevision == right.profileRevision;
    }

    private static boolean validFingerprint(String value) {
        return value != null && FINGERPRINT.matcher(value).matches();
    }

    private static boolean validZoneId(String value) {
        return PrayerAlarmStorePolicy.isValidZoneId(value);
    }

    private static String randomEventToken() {
        // 16 random bytes become 32 lowercase hex characters, high nibble first: the byte 0xA7
        // gives "a7".
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        char[] hex = new char[32];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            hex[i * 2] = digits[value >>> 4];
            hex[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(hex);
    }

    private static int randomRequestCode() {
        int value;
        do {
            // Clearing the sign bit and skipping 0 keeps codes in 1 to Integer.MAX_VALUE: a draw
            // of -5 becomes 2,147,483,643.
            value = RANDOM.nextInt() & Integer.MAX_VALUE;
        } while (value == 0);
        return value;
    }

    private static String toStoredMode(String mode) {
        // Normalizes the requested mode into the form stored on every event and in the
        // preferences.
        return PrayerAlarmMode.parse(mode).toStored();
    }

    private static String toLegacyMode(String mode) {
        // A null stored mode falls back to "visual"; anything else is passed through
        // PrayerAlarmMode.sanitize.
        if (mode == null) {
            return "visual";
        }
        return PrayerAlarmMode.sanitize(mode);
    }

    private static void revokeAndPurgeQuietly(
            PrayerAlarmStore store,
            String profileId,
            long profileRevision,
            long queueGeneration
    ) {
        try {
            // If the revoke throws, the purge is skipped too.
            store.revokeGeneration(profileId, profileRevision, queueGeneration);
            store.purgeRevokedGenerations();
        } catch (PrayerAlarmStore.StoreException ignored) {
            // Routing remains denied unless activation committed.
        }
    }

    private static void purgeRevokedQuietly(PrayerAlarmStore store) {
        try {
            store.purgeRevokedGenerations();
        } catch (PrayerAlarmStore.StoreException ignored) {
            // Best-effort storage hygiene after success.
        }
    }

    /**
     * Default authority: builds a repository on each call and maps its state, with ACTIVE and
     * SWITCHING kept and every other state mapped to REVOKED.
     */
    private static final class RepositoryProfileAuthority implements ProfileAuthority {
        @Override
        public ActiveProfileSnapshot getActive(Context context) throws ProfileVaultRepository.RepositoryException {
            ProfileVaultRepository.AuthoritySnapshot authority =
                    new ProfileVaultRepository(context).getActiveAuthority();
            PrayerAlarmRoutingPolicy.ProfileState state;
            switch (authority.getState()) {
                case ACTIVE:
                    state = PrayerAlarmRoutingPolicy.ProfileState.ACTIVE;
                    break;
                case SWITCHING:
                    state = PrayerAlarmRoutingPolicy.ProfileState.SWITCHING;
                    break;
                default:
                    state = PrayerAlarmRoutingPolicy.ProfileState.REVOKED;
                    break;
            }
            return new ActiveProfileSnapshot(
                authority.getProfileId(),
                authority.getProfileRevision(),
                authority.getActiveCount(),
                state
            );
        }
    }
}
