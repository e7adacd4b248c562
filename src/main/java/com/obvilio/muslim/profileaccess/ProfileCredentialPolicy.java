/*
 * Validates a stored per-profile credential record and rebuilds it in one canonical form,
 * rejecting any input that differs from that form. canonicalRecord parses the JSON and checks each
 * field's type, range and encoding through the require* helpers. It checks the PIN and recovery
 * wrappers with canonicalWrapper, then re-serialises the record and requires the input text to
 * equal the rebuilt text. storageKeyFor and recordAad derive a storage key and a profile-and-epoch
 * byte string from an ID matching the same pattern. credentialEpoch reads the epoch back out of a
 * record.
 */
package com.obvilio.muslim.profileaccess;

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

public final class ProfileCredentialPolicy {

    /**
     * Each version and Argon2 constant below is matched exactly (min equals max) by
     * canonicalRecord or canonicalWrapper, so changing one makes every record written with the old
     * value fail validation.
     */
    static final int SCHEMA_VERSION = 1;

    static final int WRAPPER_VERSION = 1;

    static final int PEPPER_VERSION = 1;

    static final String KDF_ALGORITHM = "ARGON2ID";

    static final int ARGON2_VERSION = 19;

    /**
     * 19 * 1024 = 19456 KiB, and only this exact memory cost is accepted in a record's kdf block.
     */
    static final int ARGON2_MEMORY_KIB = 19 * 1024;

    static final int ARGON2_ITERATIONS = 2;

    static final int ARGON2_PARALLELISM = 1;

    static final int ARGON2_SALT_BYTES = 16;

    static final int GCM_IV_BYTES = 12;

    static final int KEYSET_ID_BYTES = 16;

    static final int WRAPPED_KEYSET_CIPHERTEXT_BYTES = 141;

    static final int MAX_RECORD_BYTES = 32 * 1024;

    /**
     * This is 2^53 - 1, the largest integer an IEEE 754 double holds exactly, so epochs survive
     * readers that store JSON numbers as doubles.
     */
    static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    static final String ACCESS_STATE_PIN_PROTECTED = "PIN_PROTECTED";

    static final boolean ARGON2_REFERENCE_DORMANT = true;

    private static final String ZERO_KEYSET_ID = "AAAAAAAAAAAAAAAAAAAAAA";
    private static final Pattern PROFILE_ID = Pattern.compile("wp_[a-f0-9]{32}");
    /**
     * 16 bytes encode to 22 unpadded base64url characters. The last one carries only 2 data bits,
     * so its low 4 bits must be zero, leaving A, Q, g or w. This rejects alternative spellings
     * that decode to the same bytes.
     */
    private static final Pattern KEYSET_ID_BASE64URL = Pattern.compile("[A-Za-z0-9_-]{21}[AQgw]");
    /**
     * The same 16 bytes in standard base64 are 22 characters plus "==" padding, 24 in all, with
     * the same restriction on the final data character.
     */
    private static final Pattern SALT_BASE64 = Pattern.compile("[A-Za-z0-9+/]{21}[AQgw]==");
    /**
     * 12 bytes encode to exactly 16 characters, using every bit, so there is no padding and no
     * trailing-character restriction.
     */
    private static final Pattern IV_BASE64 = Pattern.compile("[A-Za-z0-9+/]{16}");
    /**
     * 141 bytes is 47 groups of 3, giving 47 * 4 = 188 characters with no padding.
     */
    private static final Pattern CIPHERTEXT_BASE64 =
            Pattern.compile("[A-Za-z0-9+/]{188}");

    private ProfileCredentialPolicy() {}

    static boolean isCredentialProfileId(String profileId) {
        // Null returns false instead of throwing, so this works as a guard. The ID needs the "wp_"
        // prefix and exactly 32 lowercase hex digits.
        return profileId != null && PROFILE_ID.matcher(profileId).matches();
    }

    static boolean isSafePositiveEpoch(long value) {
        return value >= 1 && value <= MAX_SAFE_INTEGER;
    }

    static long credentialEpoch(JSONObject canonicalRecord) {
        if (canonicalRecord == null) {
            throw new IllegalArgumentException("canonicalRecord");
        }
        // opt yields null for a missing key, which then fails the instanceof check. A Double such
        // as 3.0 or the string "3" is also rejected, not coerced.
        final Object value = canonicalRecord.opt("credential_epoch");
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("credential_epoch");
        }
        final long epoch = ((Number) value).longValue();
        if (!isSafePositiveEpoch(epoch)) {
            throw new IllegalArgumentException("credential_epoch");
        }
        return epoch;
    }

    /** Opaque storage key: "a." followed by the hex SHA-256 of the prefixed profile ID. */
    static String storageKeyFor(String profileId) {
        if (!isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
        try {
            // The fixed prefix is hashed together with the ID, so the key does not contain the
            // profile ID. The result is always "a." plus 32 digest bytes * 2 hex digits, 66
            // characters, which matches the builder capacity.
            final byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(("waqtuna-profile-credential:" + profileId)
                            .getBytes(StandardCharsets.UTF_8));
            try {
                final StringBuilder builder = new StringBuilder(2 + bytes.length * 2);
                builder.append("a.");
                for (byte value : bytes) {
                    // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as
                    // "ff" with no sign extension.
                    builder.append(String.format("%02x", value & 0xff));
                }
                return builder.toString();
            } finally {
                // Clears the digest bytes once the key string exists, whether or not building it
                // succeeded.
                Arrays.fill(bytes, (byte) 0);
            }
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Inputs must meet the same rules canonicalRecord applies. The bytes differ for every profile
     * and epoch pair; for epoch 7 the text ends in ":epoch:7".
     */
    static byte[] recordAad(String profileId, long credentialEpoch) {
        if (!isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
        if (!isSafePositiveEpoch(credentialEpoch)) {
            throw new IllegalArgumentException("credentialEpoch");
        }
        return ("waqtuna-profile-credential:v1:" + profileId + ":epoch:" + credentialEpoch)
                .getBytes(StandardCharsets.UTF_8);
    }

    static JSONObject canonicalRecord(String storedJson, String expectedProfileId)
            throws JSONException {
        if (!isCredentialProfileId(expectedProfileId)) {
            throw invalid("invalid expected profile id");
        }
        if (storedJson == null) {
            throw invalid("credential record required");
        }
        // Size is measured in UTF-8 bytes, not characters, so 20,000 two-byte characters (40,000
        // bytes) exceed the 32 KiB limit.
        final byte[] rawBytes = storedJson.getBytes(StandardCharsets.UTF_8);
        try {
            if (rawBytes.length == 0 || rawBytes.length > MAX_RECORD_BYTES) {
                throw invalid("credential record size");
            }
            final String canonicalInput = new String(rawBytes, StandardCharsets.UTF_8);
            final JSONObject raw = new JSONObject(canonicalInput);
            // Any extra or missing top-level key fails here, before any value is read.
            requireExactKeys(raw, "version", "profile_id", "access_state", "credential_epoch",
                    "keyset_id", "keyset_epoch", "pin", "recovery");
            requireExactInteger(raw.get("version"), SCHEMA_VERSION, SCHEMA_VERSION, "version");
            final String profileId = requireString(raw.get("profile_id"), "profile_id");
            if (!profileId.equals(expectedProfileId) || !isCredentialProfileId(profileId)) {
                throw invalid("profile id mismatch");
            }
            if (!ACCESS_STATE_PIN_PROTECTED.equals(
                    requireString(raw.get("access_state"), "access_state"))) {
                throw invalid("protected access state required");
            }
            final long credentialEpoch = requireExactInteger(raw.get("credential_epoch"),
                    1, MAX_SAFE_INTEGER, "credential_epoch");
            final String keysetId = requireString(raw.get("keyset_id"), "keyset_id");
            // Besides the canonical 16-byte form, the reserved ZERO_KEYSET_ID value is refused.
            if (!KEYSET_ID_BASE64URL.matcher(keysetId).matches()
                    || ZERO_KEYSET_ID.equals(keysetId)) {
                throw invalid("non-canonical keyset id");
            }
            final long keysetEpoch = requireExactInteger(raw.get("keyset_epoch"),
                    1, MAX_SAFE_INTEGER, "keyset_epoch");
            // Together with the wrapper check below, this forces credential_epoch, keyset_epoch
            // and both wrapper_epoch values to one number.
            if (keysetEpoch != credentialEpoch) {
                throw invalid("keyset and credential epochs must match");
            }
            final Wrapper pin = canonicalWrapper(requireObject(raw.get("pin"), "pin"));
            final Wrapper recovery = canonicalWrapper(requireObject(raw.get("recovery"), "recovery"));
            if (pin.wrapperEpoch != credentialEpoch || recovery.wrapperEpoch != credentialEpoch) {
                throw invalid("wrapper and credential epochs must match");
            }
            // The encodings are already forced canonical, so equal strings mean equal bytes.
            // Reusing any salt, IV or ciphertext across the two wrappers fails.
            if (pin.salt.equals(recovery.salt)
                    || pin.iv.equals(recovery.iv)
                    || pin.ciphertext.equals(recovery.ciphertext)) {
                throw invalid("PIN and recovery domains must use independent material");
            }

            // The rebuilt object holds only constants and values that were already checked.
            final JSONObject canonical = new JSONObject();
            canonical.put("version", SCHEMA_VERSION);
            canonical.put("profile_id", profileId);
            canonical.put("access_state", ACCESS_STATE_PIN_PROTECTED);
            canonical.put("credential_epoch", credentialEpoch);
            canonical.put("keyset_id", keysetId);
            canonical.put("keyset_epoch", keysetEpoch);
            canonical.put("pin", pin.json);
            canonical.put("recovery", recovery.json);
            final String canonicalText = canonical.toString();
            final byte[] canonicalBytes = canonicalText.getBytes(StandardCharsets.UTF_8);
            try {
                if (canonicalBytes.length > MAX_RECORD_BYTES) {
                    throw invalid("canonical credential record size");
                }
                // Any difference from JSONObject.toString output for the rebuilt object fails,
                // such as added whitespace, a different key order or differently escaped
                // characters. So only the exact serialised form this method produces is accepted.
                if (!canonicalText.equals(canonicalInput)) {
                    throw invalid("non-canonical credential record encoding");
                }
            } finally {
                Arrays.fill(canonicalBytes, (byte) 0);
            }
            return canonical;
        } finally {
            Arrays.fill(rawBytes, (byte) 0);
        }
    }

    /**
     * Here the wrapper epoch is only range-checked; canonicalRecord matches it to the record's
     * epoch.
     */
    private static Wrapper canonicalWrapper(JSONObject raw) throws JSONException {
        requireExactKeys(raw, "wrapper_version", "wrapper_epoch", "pepper_version", "kdf", "envelope");
        requireExactInteger(raw.get("wrapper_version"), WRAPPER_VERSION, WRAPPER_VERSION,
                "wrapper_version");
        final long epoch = requireExactInteger(raw.get("wrapper_epoch"), 1, MAX_SAFE_INTEGER,
                "wrapper_epoch");
        requireExactInteger(raw.get("pepper_version"), PEPPER_VERSION, PEPPER_VERSION,
                "pepper_version");

        final JSONObject rawKdf = requireObject(raw.get("kdf"), "kdf");
        requireExactKeys(rawKdf, "algorithm", "version", "memory_kib", "iterations",
                "parallelism", "salt");
        if (!KDF_ALGORITHM.equals(requireString(rawKdf.get("algorithm"), "algorithm"))) {
            throw invalid("Argon2id required");
        }
        requireExactInteger(rawKdf.get("version"), ARGON2_VERSION, ARGON2_VERSION, "Argon2 version");
        requireExactInteger(rawKdf.get("memory_kib"), ARGON2_MEMORY_KIB, ARGON2_MEMORY_KIB,
                "Argon2 memory");
        requireExactInteger(rawKdf.get("iterations"), ARGON2_ITERATIONS, ARGON2_ITERATIONS,
                "Argon2 iterations");
        requireExactInteger(rawKdf.get("parallelism"), ARGON2_PARALLELISM, ARGON2_PARALLELISM,
                "Argon2 parallelism");
        final String salt = requireString(rawKdf.get("salt"), "salt");
        if (!SALT_BASE64.matcher(salt).matches()) {
            throw invalid("non-canonical 16-byte salt");
        }

        final JSONObject rawEnvelope = requireObject(raw.get("envelope"), "envelope");
        requireExactKeys(rawEnvelope, "v", "iv", "ct");
        // The envelope version is fixed at the literal 1, not at one of the version constants.
        requireExactInteger(rawEnvelope.get("v"), 1, 1, "envelope version");
        final String iv = requireString(rawEnvelope.get("iv"), "iv");
        final String ciphertext = requireString(rawEnvelope.get("ct"), "ct");
        if (!IV_BASE64.matcher(iv).matches()) {
            throw invalid("non-canonical 12-byte IV");
        }
        if (!CIPHERTEXT_BASE64.matcher(ciphertext).matches()) {
            throw invalid("non-canonical 141-byte ciphertext");
        }

        final JSONObject canonicalKdf = new JSONObject();
        canonicalKdf.put("algorithm", KDF_ALGORITHM);
        canonicalKdf.put("version", ARGON2_VERSION);
        canonicalKdf.put("memory_kib", ARGON2_MEMORY_KIB);
        canonicalKdf.put("iterations", ARGON2_ITERATIONS);
        canonicalKdf.put("parallelism", ARGON2_PARALLELISM);
        canonicalKdf.put("salt", salt);
        final JSONObject canonicalEnvelope = new JSONObject();
        canonicalEnvelope.put("v", 1);
        canonicalEnvelope.put("iv", iv);
        canonicalEnvelope.put("ct", ciphertext);
        final JSONObject canonical = new JSONObject();
        canonical.put("wrapper_version", WRAPPER_VERSION);
        canonical.put("wrapper_epoch", epoch);
        canonical.put("pepper_version", PEPPER_VERSION);
        canonical.put("kdf", canonicalKdf);
        canonical.put("envelope", canonicalEnvelope);
        // Keeps the raw salt, IV and ciphertext strings and the epoch beside the rebuilt JSON for
        // canonicalRecord's cross-wrapper checks.
        return new Wrapper(canonical, epoch, salt, iv, ciphertext);
    }

    private static JSONObject requireObject(Object value, String name) throws JSONException {
        if (!(value instanceof JSONObject)) {
            throw invalid(name + " object required");
        }
        return (JSONObject) value;
    }

    private static String requireString(Object value, String name) throws JSONException {
        if (!(value instanceof String)) {
            throw invalid(name + " string required");
        }
        return (String) value;
    }

    /**
     * Only Integer and Long are accepted, so any other Number type fails. With min equal to max,
     * this acts as an exact-value check.
     */
    private static long requireExactInteger(Object value, long min, long max, String name)
            throws JSONException {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw invalid(name + " integer required");
        }
        final long result = ((Number) value).longValue();
        if (result < min || result > max) {
            throw invalid(name + " out of range");
        }
        return result;
    }

    private static void requireExactKeys(JSONObject object, String... names)
            throws JSONException {
        // Key names in a JSONObject are unique, so an equal count plus every key being found in
        // names means the key set matches exactly.
        if (object.length() != names.length) {
            throw invalid("unexpected credential schema");
        }
        final Set<String> remaining = new HashSet<>(Arrays.asList(names));
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            if (!remaining.remove(keys.next())) {
                throw invalid("unexpected credential schema");
            }
        }
        if (!remaining.isEmpty()) {
            throw invalid("unexpected credential schema");
        }
    }

    /**
     * Returns the exception instead of throwing it, so call sites write "throw invalid(...)" and
     * the compiler sees that branch end.
     */
    private static JSONException invalid(String reason) {
        return new JSONException(reason);
    }

    private static final class Wrapper {
        final JSONObject json;
        final long wrapperEpoch;
        final String salt;
        final String iv;
        final String ciphertext;

        Wrapper(JSONObject json, long wrapperEpoch, String salt, String iv, String ciphertext) {
            this.json = json;
            this.wrapperEpoch = wrapperEpoch;
            this.salt = salt;
            this.iv = iv;
            this.ciphertext = ciphertext;
        }
    }
}
