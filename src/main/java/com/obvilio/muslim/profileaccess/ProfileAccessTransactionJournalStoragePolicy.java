/*
 * Derives the opaque storage keys, keystore aliases and authenticated-data bytes for a per-profile
 * transaction journal. It also validates and encodes the small pending record kept beside the
 * journal. Each derived name is the SHA-256 of a length-prefixed encoding of a purpose-specific
 * domain string and the profile id, so one profile gets an unrelated 64-hex token per purpose. AAD
 * building and pending records pass through one metadata check that ties each operation to its
 * epoch and digest rules. Pending records are built from a bundle or parsed from JSON, and parsing
 * accepts only the exact text that toJson would produce.
 */
package com.obvilio.muslim.profileaccess;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileAccessTransactionJournalStoragePolicy {

    static final String WAL_PREFS_NAME = "waqtuna_profile_access_transaction_wal_v1";
    static final String PENDING_PREFS_NAME = "waqtuna_profile_access_transaction_pending_v1";
    static final String WAL_KEY_ALIAS_PREFIX = "waqtuna_profile_access_transaction_wal_v1_";
    static final String PENDING_KEY_ALIAS_PREFIX =
            "waqtuna_profile_access_transaction_pending_v1_";
    static final String HIGH_WATER_ALIAS_PREFIX =
            "waqtuna_profile_access_transaction_hw_v1_";
    static final int SCHEMA_VERSION = 1;
    /**
     * Checked against the UTF-8 byte length of the record JSON, both when a record is built and
     * when one is parsed.
     */
    static final int MAX_PENDING_RECORD_BYTES = 512;
    static final int MAX_PENDING_ENVELOPE_BYTES = 2_048;
    /**
     * Upper bound on the output of metadataAad; a longer encoding is zeroed and rejected.
     */
    static final int MAX_AAD_BYTES = 1_024;
    static final int MAX_WAL_ENVELOPE_BYTES = 262_144;
    static final int GCM_IV_BYTES = 12;
    static final int GCM_TAG_BITS = 128;
    static final int SHA256_BYTES = 32;

    /**
     * The shapes produced by walStorageKey and pendingStorageKey: a one-letter tag, a dot and a
     * 64-character lowercase SHA-256 hex token, 66 characters in all.
     */
    static final Pattern WAL_STORAGE_KEY = Pattern.compile("w\\.[a-f0-9]{64}");
    static final Pattern PENDING_STORAGE_KEY = Pattern.compile("p\\.[a-f0-9]{64}");

    private static final Pattern DIGEST = Pattern.compile("[a-f0-9]{64}");

    /**
     * Each domain string separates one derivation from the others, so the same profile id hashes
     * to a different token per purpose; changing any of them changes every key or alias derived
     * from it, and entries stored under the old names would no longer be found.
     */
    static final String WAL_STORAGE_KEY_DOMAIN =
            "waqtuna-profile-access-transaction-wal-storage-key:v1";
    static final String PENDING_STORAGE_KEY_DOMAIN =
            "waqtuna-profile-access-transaction-pending-storage-key:v1";
    static final String WAL_KEY_ALIAS_DOMAIN =
            "waqtuna-profile-access-transaction-wal-keystore-alias:v1";
    static final String PENDING_KEY_ALIAS_DOMAIN =
            "waqtuna-profile-access-transaction-pending-keystore-alias:v1";
    static final String HIGH_WATER_ALIAS_DOMAIN =
            "waqtuna-profile-access-transaction-high-water-keystore-alias:v1";
    static final String WAL_AAD_DOMAIN =
            "waqtuna-profile-access-transaction-wal-aad:v1";
    static final String PENDING_AAD_DOMAIN =
            "waqtuna-profile-access-transaction-pending-aad:v1";

    private ProfileAccessTransactionJournalStoragePolicy() {}

    /**
     * Validates the profile id before hashing, so an invalid id throws IllegalArgumentException
     * instead of yielding a key.
     */
    static String walStorageKey(String profileId) {
        requireProfileId(profileId);
        return "w." + opaqueProfileToken(WAL_STORAGE_KEY_DOMAIN, profileId);
    }

    static String pendingStorageKey(String profileId) {
        requireProfileId(profileId);
        return "p." + opaqueProfileToken(PENDING_STORAGE_KEY_DOMAIN, profileId);
    }

    static String walKeyAlias(String profileId) {
        requireProfileId(profileId);
        return WAL_KEY_ALIAS_PREFIX
                + opaqueProfileToken(WAL_KEY_ALIAS_DOMAIN, profileId);
    }

    static String pendingKeyAlias(String profileId) {
        requireProfileId(profileId);
        return PENDING_KEY_ALIAS_PREFIX
                + opaqueProfileToken(PENDING_KEY_ALIAS_DOMAIN, profileId);
    }

    /**
     * Every high-water alias of one profile shares this prefix, and the trailing "_e" is followed
     * directly by the epoch digits, so a profile's aliases can be picked out with startsWith.
     */
    static String highWaterAliasPrefix(String profileId) {
        requireProfileId(profileId);
        return HIGH_WATER_ALIAS_PREFIX
                + opaqueProfileToken(HIGH_WATER_ALIAS_DOMAIN, profileId)
                + "_e";
    }

    /**
     * The epoch is checked before the profile id; for epoch 3 the result is the profile's prefix
     * followed by "3".
     */
    static String highWaterAlias(String profileId, long targetCredentialEpoch) {
        requirePositiveEpoch(targetCredentialEpoch, "targetCredentialEpoch");
        return highWaterAliasPrefix(profileId) + targetCredentialEpoch;
    }

    /**
     * Inverse of highWaterAlias: it accepts only the one spelling highWaterAlias would produce for
     * some valid epoch and throws IllegalArgumentException with message "alias" otherwise.
     */
    static long parseHighWaterEpoch(String alias, String profileId) {
        if (alias == null) {
            throw new IllegalArgumentException("alias");
        }
        String prefix = highWaterAliasPrefix(profileId);
        if (!alias.startsWith(prefix)) {
            throw new IllegalArgumentException("alias");
        }
        String epochText = alias.substring(prefix.length());
        // Rejects an empty suffix and leading zeros such as "07", so each epoch has a single
        // spelling; a lone "0" passes here and is left to the epoch check.
        if (epochText.isEmpty()
                || epochText.length() > 1 && epochText.charAt(0) == '0') {
            throw new IllegalArgumentException("alias");
        }
        // Only ASCII digits are allowed, which excludes the sign characters and non-ASCII digits
        // that Long.parseLong would otherwise accept.
        for (int i = 0; i < epochText.length(); i++) {
            char value = epochText.charAt(i);
            if (value < '0' || value > '9') {
                throw new IllegalArgumentException("alias");
            }
        }
        // A run of digits too long for a long, such as twenty nines, makes parseLong throw
        // NumberFormatException, which is rethrown as the same "alias" error.
        try {
            long epoch = Long.parseLong(epochText);
            requirePositiveEpoch(epoch, "targetCredentialEpoch");
            // Rebuilding the alias from the parsed epoch and comparing it is a final round-trip
            // check that the input is exactly what highWaterAlias would produce.
            if (!highWaterAlias(profileId, epoch).equals(alias)) {
                throw new IllegalArgumentException("alias");
            }
            return epoch;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("alias", e);
        }
    }

    /**
     * The bundle is checked by requireBundle and the overload checks the same fields again before
     * encoding.
     */
    static byte[] walAad(ProfileAccessTransactionPolicy.Bundle bundle) {
        requireBundle(bundle);
        return walAad(bundle.getOperation(), bundle.getProfileId(),
                bundle.getSourceCredentialEpoch(), bundle.getTargetCredentialEpoch(),
                bundle.getBundleDigest(), bundle.getTargetTripletDigest());
    }

    /**
     * WAL and pending AAD differ only in the domain string, so identical metadata produces
     * different bytes for the two stores.
     */
    static byte[] walAad(ProfileAccessTransactionPolicy.Operation operation,
            String profileId, long sourceCredentialEpoch, long targetCredentialEpoch,
            String bundleDigest, String targetTripletDigest) {
        requireMetadata(operation, profileId, sourceCredentialEpoch,
                targetCredentialEpoch, bundleDigest, targetTripletDigest);
        return metadataAad(WAL_AAD_DOMAIN, operation, profileId, sourceCredentialEpoch,
                targetCredentialEpoch, bundleDigest, targetTripletDigest);
    }

    static byte[] pendingAad(PendingRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("record");
        }
        return pendingAad(record.operation, record.profileId,
                record.sourceCredentialEpoch, record.targetCredentialEpoch,
                record.bundleDigest, record.targetTripletDigest);
    }

    static byte[] pendingAad(ProfileAccessTransactionPolicy.Operation operation,
            String profileId, long sourceCredentialEpoch, long targetCredentialEpoch,
            String bundleDigest, String targetTripletDigest) {
        requireMetadata(operation, profileId, sourceCredentialEpoch,
                targetCredentialEpoch, bundleDigest, targetTripletDigest);
        return metadataAad(PENDING_AAD_DOMAIN, operation, profileId,
                sourceCredentialEpoch, targetCredentialEpoch, bundleDigest,
                targetTripletDigest);
    }

    /**
     * Builds the record from a bundle's fields and rejects it with IllegalArgumentException if its
     * JSON form is empty or exceeds MAX_PENDING_RECORD_BYTES.
     */
    static PendingRecord pendingRecord(ProfileAccessTransactionPolicy.Bundle bundle) {
        requireBundle(bundle);
        PendingRecord record = new PendingRecord(bundle.getOperation(),
                bundle.getProfileId(), bundle.getSourceCredentialEpoch(),
                bundle.getTargetCredentialEpoch(), bundle.getBundleDigest(),
                bundle.getTargetTripletDigest());
        requirePendingSize(record.toJson());
        return record;
    }

    /**
     * Parses stored JSON back into a record bound to the expected profile; an invalid profileId
     * argument throws IllegalArgumentException, while every failure of the record itself surfaces
     * as JSONException.
     */
    static PendingRecord canonicalPendingRecord(String recordJson, String profileId)
            throws JSONException {
        requireProfileId(profileId);
        if (recordJson == null) {
            throw invalid("pending record required");
        }
        byte[] raw = recordJson.getBytes(StandardCharsets.UTF_8);
        try {
            // The limit is measured in UTF-8 bytes, not chars, matching requirePendingSize.
            if (raw.length == 0 || raw.length > MAX_PENDING_RECORD_BYTES) {
                throw invalid("pending record size");
            }
            // Parsing and the later canonical comparison both use this string decoded from the
            // measured bytes.
            String canonicalInput = new String(raw, StandardCharsets.UTF_8);
            JSONObject object = new JSONObject(canonicalInput);
            // Exactly these seven keys must be present, no more and no fewer, before any field is
            // read.
            requireExactKeys(object, "version", "operation", "profile_id",
                    "source_credential_epoch", "target_credential_epoch",
                    "bundle_digest", "target_triplet_digest");
            requireExactVersion(object.get("version"));
            ProfileAccessTransactionPolicy.Operation operation =
                    ProfileAccessTransactionPolicy.Operation.parse(
                            object.get("operation"));
            String recordProfileId = requireString(object.get("profile_id"),
                    "profile_id");
            if (!profileId.equals(recordProfileId)) {
                throw invalid("profile_id mismatch");
            }
            // 9007199254740991 is 2^53 − 1, the largest integer a double holds exactly; source may
            // be 0, which CREATE requires.
            long sourceCredentialEpoch = requireExactInteger(
                    object.get("source_credential_epoch"), 0L,
                    9007199254740991L, "source_credential_epoch");
            long targetCredentialEpoch = requireExactInteger(
                    object.get("target_credential_epoch"), 1L,
                    9007199254740991L, "target_credential_epoch");
            String bundleDigest = requireDigest(object.get("bundle_digest"),
                    "bundle_digest");
            // Only target_triplet_digest may be JSON null; it must otherwise be a 64-character
            // lowercase hex string.
            String targetTripletDigest = nullableDigest(
                    object.get("target_triplet_digest"), "target_triplet_digest");
            // requireMetadata signals with IllegalArgumentException, so its failure is converted
            // to keep this method's single exception type.
            try {
                requireMetadata(operation, recordProfileId, sourceCredentialEpoch,
                        targetCredentialEpoch, bundleDigest, targetTripletDigest);
            } catch (IllegalArgumentException e) {
                throw invalid("invalid pending record");
            }
            PendingRecord record = new PendingRecord(operation, recordProfileId,
                    sourceCredentialEpoch, targetCredentialEpoch, bundleDigest,
                    targetTripletDigest);
            // Rejects any encoding toJson would not emit, e.g. the same fields with a space after
            // a colon or in a different key order, so one record has exactly one accepted text.
            if (!record.toJson().equals(canonicalInput)) {
                throw invalid("non-canonical pending record encoding");
            }
            return record;
        } catch (JSONException e) {
            throw invalid("invalid pending record");
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /**
     * Requires exactly 64 lowercase hex characters; uppercase hex and null both return false.
     */
    static boolean isDigest(String value) {
        return value != null && DIGEST.matcher(value).matches();
    }

    /**
     * Field names and order are fixed here, so the AAD computed for decryption matches the one
     * used for encryption only when all seven metadata values are identical; a null target triplet
     * digest is encoded as length -1.
     */
    private static byte[] metadataAad(String domain,
            ProfileAccessTransactionPolicy.Operation operation, String profileId,
            long sourceCredentialEpoch, long targetCredentialEpoch,
            String bundleDigest, String targetTripletDigest) {
        byte[] aad = structuredEncoding(domain,
                "version", Integer.toString(SCHEMA_VERSION),
                "operation", operation.wireValue(),
                "profile_id", profileId,
                "source_credential_epoch", Long.toString(sourceCredentialEpoch),
                "target_credential_epoch", Long.toString(targetCredentialEpoch),
                "bundle_digest", bundleDigest,
                "target_triplet_digest", targetTripletDigest);
        if (aad.length > MAX_AAD_BYTES) {
            Arrays.fill(aad, (byte) 0);
            throw new IllegalArgumentException("aad size");
        }
        return aad;
    }

    /**
     * Hashes the structured encoding with SHA-256 and returns its 32 bytes as 64 lowercase hex
     * characters; both intermediate arrays are zeroed whether or not hashing succeeds.
     */
    private static String opaqueProfileToken(String domain, String profileId) {
        byte[] encoding = structuredEncoding(domain, "profile_id", profileId);
        byte[] digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(encoding);
            return lowerHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        } finally {
            Arrays.fill(encoding, (byte) 0);
            if (digest != null) {
                Arrays.fill(digest, (byte) 0);
            }
        }
    }

    /**
     * Layout: domain length and bytes, pair count, then for each name and value pair a
     * length-prefixed name and a length-prefixed value or -1. The length prefixes make the
     * encoding unambiguous, so ("ab","c") and ("a","bc") encode differently.
     */
    private static byte[] structuredEncoding(String domain, String... fields) {
        // Fields must be non-empty and come in name and value pairs, so an odd count is rejected.
        if (domain == null || domain.isEmpty() || fields == null || fields.length == 0
                || (fields.length & 1) != 0) {
            throw new IllegalArgumentException("structured fields");
        }
        byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_8);
        byte[][] fieldBytes = new byte[fields.length][];
        // The initial 8 covers the domain length and pair count ints; for domain "d" and one pair
        // ("k","v") the total is 8+1, then +8+1, then +1, giving 19. Math.addExact throws
        // ArithmeticException on int overflow.
        int total = Math.addExact(8, domainBytes.length);
        // Declared outside the try so the finally loop can reuse it.
        int index;
        try {
            for (index = 0; index < fields.length; index += 2) {
                String name = fields[index];
                String value = fields[index + 1];
                if (name == null || name.isEmpty()) {
                    throw new IllegalArgumentException("structured field name");
                }
                fieldBytes[index] = name.getBytes(StandardCharsets.UTF_8);
                total = Math.addExact(total, 8);
                total = Math.addExact(total, fieldBytes[index].length);
                // Names must be non-empty, but values may be null; a null value adds no payload
                // bytes, since only its -1 length is written.
                if (value != null) {
                    fieldBytes[index + 1] = value.getBytes(StandardCharsets.UTF_8);
                    total = Math.addExact(total, fieldBytes[index + 1].length);
                }
            }

            ByteBuffer buffer = ByteBuffer.allocate(total);
            buffer.putInt(domainBytes.length).put(domainBytes);
            buffer.putInt(fields.length / 2);
            for (index = 0; index < fieldBytes.length; index += 2) {
                buffer.putInt(fieldBytes[index].length).put(fieldBytes[index]);
                // A null value is encoded as length -1 with no payload.
                if (fieldBytes[index + 1] == null) {
                    buffer.putInt(-1);
                } else {
                    buffer.putInt(fieldBytes[index + 1].length)
                            .put(fieldBytes[index + 1]);
                }
            }
            // The buffer was sized to exactly total, so the returned backing array is fully
            // written.
            return buffer.array();
        } finally {
            // Zeroes the intermediate copies on both success and failure; only the returned array
            // survives.
            Arrays.fill(domainBytes, (byte) 0);
            for (index = 0; index < fieldBytes.length; index++) {
                if (fieldBytes[index] != null) {
                    Arrays.fill(fieldBytes[index], (byte) 0);
                }
            }
        }
    }

    /**
     * Writes the high nibble first, so byte 0x3f becomes "3f".
     */
    private static String lowerHex(byte[] bytes) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff prevents sign extension, so byte -1 maps to 255 and becomes "ff".
            int value = bytes[i] & 0xff;
            result[i * 2] = alphabet[value >>> 4];
            result[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(result);
    }

    private static void requireBundle(ProfileAccessTransactionPolicy.Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle");
        }
        requireMetadata(bundle.getOperation(), bundle.getProfileId(),
                bundle.getSourceCredentialEpoch(), bundle.getTargetCredentialEpoch(),
                bundle.getBundleDigest(), bundle.getTargetTripletDigest());
    }

    /**
     * Shared rule set: CREATE needs source 0, target 1 and a triplet digest; ROTATE needs a
     * positive source, target equal to source + 1 and a triplet digest; DELETE needs a positive
     * source, target equal to source and no triplet digest. For example, ROTATE from epoch 4 must
     * target 5.
     */
    private static void requireMetadata(ProfileAccessTransactionPolicy.Operation operation,
            String profileId, long sourceCredentialEpoch, long targetCredentialEpoch,
            String bundleDigest, String targetTripletDigest) {
        if (operation == null) {
            throw new IllegalArgumentException("operation");
        }
        requireProfileId(profileId);
        requireDigest(bundleDigest, "bundleDigest");
        if (operation == ProfileAccessTransactionPolicy.Operation.CREATE) {
            if (sourceCredentialEpoch != 0L || targetCredentialEpoch != 1L
                    || targetTripletDigest == null) {
                throw new IllegalArgumentException("CREATE metadata");
            }
        } else if (operation == ProfileAccessTransactionPolicy.Operation.ROTATE) {
            requirePositiveEpoch(sourceCredentialEpoch, "sourceCredentialEpoch");
            // Stops a source of 2^53 − 1 so the required target source + 1 never exceeds the range
            // parsing accepts.
            if (sourceCredentialEpoch == 9007199254740991L
                    || targetCredentialEpoch != sourceCredentialEpoch + 1
                    || targetTripletDigest == null) {
                throw new IllegalArgumentException("ROTATE metadata");
            }
        } else if (operation == ProfileAccessTransactionPolicy.Operation.DELETE) {
            requirePositiveEpoch(sourceCredentialEpoch, "sourceCredentialEpoch");
            if (targetCredentialEpoch != sourceCredentialEpoch
                    || targetTripletDigest != null) {
                throw new IllegalArgumentException("DELETE metadata");
            }
        } else {
            throw new IllegalArgumentException("operation");
        }
        // Runs after the per-operation branch, so every accepted operation also has a valid target
        // epoch.
        requirePositiveEpoch(targetCredentialEpoch, "targetCredentialEpoch");
        if (targetTripletDigest != null) {
            requireDigest(targetTripletDigest, "targetTripletDigest");
        }
    }

    private static void requireProfileId(String profileId) {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
    }

    private static void requirePositiveEpoch(long value, String field) {
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(value)) {
            throw new IllegalArgumentException(field);
        }
    }

    private static void requireDigest(String value, String field) {
        if (!isDigest(value)) {
            throw new IllegalArgumentException(field);
        }
    }

    /**
     * Same byte-length rule as canonicalPendingRecord applies, but this one throws
     * IllegalArgumentException and is used on records built in code.
     */
    private static void requirePendingSize(String recordJson) {
        byte[] raw = recordJson.getBytes(StandardCharsets.UTF_8);
        try {
            if (raw.length == 0 || raw.length > MAX_PENDING_RECORD_BYTES) {
                throw new IllegalArgumentException("pending record size");
            }
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    /**
     * Only Integer or Long values are accepted, so a quoted "1" fails as a wrong type, not as an
     * unsupported version.
     */
    private static void requireExactVersion(Object value) throws JSONException {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw invalid("version integer required");
        }
        if (((Number) value).longValue() != SCHEMA_VERSION) {
            throw invalid("version unsupported");
        }
    }

    /**
     * Both bounds are inclusive, and the value must already be an Integer or Long.
     */
    private static long requireExactInteger(Object value, long minimum, long maximum,
            String field) throws JSONException {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw invalid(field + " integer required");
        }
        long number = ((Number) value).longValue();
        if (number < minimum || number > maximum) {
            throw invalid(field + " out of range");
        }
        return number;
    }

    private static String requireString(Object value, String field)
            throws JSONException {
        if (!(value instanceof String)) {
            throw invalid(field + " string required");
        }
        return (String) value;
    }

    private static String requireDigest(Object value, String field)
            throws JSONException {
        String text = requireString(value, field);
        if (!isDigest(text)) {
            throw invalid(field + " invalid");
        }
        return text;
    }

    /**
     * JSON null is represented by the JSONObject.NULL sentinel, not Java null, so the comparison
     * is by identity.
     */
    private static String nullableDigest(Object value, String field)
            throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        return requireDigest(value, field);
    }

    /**
     * Because JSON object keys are unique, equal counts plus removing each key from the expected
     * set proves the sets are identical; an extra, missing or misspelled key fails.
     */
    private static void requireExactKeys(JSONObject object, String... expected)
            throws JSONException {
        if (object.length() != expected.length) {
            throw invalid("unexpected pending schema");
        }
        Set<String> remaining = new HashSet<>(
                Arrays.asList(expected));
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            if (!remaining.remove(names.next())) {
                throw invalid("unexpected pending schema");
            }
        }
        if (!remaining.isEmpty()) {
            throw invalid("unexpected pending schema");
        }
    }

    /**
     * Returns rather than throws, so every caller must write throw invalid(...).
     */
    private static JSONException invalid(String message) {
        return new JSONException(message == null ? "invalid pending record" : message);
    }

    /**
     * Immutable; the private constructor means records come only from pendingRecord or
     * canonicalPendingRecord, and both validate the metadata first.
     */
    static final class PendingRecord {
        private final ProfileAccessTransactionPolicy.Operation operation;
        private final String profileId;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String bundleDigest;
        private final String targetTripletDigest;

        private PendingRecord(
                ProfileAccessTransactionPolicy.Operation operation, String profileId,
                long sourceCredentialEpoch, long targetCredentialEpoch,
                String bundleDigest, String targetTripletDigest) {
            this.operation = operation;
            this.profileId = profileId;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.bundleDigest = bundleDigest;
            this.targetTripletDigest = targetTripletDigest;
        }

        ProfileAccessTransactionPolicy.Operation getOperation() {
            return operation;
        }

        String getProfileId() {
            return profileId;
        }

        long getSourceCredentialEpoch() {
            return sourceCredentialEpoch;
        }

        long getTargetCredentialEpoch() {
            return targetCredentialEpoch;
        }

        String getBundleDigest() {
            return bundleDigest;
        }

        String getTargetTripletDigest() {
            return targetTripletDigest;
        }

        /**
         * Equal only when all six fields match the bundle, with both triplet digests null counting
         * as equal; a null bundle gives false.
         */
        boolean matchesBundle(ProfileAccessTransactionPolicy.Bundle bundle) {
            return bundle != null
                    && operation == bundle.getOperation()
                    && profileId.equals(bundle.getProfileId())
                    && sourceCredentialEpoch == bundle.getSourceCredentialEpoch()
                    && targetCredentialEpoch == bundle.getTargetCredentialEpoch()
                    && bundleDigest.equals(bundle.getBundleDigest())
                    && equalNullable(targetTripletDigest, bundle.getTargetTripletDigest());
        }

        boolean matchesTargetTriplet(String encryptedBlob, String iv, String recoveryCodeWrap) {
            return ProfileAccessTransactionPolicy.matchesTargetTriplet(operation,
                    profileId, targetCredentialEpoch, targetTripletDigest,
                    encryptedBlob, iv, recoveryCodeWrap);
        }

        /**
         * Fixed key order, no whitespace and JSONObject.quote escaping; canonicalPendingRecord
         * accepts exactly this text, so any change here makes previously stored records fail to
         * parse.
         */
        String toJson() {
            StringBuilder json = new StringBuilder(384);
            json.append('{');
            json.append("\"version\":").append(SCHEMA_VERSION).append(',');
            json.append("\"operation\":").append(JSONObject.quote(operation.wireValue())).append(',');
            json.append("\"profile_id\":").append(JSONObject.quote(profileId)).append(',');
            json.append("\"source_credential_epoch\":")
                    .append(sourceCredentialEpoch).append(',');
            json.append("\"target_credential_epoch\":")
                    .append(targetCredentialEpoch).append(',');
            json.append("\"bundle_digest\":").append(JSONObject.quote(bundleDigest)).append(',');
            json.append("\"target_triplet_digest\":");
            if (targetTripletDigest == null) {
                json.append("null");
            } else {
                json.append(JSONObject.quote(targetTripletDigest));
            }
            return json.append('}').toString();
        }

        private static boolean equalNullable(String left, String right) {
            return left == null ? right == null : left.equals(right);
        }
    }
}
