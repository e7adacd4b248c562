/*
 * Holds the validation and normalisation rules for stored profiles: id formats, revision bounds,
 * payload and envelope sizes, index ordering and a strict JSON schema. canonicalProfile parses a
 * payload and demands exactly the known keys. It checks each enum and cross-checks category
 * against age band, sex corpus and states, then rebuilds a fresh object in a fixed shape.
 * canonicalStoredProfile wraps it so that a stored entry with a flipped active flag is still
 * accepted. exactKeys also serves the plugin's request check. Every member is static, and the
 * constructor is private.
 */
package com.obvilio.muslim;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileVaultPolicy {
    static final int FORMAT_VERSION = 1;
    static final int INDEX_SCHEMA_VERSION = 2;
    static final int LEGACY_INDEX_SCHEMA_VERSION = 1;
    /**
     * Contains '@', which PROFILE_ID never matches, so this label cannot equal a valid profile id.
     */
    static final String INDEX_AAD_ID = "@encrypted-profile-index";
    static final int MAX_PROFILE_COUNT = 16;
    /**
     * 65536; payloadBytes applies it both to the character count and to the UTF-8 byte count.
     */
    static final int MAX_PAYLOAD_BYTES = 64 * 1024;
    static final int GCM_IV_BYTES = 12;
    static final int GCM_TAG_BYTES = 16;
    static final int MAX_PROFILE_ID_CHARS = 64;
    static final long INITIAL_PROFILE_REVISION = 1L;
    /**
     * 2^53 - 1, the largest integer a double represents exactly.
     */
    static final long MAX_PROFILE_REVISION = 9_007_199_254_740_991L;

    /**
     * 1 to 64 characters; the first must be alphanumeric and the rest alphanumeric, underscore or
     * hyphen.
     */
    private static final Pattern PROFILE_ID =
        Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,63}");
    /**
     * 'wp_' followed by exactly 32 lowercase hex digits, 35 characters in all; uppercase hex is
     * rejected.
     */
    private static final Pattern BRIDGE_PROFILE_ID = Pattern.compile("wp_[a-f0-9]{32}");
    private static final Set<String> CATEGORIES = set("MAN", "WOMAN", "CHILD");
    private static final Set<String> AGE_BANDS = set(
        "CHILD_UNDER_7",
        "CHILD_7_TO_9",
        "CHILD_10_TO_PUBERTY",
        "ADOLESCENT",
        "YOUNG_ADULT",
        "ADULT",
        "ELDERLY"
    );
    private static final Set<String> CHILD_AGE_BANDS = set(
        "CHILD_UNDER_7",
        "CHILD_7_TO_9",
        "CHILD_10_TO_PUBERTY"
    );
    private static final Set<String> SEX_CORPORA = set("MALE", "FEMALE");
    private static final Set<String> ACCOUNTABILITY = set(
        "NOT_YET_ACCOUNTABLE",
        "ACCOUNTABLE",
        "UNCONFIRMED"
    );
    private static final Set<String> CURRENT_STATES = set(
        "NORMAL",
        "TRAVEL",
        "ILLNESS",
        "HOSPITALIZATION",
        "DISABILITY",
        "PREGNANCY",
        "BREASTFEEDING",
        "HAYD",
        "NIFAS",
        "ISTIHADA",
        "IHRAM",
        "PILGRIMAGE",
        "DANGER",
        "OTHER_EXCEPTION"
    );
    /**
     * These states pass only when sex_specific_fiqh is explicitly FEMALE; a null corpus is not
     * enough.
     */
    private static final Set<String> FEMALE_ONLY_STATES =
        set("PREGNANCY", "BREASTFEEDING", "HAYD", "NIFAS", "ISTIHADA");

    private ProfileVaultPolicy() {
    }

    public static boolean isValidProfileId(String value) {
        return value != null && PROFILE_ID.matcher(value).matches();
    }

    static boolean isValidBridgeProfileId(String value) {
        return value != null && BRIDGE_PROFILE_ID.matcher(value).matches();
    }

    public static boolean isValidProfileRevision(long revision) {
        return revision >= INITIAL_PROFILE_REVISION && revision <= MAX_PROFILE_REVISION;
    }

    static long nextProfileRevision(long current) {
        // Throws rather than wrapping: a value below 1 or at MAX_PROFILE_REVISION has no
        // successor. For example, 1 gives 2 and 0 throws.
        if (!isValidProfileRevision(current) || current == MAX_PROFILE_REVISION) {
            throw new IllegalStateException("profile revision exhausted");
        }
        return current + 1L;
    }

    static JSONObject canonicalProfile(String json, String expectedId, boolean expectedActive)
        throws JSONException {
        // Size-checks and encodes before parsing; the finally block zeroes these bytes on every
        // exit path.
        final byte[] payload = payloadBytes(json);
        try {
        final JSONObject source = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // Exactly these five keys, no more and no fewer; a missing or extra key raises
        // JSONException.
        requireExactKeys(source, "version", "profile_id", "active", "category", "profile_context");
        requireExactInteger(source.get("version"), FORMAT_VERSION, FORMAT_VERSION);
        final var id = requireString(source.get("profile_id"));
        // The id must match the bridge pattern and also equal the id the caller passed separately.
        if (!isValidBridgeProfileId(id) || !id.equals(expectedId)) {
            throw invalid("profile id mismatch");
        }
        final var active = source.get("active");
        if (!(active instanceof Boolean) || (Boolean) active != expectedActive) {
            throw invalid("active mismatch");
        }
        final var category = requireEnum(source.get("category"), CATEGORIES);
        final var context = requireObject(source.get("profile_context"));
        requireExactKeys(context, "primary_experience", "age_band", "sex_specific_fiqh",
            "religious_accountability", "current_states");
        // Each context field may be JSON null, which becomes Java null here.
        final var primaryExperience = nullableEnum(context.get("primary_experience"), CATEGORIES);
        final var ageBand = nullableEnum(context.get("age_band"), AGE_BANDS);
        final var sexSpecificFiqh = nullableEnum(context.get("sex_specific_fiqh"), SEX_CORPORA);
        final var accountability = nullableEnum(context.get("religious_accountability"), ACCOUNTABILITY);
        final var states = canonicalStates(context.get("current_states"));

        // primary_experience must equal category, so a null primary_experience always fails here.
        if (!category.equals(primaryExperience)) {
            throw invalid("category/context mismatch");
        }
        if (("MAN".equals(category) && "FEMALE".equals(sexSpecificFiqh))
            || ("WOMAN".equals(category) && "MALE".equals(sexSpecificFiqh))) {
            throw invalid("category/sex mismatch");
        }
        // A null age band skips this check. Otherwise CHILD needs one of the three child bands,
        // and MAN or WOMAN must not use one, so CHILD with ADULT fails.
        if (ageBand != null) {
            final var childBand = CHILD_AGE_BANDS.contains(ageBand);
            if (("CHILD".equals(category) && !childBand)
                || (!"CHILD".equals(category) && childBand)) {
                throw invalid("category/age mismatch");
            }
        }
        for (int index = 0; index < states.length(); index++) {
            if (FEMALE_ONLY_STATES.contains(states.getString(index))
                && !"FEMALE".equals(sexSpecificFiqh)) {
                throw invalid("female state requires explicit female corpus");
            }
        }

        // The output is rebuilt from the checked values instead of returning the parsed source, so
        // only the known keys reach the result.
        final var normalizedContext = new JSONObject();
        normalizedContext.put("primary_experience", primaryExperience);
        normalizedContext.put("age_band", ageBand == null ? JSONObject.NULL : ageBand);
        normalizedContext.put("sex_specific_fiqh",
            sexSpecificFiqh == null ? JSONObject.NULL : sexSpecificFiqh);
        normalizedContext.put("religious_accountability",
            accountability == null ? JSONObject.NULL : accountability);
        normalizedContext.put("current_states", states);

        final var canonical = new JSONObject();
        canonical.put("version", FORMAT_VERSION);
        canonical.put("profile_id", id);
        canonical.put("active", expectedActive);
        canonical.put("category", category);
        canonical.put("profile_context", normalizedContext);
        // Serialising the result through payloadBytes makes an oversized canonical form throw
        // IllegalArgumentException; the bytes are then zeroed.
        wipe(payloadBytes(canonical.toString()));
        return canonical;
        } finally {
            wipe(payload);
        }
    }

    static JSONObject canonicalStoredProfile(String json, String expectedId, boolean expectedActive)
        throws JSONException {
        try {
            // First try with the requested flag. On any JSONException, the retry uses the opposite
            // flag; if that passes, the flag is replaced and the result checked again, and
            // otherwise its own JSONException escapes. For example, a stored true with expected
            // false fails the first pass on active, passes the second and returns active false.
            return canonicalProfile(json, expectedId, expectedActive);
        } catch (JSONException ignored) {
            // A stored entry may carry the opposite active flag; accept it and rewrite the flag.
            final var diskShape = canonicalProfile(json, expectedId, !expectedActive);
            diskShape.put("active", expectedActive);
            return canonicalProfile(diskShape.toString(), expectedId, expectedActive);
        }
    }

    private static JSONArray canonicalStates(Object value) throws JSONException {
        if (!(value instanceof JSONArray)) throw invalid("states array required");
        final var source = (JSONArray) value;
        // At most 14 entries, the size of CURRENT_STATES, since duplicates are rejected below.
        if (source.length() > CURRENT_STATES.size()) throw invalid("too many states");
        final var states = new JSONArray();
        final var seen = new HashSet<String>();
        for (int index = 0; index < source.length(); index++) {
            final var state = requireEnum(source.get(index), CURRENT_STATES);
            if (!seen.add(state)) throw invalid("duplicate state");
            states.put(state);
        }
        // NORMAL must stand alone: [NORMAL] passes and [NORMAL, TRAVEL] fails. An empty array
        // passes.
        if (seen.contains("NORMAL") && seen.size() != 1) {
            throw invalid("normal state conflict");
        }
        return states;
    }

    static byte[] payloadBytes(String json) {
        // The character check runs first, so a huge or null string is rejected without encoding
        // it. A string under the character limit can still exceed it in bytes: 30000 three-byte
        // characters give 90000 bytes.
        if (json == null || json.length() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("payload size");
        }
        final byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        // Empty input is rejected here, so a zero-length payload never reaches the parser.
        if (payload.length == 0 || payload.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("payload size");
        }
        return payload;
    }

    /**
     * Prefixes the id with a fixed label, so each profile id yields its own byte string.
     */
    static byte[] aadFor(String profileId) {
        return ("waqtuna-profile-vault:v1:" + profileId).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hashes the id behind a fixed prefix, giving 'p.' plus 64 lowercase hex digits (66
     * characters), so the raw id never appears in the key.
     */
    static String storageKeyFor(String profileId) {
        try {
            final var digest = MessageDigest.getInstance("SHA-256");
            final var value = digest.digest(
                ("waqtuna-profile-entry:" + profileId).getBytes(StandardCharsets.UTF_8)
            );
            final var result = new StringBuilder(2 + value.length * 2);
            result.append("p.");
            for (final byte current : value) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte yields
                // exactly two digits.
                result.append(String.format("%02x", current & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable");
        }
    }

    static boolean exactKeys(JSONObject source, String... keys) {
        // Equal sizes, plus each source key removing a distinct allowed entry, mean the key sets
        // are identical. Duplicate names in keys shrink the set below the source size, so they
        // always fail, while an empty source with no keys passes.
        if (source == null || keys == null || source.length() != keys.length) {
            return false;
        }
        final var allowed = new HashSet<>(Arrays.asList(keys));
        final var iterator = source.keys();
        while (iterator.hasNext()) {
            if (!allowed.remove(iterator.next())) return false;
        }
        return allowed.isEmpty();
    }

    /**
     * Requires at most 16 valid ids in strictly ascending String order, which also rules out
     * duplicates: ['a','b'] passes, ['b','a'] and ['a','a'] fail, and an empty list passes.
     */
    static boolean isCanonicalIndex(List<String> ids) {
        if (ids == null || ids.size() > MAX_PROFILE_COUNT) return false;
        String previous = null;
        for (final var id : ids) {
            if (!isValidProfileId(id)) return false;
            if (previous != null && previous.compareTo(id) >= 0) return false;
            previous = id;
        }
        return true;
    }

    /**
     * With the 64 KiB limit, ciphertext may run from 16 bytes (the tag size) up to 65552 bytes.
     */
    static boolean isEnvelopeSizeValid(int formatVersion, int ivBytes,
        int ciphertextBytes, int maxPlaintextBytes) {
        return formatVersion == FORMAT_VERSION
            && ivBytes == GCM_IV_BYTES
            && ciphertextBytes >= GCM_TAG_BYTES
            && ciphertextBytes <= maxPlaintextBytes + GCM_TAG_BYTES;
    }

    private static JSONObject requireObject(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) throw invalid("object required");
        return (JSONObject) value;
    }

    private static String requireString(Object value) throws JSONException {
        if (!(value instanceof String)) throw invalid("string required");
        return (String) value;
    }

    private static String requireEnum(Object value, Set<String> allowed)
        throws JSONException {
        final var string = requireString(value);
        if (!allowed.contains(string)) throw invalid("enum value rejected");
        return string;
    }

    private static String nullableEnum(Object value, Set<String> allowed)
        throws JSONException {
        // Compared by identity with the JSONObject.NULL sentinel; any other value must be one of
        // the allowed strings.
        if (value == JSONObject.NULL) return null;
        return requireEnum(value, allowed);
    }

    private static long requireExactInteger(Object value, long minimum, long maximum)
        throws JSONException {
        // Accepts any Number whose double and long values agree. 1 and 1.0 pass, and 1.5 fails
        // because its long value is 1; NaN and infinity fail the finite test.
        if (!(value instanceof Number)) throw invalid("integer required");
        final var number = (Number) value;
        final double numericValue = number.doubleValue();
        final long result = number.longValue();
        if (!Double.isFinite(numericValue)
            || numericValue != result
            || result < minimum
            || result > maximum) {
            throw invalid("integer out of range");
        }
        return result;
    }

    private static void requireExactKeys(JSONObject object, String... keys)
        throws JSONException {
        if (!exactKeys(object, keys)) throw invalid("unexpected schema");
    }

    /**
     * Every schema failure is a JSONException, which is what canonicalStoredProfile's retry
     * catches.
     */
    private static JSONException invalid(String detail) {
        return new JSONException(detail);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static void wipe(byte[] bytes) {
        // Zeroes the array in place; null is ignored.
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }
}
