/*
 * Validates the plain fields of stored prayer-status records and of the catalog that lists them,
 * builds the authenticated-data bytes and size checks for a GCM envelope, and derives hashed
 * storage names. validRecord checks the header through validBinding, validFingerprint, validZoneId
 * and validEpoch, then runs validEntry on each entry against the record's creation and expiry
 * times. canCommit and canInvalidate gate changes of State. All members are static and keep no
 * state.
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

final class PrayerStatusStorePolicy {
    static final int FORMAT_VERSION = 1;
    static final long CATALOG_GENERATION = 0L;
    static final String CATALOG_PROFILE_ID = "@status-catalog";
    static final long CATALOG_PROFILE_REVISION = 0L;
    static final int GCM_IV_BYTES = 12;
    static final int GCM_TAG_BYTES = 16;
    static final int MAX_ENTRIES = 200;
    static final int MAX_RECORD_BYTES = 128 * 1024;
    static final int MAX_CATALOG_BYTES = 8 * 1024;
    static final long MIN_EPOCH_MILLIS = 946684800000L;
    static final long MAX_EPOCH_MILLIS = 4102444800000L;
    /**
     * Longest window is 24 hours; creation and expiry of a record may be at most 46 days apart.
     */
    static final long MAX_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;
    static final long MAX_VALIDITY_MILLIS = 46L * 24L * 60L * 60L * 1000L;
    /**
     * Matching is case-sensitive, so uppercase hex fails both the profile-id and fingerprint
     * patterns.
     */
    private static final Pattern PROFILE = Pattern.compile("wp_[a-f0-9]{32}");
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");

    enum State { PREPARED, ACTIVE, REVOKED }

    static final class CatalogEntry {
        final String profileId;
        final long profileRevision;
        final long statusGeneration;
        State state;

        CatalogEntry(String profileId, long profileRevision, long statusGeneration, State state) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.statusGeneration = statusGeneration;
            this.state = state;
        }
    }

    static final class Entry {
        final String prayerKey;
        final long atEpochMillis;
        /**
         * Zero marks a single instant; any other value is the window's end and must come after
         * atEpochMillis.
         */
        final long endEpochMillis;

        Entry(String prayerKey, long atEpochMillis, long endEpochMillis) {
            this.prayerKey = prayerKey;
            this.atEpochMillis = atEpochMillis;
            this.endEpochMillis = endEpochMillis;
        }
    }

    static final class Record {
        final int formatVersion;
        final String profileId;
        final long profileRevision;
        final long statusGeneration;
        final State state;
        final List<Entry> entries;
        final String fingerprint;
        final String zoneId;
        final long createdAtEpochMillis;
        final long validUntilEpochMillis;

        Record(int formatVersion, String profileId, long profileRevision, long statusGeneration,
               State state, List<Entry> entries, String fingerprint, String zoneId,
               long createdAtEpochMillis, long validUntilEpochMillis) {
            this.formatVersion = formatVersion;
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.statusGeneration = statusGeneration;
            this.state = state;
            this.entries = entries;
            this.fingerprint = fingerprint;
            this.zoneId = zoneId;
            this.createdAtEpochMillis = createdAtEpochMillis;
            this.validUntilEpochMillis = validUntilEpochMillis;
        }
    }

    private PrayerStatusStorePolicy() {}

    static boolean validBinding(String profileId, long profileRevision, long statusGeneration) {
        return profileId != null && PROFILE.matcher(profileId).matches()
                && profileRevision > 0L && statusGeneration > 0L;
    }

    static boolean validFingerprint(String fingerprint) {
        return fingerprint != null && SHA256.matcher(fingerprint).matches();
    }

    static boolean validZoneId(String zoneId) {
        if (zoneId == null || zoneId.isEmpty() || zoneId.length() > 128) return false;
        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        // TimeZone.getTimeZone falls back to GMT for IDs it does not know, so a GMT result counts
        // only when GMT itself was asked for: Asia/Karachi passes, but Mars/Base resolves to GMT
        // and fails.
        return "GMT".equals(zoneId) || !"GMT".equals(timeZone.getID());
    }

    static boolean validEpoch(long epochMillis) {
        return epochMillis >= MIN_EPOCH_MILLIS && epochMillis <= MAX_EPOCH_MILLIS;
    }

    static boolean validEntry(Entry entry, long createdAt, long validUntil) {
        if (entry == null || !isPrayerKey(entry.prayerKey) || !validEpoch(entry.atEpochMillis)
                || entry.atEpochMillis > validUntil) {
            return false;
        }
        // A zero end needs only a start at or after creation; e.g. with creation at C, a window
        // from C − 2h to C + 1h passes, C − 2h to C fails because it has closed by creation, and C
        // − 25h to C − 23h fails because it starts more than 24 hours early.
        if (entry.endEpochMillis == 0L) {
            return entry.atEpochMillis >= createdAt;
        }
        // A window may start before creation only if it is still open at creation time.
        return validEpoch(entry.endEpochMillis)
                && entry.endEpochMillis > entry.atEpochMillis
                && entry.endEpochMillis <= entry.atEpochMillis + MAX_WINDOW_MILLIS
                && entry.endEpochMillis <= validUntil
                && (entry.atEpochMillis >= createdAt
                    || (entry.atEpochMillis >= createdAt - MAX_WINDOW_MILLIS
                        && entry.endEpochMillis > createdAt));
    }

    static boolean validRecord(Record record) {
        // The header must have creation strictly before expiry and 1 to MAX_ENTRIES entries, so an
        // empty list is invalid.
        if (record == null || record.formatVersion != FORMAT_VERSION
                || !validBinding(record.profileId, record.profileRevision, record.statusGeneration)
                || record.state == null || !validFingerprint(record.fingerprint)
                || !validZoneId(record.zoneId) || !validEpoch(record.createdAtEpochMillis)
                || !validEpoch(record.validUntilEpochMillis)
                || record.createdAtEpochMillis >= record.validUntilEpochMillis
                || record.validUntilEpochMillis - record.createdAtEpochMillis
                    > MAX_VALIDITY_MILLIS
                || record.entries == null
                || record.entries.isEmpty() || record.entries.size() > MAX_ENTRIES) return false;
        // The first entry always clears Long.MIN_VALUE; after that, starts must rise strictly, so
        // two entries at the same instant fail even for different prayers.
        long previous = Long.MIN_VALUE;
        for (Entry e : record.entries) {
            if (!validEntry(e, record.createdAtEpochMillis, record.validUntilEpochMillis)
                    || e.atEpochMillis <= previous) {
                return false;
            }
            previous = e.atEpochMillis;
        }
        return true;
    }

    static boolean validCatalog(long catalogGeneration, List<CatalogEntry> entries) {
        // An empty list passes for any non-negative generation.
        if (catalogGeneration < 0L || entries == null || entries.size() > 2) return false;
        Set<String> bindings = new HashSet<>();
        long previousGeneration = 0L;
        long highestGeneration = 0L;
        int prepared = 0;
        int active = 0;
        for (CatalogEntry entry : entries) {
            if (entry == null || !validBinding(entry.profileId, entry.profileRevision,
                    entry.statusGeneration) || entry.state == null) {
                return false;
            }
            // At most one ACTIVE and one PREPARED entry; REVOKED entries are limited only by the
            // two-entry cap.
            if (entry.state == State.ACTIVE && ++active > 1) return false;
            if (entry.state == State.PREPARED && ++prepared > 1) return false;
            String binding = entry.profileId + ":" + entry.profileRevision
                    + ":" + entry.statusGeneration;
            // Generations must rise in list order (3 then 5 passes, 5 then 3 fails), so the last
            // is the highest and must not exceed catalogGeneration.
            if (!bindings.add(binding) || entry.statusGeneration <= previousGeneration) return false;
            previousGeneration = entry.statusGeneration;
            highestGeneration = Math.max(highestGeneration, entry.statusGeneration);
        }
        return highestGeneration <= catalogGeneration;
    }

    static State parseState(String value) {
        if (value == null) return null;
        try {
            // Only the exact uppercase names parse; any other text returns null instead of
            // throwing.
            return State.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * REVOKED or null allows neither commit nor invalidation.
     */
    static boolean canCommit(State state) {
        return state == State.PREPARED;
    }

    static boolean canInvalidate(State state) {
        return state == State.PREPARED || state == State.ACTIVE;
    }

    static byte[] aadFor(String profileId, long profileRevision, long statusGeneration) {
        // Anything other than the exact catalog triple or a valid record binding throws. The bytes
        // are a fixed versioned prefix, then the profile id, revision and generation joined by
        // colons, e.g. ending :@status-catalog:0:0 for the catalog.
        if ((!CATALOG_PROFILE_ID.equals(profileId)
                || profileRevision != CATALOG_PROFILE_REVISION
                || statusGeneration != CATALOG_GENERATION)
                && !validBinding(profileId, profileRevision, statusGeneration)) {
            throw new IllegalArgumentException("invalid status AAD binding");
        }
        return ("waqtuna-prayer-status:v" + FORMAT_VERSION + ":" + profileId + ":"
                + profileRevision + ":" + statusGeneration).getBytes(StandardCharsets.UTF_8);
    }

    static boolean validEnvelope(int formatVersion, int ivLength, int tagLength,
                                 int ciphertextLength) {
        // The IV must be exactly 12 bytes, and the tag at least 16 bytes and at most 16 bytes
        // longer than the ciphertext.
        return formatVersion == FORMAT_VERSION && ivLength == GCM_IV_BYTES
                && tagLength >= GCM_TAG_BYTES && tagLength <= ciphertextLength + GCM_TAG_BYTES;
    }

    /**
     * Feeds a fixed store label, the role and each component into SHA-256 and returns 64 lowercase
     * hex characters. Because every field is length-prefixed, ("ab", "c") and ("a", "bc") give
     * different names. A null component throws rather than being skipped.
     */
    static String opaqueName(String role, String... components) {
        if (role == null || role.isEmpty() || components == null) {
            throw new IllegalArgumentException("invalid opaque-name input");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, "waqtuna-prayer-status-store");
            update(digest, role);
            for (String component : components) {
                if (component == null) throw new IllegalArgumentException("null component");
                update(digest, component);
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Only a valid triple is hashed; the revision and generation go in as decimal text under the
     * role record.
     */
    static String recordKey(String profileId, long profileRevision, long statusGeneration) {
        if (!validBinding(profileId, profileRevision, statusGeneration)) {
            throw new IllegalArgumentException("invalid record binding");
        }
        return opaqueName("record", profileId, Long.toString(profileRevision),
                Long.toString(statusGeneration));
    }

    private static boolean isPrayerKey(String value) {
        return "fajr".equals(value) || "dhuhr".equals(value) || "asr".equals(value)
                || "maghrib".equals(value) || "isha".equals(value);
    }

    // Writes a big-endian length prefix before the UTF-8 bytes.
    private static void update(MessageDigest digest, String value) {
        // e.g. fajr goes in as the bytes 0, 0, 0, 4, then its four UTF-8 bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    private static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps a signed byte to 0–255, e.g. −85 becomes 171 and is written ab.
            int value = bytes[i] & 0xff;
            out[i * 2] = digits[value >>> 4];
            out[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(out);
    }
}
