/*
 * Keeps encrypted prayer-time records per profile in a private SharedPreferences file, with a
 * two-step prepare-then-commit flow so a new schedule can be staged before it replaces the active
 * one. Each read or write operation takes the process-wide LOCK, loads or creates an AES-GCM key
 * in the Android keystore, and reads and checks an encrypted catalog that lists each stored record
 * by profile id, revision, generation and state. Records and the catalog are JSON, validated field
 * by field against PrayerStatusStorePolicy, then sealed with additional authenticated data that
 * binds each ciphertext to its catalog identity. Each write step queues its changes in one editor
 * and applies them with a single commit call, and any disagreement between catalog, stored keys
 * and record contents is reported as STORAGE_CORRUPT.
 */
package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only the application context; all persistent state lives in the preferences file
 * and the keystore, so separate instances see the same data and share the static LOCK.
 */
public final class PrayerStatusStore {
    /**
     * Failure kinds reported through StoreException; each carries a fixed code string that becomes
     * the exception message, so callers can match on either error() or getMessage().
     */
    public enum Error {
        UNSUPPORTED_API("PRAYER_STATUS_STORE_UNSUPPORTED_API"),
        INVALID_BINDING("PRAYER_STATUS_STORE_INVALID_BINDING"),
        INVALID_RECORD("PRAYER_STATUS_STORE_INVALID_RECORD"),
        GENERATION_EXHAUSTED("PRAYER_STATUS_STORE_GENERATION_EXHAUSTED"),
        RECORD_NOT_FOUND("PRAYER_STATUS_STORE_RECORD_NOT_FOUND"),
        INVALID_TRANSITION("PRAYER_STATUS_STORE_INVALID_TRANSITION"),
        STORAGE_CORRUPT("PRAYER_STATUS_STORE_STORAGE_CORRUPT"),
        STORAGE_FAILURE("PRAYER_STATUS_STORE_STORAGE_FAILURE"),
        CRYPTO_FAILURE("PRAYER_STATUS_STORE_CRYPTO_FAILURE");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /**
     * Checked exception thrown by the store's operations; JSON, keystore and unchecked failures
     * inside an operation are converted to one of the Error kinds rather than passed through.
     */
    public static final class StoreException extends Exception {
        private final Error error;

        StoreException(Error error) {
            super(error.code());
            this.error = error;
        }

        public Error error() {
            return error;
        }
    }

    /**
     * Handle returned by prepareReplacement that names a staged record by its profile id, revision
     * and generation; commitPrepared and invalidateGeneration locate the catalog entry by matching
     * all three values, and requirePrepared checks them against the policy before any storage is
     * touched.
     */
    public static final class PreparedGeneration {
        private final String profileId;
        private final long profileRevision;
        private final long statusGeneration;

        PreparedGeneration(String profileId, long profileRevision, long statusGeneration) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.statusGeneration = statusGeneration;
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
    }

    /**
     * Result of invalidateProfile: how many catalog entries of the profile were deleted, and
     * whether one of them was the active record. A profile with no entries yields zero and false,
     * with nothing written.
     */
    public static final class ProfileInvalidation {
        private final int removedCount;
        private final boolean activeRemoved;

        ProfileInvalidation(int removedCount, boolean activeRemoved) {
            this.removedCount = removedCount;
            this.activeRemoved = activeRemoved;
        }

        public int getRemovedCount() {
            return removedCount;
        }

        public boolean wasActiveRemoved() {
            return activeRemoved;
        }
    }

    /**
     * Pairs the decoded record JSON with the policy view of the same fields; the JSON is what gets
     * returned or re-encrypted, the metadata is what gets compared against the catalog entry.
     */
    private static final class ParsedRecord {
        final JSONObject json;
        final PrayerStatusStorePolicy.Record metadata;

        ParsedRecord(JSONObject json, PrayerStatusStorePolicy.Record metadata) {
            this.json = json;
            this.metadata = metadata;
        }
    }

    /**
     * Decrypted catalog: the highest generation ever issued plus one entry per stored record.
     */
    private static final class Catalog {
        /**
         * High-water mark for generation numbers. prepareReplacement raises it, while commit and
         * invalidation copy it unchanged, so removing records never lets a later prepare reuse a
         * number. For example, after generations 5 and 6 are removed, last_generation stays 6 and
         * the next prepare issues 7.
         */
        final long lastGeneration;
        final List<PrayerStatusStorePolicy.CatalogEntry> records;

        Catalog(long lastGeneration, List<PrayerStatusStorePolicy.CatalogEntry> records) {
            this.lastGeneration = lastGeneration;
            this.records = records;
        }
    }

    /**
     * Format check for profile ids accepted by hasActiveForProfile and invalidateProfile: the
     * whole string must be the prefix wp_ followed by exactly 32 lowercase hexadecimal characters.
     */
    private static final class ProfileIdPolicy {
        private static final Pattern PROFILE =
                Pattern.compile("wp_[a-f0-9]{32}");

        /**
         * Null is rejected before the matcher runs, so a null id yields INVALID_BINDING instead of
         * a runtime error.
         */
        static boolean valid(String profileId) {
            return profileId != null && PROFILE.matcher(profileId).matches();
        }
    }

    private static final String PREFS_NAME = PrayerStatusStorePolicy.opaqueName("preferences");
    private static final String KEY_ALIAS = PrayerStatusStorePolicy.opaqueName("keystore-key");
    /**
     * The catalog is itself one of the stored preferences, which is why verifyPreferenceKeys adds
     * its key to the expected set and readCatalog treats any stored data without it as corruption.
     */
    private static final String CATALOG_KEY = PrayerStatusStorePolicy.opaqueName("catalog");
    /**
     * Tag length in bits passed to GCMParameterSpec when decrypting.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Static, so every instance in the process serialises on the same monitor, matching the single
     * preferences file and key alias they all use. Java monitors are reentrant, which lets
     * replaceActiveAndCommit hold it while calling two public methods that also take it.
     */
    private static final Object LOCK = new Object();
    private final Context applicationContext;

    public PrayerStatusStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context required");
        }
        // Only the application context is kept, so the store does not keep an activity or service
        // context alive.
        applicationContext = context.getApplicationContext();
    }

    /**
     * Stages a new record in PREPARED state under the next generation number without touching the
     * active record. The new record, the updated catalog and the removal of older prepared records
     * are applied together in one editor commit. Returns the handle needed to commit or discard
     * this generation later.
     */
    public PreparedGeneration prepareReplacement(
            String profileId,
            long profileRevision,
            JSONArray entries,
            String fingerprintSha256,
            String zoneId,
            long createdAtEpochMs,
            long validUntilEpochMs
    ) throws StoreException {
        requireSupportedApi();
        // A null entry list is refused before any keystore or storage work.
        if (entries == null) {
            throw new StoreException(Error.INVALID_RECORD);
        }
        synchronized (LOCK) {
            // Plaintext buffers are declared outside the try so the finally block can zero them on
            // every exit path, including exceptions.
            byte[] plainRecord = null;
            byte[] plainCatalog = null;
            try {
                SharedPreferences preferences = preferences();
                // getOrCreateKey creates a key only when the preferences file is empty; existing
                // data with no key fails here with CRYPTO_FAILURE before the catalog is read.
                SecretKey key = getOrCreateKey(preferences);
                Catalog catalog = readCatalog(preferences, key);
                // Guards the + 1 below against overflow; once Long.MAX_VALUE has been issued, no
                // further generation can be prepared.
                if (catalog.lastGeneration == Long.MAX_VALUE) {
                    throw new StoreException(Error.GENERATION_EXHAUSTED);
                }
                // Example: a catalog whose last_generation is 41 produces generation 42 here,
                // whatever generations are still stored.
                long generation = catalog.lastGeneration + 1L;
                JSONObject record = buildRecord(
                        profileId,
                        profileRevision,
                        generation,
                        entries,
                        fingerprintSha256,
                        zoneId,
                        createdAtEpochMs,
                        validUntilEpochMs);
                // The built record is serialised, parsed back through parseRecord so the policy's
                // validRecord rules apply, and serialised again; the UTF-8 bytes must be non-empty
                // and at most 131072 bytes, the same limit decrypt enforces when the record is
                // read back.
                plainRecord = boundedUtf8(
                        parseRecord(record.toString(), Error.INVALID_RECORD).json.toString(),
                        131072,
                        Error.INVALID_RECORD);

                // Any earlier prepared generation is replaced by the new one.
                SharedPreferences.Editor editor = preferences.edit();
                // Prepared records are decrypted and checked before their removal is queued, so a
                // damaged one aborts with STORAGE_CORRUPT before anything is written; ACTIVE
                // entries are carried over, so the active schedule survives until commit.
                List<PrayerStatusStorePolicy.CatalogEntry> nextEntries = new ArrayList<>();
                for (PrayerStatusStorePolicy.CatalogEntry existing : catalog.records) {
                    if (existing.state == PrayerStatusStorePolicy.State.PREPARED) {
                        readRecord(preferences, key, existing);
                        editor.remove(storageKey(existing));
                    } else {
                        nextEntries.add(existing);
                    }
                }
                // The new entry's PREPARED state must equal the state written into the record
                // JSON, because readRecord compares the two on every later read.
                nextEntries.add(new PrayerStatusStorePolicy.CatalogEntry(
                        profileId,
                        profileRevision,
                        generation,
                        PrayerStatusStorePolicy.State.PREPARED));
                Catalog next = new Catalog(generation, nextEntries);
                // Validated against the policy before encoding; encodeCatalog validates again and
                // caps the catalog at 8192 bytes.
                requireCatalog(next);
                plainCatalog = encodeCatalog(next);
                // The preference key is derived from the same three values as the record's AAD, so
                // a ciphertext copied under another record's key fails the GCM tag check when
                // read.
                String recordKey = PrayerStatusStorePolicy.recordKey(
                        profileId, profileRevision, generation);
                editor.putString(recordKey, encrypt(
                        key, profileId, profileRevision, generation, plainRecord));
                // The catalog is sealed with the fixed binding @status-catalog, 0, 0, which
                // readCatalog must supply to decrypt it.
                editor.putString(CATALOG_KEY, encrypt(
                        key, "@status-catalog", 0, 0, plainCatalog));
                // A false result means the batch was not persisted; the caller gets
                // STORAGE_FAILURE and no handle.
                if (!editor.commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
                return new PreparedGeneration(profileId, profileRevision, generation);
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                // Zeroes both plaintext copies whether or not the write succeeded; wipe ignores
                // the null left by an early failure.
                wipe(plainRecord);
                wipe(plainCatalog);
            }
        }
    }

    /**
     * Promotes a prepared generation to ACTIVE and deletes every other stored record, including
     * the previous active one, in one editor commit. Example: with entries A gen 5 ACTIVE and B
     * gen 6 PREPARED, committing B removes A's record, rewrites B's record with state ACTIVE, and
     * leaves a catalog of only B gen 6 ACTIVE with last_generation still 6.
     */
    public void commitPrepared(PreparedGeneration prepared) throws StoreException {
        // The handle is checked before the lock is taken, so a null or malformed handle fails with
        // INVALID_BINDING without reading storage.
        requirePrepared(prepared);
        requireSupportedApi();
        synchronized (LOCK) {
            byte[] plainTarget = null;
            byte[] plainCatalog = null;
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                Catalog catalog = readCatalog(preferences, key);
                PrayerStatusStorePolicy.CatalogEntry targetEntry =
                        find(catalog.records, prepared);
                // A handle whose generation was already removed by a later commit or an
                // invalidation no longer has a catalog entry.
                if (targetEntry == null) {
                    throw new StoreException(Error.RECORD_NOT_FOUND);
                }
                // Whether a state may be committed is decided by the policy; a refused state
                // yields INVALID_TRANSITION with nothing written.
                if (!PrayerStatusStorePolicy.canCommit(targetEntry.state)) {
                    throw new StoreException(Error.INVALID_TRANSITION);
                }
                ParsedRecord target = readRecord(preferences, key, targetEntry);
                // Only the state field changes; profile id, revision and generation stay the same,
                // so the storage key and AAD of the rewritten record are unchanged.
                target.json.put(
                        "state",
                        PrayerStatusStorePolicy.State.ACTIVE.name());
                // Round-tripping through parseRecord re-validates the edited record, with failures
                // reported as STORAGE_CORRUPT since the content came from storage.
                plainTarget = boundedUtf8(
                        parseRecord(target.json.toString(), Error.STORAGE_CORRUPT)
                                .json.toString(),
                        131072,
                        Error.STORAGE_CORRUPT);
                // The committed generation becomes the only stored record.
                SharedPreferences.Editor editor = preferences.edit();
                // Every other record is verified before its removal is queued, so one corrupt
                // entry aborts the whole commit before the editor is applied; the identity check
                // works because targetEntry came from this same list.
                for (PrayerStatusStorePolicy.CatalogEntry entry : catalog.records) {
                    if (entry == targetEntry) {
                        continue;
                    }
                    readRecord(preferences, key, entry);
                    editor.remove(storageKey(entry));
                }
                List<PrayerStatusStorePolicy.CatalogEntry> nextEntries =
                        new ArrayList<>();
                // The new catalog holds exactly one entry, the committed record now marked ACTIVE.
                nextEntries.add(new PrayerStatusStorePolicy.CatalogEntry(
                        targetEntry.profileId,
                        targetEntry.profileRevision,
                        targetEntry.statusGeneration,
                        PrayerStatusStorePolicy.State.ACTIVE));
                // lastGeneration is copied, not recomputed, so numbers already issued stay used.
                Catalog next = new Catalog(catalog.lastGeneration, nextEntries);
                requireCatalog(next);
                plainCatalog = encodeCatalog(next);
                // Re-encrypted with a fresh IV chosen by the cipher and written back under the
                // unchanged storage key.
                editor.putString(
                        storageKey(targetEntry),
                        encrypt(
                                key,
                                targetEntry.profileId,
                                targetEntry.profileRevision,
                                targetEntry.statusGeneration,
                                plainTarget));
                editor.putString(CATALOG_KEY, encrypt(
                        key, "@status-catalog", 0, 0, plainCatalog));
                if (!editor.commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                wipe(plainTarget);
                wipe(plainCatalog);
            }
        }
    }

    /**
     * Runs prepareReplacement then commitPrepared while holding LOCK, so no other store call in
     * this process runs between the two steps. They remain two separate editor commits: if
     * commitPrepared throws before its own write, the staged generation stays in the catalog as
     * PREPARED, the handle is not returned, and a later prepareReplacement removes it.
     */
    public PreparedGeneration replaceActiveAndCommit(
            String profileId,
            long profileRevision,
            JSONArray entries,
            String fingerprintSha256,
            String zoneId,
            long createdAtEpochMs,
            long validUntilEpochMs
    ) throws StoreException {
        synchronized (LOCK) {
            PreparedGeneration prepared = prepareReplacement(
                    profileId,
                    profileRevision,
                    entries,
                    fingerprintSha256,
                    zoneId,
                    createdAtEpochMs,
                    validUntilEpochMs);
            commitPrepared(prepared);
            return prepared;
        }
    }

    /**
     * Returns the decrypted active record as a JSON string, or null when the catalog has no ACTIVE
     * entry, as on a fresh empty store. More than one ACTIVE entry is treated as corruption.
     */
    public String readActive() throws StoreException {
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                Catalog catalog = readCatalog(preferences, key);
                PrayerStatusStorePolicy.CatalogEntry active = null;
                for (PrayerStatusStorePolicy.CatalogEntry record : catalog.records) {
                    if (record.state != PrayerStatusStorePolicy.State.ACTIVE) {
                        continue;
                    }
                    if (active != null) {
                        throw new StoreException(Error.STORAGE_CORRUPT);
                    }
                    active = record;
                }
                // readRecord checks the record against its catalog entry before its JSON is
                // returned.
                return active == null ? null : readRecord(
                        preferences, key, active).json.toString();
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Collects the distinct profile ids that have stored records, sorted, as an unmodifiable list;
     * an empty store gives an empty list. Every record is decrypted and checked first, so one
     * damaged record makes the whole call fail instead of returning a partial list.
     */
    public List<String> listProfileIdsForNativeDeletion()
            throws StoreException {
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                Catalog catalog = readCatalog(preferences, key);
                // A profile can own several entries, such as one ACTIVE and one PREPARED, so ids
                // are deduplicated before sorting.
                Set<String> ids = new HashSet<>();
                for (PrayerStatusStorePolicy.CatalogEntry entry : catalog.records) {
                    readRecord(preferences, key, entry);
                    ids.add(entry.profileId);
                }
                List<String> result = new ArrayList<>(ids);
                Collections.sort(result);
                return Collections.unmodifiableList(result);
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Reports whether the single ACTIVE record belongs to profileId. The id format is checked
     * before any storage access; no active record gives false, and two ACTIVE entries give
     * STORAGE_CORRUPT.
     */
    public boolean hasActiveForProfile(String profileId)
            throws StoreException {
        if (!ProfileIdPolicy.valid(profileId)) {
            throw new StoreException(Error.INVALID_BINDING);
        }
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                Catalog catalog = readCatalog(preferences, key);
                PrayerStatusStorePolicy.CatalogEntry active =
                        null;
                for (PrayerStatusStorePolicy.CatalogEntry entry : catalog.records) {
                    if (entry.state != PrayerStatusStorePolicy.State.ACTIVE) {
                        continue;
                    }
                    if (active != null) {
                        throw new StoreException(
                                Error.STORAGE_CORRUPT);
                    }
                    active = entry;
                }
                if (active == null) {
                    return false;
                }
                // The record is decrypted and checked even though only the catalog profile id is
                // compared, so a damaged record raises an error instead of yielding an answer.
                readRecord(preferences, key, active);
                return active.profileId.equals(profileId);
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Deletes every record of one profile, whatever its revision, generation or state, and
     * rewrites the catalog without them in one commit.
     */
    public ProfileInvalidation invalidateProfile(String profileId)
            throws StoreException {
        if (!ProfileIdPolicy.valid(profileId)) {
            throw new StoreException(Error.INVALID_BINDING);
        }
        requireSupportedApi();
        synchronized (LOCK) {
            byte[] plainCatalog = null;
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                Catalog catalog = readCatalog(preferences, key);
                List<PrayerStatusStorePolicy.CatalogEntry> retained =
                        new ArrayList<>();
                SharedPreferences.Editor editor = preferences.edit();
                int removedCount = 0;
                boolean removedActive = false;
                for (PrayerStatusStorePolicy.CatalogEntry entry : catalog.records) {
                    if (!entry.profileId.equals(profileId)) {
                        retained.add(entry);
                        continue;
                    }
                    // A single entry whose state the policy refuses makes the whole call fail with
                    // INVALID_TRANSITION; the queued removals are dropped because the editor is
                    // never committed.
                    if (!PrayerStatusStorePolicy.canInvalidate(entry.state)) {
                        throw new StoreException(Error.INVALID_TRANSITION);
                    }
                    readRecord(preferences, key, entry);
                    editor.remove(storageKey(entry));
                    removedCount += 1;
                    // Set when at least one removed entry was ACTIVE; the compound assignment
                    // keeps an earlier true.
                    removedActive |= entry.state ==
                            PrayerStatusStorePolicy.State.ACTIVE;
                }
                // Nothing matched, so the pending editor is dropped uncommitted and the stored
                // catalog is left as it was.
                if (removedCount == 0) {
                    return new ProfileInvalidation(0, false);
                }
                // The last generation is kept so removed generation numbers are not issued again.
                Catalog next = new Catalog(catalog.lastGeneration, retained);
                requireCatalog(next);
                plainCatalog = encodeCatalog(next);
                editor.putString(CATALOG_KEY, encrypt(
                        key, "@status-catalog", 0, 0, plainCatalog));
                if (!editor.commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
                return new ProfileInvalidation(
                        removedCount, removedActive);
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                wipe(plainCatalog);
            }
        }
    }

    /**
     * Removes the one stored record matching the handle's three values, in whatever state the
     * policy allows invalidating. Returns false when no entry matches, for example after a later
     * commit has already deleted that generation.
     */
    public boolean invalidateGeneration(PreparedGeneration prepared) throws StoreException {
        requirePrepared(prepared);
        requireSupportedApi();
        synchronized (LOCK) {
            return invalidateExact(prepared, false);
        }
    }

    /**
     * Removes the current ACTIVE record, if any; returns false when there is none.
     */
    public boolean invalidateActive() throws StoreException {
        requireSupportedApi();
        synchronized (LOCK) {
            return invalidateExact(null, true);
        }
    }

    /**
     * Shared body of the two exact invalidations; callers already hold LOCK. With activeOnly the
     * match is on state ACTIVE and prepared is ignored, otherwise on the handle's three values.
     * Two matches are corruption, and no match returns false without writing.
     */
    private boolean invalidateExact(PreparedGeneration prepared, boolean activeOnly)
            throws StoreException {
        byte[] plainCatalog = null;
        try {
            SharedPreferences preferences = preferences();
            SecretKey key = getOrCreateKey(preferences);
            Catalog catalog = readCatalog(preferences, key);
            PrayerStatusStorePolicy.CatalogEntry found = null;
            for (PrayerStatusStorePolicy.CatalogEntry entry : catalog.records) {
                boolean match = activeOnly
                        ? entry.state == PrayerStatusStorePolicy.State.ACTIVE
                        : matches(entry, prepared);
                if (match) {
                    if (found != null) {
                        throw new StoreException(Error.STORAGE_CORRUPT);
                    }
                    found = entry;
                }
            }
            if (found == null) {
                return false;
            }
            if (!PrayerStatusStorePolicy.canInvalidate(found.state)) {
                throw new StoreException(Error.INVALID_TRANSITION);
            }
            // The record is verified before deletion so a corrupt store is reported rather than
            // silently trimmed.
            readRecord(preferences, key, found);
            // A copy is edited so catalog.records stays as read if a later step throws.
            List<PrayerStatusStorePolicy.CatalogEntry> next = new ArrayList<>(catalog.records);
            next.remove(found);
            Catalog nextCatalog = new Catalog(catalog.lastGeneration, next);
            requireCatalog(nextCatalog);
            plainCatalog = encodeCatalog(nextCatalog);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(storageKey(found));
            editor.putString(CATALOG_KEY, encrypt(
                    key, "@status-catalog", 0, 0, plainCatalog));
            if (!editor.commit()) {
                throw new StoreException(Error.STORAGE_FAILURE);
            }
            return true;
        } catch (StoreException exception) {
            throw exception;
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new StoreException(Error.CRYPTO_FAILURE);
        } finally {
            wipe(plainCatalog);
        }
    }

    /**
     * Produces the version 1 record JSON in PREPARED state. Each input entry must be an object
     * with exactly prayer_key, at_epoch_ms and end_epoch_ms, a non-empty string and two integral
     * numbers, and the values are copied into fresh objects. The fingerprint values are stored as
     * given; their checks happen when parseRecord applies validRecord.
     */
    private JSONObject buildRecord(
            String profileId,
            long profileRevision,
            long statusGeneration,
            JSONArray inputEntries,
            String fingerprintSha256,
            String zoneId,
            long createdAtEpochMs,
            long validUntilEpochMs) throws JSONException, StoreException {
        JSONObject record = new JSONObject();
        record.put("format_version", 1);
        record.put("profile_id", profileId);
        record.put("profile_revision", profileRevision);
        record.put("status_generation", statusGeneration);
        record.put("state", PrayerStatusStorePolicy.State.PREPARED.name());
        JSONArray entries = new JSONArray();
        // More than 200 entries raises JSONException before any entry is read.
        if (inputEntries.length() > 200) {
            throw new JSONException("too many entries");
        }
        for (int index = 0; index < inputEntries.length(); index++) {
            JSONObject source = requireObject(inputEntries.get(index), Error.INVALID_RECORD);
            requireExactKeys(source, Error.INVALID_RECORD,
                    "prayer_key", "at_epoch_ms", "end_epoch_ms");
            JSONObject entry = new JSONObject();
            entry.put("prayer_key", requireString(source, "prayer_key", Error.INVALID_RECORD));
            entry.put("at_epoch_ms", requireLong(source, "at_epoch_ms", Error.INVALID_RECORD));
            entry.put("end_epoch_ms", requireLong(source, "end_epoch_ms", Error.INVALID_RECORD));
            entries.put(entry);
        }
        record.put("entries", entries);
        JSONObject fingerprint = new JSONObject();
        // org.json drops a key whose put value is null, so a null sha256 or zone id leaves a
        // missing field that parseRecord then rejects as INVALID_RECORD.
        fingerprint.put("sha256", fingerprintSha256);
        fingerprint.put("zone_id", zoneId);
        fingerprint.put("created_at_epoch_ms", createdAtEpochMs);
        fingerprint.put("valid_until_epoch_ms", validUntilEpochMs);
        record.put("calculation_fingerprint", fingerprint);
        return record;
    }

    /**
     * Strictly decodes a record string: each object must carry exactly its expected keys, strings
     * must be non-empty and numbers integral, and the assembled metadata must pass validRecord.
     * JSON syntax errors and runtime errors raised while parsing are reported with the supplied
     * error kind, like every other failure here.
     */
    private ParsedRecord parseRecord(String canonical, Error invalid)
            throws StoreException {
        try {
            JSONObject source = new JSONObject(canonical);
            requireExactKeys(source, invalid,
                    "format_version", "profile_id", "profile_revision",
                    "status_generation", "state", "entries", "calculation_fingerprint");
            JSONArray sourceEntries = requireArray(source, "entries", invalid);
            List<PrayerStatusStorePolicy.Entry> entries = new ArrayList<>();
            for (int index = 0; index < sourceEntries.length(); index++) {
                JSONObject entry = requireObject(sourceEntries.get(index), invalid);
                requireExactKeys(entry, invalid, "prayer_key", "at_epoch_ms", "end_epoch_ms");
                entries.add(new PrayerStatusStorePolicy.Entry(
                        requireString(entry, "prayer_key", invalid),
                        requireLong(entry, "at_epoch_ms", invalid),
                        requireLong(entry, "end_epoch_ms", invalid)));
            }
            // get would throw if the key were absent, but requireExactKeys has already proved it
            // is present.
            JSONObject fingerprint = requireObject(source.get("calculation_fingerprint"), invalid);
            requireExactKeys(fingerprint, invalid,
                    "sha256", "zone_id", "created_at_epoch_ms", "valid_until_epoch_ms");
            PrayerStatusStorePolicy.Record metadata =
                    new PrayerStatusStorePolicy.Record(
                            requireInt(source, "format_version", invalid),
                            requireString(source, "profile_id", invalid),
                            requireLong(source, "profile_revision", invalid),
                            requireLong(source, "status_generation", invalid),
                            PrayerStatusStorePolicy.parseState(
                                    requireString(source, "state", invalid)),
                            entries,
                            requireString(fingerprint, "sha256", invalid),
                            requireString(fingerprint, "zone_id", invalid),
                            requireLong(fingerprint, "created_at_epoch_ms", invalid),
                            requireLong(fingerprint, "valid_until_epoch_ms", invalid));
            if (!PrayerStatusStorePolicy.validRecord(metadata)) {
                throw new StoreException(invalid);
            }
            // The parsed object itself is returned, so callers that edit it, as commitPrepared
            // does, start from validated content.
            return new ParsedRecord(source, metadata);
        } catch (StoreException exception) {
            throw exception;
        } catch (JSONException | RuntimeException exception) {
            throw new StoreException(invalid);
        }
    }

    /**
     * Loads and checks the catalog. A missing catalog is accepted only when the preferences file
     * holds nothing at all, giving an empty catalog with last generation 0. Otherwise it is
     * decrypted with its fixed binding and an 8192-byte limit, parsed strictly as format version
     * 1, validated by the policy, and compared with the keys actually stored.
     */
    private Catalog readCatalog(SharedPreferences preferences, SecretKey key)
            throws GeneralSecurityException, JSONException, StoreException {
        String encoded = preferences.getString(CATALOG_KEY, null);
        if (encoded == null) {
            // Without a catalog the storage must be completely empty.
            if (!preferences.getAll().isEmpty()) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            return new Catalog(0, new ArrayList<>());
        }
        byte[] plain = decrypt(
                key,
                "@status-catalog",
                0,
                0,
                encoded,
                8192);
        try {
            JSONObject source = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            requireExactKeys(source, Error.STORAGE_CORRUPT,
                    "format_version", "last_generation", "records");
            if (requireInt(source, "format_version", Error.STORAGE_CORRUPT)
                    != 1) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            long generation = requireLong(source, "last_generation", Error.STORAGE_CORRUPT);
            JSONArray array = requireArray(source, "records", Error.STORAGE_CORRUPT);
            List<PrayerStatusStorePolicy.CatalogEntry> records = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject record = requireObject(array.get(index), Error.STORAGE_CORRUPT);
                requireExactKeys(record, Error.STORAGE_CORRUPT, "profile_id", "profile_revision", "status_generation", "state");
                records.add(new PrayerStatusStorePolicy.CatalogEntry(
                        requireString(record, "profile_id", Error.STORAGE_CORRUPT),
                        requireLong(record, "profile_revision", Error.STORAGE_CORRUPT),
                        requireLong(record, "status_generation", Error.STORAGE_CORRUPT),
                        PrayerStatusStorePolicy.parseState(
                                requireString(record, "state", Error.STORAGE_CORRUPT))));
            }
            Catalog catalog = new Catalog(generation, records);
            requireCatalog(catalog);
            // Stored keys must equal the catalog's exactly, so a record with no catalog entry, or
            // an entry with no record, is caught on every read.
            verifyPreferenceKeys(preferences, catalog);
            return catalog;
        } finally {
            // The decrypted bytes are zeroed even when parsing throws.
            wipe(plain);
        }
    }

    /**
     * Serialises a validated catalog into the shape readCatalog expects; the UTF-8 result must be
     * non-empty and at most 8192 bytes, the same limit used when the catalog is decrypted.
     */
    private byte[] encodeCatalog(Catalog catalog) throws JSONException, StoreException {
        requireCatalog(catalog);
        JSONObject source = new JSONObject();
        source.put("format_version", 1);
        source.put("last_generation", catalog.lastGeneration);
        JSONArray array = new JSONArray();
        for (PrayerStatusStorePolicy.CatalogEntry entry : catalog.records) {
            JSONObject record = new JSONObject();
            record.put("profile_id", entry.profileId);
            record.put("profile_revision", entry.profileRevision);
            record.put("status_generation", entry.statusGeneration);
            record.put("state", entry.state.name());
            array.put(record);
        }
        source.put("records", array);
        return boundedUtf8(
                source.toString(),
                8192,
                Error.STORAGE_CORRUPT);
    }

    /**
     * Fetches, decrypts and parses the record for a catalog entry, then requires its profile id,
     * revision, generation and state to equal the entry's. A missing preference, a failed tag
     * check or any mismatch gives STORAGE_CORRUPT. Several callers use it only as a check before
     * deleting a record.
     */
    private ParsedRecord readRecord(
            SharedPreferences preferences,
            SecretKey key,
            PrayerStatusStorePolicy.CatalogEntry entry
    ) throws GeneralSecurityException, JSONException, StoreException {
        String encoded = preferences.getString(storageKey(entry), null);
        if (encoded == null) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        // The entry's own values form the AAD, so a record stored under the wrong key does not
        // decrypt.
        byte[] plain = decrypt(
                key,
                entry.profileId,
                entry.profileRevision,
                entry.statusGeneration,
                encoded,
                131072);
        try {
            ParsedRecord parsed = parseRecord(
                    new String(plain, StandardCharsets.UTF_8),
                    Error.STORAGE_CORRUPT);
            if (!entry.profileId.equals(parsed.metadata.profileId)
                    || entry.profileRevision != parsed.metadata.profileRevision
                    || entry.statusGeneration != parsed.metadata.statusGeneration
                    || entry.state != parsed.metadata.state) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            return parsed;
        } finally {
            wipe(plain);
        }
    }

    // The stored keys must be exactly the catalog plus one key per catalog record.
    private void verifyPreferenceKeys(SharedPreferences preferences, Catalog catalog)
            throws StoreException {
        Set<String> expected = new HashSet<>();
        expected.add(CATALOG_KEY);
        for (PrayerStatusStorePolicy.CatalogEntry entry : catalog.records) {
            expected.add(storageKey(entry));
        }
        Map<String, ?> actual = preferences.getAll();
        if (!actual.keySet().equals(expected)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        // Any value that is not a String, such as a number written into the same file, also counts
        // as corruption.
        for (Object value : actual.values()) {
            if (!(value instanceof String)) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
        }
    }

    /**
     * Seals plaintext with AES-GCM and wraps it in a JSON envelope holding version 1, the IV and
     * the ciphertext, both Base64 without line breaks. The IV is chosen by the cipher during init,
     * since the key requires randomised encryption, and must be 12 bytes; the AAD comes from the
     * policy for the given binding. The ciphertext from doFinal includes the GCM tag.
     */
    private String encrypt(
            SecretKey key,
            String profileId,
            long profileRevision,
            long statusGeneration,
            byte[] plain
    ) throws GeneralSecurityException, JSONException, StoreException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != 12) {
            throw new StoreException(Error.CRYPTO_FAILURE);
        }
        cipher.updateAAD(PrayerStatusStorePolicy.aadFor(
                profileId, profileRevision, statusGeneration));
        byte[] cipherText = cipher.doFinal(plain);
        JSONObject envelope = new JSONObject();
        envelope.put("v", 1);
        envelope.put(
                "iv",
                Base64.encodeToString(iv, Base64.NO_WRAP));
        envelope.put("ct", Base64.encodeToString(cipherText, Base64.NO_WRAP));
        // The Base64 string already holds the ciphertext, so the byte copy is zeroed.
        wipe(cipherText);
        return envelope.toString();
    }

    /**
     * Reverses encrypt: the envelope must have exactly v, iv and ct, both must decode as Base64,
     * and the policy must accept the version and lengths for the given plaintext limit before a
     * cipher is created. A 128-bit tag and the same AAD are used, so a changed ciphertext, IV or
     * binding fails the tag check and is reported as STORAGE_CORRUPT; other keystore errors
     * propagate to the caller.
     */
    private byte[] decrypt(
            SecretKey key,
            String profileId,
            long profileRevision,
            long statusGeneration,
            String encoded,
            int maxPlaintextBytes
    ) throws GeneralSecurityException, JSONException, StoreException {
        JSONObject envelope = new JSONObject(encoded);
        requireExactKeys(envelope, Error.STORAGE_CORRUPT, "v", "iv", "ct");
        int version = requireInt(envelope, "v", Error.STORAGE_CORRUPT);
        byte[] iv;
        byte[] cipherText;
        try {
            iv = Base64.decode(
                    requireString(envelope, "iv", Error.STORAGE_CORRUPT), Base64.NO_WRAP);
            cipherText = Base64.decode(
                    requireString(envelope, "ct", Error.STORAGE_CORRUPT), Base64.NO_WRAP);
        } catch (IllegalArgumentException exception) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        try {
            if (!PrayerStatusStorePolicy.validEnvelope(
                    version, iv.length, cipherText.length, maxPlaintextBytes)) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(PrayerStatusStorePolicy.aadFor(
                    profileId, profileRevision, statusGeneration));
            byte[] plain = cipher.doFinal(cipherText);
            // A second size check on the real plaintext, zeroing it before refusing.
            if (plain.length > maxPlaintextBytes) {
                wipe(plain);
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            return plain;
        } catch (AEADBadTagException exception) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        } finally {
            // The decoded IV and ciphertext are zeroed on every exit; the returned plaintext is
            // the caller's to wipe.
            wipe(iv);
            wipe(cipherText);
        }
    }

    /**
     * Returns the AES key stored under KEY_ALIAS in the Android keystore, creating a 256-bit GCM
     * key only when the alias is absent and the preferences file is empty. An alias holding
     * anything other than a secret key, or stored data with no key, gives CRYPTO_FAILURE. The
     * generated key is limited to GCM without padding and requires randomised encryption, so the
     * cipher picks the IV when encrypting.
     */
    private SecretKey getOrCreateKey(SharedPreferences preferences)
            throws GeneralSecurityException, StoreException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            // IOException from loading is wrapped so the callers' GeneralSecurityException
            // handling covers it.
            keyStore.load(null);
        } catch (IOException exception) {
            throw new GeneralSecurityException(exception);
        }
        if (keyStore.containsAlias(KEY_ALIAS)) {
            Key key = keyStore.getKey(KEY_ALIAS, null);
            if (!(key instanceof SecretKey)) {
                throw new StoreException(
                        Error.CRYPTO_FAILURE);
            }
            return (SecretKey) key;
        }
        // Existing data without its key can never be decrypted again.
        if (!preferences.getAll().isEmpty()) {
            throw new StoreException(
                    Error.CRYPTO_FAILURE);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                "AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Opened in private mode on the application context; every operation fetches it afresh through
     * this method.
     */
    private SharedPreferences preferences() {
        return applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void requireSupportedApi() throws StoreException {
    }

    /**
     * Null handles and bindings the policy refuses both give INVALID_BINDING.
     */
    private static void requirePrepared(PreparedGeneration prepared) throws StoreException {
        if (prepared == null || !PrayerStatusStorePolicy.validBinding(
                prepared.profileId, prepared.profileRevision, prepared.statusGeneration)) {
            throw new StoreException(Error.INVALID_BINDING);
        }
    }

    /**
     * Policy check on a catalog's generation mark and entries, used both for catalogs read from
     * storage and for catalogs about to be written, with STORAGE_CORRUPT in either case.
     */
    private static void requireCatalog(Catalog catalog) throws StoreException {
        if (catalog == null || !PrayerStatusStorePolicy.validCatalog(
                catalog.lastGeneration, catalog.records)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
    }

    /**
     * Returns the first entry matching the handle, or null.
     */
    private static PrayerStatusStorePolicy.CatalogEntry find(
            List<PrayerStatusStorePolicy.CatalogEntry> entries,
            PreparedGeneration prepared
    ) {
        for (PrayerStatusStorePolicy.CatalogEntry entry : entries) {
            if (matches(entry, prepared)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A null handle never matches; the profile id is compared by value and the revision and
     * generation numerically, while state plays no part.
     */
    private static boolean matches(
            PrayerStatusStorePolicy.CatalogEntry entry,
            PreparedGeneration prepared
    ) {
        return prepared != null
                && entry.profileId.equals(prepared.profileId)
                && entry.profileRevision == prepared.profileRevision
                && entry.statusGeneration == prepared.statusGeneration;
    }

    /**
     * Storage key for a record, built from the same three values as its AAD and independent of its
     * state.
     */
    private static String storageKey(PrayerStatusStorePolicy.CatalogEntry entry) {
        return PrayerStatusStorePolicy.recordKey(
                entry.profileId, entry.profileRevision, entry.statusGeneration);
    }

    /**
     * Encodes to UTF-8 and allows only 1 to maxBytes bytes, zeroing the bytes before rejecting
     * them; null also yields the given error.
     */
    private static byte[] boundedUtf8(String value, int maxBytes, Error error)
            throws StoreException {
        if (value == null) {
            throw new StoreException(error);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > maxBytes) {
            wipe(bytes);
            throw new StoreException(error);
        }
        return bytes;
    }

    /**
     * Accepts only a JSONObject; JSONObject.NULL and every other type fail with the given error.
     */
    private static JSONObject requireObject(Object value, Error error) throws StoreException {
        if (!(value instanceof JSONObject)) {
            throw new StoreException(error);
        }
        return (JSONObject) value;
    }

    /**
     * A missing key raises JSONException from get; a present value that is not an array raises the
     * given error.
     */
    private static JSONArray requireArray(JSONObject object, String key, Error error)
            throws JSONException, StoreException {
        Object value = object.get(key);
        if (!(value instanceof JSONArray)) {
            throw new StoreException(error);
        }
        return (JSONArray) value;
    }

    /**
     * Non-string values, including JSON null, and empty strings are rejected.
     */
    private static String requireString(JSONObject object, String key, Error error)
            throws JSONException, StoreException {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new StoreException(error);
        }
        return (String) value;
    }

    /**
     * Only integral boxed types pass; a number parsed as a Double, such as 1.5 or 1.0, is rejected
     * rather than truncated.
     */
    private static long requireLong(JSONObject object, String key, Error error)
            throws JSONException, StoreException {
        Object value = object.get(key);
        if (!(value instanceof Byte) && !(value instanceof Short)
                && !(value instanceof Integer) && !(value instanceof Long)) {
            throw new StoreException(error);
        }
        return ((Number) value).longValue();
    }

    /**
     * Narrows requireLong's result, rejecting anything outside the int range, such as 2147483648.
     */
    private static int requireInt(JSONObject object, String key, Error error)
            throws JSONException, StoreException {
        long value = requireLong(object, key, error);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new StoreException(error);
        }
        return (int) value;
    }

    /**
     * JSON object keys are unique, so an equal count plus every listed key being present means the
     * object has exactly these keys and no extras.
     */
    private static void requireExactKeys(JSONObject object, Error error, String... keys)
            throws StoreException {
        if (object == null || keys == null || object.length() != keys.length) {
            throw new StoreException(error);
        }
        for (String key : keys) {
            if (!object.has(key)) {
                throw new StoreException(error);
            }
        }
    }

    /**
     * Zero-fills a buffer in place; null is ignored so finally blocks can call it unconditionally.
     */
    private static void wipe(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

}
