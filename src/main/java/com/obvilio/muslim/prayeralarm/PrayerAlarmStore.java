package com.obvilio.muslim.prayeralarm;

import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.aadFor;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.canTransition;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.consumedState;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.isCatalogValid;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.isEnvelopeSizeValid;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.isRecordValid;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.isValidBinding;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.isValidEpochMillis;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.isValidProfileId;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.isValidToken;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.parseAlarmMode;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.parseAlarmState;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.parseState;
import static com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.recordStorageKey;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.AlarmMetadata;
import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.AlarmState;
import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.CatalogEntry;
import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.FingerprintMetadata;
import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.PreferencesMetadata;
import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.RecordMetadata;
import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.State;
import com.obvilio.muslim.prayeralarm.PrayerAlarmStorePolicy.StatusMetadata;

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

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is only a handle on the shared preference file and key alias, so several instances
 * in one process see the same data and serialize on the same static lock.
 */
public final class PrayerAlarmStore {
    private static final String TAG = "PrayerAlarmStore";
    /**
     * The preference file name, the key alias and the catalog key all come from
     * PrayerAlarmStorePolicy.opaqueName instead of being written literally here.
     */
    private static final String PREFS_NAME = PrayerAlarmStorePolicy.opaqueName("preferences");
    private static final String KEY_ALIAS = PrayerAlarmStorePolicy.opaqueName("keystore-key");
    private static final String CATALOG_KEY = PrayerAlarmStorePolicy.opaqueName("catalog");
    /**
     * Tag length given to GCMParameterSpec when decrypting, so each stored ciphertext has to carry
     * a 128-bit authentication tag.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Static, so it serializes every instance in the process, and every read-modify-commit
     * sequence on the preference file runs under it.
     */
    private static final Object LOCK = new Object();

    /**
     * The application context is kept instead of the caller's context, so the store keeps no
     * reference to a shorter-lived context such as an activity.
     */
    private final Context applicationContext;

    public PrayerAlarmStore(@NonNull Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context required");
        }
        applicationContext = context.getApplicationContext();
    }

    /**
     * Returns one more than the largest queue generation in the catalog across all profiles, so an
     * empty store yields 1 and generations 3 and 7 yield 8. The value is not reserved: two callers
     * can receive the same number, and only writePrepared rejects a binding that is already
     * present.
     */
    public long nextQueueGeneration() throws StoreException {
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                long latest = 0L;
                for (CatalogEntry entry : catalog) {
                    latest = Math.max(latest, entry.queueGeneration);
                }
                // Adding 1 to Long.MAX_VALUE would wrap to a negative number, so a catalog that
                // already holds the maximum is treated as corrupt.
                if (latest == Long.MAX_VALUE) {
                    throw new StoreException(Error.STORAGE_CORRUPT);
                }
                return latest + 1L;
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Encodes and fully validates the caller's record before it takes the lock, then adds a
     * PREPARED catalog entry and stores the encrypted record and the new catalog in one commit.
     * The record's own state field has to be PREPARED, and its binding must not exist yet in the
     * catalog.
     */
    public void writePrepared(@NonNull String recordJson) throws StoreException {
        requireSupportedApi();
        byte[] recordBytes = null;
        byte[] catalogBytes = null;
        try {
            // The 1,048,576-byte cap applies to the UTF-8 encoding and matches the limit
            // decryptRecordBytes uses, so any record accepted here can also be read back.
            recordBytes = boundedUtf8(recordJson, 1048576, Error.INVALID_RECORD);
            // Passing INVALID_RECORD makes parseRecord report every shape or policy failure in
            // caller input as INVALID_RECORD rather than STORAGE_CORRUPT.
            ParsedRecord parsed = parseRecord(recordJson, Error.INVALID_RECORD);
            if (parsed.metadata.state != State.PREPARED) {
                throw new StoreException(Error.INVALID_TRANSITION);
            }
            synchronized (LOCK) {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                // A duplicate is matched on all three binding values, so the same generation
                // number under a different revision or profile is still accepted.
                if (find(catalog, parsed.metadata.profileId,
                        parsed.metadata.profileRevision, parsed.metadata.queueGeneration) >= 0) {
                    throw new StoreException(Error.GENERATION_EXISTS);
                }
                // The catalog holds at most 32 entries, which is also the largest count
                // readCatalog accepts, so a 33rd write fails here instead of leaving a catalog
                // that later reads would reject.
                if (catalog.size() >= 32) {
                    throw new StoreException(Error.RECORD_LIMIT_REACHED);
                }
                catalog.add(new CatalogEntry(parsed.metadata.profileId,
                        parsed.metadata.profileRevision, parsed.metadata.queueGeneration,
                        State.PREPARED));
                // The new entry is placed with the policy comparator before validation and
                // encoding, so the catalog is kept in the order that comparator defines.
                sortCatalog(catalog);
                if (!isCatalogValid(catalog)) {
                    throw new StoreException(Error.STORAGE_CORRUPT);
                }
                // The record envelope's additional authenticated data is derived from its binding,
                // so an envelope copied under another record's key fails the GCM tag check in
                // decryptEnvelope.
                String envelope = encryptEnvelope(key, parsed.metadata.profileId,
                        parsed.metadata.profileRevision, parsed.metadata.queueGeneration, recordBytes);
                catalogBytes = encodeCatalog(catalog);
                // The catalog uses the fixed label "@catalog" with zero revision and generation as
                // its binding, so no record envelope can be decrypted in the catalog's place.
                String catalogEnvelope = encryptEnvelope(key, "@catalog",
                        0L, 0L, catalogBytes);
                String recordKey = recordStorageKey(parsed.metadata.profileId,
                        parsed.metadata.profileRevision, parsed.metadata.queueGeneration);
                // The record and the catalog go into a single editor commit; writing them
                // separately could leave a record key the catalog does not list, which readCatalog
                // treats as corruption.
                if (!preferences.edit().putString(recordKey, envelope)
                        .putString(CATALOG_KEY, catalogEnvelope).commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
            }
        } catch (StoreException exception) {
            throw exception;
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            // Only the exception class name is logged, so no message text that may contain record
            // content reaches the log.
            Log.e(TAG, "Encrypted prepare write failed: " + exception.getClass().getSimpleName());
            throw new StoreException(Error.CRYPTO_FAILURE);
        } finally {
            // Both plaintext buffers are zeroed on every path, including validation failures where
            // either may still be null.
            wipe(recordBytes);
            wipe(catalogBytes);
        }
    }

    /**
     * Finds the binding in the catalog, decrypts and validates the record, and checks that the
     * record agrees with its catalog entry before returning it. The returned text is the parsed
     * JSONObject serialized again, not the stored bytes verbatim. An unknown binding throws
     * RECORD_NOT_FOUND.
     */
    @Nullable
    public String readGeneration(@NonNull String profileId, long profileRevision, long queueGeneration)
            throws StoreException {
        requireSupportedApi();
        requireBinding(profileId, profileRevision, queueGeneration);
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                int index = find(catalog, profileId, profileRevision, queueGeneration);
                if (index < 0) {
                    throw new StoreException(Error.RECORD_NOT_FOUND);
                }
                return readRecord(preferences, key, catalog.get(index)).json.toString();
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Returns every generation of one profile, in any state, in catalog order. A profile with no
     * entries gives an empty list, while a single record that fails to decrypt or validate fails
     * the whole call.
     */
    @NonNull
    public List<String> readProfileGenerations(@NonNull String profileId) throws StoreException {
        requireSupportedApi();
        if (!isValidProfileId(profileId)) {
            throw new StoreException(Error.INVALID_BINDING);
        }
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                List<String> records = new ArrayList<>();
                for (CatalogEntry entry : catalog) {
                    if (entry.profileId.equals(profileId)) {
                        records.add(readRecord(preferences, key, entry).json.toString());
                    }
                }
                return Collections.unmodifiableList(records);
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Collects the distinct profile ids in the catalog and returns them sorted alphabetically in
     * an unmodifiable list. A store with no entries gives an empty list.
     */
    @NonNull
    public List<String> listProfileIdsForNativeDeletion() throws StoreException {
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                Set<String> profileIds = new HashSet<>();
                for (CatalogEntry entry : catalog) {
                    // Decrypting each record verifies it before its profile is reported.
                    readRecord(preferences, key, entry);
                    profileIds.add(entry.profileId);
                }
                List<String> ordered = new ArrayList<>(profileIds);
                Collections.sort(ordered);
                return Collections.unmodifiableList(ordered);
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Scans the whole catalog for ACTIVE entries and returns the single one's record, or null when
     * none is ACTIVE. More than one ACTIVE entry breaks the invariant that commitGeneration keeps
     * and is reported as STORAGE_CORRUPT.
     */
    @Nullable
    public String readActive() throws StoreException {
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                CatalogEntry active = null;
                for (CatalogEntry entry : readCatalog(preferences, key)) {
                    if (entry.state == State.ACTIVE) {
                        if (active != null) {
                            throw new StoreException(Error.STORAGE_CORRUPT);
                        }
                        active = entry;
                    }
                }
                return active == null
                        ? null
                        : readRecord(preferences, key, active).json.toString();
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Moves one alarm of an ACTIVE generation to its consumed status and records the event id and
     * time in the record's status block. Returns false, writing nothing, when the policy gives no
     * consumed state for the alarm's current status, and returns true after the rewritten record
     * is committed. The catalog is not rewritten because the record's lifecycle state does not
     * change.
     */
    public boolean consumePendingEvent(@NonNull String profileId, long profileRevision,
                                       long queueGeneration, @NonNull String eventId,
                                       long epochMillis) throws StoreException {
        requireSupportedApi();
        requireBinding(profileId, profileRevision, queueGeneration);
        // The event id and timestamp are checked before the lock is taken, so malformed input
        // never touches storage.
        if (!isValidToken(eventId) || !isValidEpochMillis(epochMillis)) {
            throw new StoreException(Error.INVALID_RECORD);
        }
        synchronized (LOCK) {
            byte[] recordBytes = null;
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                int index = find(catalog, profileId, profileRevision, queueGeneration);
                if (index < 0) {
                    throw new StoreException(Error.RECORD_NOT_FOUND);
                }
                CatalogEntry entry = catalog.get(index);
                // Only the ACTIVE generation can consume events; a PREPARED or REVOKED generation
                // reports INVALID_TRANSITION.
                if (entry.state != State.ACTIVE) {
                    throw new StoreException(Error.INVALID_TRANSITION);
                }
                ParsedRecord parsed = readRecord(preferences, key, entry);
                JSONArray queue = parsed.json.getJSONArray("alarm_queue");
                JSONObject matchedAlarm = null;
                // The loop does not stop at the first match, so with repeated event ids the last
                // matching alarm is the one chosen.
                for (int alarmIndex = 0; alarmIndex < queue.length(); alarmIndex++) {
                    JSONObject alarm = queue.getJSONObject(alarmIndex);
                    if (eventId.equals(alarm.getString("event_id"))) {
                        matchedAlarm = alarm;
                    }
                }
                if (matchedAlarm == null) {
                    throw new StoreException(Error.RECORD_NOT_FOUND);
                }
                AlarmState currentStatus = parseAlarmState(
                        matchedAlarm.getString("status"));
                AlarmState nextStatus = consumedState(currentStatus);
                // A null from consumedState is how the policy reports that the current status
                // cannot be consumed, so a repeated call on an already consumed alarm returns
                // false here.
                if (nextStatus == null) {
                    return false;
                }
                matchedAlarm.put("status", nextStatus.name());
                JSONObject status = parsed.json.getJSONObject("status");
                status.put("current_event_id", eventId);
                status.put("updated_at_epoch_ms", epochMillis);
                // The changed JSON is run again through the full parser and policy checks, so an
                // edit that produces an invalid record is reported as STORAGE_CORRUPT and is never
                // written.
                ParsedRecord validated = parseRecord(parsed.json.toString(), Error.STORAGE_CORRUPT);
                recordBytes = boundedUtf8(validated.json.toString(),
                        1048576, Error.STORAGE_CORRUPT);
                String envelope = encryptEnvelope(key, profileId, profileRevision,
                        queueGeneration, recordBytes);
                // storageKey(entry) equals the key for the method's own arguments because find
                // matched on all three binding values.
                if (!preferences.edit().putString(storageKey(entry), envelope).commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
                return true;
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                wipe(recordBytes);
            }
        }
    }

    /**
     * Promotes a PREPARED generation to ACTIVE and turns every other ACTIVE entry in the catalog,
     * whatever its profile, into REVOKED, so at most one ACTIVE entry exists afterwards. Each
     * changed record is rewritten with its new state, and all of them are committed with the
     * updated catalog in one step. If any check fails, the editor is never committed and the
     * catalog list, being a local copy, is discarded.
     */
    public void commitGeneration(@NonNull String profileId, long profileRevision,
                                 long queueGeneration) throws StoreException {
        requireSupportedApi();
        requireBinding(profileId, profileRevision, queueGeneration);
        synchronized (LOCK) {
            // Keeps every plaintext buffer produced in the loop so the finally block can zero all
            // of them, not only the last.
            List<byte[]> newBytes = new ArrayList<>();
            byte[] catalogBytes = null;
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                int target = find(catalog, profileId, profileRevision, queueGeneration);
                if (target < 0) {
                    throw new StoreException(Error.RECORD_NOT_FOUND);
                }
                if (catalog.get(target).state != State.PREPARED) {
                    throw new StoreException(Error.INVALID_TRANSITION);
                }
                SharedPreferences.Editor editor = preferences.edit();
                for (CatalogEntry entry : catalog) {
                    // The target is matched by object identity against the list element, and
                    // entries that are neither the target nor ACTIVE get null and stay unchanged.
                    State nextState = entry == catalog.get(target)
                            ? State.ACTIVE
                            : entry.state == State.ACTIVE ? State.REVOKED : null;
                    if (nextState == null) {
                        continue;
                    }
                    // The policy must allow each change, PREPARED to ACTIVE for the target and
                    // ACTIVE to REVOKED for the others; a refusal aborts before anything is
                    // committed.
                    if (!canTransition(entry.state, nextState)) {
                        throw new StoreException(Error.INVALID_TRANSITION);
                    }
                    ParsedRecord parsed = readRecord(preferences, key, entry);
                    // The state stored inside the record is changed as well as the catalog entry,
                    // because readRecord requires both to agree.
                    parsed.json.put("state", nextState.name());
                    ParsedRecord validated = parseRecord(parsed.json.toString(),
                            Error.STORAGE_CORRUPT);
                    byte[] plain = boundedUtf8(validated.json.toString(),
                            1048576,
                            Error.STORAGE_CORRUPT);
                    newBytes.add(plain);
                    String envelope = encryptEnvelope(key, entry.profileId,
                            entry.profileRevision, entry.queueGeneration, plain);
                    editor.putString(storageKey(entry), envelope);
                    // The in-memory entry is updated only after its record envelope has been
                    // staged, so the catalog encoded below carries the same states as the staged
                    // records.
                    entry.state = nextState;
                }
                if (!isCatalogValid(catalog)) {
                    throw new StoreException(Error.STORAGE_CORRUPT);
                }
                catalogBytes = encodeCatalog(catalog);
                editor.putString(CATALOG_KEY, encryptEnvelope(key,
                        "@catalog", 0L, 0L, catalogBytes));
                if (!editor.commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                wipe(catalogBytes);
                for (byte[] bytes : newBytes) {
                    wipe(bytes);
                }
            }
        }
    }

    /**
     * Moves exactly one generation to REVOKED from any state the policy allows. An unknown binding
     * gives RECORD_NOT_FOUND and an entry that is already REVOKED gives INVALID_TRANSITION.
     */
    public void revokeGeneration(@NonNull String profileId, long profileRevision,
                                 long queueGeneration) throws StoreException {
        requireSupportedApi();
        requireBinding(profileId, profileRevision, queueGeneration);
        synchronized (LOCK) {
            mutateToRevoked(profileId, profileRevision, queueGeneration, false);
        }
    }

    /**
     * Moves every non-revoked generation of the profile to REVOKED; entries already REVOKED are
     * skipped, and a profile with no entries completes without writing.
     */
    public void revokeProfile(@NonNull String profileId) throws StoreException {
        requireSupportedApi();
        if (!isValidProfileId(profileId)) {
            throw new StoreException(Error.INVALID_BINDING);
        }
        synchronized (LOCK) {
            // With revokeAll set, the zero revision and generation passed here are never compared.
            mutateToRevoked(profileId, 0L, 0L, true);
        }
    }

    /**
     * Deletes one REVOKED generation. The record is decrypted and checked against its catalog
     * entry before deletion, so a record that fails authentication or validation stops the purge
     * and stays in place. Record removal and the shorter catalog are committed together.
     */
    public void purgeGeneration(@NonNull String profileId, long profileRevision,
                                long queueGeneration) throws StoreException {
        requireSupportedApi();
        requireBinding(profileId, profileRevision, queueGeneration);
        synchronized (LOCK) {
            byte[] plain = null;
            byte[] catalogBytes = null;
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                int index = find(catalog, profileId, profileRevision, queueGeneration);
                if (index < 0) {
                    throw new StoreException(Error.RECORD_NOT_FOUND);
                }
                CatalogEntry entry = catalog.get(index);
                // Only REVOKED entries can be purged; PREPARED and ACTIVE entries give
                // INVALID_TRANSITION.
                if (entry.state != State.REVOKED) {
                    throw new StoreException(Error.INVALID_TRANSITION);
                }
                plain = decryptRecordBytes(preferences, key, entry);
                ParsedRecord parsed = parseRecord(new String(plain, StandardCharsets.UTF_8),
                        Error.STORAGE_CORRUPT);
                requireRecordBinding(parsed.metadata, entry);
                // Removing from the sorted list keeps the remaining order, and encodeCatalog
                // validates the result before it is encrypted.
                catalog.remove(index);
                catalogBytes = encodeCatalog(catalog);
                String catalogEnvelope = encryptEnvelope(key,
                        "@catalog", 0L, 0L, catalogBytes);
                if (!preferences.edit().remove(storageKey(entry))
                        .putString(CATALOG_KEY, catalogEnvelope).commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                wipe(plain);
                wipe(catalogBytes);
            }
        }
    }

    /**
     * Deletes every REVOKED generation of every profile in one commit and keeps the other entries
     * in their existing order. Each deleted record must still decrypt and match its entry,
     * otherwise nothing is removed.
     */
    public void purgeRevokedGenerations() throws StoreException {
        requireSupportedApi();
        synchronized (LOCK) {
            List<byte[]> plainRecords = new ArrayList<>();
            byte[] catalogBytes = null;
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                List<CatalogEntry> kept = new ArrayList<>();
                boolean removedAny = false;
                SharedPreferences.Editor editor = preferences.edit();
                for (CatalogEntry entry : catalog) {
                    if (entry.state != State.REVOKED) {
                        kept.add(entry);
                        continue;
                    }
                    byte[] plain = decryptRecordBytes(preferences, key, entry);
                    plainRecords.add(plain);
                    ParsedRecord parsed = parseRecord(new String(plain, StandardCharsets.UTF_8),
                            Error.STORAGE_CORRUPT);
                    requireRecordBinding(parsed.metadata, entry);
                    editor.remove(storageKey(entry));
                    removedAny = true;
                }
                // With no REVOKED entries, it returns before any write, so the catalog envelope is
                // not re-encrypted.
                if (!removedAny) {
                    return;
                }
                if (!isCatalogValid(kept)) {
                    throw new StoreException(Error.STORAGE_CORRUPT);
                }
                catalogBytes = encodeCatalog(kept);
                String catalogEnvelope = encryptEnvelope(key,
                        "@catalog", 0L, 0L, catalogBytes);
                editor.putString(CATALOG_KEY, catalogEnvelope);
                if (!editor.commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                wipe(catalogBytes);
                for (byte[] bytes : plainRecords) {
                    wipe(bytes);
                }
            }
        }
    }

    /**
     * Deletes all generations of one profile, but only if every one of them is REVOKED; a single
     * entry in another state gives INVALID_TRANSITION before any commit, so nothing is removed. A
     * profile with no entries completes without writing.
     */
    public void purgeRevokedProfile(@NonNull String profileId) throws StoreException {
        requireSupportedApi();
        if (!isValidProfileId(profileId)) {
            throw new StoreException(Error.INVALID_BINDING);
        }
        synchronized (LOCK) {
            List<byte[]> plainRecords = new ArrayList<>();
            byte[] catalogBytes = null;
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                List<CatalogEntry> catalog = readCatalog(preferences, key);
                List<CatalogEntry> kept = new ArrayList<>();
                boolean removedAny = false;
                SharedPreferences.Editor editor = preferences.edit();
                for (CatalogEntry entry : catalog) {
                    if (!entry.profileId.equals(profileId)) {
                        kept.add(entry);
                        continue;
                    }
                    if (entry.state != State.REVOKED) {
                        throw new StoreException(Error.INVALID_TRANSITION);
                    }
                    byte[] plain = decryptRecordBytes(preferences, key, entry);
                    plainRecords.add(plain);
                    ParsedRecord parsed = parseRecord(new String(plain, StandardCharsets.UTF_8),
                            Error.STORAGE_CORRUPT);
                    requireRecordBinding(parsed.metadata, entry);
                    editor.remove(storageKey(entry));
                    removedAny = true;
                }
                if (!removedAny) {
                    return;
                }
                if (!isCatalogValid(kept)) {
                    throw new StoreException(Error.STORAGE_CORRUPT);
                }
                catalogBytes = encodeCatalog(kept);
                String catalogEnvelope = encryptEnvelope(key,
                        "@catalog", 0L, 0L, catalogBytes);
                editor.putString(CATALOG_KEY, catalogEnvelope);
                if (!editor.commit()) {
                    throw new StoreException(Error.STORAGE_FAILURE);
                }
            } catch (StoreException exception) {
                throw exception;
            } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            } finally {
                wipe(catalogBytes);
                for (byte[] bytes : plainRecords) {
                    wipe(bytes);
                }
            }
        }
    }

    /**
     * Shared body of the two revoke methods; callers must hold LOCK because it reads, changes and
     * commits the catalog. With revokeAll false it changes only the entry whose revision and
     * generation both match, and with revokeAll true it changes every entry of the profile.
     */
    private void mutateToRevoked(@NonNull String profileId, long profileRevision,
                                 long queueGeneration, boolean revokeAll) throws StoreException {
        List<byte[]> newBytes = new ArrayList<>();
        byte[] catalogBytes = null;
        try {
            SharedPreferences preferences = preferences();
            SecretKey key = getOrCreateKey(preferences);
            List<CatalogEntry> catalog = readCatalog(preferences, key);
            int matches = 0;
            SharedPreferences.Editor editor = preferences.edit();
            for (CatalogEntry entry : catalog) {
                if (!entry.profileId.equals(profileId)) {
                    continue;
                }
                if (!revokeAll && (entry.profileRevision != profileRevision
                        || entry.queueGeneration != queueGeneration)) {
                    continue;
                }
                // An already REVOKED entry counts as a match when revoking a whole profile, so a
                // profile whose entries are all revoked reaches the catalog write with nothing
                // staged but an unchanged catalog.
                if (entry.state == State.REVOKED) {
                    if (revokeAll) {
                        matches++;
                        continue;
                    }
                    throw new StoreException(Error.INVALID_TRANSITION);
                }
                if (!canTransition(entry.state, State.REVOKED)) {
                    throw new StoreException(Error.INVALID_TRANSITION);
                }
                ParsedRecord parsed = readRecord(preferences, key, entry);
                // The record's stored state is rewritten too, so the check in readRecord that
                // record and catalog states agree still holds after the commit.
                parsed.json.put("state", State.REVOKED.name());
                ParsedRecord validated = parseRecord(parsed.json.toString(),
                        Error.STORAGE_CORRUPT);
                byte[] plain = boundedUtf8(validated.json.toString(),
                        1048576,
                        Error.STORAGE_CORRUPT);
                newBytes.add(plain);
                editor.putString(storageKey(entry), encryptEnvelope(key, entry.profileId,
                        entry.profileRevision, entry.queueGeneration, plain));
                entry.state = State.REVOKED;
                matches++;
            }
            // Single-generation revocation of a binding that is not in the catalog is an error,
            // whereas whole-profile revocation of a profile that has no entries is a no-op.
            if (matches == 0 && !revokeAll) {
                throw new StoreException(Error.RECORD_NOT_FOUND);
            }
            if (matches == 0 && revokeAll) {
                return;
            }
            if (!isCatalogValid(catalog)) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            catalogBytes = encodeCatalog(catalog);
            editor.putString(CATALOG_KEY, encryptEnvelope(key,
                    "@catalog", 0L, 0L, catalogBytes));
            if (!editor.commit()) {
                throw new StoreException(Error.STORAGE_FAILURE);
            }
        } catch (StoreException exception) {
            throw exception;
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new StoreException(Error.CRYPTO_FAILURE);
        } finally {
            wipe(catalogBytes);
            for (byte[] bytes : newBytes) {
                wipe(bytes);
            }
        }
    }

    /**
     * Decrypts an entry's envelope, parses it with STORAGE_CORRUPT as the failure code, and
     * requires the record's binding and state to equal the catalog entry. The plaintext bytes are
     * zeroed before returning, but the returned JSONObject still holds the content for the caller
     * to read or change.
     */
    @NonNull
    private ParsedRecord readRecord(@NonNull SharedPreferences preferences,
                                    @NonNull SecretKey key,
                                    @NonNull CatalogEntry entry)
            throws GeneralSecurityException, JSONException, StoreException {
        byte[] plain = decryptRecordBytes(preferences, key, entry);
        try {
            ParsedRecord parsed = parseRecord(new String(plain, StandardCharsets.UTF_8),
                    Error.STORAGE_CORRUPT);
            requireRecordBinding(parsed.metadata, entry);
            return parsed;
        } finally {
            wipe(plain);
        }
    }

    /**
     * A catalog entry whose preference key is absent or not a string gives STORAGE_CORRUPT through
     * requireString. The entry's binding is used as the additional authenticated data, and
     * plaintext is capped at 1,048,576 bytes.
     */
    @NonNull
    private byte[] decryptRecordBytes(@NonNull SharedPreferences preferences,
                                      @NonNull SecretKey key,
                                      @NonNull CatalogEntry entry)
            throws GeneralSecurityException, JSONException, StoreException {
        String key2 = storageKey(entry);
        String envelope = requireString(preferences, key2);
        return decryptEnvelope(key, entry.profileId, entry.profileRevision,
                entry.queueGeneration, envelope, 1048576);
    }

    /**
     * Loads and fully checks the catalog. A missing catalog is accepted only when the preference
     * file is completely empty, which is the fresh-store case and yields an empty list; a missing
     * catalog beside other keys is corrupt. After decryption with a 16,384-byte cap, it requires
     * format_version 1, at most 32 well-formed entries and a policy-valid list.
     */
    @NonNull
    private List<CatalogEntry> readCatalog(@NonNull SharedPreferences preferences,
                                           @NonNull SecretKey key)
            throws GeneralSecurityException, JSONException, StoreException {
        String envelope;
        try {
            envelope = preferences.getString(CATALOG_KEY, null);
        } catch (ClassCastException exception) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        if (envelope == null) {
            if (!preferences.getAll().isEmpty()) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            return new ArrayList<>();
        }
        byte[] plain = decryptEnvelope(key, "@catalog", 0L, 0L,
                envelope, 16384);
        try {
            JSONObject catalog = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            requireExactKeys(catalog, "format_version", "records");
            if (requireInt(catalog, "format_version") != 1) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            Object raw = catalog.get("records");
            if (!(raw instanceof JSONArray)) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            JSONArray records = (JSONArray) raw;
            if (records.length() > 32) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            List<CatalogEntry> entries = new ArrayList<>();
            for (int index = 0; index < records.length(); index++) {
                Object item = records.get(index);
                if (!(item instanceof JSONObject)) {
                    throw new StoreException(Error.STORAGE_CORRUPT);
                }
                JSONObject value = (JSONObject) item;
                requireExactKeys(value, "profile_id", "profile_revision",
                        "queue_generation", "state");
                entries.add(new CatalogEntry(requireString(value, "profile_id"),
                        requireLong(value, "profile_revision"),
                        requireLong(value, "queue_generation"),
                        parseState(requireString(value, "state"))));
            }
            if (!isCatalogValid(entries)) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            // The preference keys must be exactly the catalog key plus one record key per entry;
            // for a catalog of two entries, exactly three keys must exist, and any extra or
            // missing key makes the whole store unreadable.
            Set<String> expectedKeys = new HashSet<>();
            expectedKeys.add(CATALOG_KEY);
            for (CatalogEntry entry : entries) {
                expectedKeys.add(storageKey(entry));
            }
            Map<String, ?> all = preferences.getAll();
            if (!all.keySet().equals(expectedKeys)) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            // Every stored value must be a string, since envelopes are only ever written with
            // putString.
            for (Object value : all.values()) {
                if (!(value instanceof String)) {
                    throw new StoreException(Error.STORAGE_CORRUPT);
                }
            }
            return entries;
        } finally {
            wipe(plain);
        }
    }

    /**
     * Serializes the entries as format_version 1 with one object per entry and refuses a list the
     * policy rejects. The 16,384-byte cap matches the one readCatalog uses when decrypting, so an
     * oversized catalog fails here rather than on the next read.
     */
    @NonNull
    private byte[] encodeCatalog(@NonNull List<CatalogEntry> entries)
            throws JSONException, StoreException {
        if (!isCatalogValid(entries)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        JSONObject catalog = new JSONObject();
        catalog.put("format_version", 1);
        JSONArray records = new JSONArray();
        for (CatalogEntry entry : entries) {
            JSONObject record = new JSONObject();
            record.put("profile_id", entry.profileId);
            record.put("profile_revision", entry.profileRevision);
            record.put("queue_generation", entry.queueGeneration);
            record.put("state", entry.state.name());
            records.put(record);
        }
        catalog.put("records", records);
        return boundedUtf8(catalog.toString(),
                16384, Error.STORAGE_CORRUPT);
    }

    /**
     * Parses record JSON strictly: the top level, each alarm, the status block and the fingerprint
     * must have exactly the listed keys with the expected JSON types, the alarm queue must hold
     * between 1 and PrayerAlarmStorePolicy.MAX_ALARMS entries, and the assembled metadata must
     * pass isRecordValid. It returns the mutable JSONObject together with the metadata taken from
     * it.
     */
    @NonNull
    private ParsedRecord parseRecord(@NonNull String recordJson, @NonNull Error invalidResultError)
            throws StoreException {
        try {
            JSONObject json = new JSONObject(recordJson);
            requireExactKeys(json, "format_version", "profile_id", "profile_revision",
                    "queue_generation", "state", "alarm_queue", "status", "preferences",
                    "calculation_fingerprint");
            int formatVersion = requireInt(json, "format_version");
            String profileId = requireString(json, "profile_id");
            long profileRevision = requireLong(json, "profile_revision");
            long queueGeneration = requireLong(json, "queue_generation");
            State state = parseState(requireString(json, "state"));
            Object rawQueue = json.get("alarm_queue");
            if (!(rawQueue instanceof JSONArray)) {
                throw new StoreException(invalidResultError);
            }
            JSONArray queue = (JSONArray) rawQueue;
            // An empty queue is rejected, so every stored generation holds at least one alarm.
            if (queue.length() == 0 || queue.length() > PrayerAlarmStorePolicy.MAX_ALARMS) {
                throw new StoreException(invalidResultError);
            }
            List<AlarmMetadata> alarms = new ArrayList<>();
            for (int index = 0; index < queue.length(); index++) {
                Object rawAlarm = queue.get(index);
                if (!(rawAlarm instanceof JSONObject)) {
                    throw new StoreException(invalidResultError);
                }
                JSONObject alarm = (JSONObject) rawAlarm;
                requireExactKeys(alarm, "event_id", "request_code", "trigger_at_epoch_ms",
                        "prayer_key", "status", "mode");
                alarms.add(new AlarmMetadata(requireString(alarm, "event_id"),
                        requireInt(alarm, "request_code"),
                        requireLong(alarm, "trigger_at_epoch_ms"),
                        requireString(alarm, "prayer_key"),
                        parseAlarmState(requireString(alarm, "status")),
                        parseAlarmMode(requireString(alarm, "mode"))));
            }
            JSONObject rawStatus = requireObject(json, "status");
            requireExactKeys(rawStatus, "enabled", "current_event_id", "updated_at_epoch_ms");
            Object currentObject = rawStatus.get("current_event_id");
            String currentId;
            // current_event_id may be JSON null, which becomes a Java null in the metadata, or a
            // string; any other type is rejected.
            if (currentObject == JSONObject.NULL) {
                currentId = null;
            } else if (currentObject instanceof String) {
                currentId = (String) currentObject;
            } else {
                throw new StoreException(invalidResultError);
            }
            StatusMetadata status = new StatusMetadata(requireBoolean(rawStatus, "enabled"),
                    currentId, requireLong(rawStatus, "updated_at_epoch_ms"));
            JSONObject rawPreferences = requireObject(json, "preferences");
            // The preferences object is checked by PrayerDisplayPolicy before its four fields are
            // read, and requireBoolean and requireString still reject wrong types on those fields.
            if (!PrayerDisplayPolicy.validStoredPreferences(rawPreferences)) {
                throw new StoreException(invalidResultError);
            }
            PreferencesMetadata preferences = new PreferencesMetadata(
                    requireBoolean(rawPreferences, "alarm_enabled"),
                    requireBoolean(rawPreferences, "status_enabled"),
                    parseAlarmMode(requireString(rawPreferences, "mode")),
                    requireBoolean(rawPreferences, "fajr_strong"));
            JSONObject rawFingerprint = requireObject(json, "calculation_fingerprint");
            requireExactKeys(rawFingerprint, "sha256", "created_at_epoch_ms",
                    "valid_until_epoch_ms", "zone_id");
            FingerprintMetadata fingerprint = new FingerprintMetadata(
                    requireString(rawFingerprint, "sha256"),
                    requireString(rawFingerprint, "zone_id"),
                    requireLong(rawFingerprint, "created_at_epoch_ms"),
                    requireLong(rawFingerprint, "valid_until_epoch_ms"));
            RecordMetadata metadata = new RecordMetadata(formatVersion, profileId,
                    profileRevision, queueGeneration, state, alarms, status, preferences,
                    fingerprint);
            if (!isRecordValid(metadata)) {
                throw new StoreException(invalidResultError);
            }
            return new ParsedRecord(json, metadata);
        } catch (StoreException exception) {
            // The require helpers always throw STORAGE_CORRUPT, so when parsing caller input that
            // code is rewritten to INVALID_RECORD and callers of writePrepared see a single input
            // error code.
            if (invalidResultError == Error.INVALID_RECORD
                    && exception.error() == Error.STORAGE_CORRUPT) {
                throw new StoreException(Error.INVALID_RECORD);
            }
            throw exception;
        } catch (JSONException | RuntimeException exception) {
            throw new StoreException(invalidResultError);
        }
    }

    @NonNull
    private SharedPreferences preferences() {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        return applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing AndroidKeyStore key under KEY_ALIAS, or creates an AES-256 GCM key when
     * the alias is absent and the preference file is empty.
     */
    @NonNull
    private SecretKey getOrCreateKey(@NonNull SharedPreferences preferences)
            throws GeneralSecurityException, StoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            try {
                keyStore.load(null);
            } catch (IOException exception) {
                throw new GeneralSecurityException(exception);
            }
            // An alias holding a non-secret key, for example a key pair, cannot serve for AES-GCM
            // and is reported as CRYPTO_FAILURE.
            if (keyStore.containsAlias(KEY_ALIAS)) {
                Key key = keyStore.getKey(KEY_ALIAS, null);
                if (!(key instanceof SecretKey)) {
                    Log.e(TAG, "AndroidKeyStore returned an unexpected key type");
                    throw new StoreException(Error.CRYPTO_FAILURE);
                }
                return (SecretKey) key;
            }
            // When the alias is gone but stored data exists, a new key could not decrypt those
            // envelopes, so the method fails instead of generating one and making the store
            // unreadable under a different key.
            if (!preferences.getAll().isEmpty()) {
                throw new StoreException(Error.CRYPTO_FAILURE);
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return generator.generateKey();
        } catch (GeneralSecurityException | RuntimeException exception) {
            // Only the class name is logged and the same exception is rethrown, so callers still
            // map it to CRYPTO_FAILURE.
            Log.e(TAG, "AndroidKeyStore operation failed: " + exception.getClass().getSimpleName());
            throw exception;
        }
    }

    /**
     * Encrypts plaintext under the given binding and returns a JSON envelope with version 1, the
     * Base64 IV and the Base64 ciphertext, where the ciphertext from doFinal has the GCM tag
     * appended. The caller owns the plaintext buffer and wipes it; this method zeroes only the IV
     * and ciphertext copies it creates.
     */
    @NonNull
    private String encryptEnvelope(@NonNull SecretKey key, @NonNull String profileId,
                                   long profileRevision, long queueGeneration,
                                   @NonNull byte[] plaintext)
            throws GeneralSecurityException, JSONException {
        Cipher cipher = null;
        byte[] iv = null;
        byte[] ciphertext = null;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            iv = cipher.getIV();
            // A 12-byte IV is required so the envelope always has the IV length that decryption
            // expects; any other length from the provider aborts the write.
            if (iv == null || iv.length != 12) {
                throw new GeneralSecurityException("invalid provider IV");
            }
            cipher.updateAAD(aadFor(profileId, profileRevision, queueGeneration));
            ciphertext = cipher.doFinal(plaintext);
            JSONObject envelope = new JSONObject();
            envelope.put("v", 1);
            // NO_WRAP gives single-line Base64 with no line breaks, which is the only form
            // decodeCanonicalBase64 accepts back.
            envelope.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            envelope.put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            return envelope.toString();
        } finally {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Reverses encryptEnvelope: it requires exactly the keys v, iv and ct, decodes both fields in
     * canonical Base64, checks version and sizes through the policy before decrypting, and
     * authenticates the binding given as additional data.
     */
    @NonNull
    private byte[] decryptEnvelope(@NonNull SecretKey key, @NonNull String profileId,
                                   long profileRevision, long queueGeneration,
                                   @NonNull String rawEnvelope, int maxPlaintextBytes)
            throws GeneralSecurityException, JSONException, StoreException {
        JSONObject envelope = new JSONObject(rawEnvelope);
        requireExactKeys(envelope, "v", "iv", "ct");
        int version = requireInt(envelope, "v");
        byte[] iv = decodeCanonicalBase64(requireString(envelope, "iv"));
        byte[] ciphertext = decodeCanonicalBase64(requireString(envelope, "ct"));
        // Sizes are checked before the cipher runs, so an oversized or malformed envelope is
        // rejected without decrypting, and the decoded buffers are zeroed first.
        if (!isEnvelopeSizeValid(version, iv.length, ciphertext.length, maxPlaintextBytes)) {
            wipe(iv);
            wipe(ciphertext);
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(aadFor(profileId, profileRevision, queueGeneration));
            try {
                return cipher.doFinal(ciphertext);
            } catch (AEADBadTagException exception) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
        } finally {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Accepts only the standard Base64 alphabet with up to two trailing padding characters, then
     * requires that re-encoding the decoded bytes gives back the exact input. For example "QQ" is
     * rejected because it either fails to decode or re-encodes as "QQ==", and both outcomes become
     * STORAGE_CORRUPT.
     */
    @NonNull
    private static byte[] decodeCanonicalBase64(@Nullable String raw) throws StoreException {
        if (raw == null || raw.isEmpty() || !raw.matches("[A-Za-z0-9+/]+={0,2}")) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        try {
            byte[] decoded = Base64.decode(raw, Base64.NO_WRAP);
            if (!Base64.encodeToString(decoded, Base64.NO_WRAP).equals(raw)) {
                wipe(decoded);
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
    }

    /**
     * Returns the UTF-8 bytes of a non-empty string no longer than maxBytes, otherwise throws the
     * given error. Every char encodes to at least one byte, so a string with more chars than
     * maxBytes cannot fit and is rejected before encoding; 600,000 two-byte characters pass that
     * first check but encode to 1,200,000 bytes and fail the second.
     */
    @NonNull
    private static byte[] boundedUtf8(@Nullable String value, int maxBytes,
                                      @NonNull Error lengthError) throws StoreException {
        if (value == null || value.isEmpty() || value.length() > maxBytes) {
            throw new StoreException(lengthError);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > maxBytes) {
            wipe(bytes);
            throw new StoreException(lengthError);
        }
        return bytes;
    }

    /**
     * The record's own binding and state must equal the catalog entry, so a record whose state
     * drifted from the catalog is treated as corrupt even though it decrypted.
     */
    private static void requireRecordBinding(@NonNull RecordMetadata metadata,
                                             @NonNull CatalogEntry entry)
            throws StoreException {
        if (!metadata.profileId.equals(entry.profileId)
                || metadata.profileRevision != entry.profileRevision
                || metadata.queueGeneration != entry.queueGeneration
                || metadata.state != entry.state) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
    }

    private static void requireBinding(@Nullable String profileId, long profileRevision,
                                       long queueGeneration) throws StoreException {
        if (!isValidBinding(profileId, profileRevision, queueGeneration)) {
            throw new StoreException(Error.INVALID_BINDING);
        }
    }

    /**
     * Requires the object to have exactly the given keys: the key count must equal the number of
     * names, and each name must be present. A null object fails as well.
     */
    private static void requireExactKeys(@Nullable JSONObject object, String... names)
            throws StoreException {
        if (object == null || object.length() != names.length) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        for (String name : names) {
            if (!object.has(name)) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
        }
    }

    /**
     * Accepts only values that org.json parsed as Integer, so a number written with a fraction or
     * exponent, or one outside the int range, is rejected.
     */
    private static int requireInt(@NonNull JSONObject object, @NonNull String name)
            throws JSONException, StoreException {
        Object value = object.get(name);
        if (!(value instanceof Integer)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        return (Integer) value;
    }

    /**
     * Accepts Integer, widened to long, or Long, since org.json parses small integral numbers as
     * Integer; fractional numbers are rejected.
     */
    private static long requireLong(@NonNull JSONObject object, @NonNull String name)
            throws JSONException, StoreException {
        Object value = object.get(name);
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (!(value instanceof Long)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        return (Long) value;
    }

    @NonNull
    private static String requireString(@NonNull JSONObject object, @NonNull String name)
            throws JSONException, StoreException {
        Object value = object.get(name);
        if (!(value instanceof String)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        return (String) value;
    }

    private static boolean requireBoolean(@NonNull JSONObject object, @NonNull String name)
            throws JSONException, StoreException {
        Object value = object.get(name);
        if (!(value instanceof Boolean)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        return (Boolean) value;
    }

    @NonNull
    private static JSONObject requireObject(@NonNull JSONObject object, @NonNull String name)
            throws JSONException, StoreException {
        Object value = object.get(name);
        if (!(value instanceof JSONObject)) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
        return (JSONObject) value;
    }

    /**
     * Linear search on all three binding values; returns -1 when there is no match, which callers
     * turn into RECORD_NOT_FOUND.
     */
    private static int find(@NonNull List<CatalogEntry> catalog, @NonNull String profileId,
                            long profileRevision, long queueGeneration) {
        for (int index = 0; index < catalog.size(); index++) {
            CatalogEntry entry = catalog.get(index);
            if (entry.profileId.equals(profileId)
                    && entry.profileRevision == profileRevision
                    && entry.queueGeneration == queueGeneration) {
                return index;
            }
        }
        return -1;
    }

    private static void sortCatalog(@NonNull List<CatalogEntry> catalog) {
        Collections.sort(catalog, PrayerAlarmStorePolicy::compareBindings);
    }

    @NonNull
    private static String storageKey(@NonNull CatalogEntry entry) {
        return recordStorageKey(entry.profileId, entry.profileRevision, entry.queueGeneration);
    }

    /**
     * Reads a required preference string; an absent key or a value stored with another type both
     * give STORAGE_CORRUPT.
     */
    @NonNull
    private static String requireString(@NonNull SharedPreferences preferences,
                                        @NonNull String key) throws StoreException {
        try {
            String value = preferences.getString(key, null);
            if (value == null) {
                throw new StoreException(Error.STORAGE_CORRUPT);
            }
            return value;
        } catch (ClassCastException exception) {
            throw new StoreException(Error.STORAGE_CORRUPT);
        }
    }

    /**
     * Zeroes a byte array in place; null is accepted so finally blocks can call it on buffers that
     * were never filled.
     */
    private static void wipe(@Nullable byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static void requireSupportedApi() throws StoreException {
        // Intentionally empty: no API level is currently rejected.
    }

    /**
     * Pairs the mutable JSON of a record with the validated metadata taken from it; callers change
     * the JSON and run it back through parseRecord before storing it.
     */
    private static final class ParsedRecord {
        final JSONObject json;
        final RecordMetadata metadata;

        ParsedRecord(@NonNull JSONObject json, @NonNull RecordMetadata metadata) {
            this.json = json;
            this.metadata = metadata;
        }
    }

    /**
     * Each constant carries the stable code string that StoreException uses as its message.
     */
    public enum Error {
        UNSUPPORTED_API("PRAYER_ALARM_STORE_UNSUPPORTED_API"),
        INVALID_BINDING("PRAYER_ALARM_STORE_INVALID_BINDING"),
        INVALID_RECORD("PRAYER_ALARM_STORE_INVALID_RECORD"),
        GENERATION_EXISTS("PRAYER_ALARM_STORE_GENERATION_EXISTS"),
        RECORD_NOT_FOUND("PRAYER_ALARM_STORE_RECORD_NOT_FOUND"),
        INVALID_TRANSITION("PRAYER_ALARM_STORE_INVALID_TRANSITION"),
        RECORD_LIMIT_REACHED("PRAYER_ALARM_STORE_RECORD_LIMIT_REACHED"),
        STORAGE_CORRUPT("PRAYER_ALARM_STORE_STORAGE_CORRUPT"),
        STORAGE_FAILURE("PRAYER_ALARM_STORE_STORAGE_FAILURE"),
        CRYPTO_FAILURE("PRAYER_ALARM_STORE_CRYPTO_FAILURE");

        private final String code;

        Error(@NonNull String code) {
            this.code = code;
        }

        @NonNull
        public String code() {
            return code;
        }
    }

    /**
     * Carries only an Error value; the message is the error's code and no cause is attached, so
     * the underlying exception details are not passed on to callers.
     */
    public static final class StoreException extends Exception {
        private final Error error;

        StoreException(@NonNull Error error) {
            super(error.code());
            this.error = error;
        }

        @NonNull
        public Error error() {
            return error;
        }
    }
}
