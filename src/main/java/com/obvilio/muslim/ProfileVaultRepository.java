/*
 * Stores up to sixteen JSON profiles in one private SharedPreferences file, each encrypted with
 * AES-GCM under a single Android Keystore key, next to an encrypted index that lists every profile
 * id with its active flag and revision. Each operation takes one process-wide lock, loads or
 * creates the key, and decrypts the index. It then checks that the index is sorted, has at most
 * one active entry and matches the exact set of stored keys before touching any record. Writes
 * change the in-memory index entries, re-encrypt the affected records and the index, and store
 * them all in one editor commit. Every failure reaches callers as a RepositoryException carrying
 * one Error code.
 */
package com.obvilio.muslim;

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

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Local profile vault persistence boundary.
 */
public final class ProfileVaultRepository {
    /**
     * Keystore alias of the AES key; an existing key under it is reused, and a new one is
     * generated only while the preferences file is empty.
     */
    private static final String KEY_ALIAS = "waqtuna_profile_vault_aes_v1";
    /**
     * verifyPreferenceKeySet requires this file to hold nothing but the index and one entry per
     * indexed profile.
     */
    private static final String PREFS_NAME = "waqtuna_profile_vault_v1";
    /**
     * The absence of this key is accepted only when the whole preferences file is empty.
     */
    private static final String INDEX_KEY = "encrypted_index";
    private static final int GCM_TAG_BITS = 128;
    /**
     * Cap on the index plaintext, checked when the index is written and passed as the limit when
     * it is decrypted; record plaintexts use a separate cap of 65536 given at each decrypt call.
     */
    private static final int INDEX_MAX_PLAINTEXT_BYTES = 4096;
    /**
     * Static, so every repository instance in the process shares one monitor and the
     * read-check-write sequences on the single preferences file never interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * Failure kinds reported to callers; each carries the string code that RepositoryException
     * also uses as its message.
     */
    public enum Error {
        UNSUPPORTED_API("PROFILE_VAULT_UNSUPPORTED_API"),
        INVALID_PROFILE_ID("PROFILE_VAULT_INVALID_PROFILE_ID"),
        INVALID_PAYLOAD("PROFILE_VAULT_INVALID_PAYLOAD"),
        PAYLOAD_TOO_LARGE("PROFILE_VAULT_PAYLOAD_TOO_LARGE"),
        PROFILE_NOT_FOUND("PROFILE_VAULT_PROFILE_NOT_FOUND"),
        ACTIVE_TRANSITION_REQUIRED("PROFILE_VAULT_ACTIVE_TRANSITION_REQUIRED"),
        PROFILE_LIMIT_REACHED("PROFILE_VAULT_PROFILE_LIMIT_REACHED"),
        REVISION_EXHAUSTED("PROFILE_VAULT_REVISION_EXHAUSTED"),
        STORAGE_CORRUPT("PROFILE_VAULT_STORAGE_CORRUPT"),
        STORAGE_FAILURE("PROFILE_VAULT_STORAGE_FAILURE"),
        CRYPTO_FAILURE("PROFILE_VAULT_CRYPTO_FAILURE");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Public failure type; each public or package method translates the internal VaultException
     * into this, keeping the same Error.
     */
    public static final class RepositoryException extends Exception {
        private final Error error;

        RepositoryException(Error error) {
            super(error.getCode());
            this.error = error;
        }

        public Error getError() {
            return error;
        }

        public String getCode() {
            return error.getCode();
        }
    }

    /**
     * Immutable copy of one index entry handed to callers, so later in-place changes to an
     * IndexEntry do not reach them.
     */
    static final class Descriptor {
        final String profileId;
        final boolean active;
        final long profileRevision;

        Descriptor(String profileId, boolean active, long profileRevision) {
            this.profileId = profileId;
            this.active = active;
            this.profileRevision = profileRevision;
        }
    }

    /**
     * Result of loadProfile; when found is false the descriptor is inactive with revision 0 and
     * profile is null.
     */
    static final class LoadedProfile {
        final boolean found;
        final Descriptor descriptor;
        final JSONObject profile;

        private LoadedProfile(boolean found, Descriptor descriptor, JSONObject profile) {
            this.found = found;
            this.descriptor = descriptor;
            this.profile = profile;
        }

        static LoadedProfile missing(String profileId) {
            return new LoadedProfile(false, new Descriptor(profileId, false, 0), null);
        }

        static LoadedProfile found(Descriptor descriptor, JSONObject profile) {
            return new LoadedProfile(true, descriptor, profile);
        }
    }

    /**
     * existed is false when the id had no index entry, which deleteProfile reports as a normal
     * result, not an error.
     */
    static final class DeleteResult {
        final String profileId;
        final boolean existed;

        DeleteResult(String profileId, boolean existed) {
            this.profileId = profileId;
            this.existed = existed;
        }
    }

    /**
     * ACTIVE marks the active profile, SWITCHING either an indexed profile that is not active or
     * the absence of any active one, and REVOKED an id with no index entry.
     */
    public enum AuthorityState {
        ACTIVE,
        SWITCHING,
        REVOKED
    }

    /**
     * Read-only answer of getActiveAuthority and resolveAuthority; getActiveAuthority gives a null
     * id and activeCount 0 when no profile is active.
     */
    public static final class AuthoritySnapshot {
        private final String profileId;
        private final long profileRevision;
        private final int activeCount;
        private final AuthorityState state;

        private AuthoritySnapshot(
                String profileId,
                long profileRevision,
                int activeCount,
                AuthorityState state) {
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.activeCount = activeCount;
            this.state = state;
        }

        public String getProfileId() {
            return profileId;
        }

        public long getProfileRevision() {
            return profileRevision;
        }

        public int getActiveCount() {
            return activeCount;
        }

        public AuthorityState getState() {
            return state;
        }
    }

    /**
     * Mutable working row of the index; saveProfile and applyActiveSwitch change active and
     * profileRevision in place before the list is re-encrypted, and the change persists only if
     * the following commit succeeds.
     */
    static final class IndexEntry {
        final String profileId;
        boolean active;
        long profileRevision;

        IndexEntry(String profileId, boolean active, long profileRevision) {
            this.profileId = profileId;
            this.active = active;
            this.profileRevision = profileRevision;
        }

        Descriptor descriptor() {
            return new Descriptor(profileId, active, profileRevision);
        }
    }

    /**
     * schemaVersion is 1 for an index read in the legacy array form and 2 otherwise. Every write
     * goes through encryptIndexV2, so the first successful write after reading a legacy index
     * stores the version 2 form.
     */
    private static final class IndexSnapshot {
        final int schemaVersion;
        final List<IndexEntry> entries;

        IndexSnapshot(int schemaVersion, List<IndexEntry> entries) {
            this.schemaVersion = schemaVersion;
            this.entries = entries;
        }
    }

    /**
     * Re-canonicalized plaintext of one record waiting to be encrypted in switchActiveProfile; the
     * same array is also in that method's secrets list, so it is zeroed afterwards.
     */
    private static final class PendingRecord {
        final String profileId;
        final byte[] plaintext;

        PendingRecord(String profileId, byte[] plaintext) {
            this.profileId = profileId;
            this.plaintext = plaintext;
        }
    }

    /**
     * Internal carrier of an Error thrown by the private helpers; it has no message of its own.
     */
    static final class VaultException extends Exception {
        final Error error;

        VaultException(Error error) {
            this.error = error;
        }
    }

    private final Context context;

    /**
     * Keeps the application context rather than the one passed in, so the repository does not hold
     * a shorter-lived context.
     */
    public ProfileVaultRepository(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the first entry flagged active. isCanonicalIndex allows at most one, so activeCount
     * is reported as 1; with none, the result is SWITCHING with a null id and revision 0.
     */
    public AuthoritySnapshot getActiveAuthority() throws RepositoryException {
        try {
            synchronized (LOCK) {
                for (IndexEntry entry : readCurrentIndex().entries) {
                    if (entry.active) {
                        return new AuthoritySnapshot(
                                entry.profileId,
                                entry.profileRevision,
                                1,
                                AuthorityState.ACTIVE);
                    }
                }
                return new AuthoritySnapshot(null, 0L, 0, AuthorityState.SWITCHING);
            }
        } catch (VaultException error) {
            throw new RepositoryException(error.error);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * Finds the id by binary search over the sorted index and maps its flag to ACTIVE or
     * SWITCHING; an unindexed id gives REVOKED with revision 0. activeCount counts active entries
     * across the whole index, so it is 0 or 1 whatever this id's state.
     */
    public AuthoritySnapshot resolveAuthority(String profileId) throws RepositoryException {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new RepositoryException(Error.INVALID_PROFILE_ID);
        }
        try {
            synchronized (LOCK) {
                IndexSnapshot snapshot = readCurrentIndex();
                int activeCount = activeCount(snapshot.entries);
                int index = findEntry(snapshot.entries, profileId);
                if (index >= 0) {
                    IndexEntry entry = snapshot.entries.get(index);
                    return new AuthoritySnapshot(
                            entry.profileId,
                            entry.profileRevision,
                            activeCount,
                            entry.active ? AuthorityState.ACTIVE : AuthorityState.SWITCHING);
                }
                return new AuthoritySnapshot(
                        profileId,
                        0L,
                        activeCount,
                        AuthorityState.REVOKED);
            }
        } catch (VaultException error) {
            throw new RepositoryException(error.error);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * Creates or overwrites one profile record. The payload is canonicalized before the lock, so a
     * JSON error there is INVALID_PAYLOAD rather than CRYPTO_FAILURE.
     */
    Descriptor saveProfile(String payload, String profileId, boolean active)
            throws RepositoryException {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new RepositoryException(Error.INVALID_PROFILE_ID);
        }
        byte[] plaintext;
        try {
            plaintext = ProfileVaultPolicy.canonicalProfile(payload, profileId, active)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException error) {
            throw new RepositoryException(Error.INVALID_PAYLOAD);
        }
        try {
            synchronized (LOCK) {
                // Preferences, key and index are all fetched inside the lock, so the checks below
                // and the commit see one consistent state.
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                IndexSnapshot snapshot = readAndVerifyIndex(preferences, key);
                String storageKey = ProfileVaultPolicy.storageKeyFor(profileId);
                int existingIndex = findEntry(snapshot.entries, profileId);
                boolean preferenceExists = preferences.contains(storageKey);
                // The index entry and the stored record must both exist or both be missing; a
                // mismatch means the file and the index disagree, and nothing is written.
                if ((existingIndex >= 0) != preferenceExists) {
                    throw new VaultException(Error.STORAGE_CORRUPT);
                }
                IndexEntry entry;
                if (existingIndex < 0) {
                    // New ids are refused at 16 entries, the same bound isCanonicalIndex and both
                    // decoders enforce, so the written index stays readable.
                    if (snapshot.entries.size() >= 16) {
                        throw new VaultException(Error.PROFILE_LIMIT_REACHED);
                    }
                    // A new profile may start active only while no other profile is active;
                    // otherwise the change has to go through switchActiveProfile.
                    if (active && activeCount(snapshot.entries) != 0) {
                        throw new VaultException(Error.ACTIVE_TRANSITION_REQUIRED);
                    }
                    // New entries start at revision 1 and the list is re-sorted so findEntry's
                    // binary search keeps working; adding "b" to ["a","c"] gives ["a","b","c"].
                    entry = new IndexEntry(profileId, active, 1L);
                    snapshot.entries.add(entry);
                    sortEntries(snapshot.entries);
                } else {
                    entry = snapshot.entries.get(existingIndex);
                    // An existing profile keeps its active flag on save; changing it here would
                    // bypass applyActiveSwitch, which is what keeps the single-active rule.
                    if (entry.active != active) {
                        throw new VaultException(Error.ACTIVE_TRANSITION_REQUIRED);
                    }
                    // Each overwrite advances the revision through
                    // ProfileVaultPolicy.nextProfileRevision; if that throws
                    // IllegalStateException, the save fails with REVISION_EXHAUSTED before
                    // anything is written.
                    entry.profileRevision = nextRevision(entry.profileRevision);
                }
                String envelope = encryptEnvelope(key, profileId, plaintext);
                String index = encryptIndexV2(key, snapshot.entries);
                // Record and index go into one editor and one commit, so both change on disk or
                // neither does; a false result from commit maps to STORAGE_FAILURE.
                if (!preferences.edit()
                        .putString(storageKey, envelope)
                        .putString(INDEX_KEY, index)
                        .commit()) {
                    throw new VaultException(Error.STORAGE_FAILURE);
                }
                return entry.descriptor();
            }
        } catch (VaultException error) {
            throw new RepositoryException(error.error);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        } finally {
            // Zeroes the canonical plaintext on every path, failures included.
            wipe(plaintext);
        }
    }

    /**
     * Makes profileId the only active profile; when it is already active, it returns the current
     * descriptor without writing anything.
     */
    Descriptor switchActiveProfile(String profileId) throws RepositoryException {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new RepositoryException(Error.INVALID_PROFILE_ID);
        }
        List<PendingRecord> pending = new ArrayList<>();
        List<byte[]> secrets = new ArrayList<>();
        try {
            synchronized (LOCK) {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                IndexSnapshot snapshot = readAndVerifyIndex(preferences, key);
                int targetIndex = findEntry(snapshot.entries, profileId);
                if (targetIndex < 0) {
                    throw new VaultException(Error.PROFILE_NOT_FOUND);
                }
                IndexEntry target = snapshot.entries.get(targetIndex);
                if (target.active) return target.descriptor();

                // Only the currently active record, if any, and the target are rewritten; entries
                // that are inactive in the index keep their stored records unchanged.
                for (IndexEntry entry : snapshot.entries) {
                    if (!entry.active && !entry.profileId.equals(profileId)) continue;
                    String envelope = requirePreference(
                            preferences,
                            ProfileVaultPolicy.storageKeyFor(entry.profileId));
                    // Each record is decrypted with its own id as the aadFor input, the same input
                    // encryptEnvelope used when storing it, and with the 65536-byte cap.
                    byte[] plaintext = decryptEnvelope(
                            key,
                            entry.profileId,
                            envelope,
                            65536);
                    secrets.add(plaintext);
                    try {
                        // The stored JSON is first checked against the flag the index holds now.
                        // Then its active field is set to the new value and it is canonicalized
                        // again with that value, so both the old and the new form pass
                        // ProfileVaultPolicy.
                        JSONObject profile = ProfileVaultPolicy.canonicalStoredProfile(
                                new String(plaintext, StandardCharsets.UTF_8),
                                entry.profileId,
                                entry.active);
                        boolean desiredActive = entry.profileId.equals(profileId);
                        profile.put("active", desiredActive);
                        byte[] canonicalPlaintext = ProfileVaultPolicy.canonicalProfile(
                                        profile.toString(),
                                        entry.profileId,
                                        desiredActive)
                                .toString()
                                .getBytes(StandardCharsets.UTF_8);
                        secrets.add(canonicalPlaintext);
                        pending.add(new PendingRecord(entry.profileId, canonicalPlaintext));
                    } catch (JSONException error) {
                        throw new VaultException(Error.STORAGE_CORRUPT);
                    }
                }
                if (pending.isEmpty()) throw new VaultException(Error.STORAGE_CORRUPT);

                // Flags and revisions change only after every affected record has been re-encoded,
                // so a corrupt record aborts the switch before the index list is modified.
                applyActiveSwitch(snapshot.entries, profileId);
                // All rewritten records and the new index share one commit. Switching from active
                // A to B rewrites A with active false, B with active true, and an index in which
                // both revisions have advanced.
                SharedPreferences.Editor editor = preferences.edit();
                for (PendingRecord record : pending) {
                    editor.putString(
                            ProfileVaultPolicy.storageKeyFor(record.profileId),
                            encryptEnvelope(key, record.profileId, record.plaintext));
                }
                editor.putString(INDEX_KEY, encryptIndexV2(key, snapshot.entries));
                if (!editor.commit()) throw new VaultException(Error.STORAGE_FAILURE);
                return snapshot.entries.get(
                        findEntry(snapshot.entries, profileId)).descriptor();
            }
        } catch (VaultException error) {
            throw new RepositoryException(error.error);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        } finally {
            // Wipes every decrypted and re-encoded plaintext, whether or not the switch committed.
            for (byte[] secret : secrets) wipe(secret);
        }
    }

    /**
     * Returns missing, not an error, for an unindexed id, but only after checking that no stray
     * record is stored under that id's key.
     */
    LoadedProfile loadProfile(String profileId) throws RepositoryException {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new RepositoryException(Error.INVALID_PROFILE_ID);
        }
        byte[] plaintext = null;
        try {
            synchronized (LOCK) {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                IndexSnapshot snapshot = readAndVerifyIndex(preferences, key);
                String storageKey = ProfileVaultPolicy.storageKeyFor(profileId);
                int index = findEntry(snapshot.entries, profileId);
                boolean preferenceExists = preferences.contains(storageKey);
                if ((index >= 0) != preferenceExists) throw new VaultException(Error.STORAGE_CORRUPT);
                if (index < 0) return LoadedProfile.missing(profileId);
                plaintext = decryptEnvelope(
                        key,
                        profileId,
                        requirePreference(preferences, storageKey),
                        65536);
                JSONObject profile;
                try {
                    // The index's flag for this id is passed in, so the stored profile must agree
                    // with the index about being active.
                    profile = ProfileVaultPolicy.canonicalStoredProfile(
                            new String(plaintext, StandardCharsets.UTF_8),
                            profileId,
                            snapshot.entries.get(index).active);
                } catch (JSONException error) {
                    throw new VaultException(Error.STORAGE_CORRUPT);
                }
                return LoadedProfile.found(snapshot.entries.get(index).descriptor(), profile);
            }
        } catch (VaultException error) {
            throw new RepositoryException(error.error);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * Removes one record and its index entry in one commit; an unknown id returns existed false
     * without writing.
     */
    DeleteResult deleteProfile(String profileId) throws RepositoryException {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new RepositoryException(Error.INVALID_PROFILE_ID);
        }
        byte[] plaintext = null;
        try {
            synchronized (LOCK) {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                IndexSnapshot snapshot = readAndVerifyIndex(preferences, key);
                String storageKey = ProfileVaultPolicy.storageKeyFor(profileId);
                int index = findEntry(snapshot.entries, profileId);
                boolean preferenceExists = preferences.contains(storageKey);
                if ((index >= 0) != preferenceExists) throw new VaultException(Error.STORAGE_CORRUPT);
                if (index < 0) return new DeleteResult(profileId, false);
                // The record is decrypted before removal, so a record that fails the tag check
                // blocks the delete with CRYPTO_FAILURE.
                plaintext = decryptEnvelope(
                        key,
                        profileId,
                        requirePreference(preferences, storageKey),
                        65536);
                // The parsed object is discarded; only the parse matters, and a JSONException from
                // it reaches the CRYPTO_FAILURE handler rather than STORAGE_CORRUPT.
                new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
                snapshot.entries.remove(index);
                String index2 = encryptIndexV2(key, snapshot.entries);
                // Removing the last profile still writes an index with an empty array, leaving the
                // index as the only key, which readAndVerifyIndex accepts.
                if (!preferences.edit().remove(storageKey).putString(INDEX_KEY, index2).commit()) {
                    throw new VaultException(Error.STORAGE_FAILURE);
                }
                return new DeleteResult(profileId, true);
            }
        } catch (VaultException error) {
            throw new RepositoryException(error.error);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * Descriptors come in index order, which is ascending profile id, inside an unmodifiable list.
     */
    List<Descriptor> listProfiles() throws RepositoryException {
        try {
            synchronized (LOCK) {
                IndexSnapshot snapshot = readCurrentIndex();
                List<Descriptor> descriptors = new ArrayList<>(snapshot.entries.size());
                for (IndexEntry entry : snapshot.entries) {
                    descriptors.add(entry.descriptor());
                }
                return Collections.unmodifiableList(descriptors);
            }
        } catch (VaultException error) {
            throw new RepositoryException(error.error);
        } catch (GeneralSecurityException | JSONException | RuntimeException exception) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * Public wrappers that expose only ids and a boolean while Descriptor and DeleteResult stay
     * package-private.
     */
    public boolean deleteProfileForNativeDeletion(String profileId) throws RepositoryException {
        return deleteProfile(profileId).existed;
    }

    public java.util.List<String> listProfileIdsForNativeDeletion() throws RepositoryException {
        List<Descriptor> descriptors = listProfiles();
        java.util.List<String> ids = new java.util.ArrayList<>(descriptors.size());
        for (Descriptor descriptor : descriptors) ids.add(descriptor.profileId);
        return Collections.unmodifiableList(ids);
    }

    /**
     * Used by the read-only methods, which do not fetch preferences or the key themselves.
     */
    private IndexSnapshot readCurrentIndex()
            throws GeneralSecurityException, JSONException, VaultException {
        requireSupportedApi();
        SharedPreferences preferences = preferences();
        SecretKey key = getOrCreateKey(preferences);
        return readAndVerifyIndex(preferences, key);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reuses the keystore key when the alias exists. Otherwise it creates one only if the
     * preferences file is completely empty, because records written under an earlier key could not
     * be decrypted with a new one, so that case is CRYPTO_FAILURE.
     */
    private static SecretKey getOrCreateKey(SharedPreferences preferences)
            throws GeneralSecurityException, VaultException {
        requireSupportedApi();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            // AndroidKeyStore is loaded with a null parameter; an IOException is rewrapped so it
            // reaches the CRYPTO_FAILURE mapping.
            keyStore.load(null);
        } catch (IOException error) {
            throw new GeneralSecurityException(error);
        }
        if (keyStore.containsAlias(KEY_ALIAS)) {
            Key key = keyStore.getKey(KEY_ALIAS, null);
            if (!(key instanceof SecretKey)) {
                throw new VaultException(Error.CRYPTO_FAILURE);
            }
            return (SecretKey) key;
        }
        Map<String, ?> all = preferences.getAll();
        if (!all.isEmpty()) {
            throw new VaultException(Error.CRYPTO_FAILURE);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        // AES-256 key limited to GCM without padding. Randomized encryption makes the keystore
        // pick each IV, which is why encryptEnvelope inits without parameters and reads the IV
        // back afterwards.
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
     * Decrypts and validates the index. With no index stored, an empty file yields a fresh empty
     * version 2 index, while any other stored key makes the file STORAGE_CORRUPT.
     */
    private static IndexSnapshot readAndVerifyIndex(SharedPreferences preferences, SecretKey key)
            throws GeneralSecurityException, JSONException, VaultException {
        String envelope = preferences.getString(INDEX_KEY, null);
        if (envelope == null) {
            if (!preferences.getAll().isEmpty()) throw new VaultException(Error.STORAGE_CORRUPT);
            return new IndexSnapshot(2, new ArrayList<>());
        }
        // A fixed label goes in place of a profile id, so the index envelope gets its own aadFor
        // input and the smaller 4096-byte cap.
        byte[] plaintext = decryptEnvelope(
                key,
                "@encrypted-profile-index",
                envelope,
                INDEX_MAX_PLAINTEXT_BYTES);
        final IndexSnapshot snapshot;
        try {
            // The top-level JSON value picks the format: an array is the legacy version 1 index,
            // an object is the version 2 index, anything else is corrupt.
            Object decoded = new JSONTokener(new String(plaintext, StandardCharsets.UTF_8))
                    .nextValue();
            if (decoded instanceof JSONArray) {
                snapshot = decodeLegacyIndex((JSONArray) decoded);
            } else if (decoded instanceof JSONObject) {
                snapshot = decodeCurrentIndex((JSONObject) decoded);
            } else {
                throw new VaultException(Error.STORAGE_CORRUPT);
            }
        } finally {
            wipe(plaintext);
        }
        // Both formats get the same structural check after decoding, followed by an exact match
        // between index entries and preference keys.
        if (!isCanonicalIndex(snapshot.entries)) throw new VaultException(Error.STORAGE_CORRUPT);
        verifyPreferenceKeySet(preferences, snapshot.entries);
        return snapshot;
    }

    /**
     * Legacy entries must hold exactly profile_id and active; each gets revision 1 because no
     * revision was stored in that form.
     */
    private static IndexSnapshot decodeLegacyIndex(JSONArray array)
            throws JSONException, VaultException {
        List<IndexEntry> entries = new ArrayList<>();
        if (array.length() > 16) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = requireObject(array.get(i));
            if (item.length() != 2
                    || !item.has("profile_id")
                    || !item.has("active")) {
                throw new VaultException(Error.STORAGE_CORRUPT);
            }
            String profileId = requireString(item.get("profile_id"));
            boolean active = requireBoolean(item.get("active"));
            entries.add(new IndexEntry(profileId, active, 1L));
        }
        return new IndexSnapshot(1, entries);
    }

    /**
     * Requires exactly version and profiles at the top and exactly three keys per entry; version
     * must be the integer 2, so a quoted "2" is rejected.
     */
    private static IndexSnapshot decodeCurrentIndex(JSONObject root)
            throws JSONException, VaultException {
        if (root.length() != 2
                || !root.has("version")
                || !root.has("profiles")) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        Object version = root.get("version");
        if (!(version instanceof Integer) || (Integer) version != 2) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        Object profiles = root.get("profiles");
        if (!(profiles instanceof JSONArray)) throw new VaultException(Error.STORAGE_CORRUPT);
        JSONArray array = (JSONArray) profiles;
        if (array.length() > 16) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        List<IndexEntry> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = requireObject(array.get(i));
            if (item.length() != 3
                    || !item.has("profile_id")
                    || !item.has("active")
                    || !item.has("profile_revision")) {
                throw new VaultException(Error.STORAGE_CORRUPT);
            }
            String profileId = requireString(item.get("profile_id"));
            boolean active = requireBoolean(item.get("active"));
            long revision = requireRevision(item.get("profile_revision"));
            entries.add(new IndexEntry(profileId, active, revision));
        }
        return new IndexSnapshot(2, entries);
    }

    /**
     * Serializes entries into the version 2 object form, refusing any list that isCanonicalIndex
     * would reject on the next read, and encrypts it under the same label readAndVerifyIndex
     * decrypts with.
     */
    private static String encryptIndexV2(SecretKey key, List<IndexEntry> entries)
            throws JSONException, GeneralSecurityException, VaultException {
        if (!isCanonicalIndex(entries)) throw new VaultException(Error.STORAGE_CORRUPT);
        JSONArray array = new JSONArray();
        for (IndexEntry entry : entries) {
            JSONObject item = new JSONObject();
            item.put("profile_id", entry.profileId);
            item.put("active", entry.active);
            item.put("profile_revision", entry.profileRevision);
            array.put(item);
        }
        JSONObject root = new JSONObject();
        root.put("version", 2);
        root.put("profiles", array);
        byte[] plaintext = root.toString().getBytes(StandardCharsets.UTF_8);
        // Above 4096 bytes the plaintext is wiped and the write refused, matching the cap
        // readAndVerifyIndex passes when decrypting.
        if (plaintext.length > INDEX_MAX_PLAINTEXT_BYTES) {
            wipe(plaintext);
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        try {
            return encryptEnvelope(key, "@encrypted-profile-index", plaintext);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * The file must contain exactly the index key plus one storage key per entry, all with string
     * values; an index listing "a" and "b" therefore requires exactly three keys, and any extra,
     * missing or non-string key is STORAGE_CORRUPT.
     */
    private static void verifyPreferenceKeySet(
            SharedPreferences preferences,
            List<IndexEntry> entries) throws VaultException {
        Set<String> expected = new HashSet<>();
        expected.add(INDEX_KEY);
        for (IndexEntry entry : entries) {
            expected.add(ProfileVaultPolicy.storageKeyFor(entry.profileId));
        }
        Map<String, ?> all = preferences.getAll();
        if (!all.keySet().equals(expected)) throw new VaultException(Error.STORAGE_CORRUPT);
        for (Object value : all.values()) {
            if (!(value instanceof String)) throw new VaultException(Error.STORAGE_CORRUPT);
        }
    }

    private static JSONObject requireObject(Object value) throws VaultException {
        if (!(value instanceof JSONObject)) throw new VaultException(Error.STORAGE_CORRUPT);
        return (JSONObject) value;
    }

    private static String requireString(Object value) throws VaultException {
        if (!(value instanceof String)) throw new VaultException(Error.STORAGE_CORRUPT);
        return (String) value;
    }

    private static boolean requireBoolean(Object value) throws VaultException {
        if (!(value instanceof Boolean)) throw new VaultException(Error.STORAGE_CORRUPT);
        return (Boolean) value;
    }

    /**
     * org.json yields Integer or Long for integral literals, so both are accepted and any other
     * type is rejected before ProfileVaultPolicy checks the range.
     */
    private static long requireRevision(Object value) throws VaultException {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        long revision = ((Number) value).longValue();
        if (!ProfileVaultPolicy.isValidProfileRevision(revision)) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        return revision;
    }

    /**
     * Binary search relying on the strictly ascending order isCanonicalIndex enforces. It returns
     * the position when found and -(insertion point + 1) otherwise: searching for "b" in ["a","c"]
     * ends with low 1 and returns -2. Callers only test the sign.
     */
    private static int findEntry(List<IndexEntry> entries, String profileId) {
        int low = 0;
        int high = entries.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflowed.
            int middle = (low + high) >>> 1;
            int comparison = entries.get(middle).profileId.compareTo(profileId);
            if (comparison < 0) {
                low = middle + 1;
            } else if (comparison > 0) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -(low + 1);
    }

    /**
     * Natural String order, the same comparison that findEntry and isCanonicalIndex rely on.
     */
    private static void sortEntries(List<IndexEntry> entries) {
        Collections.sort(
                entries,
                (left, right) -> left.profileId.compareTo(right.profileId));
    }

    /**
     * Turns the policy's IllegalStateException into REVISION_EXHAUSTED; other runtime failures
     * pass through and become CRYPTO_FAILURE in the caller.
     */
    private static long nextRevision(long currentRevision) throws VaultException {
        try {
            return ProfileVaultPolicy.nextProfileRevision(currentRevision);
        } catch (IllegalStateException exception) {
            throw new VaultException(Error.REVISION_EXHAUSTED);
        }
    }

    /**
     * Sets active on the target and clears it everywhere else, advancing the revision only where
     * the flag actually changes: with A active and B inactive, switching to B advances both, while
     * an inactive C keeps its revision. A null list or a missing target gives PROFILE_NOT_FOUND.
     */
    static void applyActiveSwitch(List<IndexEntry> entries, String targetProfileId)
            throws VaultException {
        if (entries == null || findEntry(entries, targetProfileId) < 0) {
            throw new VaultException(Error.PROFILE_NOT_FOUND);
        }
        for (IndexEntry entry : entries) {
            boolean desiredActive = entry.profileId.equals(targetProfileId);
            if (entry.active == desiredActive) continue;
            entry.profileRevision = nextRevision(entry.profileRevision);
            entry.active = desiredActive;
        }
    }

    /**
     * A valid index is non-null with at most 16 entries, each with a valid id and revision. Ids
     * must be strictly ascending, which also rejects duplicates, and at most one entry may be
     * active.
     */
    private static boolean isCanonicalIndex(List<IndexEntry> entries) {
        if (entries == null || entries.size() > 16) {
            return false;
        }
        String previous = null;
        int activeCount = 0;
        for (IndexEntry entry : entries) {
            if (entry == null
                    || !ProfileVaultPolicy.isValidProfileId(entry.profileId)
                    || !ProfileVaultPolicy.isValidProfileRevision(entry.profileRevision)) {
                return false;
            }
            if (previous != null && previous.compareTo(entry.profileId) >= 0) {
                return false;
            }
            // The counter moves only for active entries, so the second active entry ends the
            // check.
            if (entry.active && ++activeCount > 1) return false;
            previous = entry.profileId;
        }
        return true;
    }

    private static int activeCount(List<IndexEntry> entries) {
        int activeCount = 0;
        for (IndexEntry entry : entries) {
            if (entry.active) activeCount++;
        }
        return activeCount;
    }

    /**
     * Builds a JSON envelope holding version 1 and the Base64 IV and ciphertext. The cipher picks
     * a fresh IV, and aadFor(profileId) is authenticated with the plaintext, so decryption needs
     * the same id input.
     */
    private static String encryptEnvelope(SecretKey key, String profileId, byte[] plaintext)
            throws GeneralSecurityException, JSONException {
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_GCM + "/"
                + KeyProperties.ENCRYPTION_PADDING_NONE);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(ProfileVaultPolicy.aadFor(profileId));
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] iv = cipher.getIV();
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("v", 1);
            envelope.put("iv",
                    Base64.encodeToString(iv, Base64.NO_WRAP));
            envelope.put("ct",
                    Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            return envelope.toString();
        } finally {
            // The temporary arrays are wiped once their Base64 text is inside the envelope.
            wipe(ciphertext);
            wipe(iv);
        }
    }

    /**
     * Reverses encryptEnvelope. It requires exactly three keys and canonical Base64 fields, and
     * checks sizes through ProfileVaultPolicy against maxPlaintextBytes before decrypting. A wrong
     * key, a wrong id input or altered data fails the 128-bit GCM tag check with a
     * GeneralSecurityException.
     */
    private static byte[] decryptEnvelope(
            SecretKey key,
            String profileId,
            String serialized,
            int maxPlaintextBytes)
            throws GeneralSecurityException, JSONException, VaultException {
        JSONObject envelope = new JSONObject(serialized);
        if (envelope.length() != 3
                || !envelope.has("v")
                || !envelope.has("iv")
                || !envelope.has("ct")) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        int version = envelope.getInt("v");
        byte[] iv = decodeCanonicalBase64(envelope.getString("iv"));
        byte[] ciphertext = decodeCanonicalBase64(
                envelope.getString("ct"));
        if (!ProfileVaultPolicy.isEnvelopeSizeValid(
                version,
                iv.length,
                ciphertext.length,
                maxPlaintextBytes)) {
            wipe(iv);
            wipe(ciphertext);
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(ProfileVaultPolicy.aadFor(profileId));
            return cipher.doFinal(ciphertext);
        } finally {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Accepts only standard-alphabet Base64 with no line breaks and at most two padding
     * characters. Re-encoding the decoded bytes must give back the identical text, so each byte
     * sequence has exactly one accepted spelling.
     */
    private static byte[] decodeCanonicalBase64(String value) throws VaultException {
        if (value == null || value.isEmpty() || !value.matches("[A-Za-z0-9+/]+={0,2}")) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
        try {
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            if (!Base64.encodeToString(decoded, Base64.NO_WRAP).equals(value)) {
                wipe(decoded);
                throw new VaultException(Error.STORAGE_CORRUPT);
            }
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw new VaultException(Error.STORAGE_CORRUPT);
        }
    }

    /**
     * A missing value becomes STORAGE_CORRUPT instead of a null handed to the JSON parser.
     */
    private static String requirePreference(SharedPreferences preferences, String key)
            throws VaultException {
        String value = preferences.getString(key, null);
        if (value == null) throw new VaultException(Error.STORAGE_CORRUPT);
        return value;
    }

    /**
     * Zeroes the array in place; null is ignored, so finally blocks can call it even when the
     * array was never assigned.
     */
    private static void wipe(byte[] bytes) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }

    private static void requireSupportedApi() throws VaultException {
    }

}
