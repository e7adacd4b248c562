/*
 * Static validation and naming rules for a prayer-alarm store. A record is bound to a profile id,
 * profile revision and queue generation, and that binding feeds both the associated-data bytes
 * built by aadFor and the SHA-256 storage key built through opaqueName. Holder classes carry
 * decoded record and catalog metadata, which isRecordValid and isCatalogValid check field by field
 * using the regex, enum-parsing and epoch-range helpers. The class keeps no state, and parse
 * helpers return null instead of throwing on unknown names.
 */
package com.obvilio.muslim.prayeralarm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class PrayerAlarmStorePolicy {
    /**
     * Must match exactly: isRecordValid and isEnvelopeSizeValid reject every other version number.
     */
    static final int FORMAT_VERSION = 1;
    static final int MAX_RECORDS = 32;
    static final int MAX_ALARMS = 650;
    /**
     * Equals the upper bound of the PROFILE_ID pattern, one leading character plus up to 63 more.
     */
    static final int MAX_PROFILE_ID_CHARS = 64;
    static final int MAX_CATALOG_BYTES = 16 * 1024;
    static final int MAX_RECORD_BYTES = 1024 * 1024;
    /**
     * The envelope check needs the IV to be exactly this length and the sealed data to hold at
     * least the full tag.
     */
    static final int GCM_IV_BYTES = 12;
    static final int GCM_TAG_BYTES = 16;
    static final long CATALOG_QUEUE_GENERATION = 0;
    static final long CATALOG_PROFILE_REVISION = 0;
    static final String CATALOG_PROFILE_ID = "@catalog";
    /**
     * Inclusive bounds used by isValidEpochMillis for every timestamp in a record.
     */
    static final long MIN_EPOCH_MILLIS = 946684800000L;
    static final long MAX_EPOCH_MILLIS = 4102444800000L;

    /**
     * Starts with a letter or digit, then up to 63 of letters, digits, '_' or '-'; "home_1"
     * passes, "_home" and "home:1" fail.
     */
    private static final Pattern PROFILE_ID =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,63}");
    /**
     * Same shape as a profile id but also allows '.', so "evt.2" is a valid token and not a valid
     * profile id.
     */
    private static final Pattern TOKEN =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}");
    private static final Pattern PRAYER_KEY =
            Pattern.compile("[a-z][a-z0-9_-]{0,31}");
    /**
     * Exactly 64 lowercase hex digits, the same form toHex produces; uppercase digits are
     * rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private PrayerAlarmStorePolicy() {
    }

    enum State {
        PREPARED,
        ACTIVE,
        REVOKED
    }

    enum AlarmState {
        PENDING,
        FIRED,
        CANCELLED,
        MISSED
    }

    enum AlarmMode {
        VISUAL,
        VIBRATION,
        ADHAN,
        VISUAL_VIBRATION,
        VISUAL_ADHAN,
        VIBRATION_ADHAN,
        VISUAL_VIBRATION_ADHAN
    }

    static boolean isValidProfileId(String profileId) {
        return profileId != null && PROFILE_ID.matcher(profileId).matches();
    }

    /**
     * Revision and generation must be strictly positive, which leaves zero for the catalog
     * pseudo-binding.
     */
    static boolean isValidBinding(String profileId, long profileRevision, long queueGeneration) {
        return isValidProfileId(profileId) && profileRevision > 0 && queueGeneration > 0;
    }

    static boolean isValidToken(String value) {
        return value != null && TOKEN.matcher(value).matches();
    }

    static boolean isValidPrayerKey(String value) {
        return value != null && PRAYER_KEY.matcher(value).matches();
    }

    static boolean isValidFingerprint(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    static boolean isValidZoneId(String zoneId) {
        // The 128-character cap is applied before any lookup, so overlong input never reaches
        // TimeZone.
        if (zoneId == null || zoneId.isEmpty() || zoneId.length() > 128) return false;
        // Unknown ids fall back to "GMT", so only an explicit "GMT" may resolve to it.
        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        return "GMT".equals(zoneId) || !"GMT".equals(timeZone.getID());
    }

    /**
     * Matching is exact and case-sensitive through Enum.valueOf, so "active" yields null rather
     * than ACTIVE.
     */
    static State parseState(String raw) {
        if (raw == null) return null;
        try {
            return State.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static AlarmState parseAlarmState(String raw) {
        if (raw == null) return null;
        try {
            return AlarmState.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Only PENDING can be consumed, becoming FIRED; every other state, FIRED included, yields
     * null, so an alarm cannot be consumed twice.
     */
    static AlarmState consumedState(AlarmState current) {
        return current == AlarmState.PENDING ? AlarmState.FIRED : null;
    }

    static AlarmMode parseAlarmMode(String raw) {
        if (raw == null) return null;
        try {
            return AlarmMode.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The allowed moves are PREPARED to ACTIVE, PREPARED to REVOKED and ACTIVE to REVOKED; REVOKED
     * has no way out and a move to the same state is refused.
     */
    static boolean canTransition(State from, State to) {
        if (from == null || to == null || from == to) return false;
        if (from == State.PREPARED) return to == State.ACTIVE || to == State.REVOKED;
        return from == State.ACTIVE && to == State.REVOKED;
    }

    static byte[] aadFor(String profileId, long profileRevision, long queueGeneration) {
        // Accepts either the exact catalog triple or a valid record binding, and anything else
        // throws.
        if (!(CATALOG_PROFILE_ID.equals(profileId)
                && profileRevision == CATALOG_PROFILE_REVISION
                && queueGeneration == CATALOG_QUEUE_GENERATION)
                && !isValidBinding(profileId, profileRevision, queueGeneration)) {
            throw new IllegalArgumentException("invalid AAD binding");
        }
        // For ("home", 3, 7) this gives the UTF-8 bytes of the prefix followed by "home:3:7";
        // profile ids cannot contain ':', so the joined fields cannot be confused.
        return ("waqtuna-prayer-alarm:v1:" + profileId + ":"
                + profileRevision + ":" + queueGeneration).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hashes a fixed domain string, the namespace, then each value in order, all length-prefixed,
     * and returns 64 lowercase hex digits; a null array or null element throws, while empty values
     * are allowed.
     */
    static String opaqueName(String namespace, String... values) {
        if (namespace == null || namespace.isEmpty() || values == null) {
            throw new IllegalArgumentException("invalid opaque-name input");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateLengthPrefixed(digest, "waqtuna-prayer-alarm-store");
            updateLengthPrefixed(digest, namespace);
            for (String value : values) {
                if (value == null) throw new IllegalArgumentException("null opaque-name input");
                updateLengthPrefixed(digest, value);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required JDK algorithm, so the checked exception is rethrown unchecked.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    static String recordStorageKey(String profileId, long profileRevision, long queueGeneration) {
        if (!isValidBinding(profileId, profileRevision, queueGeneration)) {
            throw new IllegalArgumentException("invalid record binding");
        }
        // Numbers are hashed as decimal strings, so ("home", 3, 7) hashes the values "home", "3"
        // and "7" under the namespace "record".
        return opaqueName("record", profileId, Long.toString(profileRevision), Long.toString(queueGeneration));
    }

    /**
     * isRecordValid requires createdAt to be strictly before validUntil, and every alarm trigger
     * to fall within that inclusive window.
     */
    static final class FingerprintMetadata {
        final String sha256;
        final String zoneId;
        final long createdAtEpochMillis;
        final long validUntilEpochMillis;

        FingerprintMetadata(
                String sha256,
                String zoneId,
                long createdAtEpochMillis,
                long validUntilEpochMillis
        ) {
            this.sha256 = sha256;
            this.zoneId = zoneId;
            this.createdAtEpochMillis = createdAtEpochMillis;
            this.validUntilEpochMillis = validUntilEpochMillis;
        }
    }

    /**
     * currentEventId may be null; when set, it must name an alarm in the same record, and it must
     * be null while the record is PREPARED.
     */
    static final class StatusMetadata {
        final boolean enabled;
        final String currentEventId;
        final long updatedAtEpochMillis;

        StatusMetadata(boolean enabled, String currentEventId, long updatedAtEpochMillis) {
            this.enabled = enabled;
            this.currentEventId = currentEventId;
            this.updatedAtEpochMillis = updatedAtEpochMillis;
        }
    }

    static final class PreferencesMetadata {
        final boolean alarmEnabled;
        final boolean statusEnabled;
        final AlarmMode mode;
        final boolean fajrStrong;

        PreferencesMetadata(
                boolean alarmEnabled,
                boolean statusEnabled,
                AlarmMode mode,
                boolean fajrStrong
        ) {
            this.alarmEnabled = alarmEnabled;
            this.statusEnabled = statusEnabled;
            this.mode = mode;
            this.fajrStrong = fajrStrong;
        }
    }

    /**
     * Within one record, eventId and requestCode must each be unique, requestCode must be nonzero,
     * and triggers must rise strictly from alarm to alarm.
     */
    static final class AlarmMetadata {
        final String eventId;
        final int requestCode;
        final long triggerAtEpochMillis;
        final String prayerKey;
        final AlarmState state;
        final AlarmMode mode;

        AlarmMetadata(
                String eventId,
                int requestCode,
                long triggerAtEpochMillis,
                String prayerKey,
                AlarmState state,
                AlarmMode mode
        ) {
            this.eventId = eventId;
            this.requestCode = requestCode;
            this.triggerAtEpochMillis = triggerAtEpochMillis;
            this.prayerKey = prayerKey;
            this.state = state;
            this.mode = mode;
        }
    }

    static final class RecordMetadata {
        final int formatVersion;
        final String profileId;
        final long profileRevision;
        final long queueGeneration;
        final State state;
        final List<AlarmMetadata> alarms;
        final StatusMetadata status;
        final PreferencesMetadata preferences;
        final FingerprintMetadata fingerprint;

        RecordMetadata(
                int formatVersion,
                String profileId,
                long profileRevision,
                long queueGeneration,
                State state,
                List<AlarmMetadata> alarms,
                StatusMetadata status,
                PreferencesMetadata preferences,
                FingerprintMetadata fingerprint
        ) {
            this.formatVersion = formatVersion;
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.queueGeneration = queueGeneration;
            this.state = state;
            this.alarms = alarms;
            this.status = status;
            this.preferences = preferences;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * The binding fields are final while state is not, so an entry keeps its binding as its state
     * changes.
     */
    static final class CatalogEntry {
        final String profileId;
        final long profileRevision;
        final long queueGeneration;
        State state;

        CatalogEntry(
                String profileId,
                long profileRevision,
                long queueGeneration,
                State state
        ) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.queueGeneration = queueGeneration;
            this.state = state;
        }
    }

    /**
     * Checks the scalar fields first, then each alarm in order, then the status pointer, then the
     * PREPARED-only rules; the first failure returns false.
     */
    static boolean isRecordValid(RecordMetadata metadata) {
        if (metadata == null) return false;
        if (metadata.formatVersion != FORMAT_VERSION
                || !isValidBinding(metadata.profileId, metadata.profileRevision, metadata.queueGeneration)
                || metadata.state == null
                || metadata.alarms == null
                || metadata.alarms.isEmpty()
                || metadata.alarms.size() > MAX_ALARMS
                || metadata.status == null
                || metadata.preferences == null
                || metadata.fingerprint == null
                || !isValidFingerprint(metadata.fingerprint.sha256)
                || !isValidZoneId(metadata.fingerprint.zoneId)
                || !isValidEpochMillis(metadata.fingerprint.createdAtEpochMillis)
                || !isValidEpochMillis(metadata.fingerprint.validUntilEpochMillis)
                || metadata.fingerprint.createdAtEpochMillis
                >= metadata.fingerprint.validUntilEpochMillis
                || !isValidEpochMillis(metadata.status.updatedAtEpochMillis)) {
            return false;
        }
        if (metadata.preferences.mode == null) return false;

        // add returns false on a repeat, which is how duplicate event ids and request codes are
        // caught in the same pass.
        Set<String> eventIds = new HashSet<>();
        Set<Integer> requestCodes = new HashSet<>();
        // Starting at Long.MIN_VALUE lets the first alarm pass the ordering check; after that,
        // triggers 1000 then 1000 fail because each must be strictly greater than the last.
        long previousTrigger = Long.MIN_VALUE;
        for (AlarmMetadata alarm : metadata.alarms) {
            if (alarm == null
                    || !isValidToken(alarm.eventId)
                    || !isValidPrayerKey(alarm.prayerKey)
                    || alarm.state == null
                    || alarm.mode == null
                    || alarm.requestCode == 0
                    || !isValidEpochMillis(alarm.triggerAtEpochMillis)
                    || alarm.triggerAtEpochMillis < metadata.fingerprint.createdAtEpochMillis
                    || alarm.triggerAtEpochMillis > metadata.fingerprint.validUntilEpochMillis
                    || alarm.triggerAtEpochMillis <= previousTrigger
                    || !eventIds.add(alarm.eventId)
                    || !requestCodes.add(alarm.requestCode)) {
                return false;
            }
            previousTrigger = alarm.triggerAtEpochMillis;
        }
        // Runs after the loop, so eventIds holds every alarm id the pointer might refer to.
        if (metadata.status.currentEventId != null
                && (!isValidToken(metadata.status.currentEventId)
                || !eventIds.contains(metadata.status.currentEventId))) {
            return false;
        }
        // A PREPARED record has fired nothing yet: no current event, and every alarm still
        // PENDING.
        if (metadata.state == State.PREPARED) {
            if (metadata.status.currentEventId != null) return false;
            for (AlarmMetadata alarm : metadata.alarms) {
                if (alarm.state != AlarmState.PENDING) return false;
            }
        }
        return true;
    }

    /**
     * An empty list is valid; a list of more than 32 entries, any invalid entry, an order that is
     * not strictly ascending, or two ACTIVE entries makes it invalid.
     */
    static boolean isCatalogValid(List<CatalogEntry> entries) {
        if (entries == null || entries.size() > MAX_RECORDS) return false;
        Set<String> keys = new HashSet<>();
        CatalogEntry previous = null;
        int activeCount = 0;
        for (CatalogEntry entry : entries) {
            if (entry == null
                    || !isValidBinding(entry.profileId, entry.profileRevision, entry.queueGeneration)
                    || entry.state == null) {
                return false;
            }
            // Strictly ascending order also excludes duplicate bindings, since equal bindings
            // compare as 0.
            if (previous != null && compareBindings(previous, entry) >= 0) return false;
            if (entry.state == State.ACTIVE && ++activeCount > 1) return false;
            // A second duplicate check, applied to the derived storage keys rather than the raw
            // bindings.
            if (!keys.add(recordStorageKey(entry.profileId, entry.profileRevision, entry.queueGeneration))) {
                return false;
            }
            previous = entry;
        }
        return true;
    }

    /**
     * Orders by profileId through String.compareTo, then by revision and generation as numbers, so
     * ("a", 2, 1) sorts before ("a", 10, 1) even though the string "10" sorts before "2".
     */
    static int compareBindings(CatalogEntry first, CatalogEntry second) {
        int profile = first.profileId.compareTo(second.profileId);
        if (profile != 0) return profile;
        int revision = Long.compare(first.profileRevision, second.profileRevision);
        if (revision != 0) return revision;
        return Long.compare(first.queueGeneration, second.queueGeneration);
    }

    // Big-endian 4-byte length before each value keeps the concatenation unambiguous.
    private static void updateLengthPrefixed(MessageDigest digest, String value) {
        // The prefix counts UTF-8 bytes, not chars: "ab" is fed as 00 00 00 02 61 62, so ("ab",
        // "c") and ("a", "bc") give different digests.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) ((bytes.length >>> 24) & 0xff));
        digest.update((byte) ((bytes.length >>> 16) & 0xff));
        digest.update((byte) ((bytes.length >>> 8) & 0xff));
        digest.update((byte) (bytes.length & 0xff));
        digest.update(bytes);
    }

    private static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into the range 0 to 255, so -1 becomes 255, which is
            // written as "ff" with the high nibble first.
            int value = bytes[i] & 0xff;
            hex[i * 2] = digits[value >>> 4];
            hex[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(hex);
    }

    static boolean isEnvelopeSizeValid(
            int formatVersion,
            int ivLength,
            int sealedLength,
            int maxPlaintextLength
    ) {
        // With a maximum plaintext of 1024 bytes, a sealed length from 16 to 1040 passes, and 15
        // or 1041 fails.
        return formatVersion == FORMAT_VERSION
                && ivLength == GCM_IV_BYTES
                && sealedLength >= GCM_TAG_BYTES
                && sealedLength <= maxPlaintextLength + GCM_TAG_BYTES;
    }

    static boolean isValidEpochMillis(long value) {
        // Both ends are inclusive, so MIN_EPOCH_MILLIS and MAX_EPOCH_MILLIS themselves are valid.
        return value >= MIN_EPOCH_MILLIS && value <= MAX_EPOCH_MILLIS;
    }
}
