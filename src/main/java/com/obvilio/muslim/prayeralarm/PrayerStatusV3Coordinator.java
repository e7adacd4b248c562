/*
 * Writes and authorizes a V3 prayer status timeline held in PrayerStatusStore, gated by the active
 * profile authority from ProfileVaultRepository. replaceActive checks the submitted entries and
 * the device time zone and snapshots the authority. It then commits a generation, reads the
 * authority again, and asks PrayerStatusNotifier to activate; if any of these later steps fails,
 * the new generation is invalidated. authorizeActive and authorizeRefresh read the stored JSON
 * back, parse it strictly into a PrayerStatusV3Policy.Record, and let
 * PrayerStatusV3Policy.evaluate compare it with the live authority, zone, clock and optional
 * intent extras. PrayerStatusTimeline then picks the entry to show. Failures come back as a code
 * string in the result object instead of as exceptions.
 */
package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvilio.muslim.ProfileVaultRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrayerStatusV3Coordinator {

    /**
     * Action expected on refresh intents; exactOpaqueTrigger hands it to
     * PrayerStatusProtocolPolicy.accepts together with the protocol version and the set of extra
     * keys.
     */
    public static final String ACTION_REFRESH_V3 = "com.obvilio.muslim.prayeralarm.STATUS_REFRESH_V3";

    /**
     * The protocol version is read as an int defaulting to 0; the other extras feed a
     * PrayerStatusV3Policy.Trigger, where a missing revision or generation defaults to 0 and is
     * then rejected by validTrigger, which requires values above 0.
     */
    public static final String EXTRA_PROTOCOL_VERSION = "protocolVersion";
    public static final String EXTRA_PROFILE_ID = "profileId";
    public static final String EXTRA_PROFILE_REVISION = "profileRevision";
    public static final String EXTRA_STATUS_GENERATION = "statusGeneration";
    public static final String EXTRA_FINGERPRINT = "calculationFingerprint";
    public static final String EXTRA_ZONE_ID = "zoneId";

    private PrayerStatusV3Coordinator() {
    }

    /**
     * Immutable result of authorize. On denial only code is meaningful and every other field is
     * null, 0 or false, so callers must check isAllowed before using the rest.
     */
    public static final class Authorization {

        private final boolean allowed;
        private final String code;
        private final String profileId;
        private final long profileRevision;
        private final long statusGeneration;
        private final String fingerprint;
        private final String zoneId;
        private final String prayerKey;
        private final long atEpochMillis;
        private final long endEpochMillis;
        private final boolean active;
        /**
         * Both of these values are copied from the PrayerStatusTimeline.Selection chosen in
         * authorize.
         */
        private final long countdownTargetEpochMillis;
        private final long spanStartEpochMillis;

        private Authorization(
                boolean allowed,
                String code,
                String profileId,
                long profileRevision,
                long statusGeneration,
                String fingerprint,
                String zoneId,
                String prayerKey,
                long atEpochMillis,
                long endEpochMillis,
                boolean active,
                long countdownTargetEpochMillis,
                long spanStartEpochMillis) {
            this.allowed = allowed;
            this.code = code;
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.statusGeneration = statusGeneration;
            this.fingerprint = fingerprint;
            this.zoneId = zoneId;
            this.prayerKey = prayerKey;
            this.atEpochMillis = atEpochMillis;
            this.endEpochMillis = endEpochMillis;
            this.active = active;
            this.countdownTargetEpochMillis = countdownTargetEpochMillis;
            this.spanStartEpochMillis = spanStartEpochMillis;
        }

        static Authorization denied(String code) {
            return new Authorization(
                    false,
                    code,
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    0L,
                    false,
                    0L,
                    0L);
        }

        /**
         * Combines the record's identity (profile, revision, generation, fingerprint, zone) with
         * the one entry the timeline selected; the code is always the name of Code.ALLOW.
         */
        static Authorization allowed(
                PrayerStatusV3Policy.Record record,
                PrayerStatusV3Policy.Entry entry,
                boolean active,
                long countdownTargetEpochMillis,
                long spanStartEpochMillis) {
            return new Authorization(
                    true,
                    PrayerStatusV3Policy.Code.ALLOW.name(),
                    record.profileId,
                    record.profileRevision,
                    record.statusGeneration,
                    record.fingerprint,
                    record.zoneId,
                    entry.prayerKey,
                    entry.atEpochMillis,
                    entry.endEpochMillis,
                    active,
                    countdownTargetEpochMillis,
                    spanStartEpochMillis);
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

        public long getProfileRevision() {
            return profileRevision;
        }

        public long getStatusGeneration() {
            return statusGeneration;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public String getZoneId() {
            return zoneId;
        }

        public String getPrayerKey() {
            return prayerKey;
        }

        public long getAtEpochMillis() {
            return atEpochMillis;
        }

        public long getEndEpochMillis() {
            return endEpochMillis;
        }

        public boolean isActive() {
            return active;
        }

        public long getCountdownTargetEpochMillis() {
            return countdownTargetEpochMillis;
        }

        public long getSpanStartEpochMillis() {
            return spanStartEpochMillis;
        }
    }

    /**
     * Outcome of replaceActive: a successful update carries the store's generation and a null
     * reason, while a denial carries generation 0 and a reason code.
     */
    public static final class UpdateResult {

        private final boolean updated;
        private final long statusGeneration;
        private final String reason;

        private UpdateResult(boolean updated, long statusGeneration, String reason) {
            this.updated = updated;
            this.statusGeneration = statusGeneration;
            this.reason = reason;
        }

        static UpdateResult updated(long statusGeneration) {
            return new UpdateResult(true, statusGeneration, null);
        }

        static UpdateResult denied(String reason) {
            return new UpdateResult(false, 0L, reason);
        }

        public boolean isUpdated() {
            return updated;
        }

        public long getStatusGeneration() {
            return statusGeneration;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Order matters: validate input, snapshot authority, commit, re-check authority, then
     * activate; each step after the commit undoes the commit on failure so no generation stays
     * live for a stale profile.
     */
    public static UpdateResult replaceActive(
            Context context,
            JSONArray entries,
            String fingerprint,
            String zoneId) {
        // Rejects empty arrays, arrays longer than MAX_ENTRIES (200), and any zone that is not the
        // device's current default ID, so a stored timeline always starts in the zone that
        // authorize later compares against.
        if (context == null
                || entries == null
                || entries.length() == 0
                || entries.length() > PrayerStatusV3Policy.MAX_ENTRIES
                || zoneId == null
                || !TimeZone.getDefault().getID().equals(zoneId)) {
            return UpdateResult.denied("STATUS_UPDATE_INVALID");
        }
        ProfileVaultRepository repository = new ProfileVaultRepository(context);
        ProfileVaultRepository.AuthoritySnapshot before;
        try {
            before = repository.getActiveAuthority();
        } catch (ProfileVaultRepository.RepositoryException denied) {
            return UpdateResult.denied("PROFILE_AUTHORITY_UNAVAILABLE");
        }
        // Requires exactly one active profile with a positive revision before anything is written.
        if (!activeAuthority(before)) {
            return UpdateResult.denied("PROFILE_NOT_ACTIVE");
        }
        // One timestamp serves both as the lower bound in deriveValidUntil and as the creation
        // time stored with the generation, so the record's created and valid-until values are
        // consistent.
        long created = System.currentTimeMillis();
        long validUntil;
        try {
            validUntil = deriveValidUntil(entries, created);
        } catch (JSONException | ArithmeticException denied) {
            return UpdateResult.denied("STATUS_UPDATE_INVALID");
        }
        PrayerStatusStore store = new PrayerStatusStore(context);
        PrayerStatusStore.PreparedGeneration generation;
        try {
            // The generation is tied to the profile id and revision from the first snapshot, which
            // is what the re-check below compares.
            generation = store.replaceActiveAndCommit(
                    before.getProfileId(),
                    before.getProfileRevision(),
                    entries,
                    fingerprint,
                    zoneId,
                    created,
                    validUntil);
        } catch (PrayerStatusStore.StoreException | RuntimeException denied) {
            // Store errors keep their own code; any other runtime failure becomes
            // STATUS_STORE_UNAVAILABLE.
            String code = denied instanceof PrayerStatusStore.StoreException
                    ? ((PrayerStatusStore.StoreException) denied).error().code()
                    : "STATUS_STORE_UNAVAILABLE";
            return UpdateResult.denied(code);
        }
        try {
            // A profile switch or revision bump between the two reads would leave a generation
            // bound to an outdated profile, so it is revoked.
            if (!sameActiveAuthority(before, repository.getActiveAuthority())) {
                invalidateQuietly(store, generation);
                return UpdateResult.denied("PROFILE_CHANGED_DURING_UPDATE");
            }
        } catch (ProfileVaultRepository.RepositoryException denied) {
            invalidateQuietly(store, generation);
            return UpdateResult.denied("PROFILE_AUTHORITY_UNAVAILABLE");
        }
        // If activation is rejected, the freshly committed generation is revoked.
        if (!PrayerStatusNotifier.restoreOpaqueV3(context)) {
            invalidateQuietly(store, generation);
            return UpdateResult.denied("STATUS_ACTIVATION_REJECTED");
        }
        // Reports the generation number assigned by the store, which refresh triggers must later
        // echo back.
        return UpdateResult.updated(generation.getStatusGeneration());
    }

    /**
     * With no trigger, evaluate stops after the expiry check, so only record, authority, zone and
     * clock are compared.
     */
    public static Authorization authorizeActive(Context context) {
        return authorize(context, null);
    }

    /**
     * The intent's action, protocol version and extra keys are checked before any storage is read.
     */
    public static Authorization authorizeRefresh(Context context, Intent intent) {
        if (!exactOpaqueTrigger(intent)) {
            return Authorization.denied("INVALID_TRIGGER");
        }
        return authorize(context, intent);
    }

    /**
     * Returns false for a null context or any store failure, so false does not distinguish
     * "nothing to invalidate" from "could not invalidate".
     */
    public static boolean invalidateActive(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return new PrayerStatusStore(context).invalidateActive();
        } catch (PrayerStatusStore.StoreException | RuntimeException failed) {
            return false;
        }
    }

    /**
     * Returns true whenever a V3 status exists or its presence cannot be determined; false only
     * when the store read succeeds and finds nothing.
     */
    public static boolean blocksLegacyFallback(Context context) {
        if (context == null) {
            return true;
        }
        try {
            return new PrayerStatusStore(context).readActive() != null;
        } catch (PrayerStatusStore.StoreException | RuntimeException failed) {
            return true;
        }
    }

    private static Authorization authorize(Context context, Intent intent) {
        if (context == null) {
            return Authorization.denied("INVALID_CONTEXT");
        }
        try {
            // A missing record is a normal denial, distinct from the read and parse failures
            // caught below.
            String json = new PrayerStatusStore(context).readActive();
            if (json == null) {
                return Authorization.denied("NO_ACTIVE_STATUS");
            }
            // Malformed JSON, extra or missing keys, or an unknown state all throw JSONException
            // here and end as STATUS_AUTHORITY_UNAVAILABLE.
            PrayerStatusV3Policy.Record record = parseRecord(json);
            ProfileVaultRepository.AuthoritySnapshot authority =
                    new ProfileVaultRepository(context).getActiveAuthority();
            PrayerStatusV3Policy.Authority currentAuthority =
                    new PrayerStatusV3Policy.Authority(
                            authority.getProfileId(),
                            authority.getProfileRevision(),
                            authority.getActiveCount(),
                            authorityState(authority.getState()));
            // Absent string extras become null and absent longs become 0; validTrigger in evaluate
            // rejects both.
            PrayerStatusV3Policy.Trigger trigger = intent == null ? null
                    : new PrayerStatusV3Policy.Trigger(
                            intent.getStringExtra(EXTRA_PROFILE_ID),
                            intent.getLongExtra(EXTRA_PROFILE_REVISION, 0L),
                            intent.getLongExtra(EXTRA_STATUS_GENERATION, 0L),
                            intent.getStringExtra(EXTRA_FINGERPRINT),
                            intent.getStringExtra(EXTRA_ZONE_ID));
            // The same instant is used for policy evaluation and for timeline selection, so an
            // entry cannot pass one check and miss the other.
            long now = System.currentTimeMillis();
            PrayerStatusV3Policy.Code code = PrayerStatusV3Policy.evaluate(
                    currentAuthority,
                    record,
                    trigger,
                    TimeZone.getDefault().getID(),
                    now);
            if (code != PrayerStatusV3Policy.Code.ALLOW) {
                return Authorization.denied(code.name());
            }
            PrayerStatusTimeline.Selection selection = select(record.entries, now);
            // A null selection means no entry is current or upcoming at this moment even though
            // the record has not expired.
            if (selection == null) {
                return Authorization.denied("TIMELINE_EXHAUSTED");
            }
            return Authorization.allowed(
                    record,
                    record.entries.get(selection.index),
                    selection.active,
                    selection.targetMillis,
                    selection.spanStartMillis);
        } catch (PrayerStatusStore.StoreException
                | ProfileVaultRepository.RepositoryException
                | JSONException
                | RuntimeException failed) {
            return Authorization.denied("STATUS_AUTHORITY_UNAVAILABLE");
        }
    }

    /**
     * Each window carries its list position, so selection.index maps straight back into
     * record.entries in authorize.
     */
    private static PrayerStatusTimeline.Selection select(
            List<PrayerStatusV3Policy.Entry> entries,
            long now) {
        List<PrayerStatusTimeline.Window> windows = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            PrayerStatusV3Policy.Entry entry = entries.get(i);
            windows.add(new PrayerStatusTimeline.Window(
                    i,
                    entry.atEpochMillis,
                    entry.endEpochMillis));
        }
        return PrayerStatusTimeline.select(windows, now);
    }

    /**
     * Takes the largest at or end time over all entries; an end of 0 adds nothing beyond at.
     * Example: entries (at 1000, end 2000) and (at 3000, end 0) give 3000, and if created is 3500
     * the timeline is already over and a JSONException is thrown, reported as
     * STATUS_UPDATE_INVALID.
     */
    private static long deriveValidUntil(JSONArray entries, long created)
            throws JSONException {
        long latest = 0L;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            requireExact(entry, "prayer_key", "at_epoch_ms", "end_epoch_ms");
            latest = Math.max(latest, Math.max(
                    entry.getLong("at_epoch_ms"),
                    entry.getLong("end_epoch_ms")));
        }
        if (latest <= created) {
            throw new JSONException("expired status timeline");
        }
        return latest;
    }

    /**
     * Same activity test that evaluate applies through the policy, used here directly on the
     * repository snapshot before and after the commit.
     */
    private static boolean activeAuthority(
            ProfileVaultRepository.AuthoritySnapshot authority) {
        return authority != null
                && authority.getProfileId() != null
                && authority.getProfileRevision() > 0L
                && authority.getActiveCount() == 1
                && authority.getState() == ProfileVaultRepository.AuthorityState.ACTIVE;
    }

    /**
     * before is assumed to have passed activeAuthority already, so its profile id is non-null;
     * matching id and revision means no switch happened in between.
     */
    private static boolean sameActiveAuthority(
            ProfileVaultRepository.AuthoritySnapshot before,
            ProfileVaultRepository.AuthoritySnapshot after) {
        return activeAuthority(after)
                && before.getProfileId().equals(after.getProfileId())
                && before.getProfileRevision() == after.getProfileRevision();
    }

    /**
     * Only StoreException is swallowed; a runtime exception from the store still propagates to the
     * caller of replaceActive.
     */
    private static void invalidateQuietly(
            PrayerStatusStore store,
            PrayerStatusStore.PreparedGeneration generation) {
        try {
            store.invalidateGeneration(generation);
        } catch (PrayerStatusStore.StoreException ignored) {
            // Best effort; a failure here is ignored.
        }
    }

    /**
     * Three levels are checked with requireExact: seven top-level keys, three keys per entry and
     * four inside calculation_fingerprint. Its sha256 value becomes the record fingerprint and its
     * zone_id, created and valid-until times become the record's zone and validity window.
     */
    private static PrayerStatusV3Policy.Record parseRecord(String json)
            throws JSONException {
        JSONObject record = new JSONObject(json);
        requireExact(
                record,
                "format_version",
                "profile_id",
                "profile_revision",
                "status_generation",
                "state",
                "entries",
                "calculation_fingerprint");
        JSONArray entries = record.getJSONArray("entries");
        List<PrayerStatusV3Policy.Entry> parsed = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            requireExact(entry, "prayer_key", "at_epoch_ms", "end_epoch_ms");
            parsed.add(new PrayerStatusV3Policy.Entry(
                    entry.getString("prayer_key"),
                    entry.getLong("at_epoch_ms"),
                    entry.getLong("end_epoch_ms")));
        }
        JSONObject fingerprint = record.getJSONObject("calculation_fingerprint");
        requireExact(
                fingerprint,
                "sha256",
                "zone_id",
                "created_at_epoch_ms",
                "valid_until_epoch_ms");
        PrayerStatusV3Policy.State state;
        try {
            // valueOf throws for an unknown or differently cased name; rethrowing as JSONException
            // keeps the single failure path in authorize.
            state = PrayerStatusV3Policy.State.valueOf(
                    record.getString("state"));
        } catch (IllegalArgumentException invalid) {
            throw new JSONException("invalid status state");
        }
        return new PrayerStatusV3Policy.Record(
                record.getInt("format_version"),
                record.getString("profile_id"),
                record.getLong("profile_revision"),
                record.getLong("status_generation"),
                state,
                parsed,
                fingerprint.getString("sha256"),
                fingerprint.getString("zone_id"),
                fingerprint.getLong("created_at_epoch_ms"),
                fingerprint.getLong("valid_until_epoch_ms"));
    }

    /**
     * Equal key count plus presence of each expected key means the object has exactly these keys
     * and no others. Example: an entry with prayer_key, at_epoch_ms, end_epoch_ms and an extra
     * note has length 4, not 3, and is rejected.
     */
    private static void requireExact(JSONObject object, String... expected)
            throws JSONException {
        if (object == null || object.length() != expected.length) {
            throw new JSONException("invalid status shape");
        }
        for (String key : expected) {
            if (!object.has(key)) {
                throw new JSONException("missing status key");
            }
        }
    }

    /**
     * A copy of the extras' key set lets the protocol policy reject intents that carry any
     * unexpected extra; null extras are passed as null.
     */
    private static boolean exactOpaqueTrigger(Intent intent) {
        if (intent == null) {
            return false;
        }
        Bundle extras = intent.getExtras();
        return PrayerStatusProtocolPolicy.accepts(
                intent.getAction(),
                intent.getIntExtra(EXTRA_PROTOCOL_VERSION, 0),
                extras == null ? null : new HashSet<>(extras.keySet()));
    }

    /**
     * Any other repository state, including null, maps to REVOKED, so evaluate answers
     * PROFILE_NOT_ACTIVE rather than trusting an unknown state.
     */
    private static PrayerStatusV3Policy.AuthorityState authorityState(
            ProfileVaultRepository.AuthorityState state) {
        if (state == ProfileVaultRepository.AuthorityState.ACTIVE) {
            return PrayerStatusV3Policy.AuthorityState.ACTIVE;
        }
        if (state == ProfileVaultRepository.AuthorityState.SWITCHING) {
            return PrayerStatusV3Policy.AuthorityState.SWITCHING;
        }
        return PrayerStatusV3Policy.AuthorityState.REVOKED;
    }
}
