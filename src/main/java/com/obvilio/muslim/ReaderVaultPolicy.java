/*
 * Validates and rebuilds a reader's saved state (notes, highlights, reading positions, bookmarks
 * and an optional prayer journal) from JSON, rejecting anything outside a fixed schema. It also
 * derives the names, digests and bounds used to store that state in an encrypted GCM record.
 * canonicalState is the entry point: it checks the top-level keys, then hands each array to a
 * per-kind canonicalizer, which validates every field through the require* helpers and copies only
 * accepted values into fresh objects. digest hashes that rebuilt object under a domain prefix,
 * while aadFor, validEnvelope, keyAlias, preferencesName and storageKey supply the fixed values
 * and checks around the record. All state is static and constant, so the methods can be called in
 * any order.
 */
package com.obvilio.muslim;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReaderVaultPolicy {
    static final int FORMAT_VERSION = 1;
    static final int STATE_SCHEMA_VERSION = 1;
    static final int GCM_IV_BYTES = 12;
    static final int GCM_TAG_BYTES = 16;
    /**
     * The serialized canonical state may take at most 2,097,152 UTF-8 bytes; MAX_RECORD_BYTES adds
     * 4,096 bytes of headroom, giving 2,101,248.
     */
    static final int MAX_STATE_BYTES = 2 * 1024 * 1024;
    static final int MAX_RECORD_BYTES = MAX_STATE_BYTES + 4096;
    static final int MAX_STORED_RECORDS = 64;
    /**
     * 2^53 - 1: every integer from 0 up to this value is exactly representable as a double, which
     * requireExactInteger relies on when comparing double and long views.
     */
    static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    static final int MAX_NOTES = 512;
    static final int MAX_HIGHLIGHTS = 1200;
    static final int MAX_POSITIONS = 512;
    static final int MAX_BOOKMARKS = 512;
    static final int MAX_PRAYER_JOURNAL_DAYS = 45;

    /**
     * Only ASCII letters, digits, colon, underscore and hyphen, so no whitespace or NUL;
     * canonicalNotes relies on that when it joins two keys with a NUL separator.
     */
    private static final Pattern SAFE_KEY = Pattern.compile("[A-Za-z0-9:_-]+");
    /**
     * Fixed-width year-month-day form, so the string order of matching days equals calendar order,
     * which the TreeMap in canonicalPrayerJournal uses.
     */
    private static final Pattern ISO_DAY = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");
    private static final Set<String> COLORS = new HashSet<>();
    private static final Set<String> PRAYERS = new HashSet<>();
    /**
     * Fixes the output order of prayers within a journal day and, through its length of five, the
     * most prayers a day may list.
     */
    private static final String[] PRAYER_ORDER = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    static {
        // The sets are filled once during class initialization and only read afterwards.
        COLORS.add("saffron");
        COLORS.add("rose");
        COLORS.add("jade");
        COLORS.add("azure");
        COLORS.add("violet");
        for (String prayer : PRAYER_ORDER) PRAYERS.add(prayer);
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private ReaderVaultPolicy() {}

    /**
     * Delegates both checks to ProfileVaultPolicy; true only if the profile id and the revision
     * both pass.
     */
    static boolean validBinding(String profileId, long revision) {
        return ProfileVaultPolicy.isValidProfileId(profileId)
                && ProfileVaultPolicy.isValidProfileRevision(revision);
    }

    /**
     * Generations run from 0 to MAX_SAFE_INTEGER inclusive.
     */
    static boolean validGeneration(long generation) {
        return generation >= 0 && generation <= MAX_SAFE_INTEGER;
    }

    /**
     * Refuses to step past the last valid generation, so the counter never wraps or leaves the
     * safe range: nextGeneration(4) returns 5, while nextGeneration(MAX_SAFE_INTEGER) or
     * nextGeneration(-1) throws.
     */
    static long nextGeneration(long current) {
        if (!validGeneration(current) || current == MAX_SAFE_INTEGER) {
            throw new IllegalStateException("reader generation exhausted");
        }
        return current + 1;
    }

    /**
     * Returns a rebuilt copy rather than the input, so unknown fields and unnormalized text never
     * pass through; every violation surfaces as the JSONException built by invalid.
     */
    static JSONObject canonicalState(JSONObject input) throws JSONException {
        // The journal key is optional: the input must have exactly the five base keys, or those
        // five plus prayerJournal, and nothing else.
        boolean withoutJournal = exactKeys(input, "version", "notes", "highlights", "positions", "bookmarks");
        boolean withJournal = exactKeys(input, "version", "notes", "highlights", "positions", "bookmarks", "prayerJournal");
        if (!withoutJournal && !withJournal) throw invalid("unexpected schema");

        // version must equal STATE_SCHEMA_VERSION (1); a numeric 1.0 is accepted because its
        // double and long views agree, while 1.5 or the string "1" are rejected.
        requireExactInteger(input.get("version"), STATE_SCHEMA_VERSION, STATE_SCHEMA_VERSION);
        // Counts are checked here before any element is read, so an oversized array is rejected
        // without walking it.
        JSONArray notes = requireArray(input.get("notes"), MAX_NOTES);
        JSONArray highlights = requireArray(input.get("highlights"), MAX_HIGHLIGHTS);
        JSONArray positions = requireArray(input.get("positions"), MAX_POSITIONS);
        JSONArray bookmarks = requireArray(input.get("bookmarks"), MAX_BOOKMARKS);
        // prayers stays null without a journal and is read only when withJournal is true.
        JSONArray prayers = withJournal
                ? requireArray(input.get("prayerJournal"), MAX_PRAYER_JOURNAL_DAYS)
                : null;

        JSONObject output = new JSONObject();
        output.put("version", STATE_SCHEMA_VERSION);
        output.put("notes", canonicalNotes(notes));
        output.put("highlights", canonicalHighlights(highlights));
        output.put("positions", canonicalAnchors(positions, MAX_POSITIONS));
        output.put("bookmarks", canonicalAnchors(bookmarks, MAX_BOOKMARKS));
        if (withJournal) output.put("prayerJournal", canonicalPrayerJournal(prayers));

        // The byte bound applies to the serialized output, after whitespace normalization, not to
        // the input; the temporary byte copy is zeroed whether or not the check throws.
        byte[] encoded = output.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (encoded.length > MAX_STATE_BYTES) throw invalid("state exceeds byte bound");
        } finally {
            wipe(encoded);
        }
        return output;
    }

    /**
     * The domain prefix keeps this hash apart from the other SHA-256 uses in this class; the
     * result is 64 lowercase hex characters, the form validDigest accepts, and it depends on the
     * object's toString output.
     */
    static String digest(JSONObject canonicalState) {
        if (canonicalState == null) throw new IllegalArgumentException("state required");
        return sha256("waqtuna-reader-state:v1:" + canonicalState.toString());
    }

    static boolean validDigest(String digest) {
        return digest != null && SHA256.matcher(digest).matches();
    }

    /**
     * The profile id is part of the additional authenticated data, so a record authenticated under
     * one profile's AAD fails GCM verification under another's.
     */
    static byte[] aadFor(String profileId) {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new IllegalArgumentException("invalid reader profile");
        }
        return ("waqtuna-reader-vault:v1:" + profileId)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lengths are in bytes. The ciphertext includes the 16-byte tag, so the smallest valid value
     * is 16 (empty plaintext) and the largest is 2,101,248 + 16 = 2,101,264.
     */
    static boolean validEnvelope(int formatVersion,
            int ivBytes,
            int ciphertextBytes) {
        return formatVersion == FORMAT_VERSION
                && ivBytes == GCM_IV_BYTES
                && ciphertextBytes >= GCM_TAG_BYTES
                && ciphertextBytes <= MAX_RECORD_BYTES + GCM_TAG_BYTES;
    }

    /**
     * preferencesName and keyAlias hash only a fixed purpose string, so each returns the same
     * 64-character hex name on every call.
     */
    static String preferencesName() {
        return opaqueName("preferences");
    }

    static String keyAlias() {
        return opaqueName("keystore-key");
    }

    /**
     * One storage key per profile, derived by hashing the profile id, so the id itself does not
     * appear in the stored name.
     */
    static String storageKey(String profileId) {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new IllegalArgumentException("invalid reader profile");
        }
        return opaqueName("record", profileId);
    }

    /**
     * True only for exactly the expected keys: the counts must match, and every actual key must
     * remove one expected name; a key that is not expected returns false. Null input also returns
     * false rather than throwing.
     */
    static boolean exactKeys(JSONObject value, String... expected) {
        if (value == null || expected == null || value.length() != expected.length) {
            return false;
        }
        Set<String> unseen = new HashSet<>();
        for (String key : expected) unseen.add(key);
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            if (!unseen.remove(keys.next())) return false;
        }
        return unseen.isEmpty();
    }

    /**
     * Each note must carry all twelve fields; ids must be unique, and so must each (ctx, unitKey)
     * pair, so two notes cannot share one place.
     */
    private static JSONArray canonicalNotes(JSONArray source) throws JSONException {
        JSONArray output = new JSONArray();
        Set<String> ids = new HashSet<>();
        Set<String> anchors = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject note = requireObject(source.get(i));
            requireExactKeys(note, "id", "work", "ctx", "unit", "unitKey", "offset",
                    "color", "label", "excerpt", "slot", "createdAt", "updatedAt");
            String id = requireSafeKey(note.get("id"), 40);
            String work = requireSafeKey(note.get("work"), 100);
            String ctx = requireSafeKey(note.get("ctx"), 140);
            long unit = requireExactInteger(note.get("unit"), 0, 100000);
            String unitKey = requireSafeKey(note.get("unitKey"), 180);
            long offset = requireExactInteger(note.get("offset"), 0, 500000);
            String color = requireColor(note.get("color"));
            String label = requireText(note.get("label"), 100);
            String excerpt = requireText(note.get("excerpt"), 180);
            // slot is the only field that may be fractional: any finite number from 4 to 96, such
            // as 12.5, is kept as a double.
            double slot = requireFiniteNumber(note.get("slot"), 4, 96);
            long createdAt = requireExactInteger(note.get("createdAt"), 0, MAX_SAFE_INTEGER);
            long updatedAt = requireExactInteger(note.get("updatedAt"), 0, MAX_SAFE_INTEGER);
            // All fields are validated first, so a malformed note reports its field error before
            // any duplicate. NUL cannot occur in a safe key, so the joined anchor is unambiguous:
            // ("a","bc") and ("ab","c") give different strings.
            if (!ids.add(id) || !anchors.add(ctx + '\0' + unitKey)) {
                throw invalid("duplicate note");
            }
            JSONObject canonical = new JSONObject();
            canonical.put("id", id);
            canonical.put("work", work);
            canonical.put("ctx", ctx);
            canonical.put("unit", unit);
            canonical.put("unitKey", unitKey);
            canonical.put("offset", offset);
            canonical.put("color", color);
            canonical.put("label", label);
            canonical.put("excerpt", excerpt);
            canonical.put("slot", slot);
            canonical.put("createdAt", createdAt);
            canonical.put("updatedAt", updatedAt);
            output.put(canonical);
        }
        return output;
    }

    /**
     * Highlights are keyed by unitKey alone; a second highlight on the same unit is rejected, not
     * merged.
     */
    private static JSONArray canonicalHighlights(JSONArray source) throws JSONException {
        JSONArray output = new JSONArray();
        Set<String> anchors = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject highlight = requireObject(source.get(i));
            requireExactKeys(highlight, "unitKey", "color", "updatedAt");
            String unitKey = requireSafeKey(highlight.get("unitKey"), 180);
            if (!anchors.add(unitKey)) throw invalid("duplicate highlight");
            JSONObject canonical = new JSONObject();
            canonical.put("unitKey", unitKey);
            canonical.put("color", requireColor(highlight.get("color")));
            canonical.put("updatedAt", requireExactInteger(highlight.get("updatedAt"), 0, MAX_SAFE_INTEGER));
            output.put(canonical);
        }
        return output;
    }

    /**
     * Shared by positions and bookmarks; at most one anchor may exist per ctx value, and later
     * fields are validated only after the context passes.
     */
    private static JSONArray canonicalAnchors(JSONArray source, int maximum) throws JSONException {
        if (source.length() > maximum) throw invalid("anchor count");
        JSONArray output = new JSONArray();
        Set<String> contexts = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject anchor = requireObject(source.get(i));
            requireExactKeys(anchor, "ctx", "unit", "unitKey", "offset", "updatedAt");
            String context = requireSafeKey(anchor.get("ctx"), 140);
            if (!contexts.add(context)) throw invalid("duplicate anchor context");
            JSONObject canonical = new JSONObject();
            canonical.put("ctx", context);
            canonical.put("unit", requireExactInteger(anchor.get("unit"), 0, 100000));
            canonical.put("unitKey", requireSafeKey(anchor.get("unitKey"), 180));
            canonical.put("offset", requireExactInteger(anchor.get("offset"), 0, 500000));
            canonical.put("updatedAt", requireExactInteger(anchor.get("updatedAt"), 0, MAX_SAFE_INTEGER));
            output.put(canonical);
        }
        return output;
    }

    /**
     * The output is sorted by day, and each day's prayers follow PRAYER_ORDER, so the order of the
     * input does not change the result.
     */
    private static JSONArray canonicalPrayerJournal(JSONArray source) throws JSONException {
        TreeMap<String, JSONObject> days = new TreeMap<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject day = requireObject(source.get(i));
            requireExactKeys(day, "day", "prayers", "updatedAt");
            String identifier = requireIsoDay(day.get("day"));
            // Checked before insertion, because TreeMap.put would otherwise silently replace the
            // earlier entry for that day.
            if (days.containsKey(identifier)) throw invalid("duplicate prayer day");
            // At most five entries; with duplicates rejected below, each prayer appears at most
            // once per day.
            JSONArray prayers = requireArray(day.get("prayers"), PRAYER_ORDER.length);
            if (prayers.length() == 0) throw invalid("prayer day must not be empty");
            Set<String> selected = new HashSet<>();
            for (int prayer = 0; prayer < prayers.length(); prayer++) {
                Object value = prayers.get(prayer);
                if (!(value instanceof String) || !PRAYERS.contains(value)) {
                    throw invalid("invalid prayer");
                }
                if (!selected.add((String) value)) throw invalid("duplicate prayer");
            }
            // Rebuilt in PRAYER_ORDER: ["isha", "fajr"] becomes ["fajr", "isha"].
            JSONArray orderedPrayers = new JSONArray();
            for (String prayer : PRAYER_ORDER) {
                if (selected.contains(prayer)) orderedPrayers.put(prayer);
            }
            JSONObject canonical = new JSONObject();
            canonical.put("day", identifier);
            canonical.put("prayers", orderedPrayers);
            canonical.put("updatedAt", requireExactInteger(day.get("updatedAt"), 0, MAX_SAFE_INTEGER));
            days.put(identifier, canonical);
        }

        JSONArray ordered = new JSONArray();
        // TreeMap values iterate in ascending key order, so the earliest day comes first.
        for (JSONObject day : (Collection<JSONObject>) days.values()) ordered.put(day);
        return ordered;
    }

    /**
     * The regex guarantees the shape; the numeric checks reject year 0000, months 00 or 13, and
     * days past the end of their month, such as a 30th of February.
     */
    private static String requireIsoDay(Object value) throws JSONException {
        if (!(value instanceof String)) throw invalid("prayer day required");
        String identifier = (String) value;
        Matcher match = ISO_DAY.matcher(identifier);
        if (!match.matches()) throw invalid("invalid prayer day");
        // The groups hold at most four digits, so parseInt cannot overflow here.
        int year = Integer.parseInt(match.group(1));
        int month = Integer.parseInt(match.group(2));
        int day = Integer.parseInt(match.group(3));
        if (year == 0 || month < 1 || month > 12 || day < 1
                || day > daysInMonth(year, month)) {
            throw invalid("invalid prayer day");
        }
        return identifier;
    }

    /**
     * Gregorian leap rule: February has 29 days in years divisible by 4, except in years divisible
     * by 100 but not by 400, which get 28.
     */
    private static int daysInMonth(int year, int month) {
        if (month == 2) {
            return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28;
        }
        return month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
    }

    /**
     * A wrong type and an over-long array both raise JSONException; an empty array passes.
     */
    private static JSONArray requireArray(Object value, int maximum) throws JSONException {
        if (!(value instanceof JSONArray)) throw invalid("array required");
        JSONArray array = (JSONArray) value;
        if (array.length() > maximum) throw invalid("array exceeds count bound");
        return array;
    }

    private static JSONObject requireObject(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) throw invalid("object required");
        return (JSONObject) value;
    }

    private static void requireExactKeys(JSONObject value, String... expected) throws JSONException {
        if (!exactKeys(value, expected)) throw invalid("unexpected schema");
    }

    /**
     * Matching happens after requireText normalizes, so surrounding whitespace is trimmed first,
     * and internal whitespace becomes a space that fails the pattern. Empty text is rejected here
     * although requireText allows it.
     */
    private static String requireSafeKey(Object value, int maximum) throws JSONException {
        String text = requireText(value, maximum);
        if (text.isEmpty() || !SAFE_KEY.matcher(text).matches()) {
            throw invalid("unsafe key");
        }
        return text;
    }

    /**
     * Exact, case-sensitive match against the five names, so "Rose" fails.
     */
    private static String requireColor(Object value) throws JSONException {
        if (!(value instanceof String) || !COLORS.contains(value)) {
            throw invalid("invalid color");
        }
        return (String) value;
    }

    /**
     * Runs of whitespace collapse to one space and the ends are trimmed before the length check,
     * which counts UTF-16 chars: "  a\n\tb " becomes "a b", length 3.
     */
    private static String requireText(Object value, int maximum) throws JSONException {
        if (!(value instanceof String)) throw invalid("string required");
        String text = WHITESPACE.matcher((String) value).replaceAll(" ").trim();
        if (text.length() > maximum) throw invalid("text exceeds bound");
        return text;
    }

    /**
     * Accepts any Number whose double and long views agree, so 7 and 7.0 yield 7, while 7.5 (long
     * view 7) fails; NaN and infinities fail the finiteness test. Both range ends are inclusive.
     */
    private static long requireExactInteger(Object value, long minimum, long maximum)
            throws JSONException {
        if (!(value instanceof Number)) throw invalid("integer required");
        Number source = (Number) value;
        double decimal = source.doubleValue();
        long integer = source.longValue();
        if (!Double.isFinite(decimal)
                || decimal != (double) integer
                || integer < minimum
                || integer > maximum) {
            throw invalid("integer out of range");
        }
        return integer;
    }

    /**
     * Both range ends are inclusive; NaN fails the finiteness test before any comparison.
     */
    private static double requireFiniteNumber(Object value, double minimum, double maximum)
            throws JSONException {
        if (!(value instanceof Number)) throw invalid("number required");
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < minimum || number > maximum) {
            throw invalid("number out of range");
        }
        return number;
    }

    /**
     * Schema and policy violations share the JSONException type that the parser throws, so one
     * catch covers both.
     */
    private static JSONException invalid(String message) {
        return new JSONException(message);
    }

    /**
     * Hashes a domain string, the purpose and any context values, each length-prefixed by update,
     * then hex-encodes the 32-byte result into 64 lowercase characters; the raw hash is zeroed
     * after encoding.
     */
    private static String opaqueName(String purpose, String... context) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, "waqtuna-reader-vault-store");
            update(digest, purpose);
            for (String value : context) update(digest, value);
            byte[] hash = digest.digest();
            StringBuilder encoded = new StringBuilder(hash.length * 2);
            // item & 0xff maps the signed byte to 0..255, so a negative byte still prints as two
            // hex digits: -1 gives "ff".
            for (byte item : hash) encoded.append(String.format("%02x", item & 0xff));
            wipe(hash);
            return encoded.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Unlike opaqueName, this hashes the whole string in one piece without length prefixes; the
     * UTF-8 input and the hash bytes are zeroed once the hex string is built.
     */
    private static String sha256(String text) {
        try {
            byte[] input = text.getBytes(StandardCharsets.UTF_8);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder encoded = new StringBuilder(hash.length * 2);
            for (byte item : hash) encoded.append(String.format("%02x", item & 0xff));
            wipe(input);
            wipe(hash);
            return encoded.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    // Each component is prefixed with its big-endian byte length so concatenations stay unambiguous.
    private static void update(MessageDigest digest, String value) {
        // A null component throws rather than hashing as an empty one.
        if (value == null) throw new IllegalArgumentException("null opaque component");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // A 5-byte value, for example, writes 00 00 00 05 before its bytes.
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
        wipe(bytes);
    }

    /**
     * Does nothing for null; otherwise overwrites the array in place with zeros.
     */
    private static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }
}
