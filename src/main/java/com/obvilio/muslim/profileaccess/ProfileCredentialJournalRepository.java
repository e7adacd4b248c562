/*
 * Keeps an encrypted, per-profile journal of one pending credential record in a private key-value
 * store, sealed with AES-GCM under a per-profile Android Keystore key. stage validates the
 * canonical record, encrypts it into a six-field JSON envelope and writes it, then reads it back
 * and decrypts it before returning. load and the clear methods decode and fully re-verify the
 * stored envelope before using or removing it. Each public operation checks the durability fences,
 * then rechecks them inside one static lock. Write or removal failures mark those fences uncertain
 * so later calls fail until the fences are cleared.
 */
package com.obvilio.muslim.profileaccess;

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
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Encrypted journal of pending credential records, one entry per profile. */
final class ProfileCredentialJournalRepository {
    /**
     * Private SharedPreferences file opened by the Context constructor; this instance stores every
     * profile's journal entry in it, each under the key from storageKeyFor.
     */
    static final String PREFS_NAME = "waqtuna_profile_credential_journal_v1";
    /**
     * Written as field "v" by encrypt; decodeEnvelope accepts no other value, so raising it makes
     * existing envelopes read as STORAGE_CORRUPT.
     */
    private static final int OUTER_VERSION = 1;
    /**
     * encrypt refuses a cipher-generated IV of any other length, and decodeEnvelope refuses stored
     * IVs of any other length.
     */
    private static final int GCM_IV_BYTES = 12;
    /**
     * Tag length used when decrypting; the 16-byte lower bound on ciphertext length in
     * decodeEnvelope is this tag size, so an empty plaintext still yields a 16-byte ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Static, so every repository instance in the process shares it even when the instances wrap
     * different Storage objects; every read-check-write sequence below runs under it.
     */
    private static final Object LOCK = new Object();

    /**
     * Where envelopes live; all reads, writes and removals go through this interface, so the fence
     * marking depends on its requiresProcessDurabilityFence answer.
     */
    private final Storage storage;

    /**
     * Opens the fixed preferences file through the application context in MODE_PRIVATE, so only
     * the storage wrapper is kept; a null context is rejected at once.
     */
    ProfileCredentialJournalRepository(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.storage = new SharedPreferencesStorage(preferences);
    }

    /**
     * Lets callers supply any Storage; an implementation that keeps the default
     * requiresProcessDurabilityFence leaves the process fence untouched on failures.
     */
    ProfileCredentialJournalRepository(Storage storage) {
        if (storage == null) throw new IllegalArgumentException("storage");
        this.storage = storage;
    }

    /**
     * Writes the journal entry for profileId, or returns the one already there if it holds exactly
     * the same operation, epoch, digest and JSON. On a fresh write it creates the journal key if
     * needed, encrypts, commits, and then decrypts the stored value again, so the caller only gets
     * an entry that survived a full round trip.
     */
    JournalEntry stage(KeyStore keyStore,
                       ProfileCredentialRepository.PendingOperation operation,
                       String profileId,
                       long credentialEpoch,
                       String canonicalJson)
        throws ProfileCredentialRepository.RepositoryException {
        // Validation runs before any lock or storage access; a null operation, bad epoch, bad id
        // or non-canonical JSON ends here with INVALID_RECORD.
        CanonicalInput input = canonicalInput(operation, profileId, credentialEpoch, canonicalJson);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        // The UTF-8 copy of the record is zero-filled in the finally block on every path,
        // including early returns.
        byte[] plaintext = input.canonicalJson.getBytes(StandardCharsets.UTF_8);
        try {
            synchronized (LOCK) {
                ProfileCredentialDurabilityFence.requireClear(profileId);
                requireStore(keyStore);
                String storageKey = ProfileCredentialJournalPolicy.storageKeyFor(profileId);
                // Throws STORAGE_CORRUPT if the key is present but holds no string, so a damaged
                // slot is never overwritten here.
                String existingJson = readExactStorageString(storage, profileId);
                if (existingJson != null) {
                    JournalEntry existing = loadRequiredLocked(
                        keyStore,
                        profileId,
                        existingJson
                    );
                    // A matching entry makes repeated stage calls idempotent. Any difference, for
                    // example the same epoch with different JSON, throws instead of replacing the
                    // pending record.
                    if (!existing.matches(
                        operation,
                        credentialEpoch,
                        input.digest,
                        input.canonicalJson
                    )) {
                        throw failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
                    }
                    return existing;
                }
                // Creates the AES key the first time this profile stages anything; later calls
                // reuse the existing alias after requireSecretKey checks it.
                SecretKey key = requireOrCreateJournalKey(keyStore, profileId);
                String json = encrypt(
                    key,
                    operation,
                    profileId,
                    credentialEpoch,
                    input.digest,
                    plaintext
                );
                // commit may have landed on disk even when it throws or returns false, so both
                // failure branches mark the fence before reporting STORAGE_FAILURE.
                boolean committed;
                try {
                    committed = storage.putString(storageKey, json);
                } catch (RuntimeException e) {
                    markUncertainIfRequired(storage, profileId);
                    throw storageFailure(e);
                }
                if (!committed) {
                    markUncertainIfRequired(storage, profileId);
                    throw failure(ProfileCredentialRepository.Error.STORAGE_FAILURE);
                }
                // Reads the value just written and decrypts it with the same key, proving that the
                // stored bytes, not the in-memory copy, decode to this record.
                JournalEntry committedEntry = loadRequiredLocked(
                    keyStore,
                    profileId,
                    readExactStorageString(storage, profileId)
                );
                if (!committedEntry.matches(
                    operation,
                    credentialEpoch,
                    input.digest,
                    input.canonicalJson
                )) {
                    // A readback that decrypts but differs from the input means the store holds
                    // something other than what was written.
                    throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
                }
                return committedEntry;
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw cryptoFailure(e);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * Same flow as the other stage, but bound to a transaction lease. The store must be of type
     * AndroidKeyStore, the lease fence is checked with the process fence, and any failure after
     * the key or write might exist marks both fences.
     */
    JournalEntry stage(ProfileAccessTransactionAuthority.Lease transaction,
                       KeyStore keyStore,
                       ProfileCredentialRepository.PendingOperation operation,
                       String profileId,
                       long credentialEpoch,
                       String canonicalJson)
        throws ProfileCredentialRepository.RepositoryException {
        CanonicalInput input = canonicalInput(operation, profileId, credentialEpoch, canonicalJson);
        // Lease fence, store type and process fence are checked before the lock and again inside
        // it, for the same reason as the double check in the other stage.
        requireTransactionClear(transaction, profileId);
        requireAndroidKeyStore(keyStore);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        byte[] plaintext = input.canonicalJson.getBytes(StandardCharsets.UTF_8);
        try {
            synchronized (LOCK) {
                requireTransactionClear(transaction, profileId);
                ProfileCredentialDurabilityFence.requireClear(profileId);
                requireAndroidKeyStore(keyStore);
                String storageKey = ProfileCredentialJournalPolicy.storageKeyFor(profileId);
                String existingJson = readExactStorageString(storage, profileId);
                if (existingJson != null) {
                    JournalEntry existing = loadRequiredLocked(
                        keyStore,
                        profileId,
                        existingJson
                    );
                    if (!existing.matches(
                        operation,
                        credentialEpoch,
                        input.digest,
                        input.canonicalJson
                    )) {
                        throw failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
                    }
                    return existing;
                }
                // The coordinated variant marks the fences if creating a previously absent key
                // fails, since a half-created alias may remain.
                SecretKey key = requireOrCreateJournalKeyCoordinated(
                    storage,
                    transaction,
                    keyStore,
                    profileId
                );
                String json = encrypt(
                    key,
                    operation,
                    profileId,
                    credentialEpoch,
                    input.digest,
                    plaintext
                );
                boolean committed;
                try {
                    committed = storage.putString(storageKey, json);
                } catch (RuntimeException e) {
                    // markCoordinatedUncertain marks the process fence (when storage asks for it)
                    // and the lease's fence together.
                    markCoordinatedUncertain(storage, transaction, profileId);
                    throw storageFailure(e);
                }
                if (!committed) {
                    markCoordinatedUncertain(storage, transaction, profileId);
                    throw failure(ProfileCredentialRepository.Error.STORAGE_FAILURE);
                }
                // The write is already committed here, so any failure while reading it back,
                // including a mismatch, marks both fences before the exception is rethrown to the
                // outer handlers.
                try {
                    JournalEntry committedEntry = loadRequiredLocked(
                        keyStore,
                        profileId,
                        readExactStorageString(storage, profileId)
                    );
                    if (committedEntry.matches(
                        operation,
                        credentialEpoch,
                        input.digest,
                        input.canonicalJson)) {
                        return committedEntry;
                    }
                    throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
                } catch (ProfileCredentialRepository.RepositoryException
                         | GeneralSecurityException
                         | JSONException
                         | RuntimeException e) {
                    markCoordinatedUncertain(storage, transaction, profileId);
                    throw e;
                }
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw cryptoFailure(e);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * Returns JournalEntry.missing when nothing is stored, otherwise the fully verified entry; it
     * opens the AndroidKeyStore itself rather than taking one from the caller.
     */
    JournalEntry load(String profileId)
        throws ProfileCredentialRepository.RepositoryException {
        requireProfileId(profileId);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        try {
            synchronized (LOCK) {
                ProfileCredentialDurabilityFence.requireClear(profileId);
                String json = readExactStorageString(storage, profileId);
                // Absence is not an error: the returned entry has found false, epoch 0 and null
                // operation, digest and JSON.
                if (json == null) return JournalEntry.missing(profileId);
                // A fresh keystore instance is loaded on each call, under the lock; a load
                // IOException becomes a GeneralSecurityException and so CRYPTO_FAILURE.
                return loadRequiredLocked(loadKeyStore(), profileId, json);
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw cryptoFailure(e);
        }
    }

    /**
     * Lease-bound read. It uses the caller's keystore after checking its type, and checks the
     * lease fence with the process fence, before and inside the lock.
     */
    JournalEntry load(ProfileAccessTransactionAuthority.Lease transaction,
                      KeyStore keyStore,
                      String profileId)
        throws ProfileCredentialRepository.RepositoryException {
        requireProfileId(profileId);
        requireTransactionClear(transaction, profileId);
        requireAndroidKeyStore(keyStore);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        try {
            synchronized (LOCK) {
                requireTransactionClear(transaction, profileId);
                ProfileCredentialDurabilityFence.requireClear(profileId);
                requireAndroidKeyStore(keyStore);
                String json = readExactStorageString(storage, profileId);
                if (json == null) return JournalEntry.missing(profileId);
                return loadRequiredLocked(keyStore, profileId, json);
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw cryptoFailure(e);
        }
    }

    /**
     * Removes the profile's entry only if it decrypts to exactly the given operation, epoch and
     * JSON. A missing entry is a silent success, so repeated clears are harmless.
     */
    void clearExact(ProfileCredentialRepository.PendingOperation operation,
                    String profileId,
                    long credentialEpoch,
                    String canonicalJson)
        throws ProfileCredentialRepository.RepositoryException {
        CanonicalInput input = canonicalInput(operation, profileId, credentialEpoch, canonicalJson);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        try {
            synchronized (LOCK) {
                ProfileCredentialDurabilityFence.requireClear(profileId);
                String storageKey = ProfileCredentialJournalPolicy.storageKeyFor(profileId);
                String json = readExactStorageString(storage, profileId);
                // Nothing stored means there is nothing to clear; no fence is marked.
                if (json == null) return;
                JournalEntry entry = loadRequiredLocked(loadKeyStore(), profileId, json);
                // A different pending record under this profile is reported as corruption and left
                // in place.
                if (!entry.matches(operation, credentialEpoch, input.digest, input.canonicalJson)) {
                    throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
                }
                boolean removed;
                try {
                    removed = storage.remove(storageKey);
                } catch (RuntimeException e) {
                    markUncertainIfRequired(storage, profileId);
                    throw storageFailure(e);
                }
                // Both a false result and a key that remains afterwards count as failure; either
                // way the removal may be partial, so the fence is marked.
                if (!removed || storage.contains(storageKey)) {
                    markUncertainIfRequired(storage, profileId);
                    throw failure(ProfileCredentialRepository.Error.STORAGE_FAILURE);
                }
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw cryptoFailure(e);
        }
    }

    /**
     * Lease-bound exact clear; removal, verification and fence marking are delegated to
     * removeAndVerifyAbsentCoordinated.
     */
    void clearExact(ProfileAccessTransactionAuthority.Lease transaction,
                    KeyStore keyStore,
                    ProfileCredentialRepository.PendingOperation operation,
                    String profileId,
                    long credentialEpoch,
                    String canonicalJson)
        throws ProfileCredentialRepository.RepositoryException {
        CanonicalInput input = canonicalInput(operation, profileId, credentialEpoch, canonicalJson);
        requireTransactionClear(transaction, profileId);
        requireAndroidKeyStore(keyStore);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        try {
            synchronized (LOCK) {
                requireTransactionClear(transaction, profileId);
                ProfileCredentialDurabilityFence.requireClear(profileId);
                requireAndroidKeyStore(keyStore);
                String storageKey = ProfileCredentialJournalPolicy.storageKeyFor(profileId);
                String json = readExactStorageString(storage, profileId);
                if (json == null) return;
                JournalEntry entry = loadRequiredLocked(keyStore, profileId, json);
                if (!entry.matches(operation, credentialEpoch, input.digest, input.canonicalJson)) {
                    throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
                }
                // Marks both fences on a failed or unverified removal.
                removeAndVerifyAbsentCoordinated(storageKey, transaction, profileId);
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw cryptoFailure(e);
        }
    }

    /**
     * Removes the stored envelope without decrypting it, which works even when the journal key is
     * gone. The precondition is that the profile's tombstone key exists in the keystore as a
     * non-exportable secret key.
     */
    void clearOpaqueAfterConfirmedTombstone(KeyStore keyStore, String profileId)
        throws ProfileCredentialRepository.RepositoryException {
        requireProfileId(profileId);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        try {
            synchronized (LOCK) {
                ProfileCredentialDurabilityFence.requireClear(profileId);
                requireStore(keyStore);
                // Throws KEY_UNAVAILABLE if the tombstone alias is missing or not a keystore-held
                // secret key, so nothing is deleted without it.
                requireSecretKey(
                    keyStore,
                    ProfileCredentialRepository.tombstoneAliasFor(profileId)
                );
                String storageKey = ProfileCredentialJournalPolicy.storageKeyFor(profileId);
                // An absent entry returns without writing, so the call can be repeated.
                if (!storage.contains(storageKey)) return;
                boolean removed;
                try {
                    removed = storage.remove(storageKey);
                } catch (RuntimeException e) {
                    markUncertainIfRequired(storage, profileId);
                    throw storageFailure(e);
                }
                if (!removed || storage.contains(storageKey)) {
                    markUncertainIfRequired(storage, profileId);
                    throw failure(ProfileCredentialRepository.Error.STORAGE_FAILURE);
                }
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw cryptoFailure(e);
        }
    }

    /**
     * Lease-bound opaque clear that requires a tombstone receipt matching this lease, store and
     * profile, checked before the lock, after the presence check inside it, and again after
     * removal.
     */
    void clearOpaqueAfterConfirmedTombstone(ProfileAccessTransactionAuthority.Lease transaction,
                                            KeyStore keyStore,
                                            String profileId,
                                            ProfileAccessCredentialTombstoneAuthority.Receipt receipt)
        throws ProfileCredentialRepository.RepositoryException {
        requireProfileId(profileId);
        requireTransactionClear(transaction, profileId);
        requireAndroidKeyStore(keyStore);
        ProfileCredentialDurabilityFence.requireClear(profileId);
        // Failing this first check leaves storage untouched and marks no fence.
        requireExactCredentialTombstone(transaction, keyStore, profileId, receipt);
        try {
            synchronized (LOCK) {
                requireTransactionClear(transaction, profileId);
                ProfileCredentialDurabilityFence.requireClear(profileId);
                requireAndroidKeyStore(keyStore);
                String storageKey = ProfileCredentialJournalPolicy.storageKeyFor(profileId);
                boolean present = storage.contains(storageKey);
                // Rechecked after reading presence so the decision to delete rests on a tombstone
                // confirmed under the lock.
                requireExactCredentialTombstone(transaction, keyStore, profileId, receipt);
                if (!present) return;
                try {
                    removeAndVerifyAbsentCoordinated(storageKey, transaction, profileId);
                    // A tombstone that no longer checks out after deletion, or any removal
                    // failure, marks both fences before rethrowing.
                    requireExactCredentialTombstone(transaction, keyStore, profileId, receipt);
                } catch (ProfileCredentialRepository.RepositoryException
                         | RuntimeException e) {
                    markCoordinatedUncertain(storage, transaction, profileId);
                    throw e;
                }
            }
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (RuntimeException e) {
            throw cryptoFailure(e);
        }
    }

    /**
     * Clears the journal once the record with this epoch is committed elsewhere. Example with a
     * stored epoch of 5: passing 4 returns false and keeps the entry; passing 5 with identical
     * JSON clears it and returns true; passing 6, or 5 with different JSON, throws
     * STORAGE_CORRUPT.
     */
    boolean finalizeCommitted(String profileId,
                              long credentialEpoch,
                              String canonicalJson)
        throws ProfileCredentialRepository.RepositoryException {
        requireProfileId(profileId);
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(credentialEpoch) || canonicalJson == null) {
            throw failure(ProfileCredentialRepository.Error.INVALID_RECORD);
        }
        // load and clearExact each take the lock separately, so the entry is read and verified
        // twice.
        JournalEntry entry = load(profileId);
        if (!entry.found) return false;
        // A newer pending record than the committed one is left for a later finalize.
        if (entry.credentialEpoch > credentialEpoch) return false;
        if (entry.credentialEpoch < credentialEpoch || !entry.canonicalJson.equals(canonicalJson)) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        // Passes the stored operation, so clearExact's exact-match check succeeds when nothing
        // changed between the two calls.
        clearExact(entry.operation, profileId, credentialEpoch, canonicalJson);
        return true;
    }

    /**
     * Succeeds if the journal is empty or holds exactly this epoch and JSON, in which case it
     * clears the entry. Any other pending record throws KEY_UNAVAILABLE and stays stored.
     */
    void requireNoUncommitted(String profileId,
                              long credentialEpoch,
                              String canonicalJson)
        throws ProfileCredentialRepository.RepositoryException {
        JournalEntry entry = load(profileId);
        if (!entry.found) return;
        if (entry.credentialEpoch != credentialEpoch
            || !entry.canonicalJson.equals(canonicalJson)) {
            throw failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
        }
        clearExact(entry.operation, profileId, credentialEpoch, canonicalJson);
    }

    /**
     * Decodes the envelope, decrypts it with the profile's journal key, and accepts the result
     * only if every derived value agrees with the clear header. Callers must hold LOCK; the
     * envelope and plaintext buffers are zeroed on every exit.
     */
    private static JournalEntry loadRequiredLocked(KeyStore keyStore,
                                                   String profileId,
                                                   String storedJson)
        throws GeneralSecurityException,
        JSONException,
        ProfileCredentialRepository.RepositoryException {
        requireStore(keyStore);
        EncryptedEnvelope envelope = decodeEnvelope(storedJson);
        byte[] plaintext = null;
        try {
            // Built from the clear header fields: for epoch 7 and digest d this is the profile
            // prefix, then "pending_", the operation token, "_7_" and d. It is compared with
            // pendingAliasFor's result on the decrypted record.
            String expectedPendingAlias = ProfileCredentialRepository.keyAliasPrefixFor(profileId)
                + "pending_"
                + envelope.operation.token
                + "_"
                + envelope.credentialEpoch
                + "_"
                + envelope.digest;
            SecretKey key = requireSecretKey(
                keyStore,
                ProfileCredentialJournalPolicy.keyAliasFor(profileId)
            );
            // Decryption uses the header's operation and epoch as AAD, so a header edited in
            // storage fails the GCM tag check before any field comparison.
            plaintext = decrypt(key, envelope.operation, profileId, envelope);
            String plainText = new String(plaintext, StandardCharsets.UTF_8);
            // Re-parsing under this profileId rejects a record that belongs to another profile or
            // is not a valid credential record.
            JSONObject parsed = ProfileCredentialPolicy.canonicalRecord(plainText, profileId);
            long recordEpoch = ProfileCredentialPolicy.credentialEpoch(parsed);
            String canonicalJson = parsed.toString();
            String digest = ProfileCredentialRepository.pendingDigest(
                envelope.operation,
                profileId,
                recordEpoch,
                canonicalJson
            );
            String pendingAlias = ProfileCredentialRepository.pendingAliasFor(
                envelope.operation,
                profileId,
                recordEpoch,
                canonicalJson
            );
            // The plaintext must already be canonical, carry the header's epoch, and reproduce the
            // stored digest and alias; any difference is STORAGE_CORRUPT.
            if (recordEpoch != envelope.credentialEpoch
                || !canonicalJson.equals(plainText)
                || !digest.equals(envelope.digest)
                || !pendingAlias.equals(expectedPendingAlias)) {
                throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
            }
            return JournalEntry.found(
                envelope.operation,
                profileId,
                recordEpoch,
                digest,
                canonicalJson
            );
        } finally {
            envelope.destroy();
            wipe(plaintext);
        }
    }

    /**
     * Validates caller input and returns it with its digest. The JSON must already be in the exact
     * form canonicalRecord re-serializes to, and its embedded epoch must equal credentialEpoch.
     */
    private static CanonicalInput canonicalInput(
        ProfileCredentialRepository.PendingOperation operation,
        String profileId,
        long credentialEpoch,
        String canonicalJson)
        throws ProfileCredentialRepository.RepositoryException {
        try {
            ProfileCredentialJournalPolicy.requireOperationEpoch(operation, credentialEpoch);
            ProfileCredentialJournalPolicy.requireProfileId(profileId);
            if (canonicalJson == null) {
                throw failure(ProfileCredentialRepository.Error.INVALID_RECORD);
            }
            JSONObject parsed = ProfileCredentialPolicy.canonicalRecord(canonicalJson, profileId);
            long recordEpoch = ProfileCredentialPolicy.credentialEpoch(parsed);
            String recordJson = parsed.toString();
            // Example: a record with spaces after its colons parses fine but re-serializes without
            // them, so it fails here as INVALID_RECORD.
            if (recordEpoch != credentialEpoch || !recordJson.equals(canonicalJson)) {
                throw failure(ProfileCredentialRepository.Error.INVALID_RECORD);
            }
            String digest = ProfileCredentialRepository.pendingDigest(
                operation,
                profileId,
                credentialEpoch,
                recordJson
            );
            return new CanonicalInput(recordJson, digest);
        } catch (ProfileCredentialRepository.RepositoryException e) {
            throw e;
        } catch (JSONException | IllegalArgumentException e) {
            throw failure(ProfileCredentialRepository.Error.INVALID_RECORD);
        }
    }

    /**
     * Returns the stored string or null when the key is absent. A non-string value makes
     * SharedPreferences throw ClassCastException, and a present key reading as null is also
     * treated as STORAGE_CORRUPT.
     */
    private static String readExactStorageString(Storage storage, String profileId)
        throws ProfileCredentialRepository.RepositoryException {
        String storageKey = ProfileCredentialJournalPolicy.storageKeyFor(profileId);
        try {
            String value = storage.getString(storageKey);
            if (value == null && storage.contains(storageKey)) {
                throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
            }
            return value;
        } catch (ClassCastException e) {
            ProfileCredentialRepository.RepositoryException failure =
                failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
            failure.addSuppressed(e);
            throw failure;
        }
    }

    /**
     * Checks every entry in the store: each key must match the journal key pattern and each value
     * must be a String, otherwise STORAGE_CORRUPT. An empty store passes, and no envelope is
     * decrypted.
     */
    static void verifyAllStorageEntriesForAudit(Storage storage)
        throws ProfileCredentialRepository.RepositoryException {
        for (Map.Entry<String, ?> entry : storage.all().entrySet()) {
            if (!ProfileCredentialJournalPolicy.STORAGE_KEY.matcher(entry.getKey()).matches()
                || !(entry.getValue() instanceof String)) {
                throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
            }
        }
    }

    /**
     * Loads the platform AndroidKeyStore with no parameter; its IOException is wrapped so callers
     * handle one checked type.
     */
    private static KeyStore loadKeyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        return keyStore;
    }

    /**
     * Used by the non-lease paths, which accept any non-null KeyStore.
     */
    private static void requireStore(KeyStore keyStore)
        throws ProfileCredentialRepository.RepositoryException {
        if (keyStore == null) throw failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
    }

    /**
     * Lease paths also require the type to be AndroidKeyStore, so the lease and tombstone checks
     * always run against the platform store.
     */
    private static void requireAndroidKeyStore(KeyStore keyStore)
        throws ProfileCredentialRepository.RepositoryException {
        if (keyStore == null
            || !"AndroidKeyStore".equals(keyStore.getType())) {
            throw failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Fetches a key with no password. Android Keystore keys return null from getEncoded, so a
     * missing key, a non-secret key or one exposing its bytes all throw KEY_UNAVAILABLE.
     */
    private static SecretKey requireSecretKey(KeyStore store, String alias)
        throws GeneralSecurityException, ProfileCredentialRepository.RepositoryException {
        Key key = store.getKey(alias, null);
        if (!(key instanceof SecretKey) || key.getEncoded() != null) {
            throw failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
        }
        return (SecretKey) key;
    }

    /**
     * Returns the existing journal key or generates a 256-bit AES-GCM key under the profile's
     * alias, then fetches it through requireSecretKey so a new key passes the same checks.
     */
    private static SecretKey requireOrCreateJournalKey(KeyStore store, String profileId)
        throws GeneralSecurityException, ProfileCredentialRepository.RepositoryException {
        String alias = ProfileCredentialJournalPolicy.keyAliasFor(profileId);
        if (store.containsAlias(alias)) return requireSecretKey(store, alias);
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        // With randomized encryption required, the caller cannot supply an IV; encrypt lets the
        // cipher generate one and reads it back.
        generator.init(new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        generator.generateKey();
        return requireSecretKey(store, alias);
    }

    /**
     * Wraps key lookup or creation so that a failure marks both fences only when the alias did not
     * exist beforehand.
     */
    private static SecretKey requireOrCreateJournalKeyCoordinated(
        Storage storage,
        ProfileAccessTransactionAuthority.Lease transaction,
        KeyStore keyStore,
        String profileId)
        throws GeneralSecurityException, ProfileCredentialRepository.RepositoryException {
        String alias = ProfileCredentialJournalPolicy.keyAliasFor(profileId);
        // Sampled before the attempt because afterwards a failed creation could have left the
        // alias behind.
        boolean existedBeforeCreate = keyStore.containsAlias(alias);
        try {
            return requireOrCreateJournalKey(keyStore, profileId);
        } catch (ProfileCredentialRepository.RepositoryException
                 | GeneralSecurityException
                 | RuntimeException e) {
            if (!existedBeforeCreate) {
                markCoordinatedUncertain(storage, transaction, profileId);
            }
            throw e;
        }
    }

    /**
     * Marks the process-wide fence only for storage that asks for it; the SharedPreferences
     * wrapper does.
     */
    private static void markUncertainIfRequired(Storage storage, String profileId) {
        if (storage.requiresProcessDurabilityFence()) {
            ProfileCredentialDurabilityFence.markUncertain(profileId);
        }
    }

    /**
     * Turns a lease fence failure into KEY_UNAVAILABLE, keeping the original exception as
     * suppressed.
     */
    private static void requireTransactionClear(
        ProfileAccessTransactionAuthority.Lease transaction,
        String profileId) throws ProfileCredentialRepository.RepositoryException {
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(transaction, profileId);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException e) {
            ProfileCredentialRepository.RepositoryException failure =
                failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
            failure.addSuppressed(e);
            throw failure;
        }
    }

    /**
     * Maps the three kinds of tombstone failure to KEY_UNAVAILABLE, so callers see a single
     * repository error whichever check failed.
     */
    private static void requireExactCredentialTombstone(
        ProfileAccessTransactionAuthority.Lease transaction,
        KeyStore keyStore,
        String profileId,
        ProfileAccessCredentialTombstoneAuthority.Receipt receipt)
        throws ProfileCredentialRepository.RepositoryException {
        try {
            ProfileAccessCredentialTombstoneAuthority.requireExact(
                transaction,
                keyStore,
                profileId,
                receipt
            );
        } catch (
            ProfileAccessCredentialTombstoneAuthority.TombstoneException
                | IllegalArgumentException
                | IllegalStateException e) {
            ProfileCredentialRepository.RepositoryException failure =
                failure(ProfileCredentialRepository.Error.KEY_UNAVAILABLE);
            failure.addSuppressed(e);
            throw failure;
        }
    }

    /**
     * Order matters only in that both fences end up marked; the lease fence is marked even when
     * storage does not require the process fence.
     */
    private static void markCoordinatedUncertain(
        Storage storage,
        ProfileAccessTransactionAuthority.Lease transaction,
        String profileId) {
        markUncertainIfRequired(storage, profileId);
        ProfileAccessTransactionDurabilityFence.markUncertain(transaction, profileId);
    }

    /**
     * Removes the key and then confirms it is absent. A thrown error, a false result or a key
     * still present each mark both fences and throw STORAGE_FAILURE.
     */
    private void removeAndVerifyAbsentCoordinated(
        String storageKey,
        ProfileAccessTransactionAuthority.Lease transaction,
        String profileId) throws ProfileCredentialRepository.RepositoryException {
        boolean removed;
        try {
            removed = storage.remove(storageKey);
        } catch (RuntimeException e) {
            markCoordinatedUncertain(storage, transaction, profileId);
            throw storageFailure(e);
        }
        if (!removed) {
            markCoordinatedUncertain(storage, transaction, profileId);
            throw failure(ProfileCredentialRepository.Error.STORAGE_FAILURE);
        }
        boolean stillPresent;
        try {
            stillPresent = storage.contains(storageKey);
        } catch (RuntimeException e) {
            markCoordinatedUncertain(storage, transaction, profileId);
            throw storageFailure(e);
        }
        if (stillPresent) {
            markCoordinatedUncertain(storage, transaction, profileId);
            throw failure(ProfileCredentialRepository.Error.STORAGE_FAILURE);
        }
    }

    /**
     * Seals the record with AES-GCM and returns the envelope JSON. The fields are put in the same
     * order decodeEnvelope rebuilds them, which its exact string comparison depends on.
     */
    private static String encrypt(SecretKey key,
                                  ProfileCredentialRepository.PendingOperation operation,
                                  String profileId,
                                  long credentialEpoch,
                                  String digest,
                                  byte[] plaintext)
        throws GeneralSecurityException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the keystore key generates a fresh one for each encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] aad = null;
        byte[] ciphertext = null;
        try {
            if (iv == null || iv.length != GCM_IV_BYTES) {
                throw new GeneralSecurityException("invalid iv");
            }
            // AAD ties the ciphertext to operation, profile, epoch and digest, so moving the
            // envelope to another profile or editing its header makes decryption fail.
            aad = ProfileCredentialJournalPolicy.aad(
                operation,
                profileId,
                credentialEpoch,
                digest
            );
            cipher.updateAAD(aad);
            ciphertext = cipher.doFinal(plaintext);
            JSONObject outer = new JSONObject();
            outer.put("v", OUTER_VERSION);
            outer.put("op", operation.token);
            outer.put("credential_epoch", credentialEpoch);
            outer.put("digest", digest);
            outer.put("iv", encodeBase64(iv));
            outer.put("ct", encodeBase64(ciphertext));
            return outer.toString();
        } finally {
            // Only temporary arrays are zeroed; the returned string holds their Base64 copies.
            wipe(iv);
            wipe(aad);
            wipe(ciphertext);
        }
    }

    /**
     * Opens the envelope with its stored IV and recomputes the AAD from the caller's profileId and
     * the header fields; a wrong key or any altered field makes doFinal throw AEADBadTagException,
     * a GeneralSecurityException.
     */
    private static byte[] decrypt(SecretKey key,
                                  ProfileCredentialRepository.PendingOperation operation,
                                  String profileId,
                                  EncryptedEnvelope envelope)
        throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            new GCMParameterSpec(GCM_TAG_BITS, envelope.iv)
        );
        byte[] aad = ProfileCredentialJournalPolicy.aad(
            operation,
            profileId,
            envelope.credentialEpoch,
            envelope.digest
        );
        try {
            cipher.updateAAD(aad);
            return cipher.doFinal(envelope.ciphertext);
        } finally {
            wipe(aad);
        }
    }

    /**
     * Parses and strictly checks the stored envelope. A value that is empty or longer than 65536
     * characters, that does not have exactly the six expected keys, has a wrong value type, or
     * does not re-serialize byte for byte is STORAGE_CORRUPT.
     */
    private static EncryptedEnvelope decodeEnvelope(String json)
        throws JSONException, ProfileCredentialRepository.RepositoryException {
        if (json == null
            || json.isEmpty()
            || json.length() > 65536) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        JSONObject outer = new JSONObject(json);
        // The length check with the has checks means no extra or missing keys.
        if (outer.length() != 6
            || !outer.has("v")
            || !outer.has("op")
            || !outer.has("credential_epoch")
            || !outer.has("digest")
            || !outer.has("iv")
            || !outer.has("ct")) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        Object versionValue = outer.opt("v");
        Object operationValue = outer.opt("op");
        Object epochValue = outer.opt("credential_epoch");
        Object digestValue = outer.opt("digest");
        Object ivValue = outer.opt("iv");
        Object ciphertextValue = outer.opt("ct");
        // org.json parses small integers as Integer and larger ones as Long, so the epoch accepts
        // both while the version must be an Integer.
        if (!(versionValue instanceof Integer)
            || ((Integer) versionValue).intValue() != OUTER_VERSION
            || !(operationValue instanceof String)
            || (!(epochValue instanceof Integer) && !(epochValue instanceof Long))
            || !(digestValue instanceof String)
            || !(ivValue instanceof String)
            || !(ciphertextValue instanceof String)) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        ProfileCredentialRepository.PendingOperation operation =
            ProfileCredentialRepository.PendingOperation.fromToken((String) operationValue);
        // The epoch is checked against the operation here, before any key lookup or decryption.
        long credentialEpoch = ((Number) epochValue).longValue();
        try {
            ProfileCredentialJournalPolicy.requireOperationEpoch(operation, credentialEpoch);
        } catch (IllegalArgumentException e) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        String digest = (String) digestValue;
        try {
            ProfileCredentialJournalPolicy.requireDigest(digest);
        } catch (IllegalArgumentException e) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        // Rebuilt in the same key order encrypt writes, so any reordering, extra whitespace or
        // alternate number form in the stored text fails the comparison.
        JSONObject canonical = new JSONObject();
        canonical.put("v", OUTER_VERSION);
        canonical.put("op", operation.token);
        canonical.put("credential_epoch", credentialEpoch);
        canonical.put("digest", digest);
        canonical.put("iv", ivValue);
        canonical.put("ct", ciphertextValue);
        if (!json.equals(canonical.toString())) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        byte[] iv = decodeBase64((String) ivValue);
        byte[] ciphertext = decodeBase64((String) ciphertextValue);
        // Decoded buffers are zeroed before rejecting lengths outside the accepted range; accepted
        // ones are zeroed later by EncryptedEnvelope.destroy.
        if (iv.length != GCM_IV_BYTES
            || ciphertext.length < 16
            || ciphertext.length > 32_784) {
            wipe(iv);
            wipe(ciphertext);
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        return new EncryptedEnvelope(operation, credentialEpoch, digest, iv, ciphertext);
    }

    private static String encodeBase64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 and rejects any input whose re-encoding differs, for example text lacking
     * padding or containing whitespace, so each byte string has one accepted encoding.
     */
    private static byte[] decodeBase64(String value)
        throws ProfileCredentialRepository.RepositoryException {
        if (value == null || value.isEmpty()) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
        try {
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            if (!value.equals(encodeBase64(decoded))) {
                wipe(decoded);
                throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            throw failure(ProfileCredentialRepository.Error.STORAGE_CORRUPT);
        }
    }

    /**
     * Same check as canonicalInput's id check, but reporting INVALID_RECORD instead of letting
     * IllegalArgumentException escape.
     */
    private static void requireProfileId(String profileId)
        throws ProfileCredentialRepository.RepositoryException {
        try {
            ProfileCredentialJournalPolicy.requireProfileId(profileId);
        } catch (IllegalArgumentException e) {
            throw failure(ProfileCredentialRepository.Error.INVALID_RECORD);
        }
    }

    private static ProfileCredentialRepository.RepositoryException failure(
        ProfileCredentialRepository.Error error) {
        return new ProfileCredentialRepository.RepositoryException(error);
    }

    /**
     * The cause is attached as suppressed, not as the cause, so the error code stays the primary
     * signal.
     */
    private static ProfileCredentialRepository.RepositoryException storageFailure(Throwable cause) {
        ProfileCredentialRepository.RepositoryException failure =
            failure(ProfileCredentialRepository.Error.STORAGE_FAILURE);
        if (cause != null) failure.addSuppressed(cause);
        return failure;
    }

    private static ProfileCredentialRepository.RepositoryException cryptoFailure(Throwable cause) {
        ProfileCredentialRepository.RepositoryException failure =
            failure(ProfileCredentialRepository.Error.CRYPTO_FAILURE);
        if (cause != null) failure.addSuppressed(cause);
        return failure;
    }

    /**
     * Zero-fills in place and ignores null, so the finally blocks can call it on buffers that were
     * never assigned.
     */
    private static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    /**
     * Result of stage and load. found false means no stored entry; found true means every field
     * was checked against a decrypted record.
     */
    static final class JournalEntry {
        final boolean found;
        final ProfileCredentialRepository.PendingOperation operation;
        final String profileId;
        final long credentialEpoch;
        final String digest;
        final String canonicalJson;

        private JournalEntry(boolean found,
                             ProfileCredentialRepository.PendingOperation operation,
                             String profileId,
                             long credentialEpoch,
                             String digest,
                             String canonicalJson) {
            this.found = found;
            this.operation = operation;
            this.profileId = profileId;
            this.credentialEpoch = credentialEpoch;
            this.digest = digest;
            this.canonicalJson = canonicalJson;
        }

        /**
         * Only the id is set; the other fields hold null or 0.
         */
        static JournalEntry missing(String profileId) {
            return new JournalEntry(false, null, profileId, 0L, null, null);
        }

        static JournalEntry found(ProfileCredentialRepository.PendingOperation operation,
                                  String profileId,
                                  long credentialEpoch,
                                  String digest,
                                  String canonicalJson) {
            return new JournalEntry(
                true,
                operation,
                profileId,
                credentialEpoch,
                digest,
                canonicalJson
            );
        }

        /**
         * Returns false for a missing entry before touching its null digest or JSON; otherwise all
         * four values must be equal.
         */
        boolean matches(ProfileCredentialRepository.PendingOperation expectedOperation,
                        long expectedEpoch,
                        String expectedDigest,
                        String expectedJson) {
            return found
                && operation == expectedOperation
                && credentialEpoch == expectedEpoch
                && digest.equals(expectedDigest)
                && canonicalJson.equals(expectedJson);
        }
    }

    /**
     * Validated JSON and its digest, produced only by canonicalInput.
     */
    private static final class CanonicalInput {
        final String canonicalJson;
        final String digest;

        CanonicalInput(String canonicalJson, String digest) {
            this.canonicalJson = canonicalJson;
            this.digest = digest;
        }
    }

    /**
     * Decoded header and raw bytes of one stored envelope; it owns the iv and ciphertext arrays,
     * which destroy zeroes.
     */
    private static final class EncryptedEnvelope {
        final ProfileCredentialRepository.PendingOperation operation;
        final long credentialEpoch;
        final String digest;
        final byte[] iv;
        final byte[] ciphertext;

        EncryptedEnvelope(ProfileCredentialRepository.PendingOperation operation,
                          long credentialEpoch,
                          String digest,
                          byte[] iv,
                          byte[] ciphertext) {
            this.operation = operation;
            this.credentialEpoch = credentialEpoch;
            this.digest = digest;
            this.iv = iv;
            this.ciphertext = ciphertext;
        }

        /**
         * Called in loadRequiredLocked's finally block after decryption.
         */
        void destroy() {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Minimal key-value store the repository needs; putString and remove report success as a
     * boolean, and failures there lead to fence marking.
     */
    interface Storage {
        Map<String, ?> all();

        String getString(String key);

        boolean contains(String key);

        /**
         * A false return is treated as failure, and the value may or may not be on disk.
         */
        boolean putString(String key, String value);

        boolean remove(String key);

        /** Whether storage failures must also mark the process-wide durability fence. */
        default boolean requiresProcessDurabilityFence() { return false; }
    }

    private static final class SharedPreferencesStorage implements Storage {
        private final SharedPreferences preferences;

        SharedPreferencesStorage(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public Map<String, ?> all() {
            return preferences.getAll();
        }

        @Override
        public String getString(String key) {
            return preferences.getString(key, null);
        }

        @Override
        public boolean contains(String key) {
            return preferences.contains(key);
        }

        @Override
        public boolean putString(String key, String value) {
            // commit writes synchronously and returns whether the write reached disk, which is
            // what stage checks.
            return preferences.edit().putString(key, value).commit();
        }

        @Override
        public boolean remove(String key) {
            // Also committed synchronously, so the contains check that follows sees the result.
            return preferences.edit().remove(key).commit();
        }

        @Override
        public boolean requiresProcessDurabilityFence() {
            // Failures of this store mark the process-wide fence as well as any lease fence.
            return true;
        }
    }
}
