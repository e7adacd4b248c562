/*
 * Keeps one encrypted throttle-journal entry per profile and proof-domain pair in a key-value
 * Storage, by default a private SharedPreferences file, and loads, stages and clears it under one
 * process-wide lock. Each entry is a canonical JSON envelope whose AES-GCM ciphertext is sealed by
 * an Android Keystore key for that pair, with the operation, both epochs and the digest bound in
 * as associated data. Every load decrypts, re-canonicalizes and cross-checks the record before
 * returning a JournalEntry. Each entry point checks the durability fences before and again inside
 * the lock, and failures after a key creation, write or removal has been attempted mark those
 * fences uncertain. Variants taking a transaction lease follow the same flow but also require an
 * AndroidKeyStore-typed KeyStore and fence the lease's transaction.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileThrottleJournalRepository {
    /**
     * Minimal key-value contract the repository needs; putString and remove return whether the
     * change was accepted, and callers treat false as a storage failure. An injected
     * implementation lets the repository run without SharedPreferences.
     */
    interface Storage {
        Map<String, ?> all();
        String getString(String key);
        boolean contains(String key);
        boolean putString(String key, String value);
        boolean remove(String key);

        /**
         * When true, storage failures also mark ProfileThrottleDurabilityFence for the pair (see
         * markUncertainIfRequired); implementations keeping this default only get the transaction
         * and credential fences that the coordinated paths mark.
         */
        default boolean requiresProcessDurabilityFence() {
            return false;
        }
    }
    /**
     * Every write goes through commit(), which applies synchronously and returns whether it was
     * persisted, so a false result is known before the calling method returns.
     */
    private static final class SharedPreferencesStorage implements Storage {
        private final SharedPreferences preferences;
        SharedPreferencesStorage(SharedPreferences preferences) { this.preferences=preferences; }
        @Override public Map<String,?> all() { return preferences.getAll(); }
        @Override public String getString(String key) { return preferences.getString(key,null); }
        @Override public boolean contains(String key) { return preferences.contains(key); }
        @Override public boolean putString(String key,String value) { return preferences.edit().putString(key,value).commit(); }
        @Override public boolean remove(String key) { return preferences.edit().remove(key).commit(); }
        /**
         * Only this implementation opts in, so the process-wide throttle fence is marked only for
         * preferences-backed storage.
         */
        @Override public boolean requiresProcessDurabilityFence() { return true; }
    }
    /**
     * Six failure kinds mapped onto two outward codes: INVALID_RECORD, STORAGE_CORRUPT and
     * CRYPTO_FAILURE share one code and the other three share the second, so callers needing the
     * distinction must use JournalException.getError rather than the message.
     */
    enum Error {
        INVALID_RECORD("PROFILE_ACCESS_CORRUPT"),
        STORAGE_CORRUPT("PROFILE_ACCESS_CORRUPT"),
        STORAGE_FAILURE("PROFILE_ACCESS_KEY_UNAVAILABLE"),
        KEY_UNAVAILABLE("PROFILE_ACCESS_KEY_UNAVAILABLE"),
        CRYPTO_FAILURE("PROFILE_ACCESS_CORRUPT"),
        DURABILITY_UNCERTAIN("PROFILE_ACCESS_KEY_UNAVAILABLE");
        private final String code;
        Error(String code) { this.code=code; }
        String getCode() { return code; }
    }
    static final class JournalException extends Exception {
        private static final long serialVersionUID=1L;
        private final Error error;
        /**
         * The message is only the code string; any underlying exception is attached by
         * failureWithCause as a suppressed exception, not as the cause.
         */
        JournalException(Error error) { super(error.getCode()); this.error=error; }
        Error getError() { return error; }
        String getCode() { return error.getCode(); }
    }
    /**
     * Result of a load or stage: missing() carries no fields, found() carries the decrypted
     * operation, the canonical record and its digest.
     */
    static final class JournalEntry {
        final boolean found;
        final ProfileThrottleStoragePolicy.Operation operation;
        final ProfileThrottleRecordPolicy.Record record;
        final String digest;
        private JournalEntry(boolean found,ProfileThrottleStoragePolicy.Operation operation,ProfileThrottleRecordPolicy.Record record,String digest) {
            this.found=found; this.operation=operation; this.record=record; this.digest=digest;
        }
        static JournalEntry missing() { return new JournalEntry(false,null,null,null); }
        static JournalEntry found(ProfileThrottleStoragePolicy.Operation operation,ProfileThrottleRecordPolicy.Record record,String digest) { return new JournalEntry(true,operation,record,digest); }
        boolean isFound() { return found; }
        ProfileThrottleStoragePolicy.Operation getOperation() { return operation; }
        ProfileThrottleRecordPolicy.Record getRecord() { return record; }
        String getDigest() { return digest; }
        /**
         * Requires a found entry with the same operation, profile, proof domain and both epochs,
         * identical canonical JSON and an equal digest. record and digest are non-null whenever
         * found is true, so only expectedRecord needs a null check; stage and clearExact use this
         * to accept only an exact replay of the stored entry.
         */
        boolean matches(ProfileThrottleStoragePolicy.Operation expectedOperation,ProfileThrottleRecordPolicy.Record expectedRecord,String expectedDigest) {
            return found && operation==expectedOperation && expectedRecord!=null
                    && record.getProfileId().equals(expectedRecord.getProfileId())
                    && record.getProofDomain()==expectedRecord.getProofDomain()
                    && record.getCredentialEpoch()==expectedRecord.getCredentialEpoch()
                    && record.getThrottleEpoch()==expectedRecord.getThrottleEpoch()
                    && record.toJson().equals(expectedRecord.toJson())
                    && digest.equals(expectedDigest);
        }
    }
    /**
     * Static, so every repository instance in the process serializes its storage and keystore work
     * on the same monitor, not just calls on one object.
     */
    private static final Object LOCK=new Object();
    /**
     * Storage keys accepted by the audit: the prefix j. followed by exactly 64 lowercase hex
     * characters.
     */
    private static final Pattern JOURNAL_STORAGE_KEY=Pattern.compile("j\\.[a-f0-9]{64}");
    private final Storage storage;
    ProfileThrottleJournalRepository(Context context) {
        if(context==null) throw new IllegalArgumentException("context");
        // Uses the application context's private preferences file, so instances built from any
        // Context in the process share one file as well as the same LOCK.
        SharedPreferences preferences=context.getApplicationContext().getSharedPreferences("waqtuna_profile_throttle_journal_v1",Context.MODE_PRIVATE);
        storage=new SharedPreferencesStorage(preferences);
    }
    /**
     * Constructor for an injected Storage; its requiresProcessDurabilityFence setting decides
     * whether failures mark the throttle fence.
     */
    ProfileThrottleJournalRepository(Storage storage) {
        if(storage==null) throw new IllegalArgumentException("storage");
        this.storage=storage;
    }

    /**
     * Static check over every stored entry: STORAGE_FAILURE if listing throws, STORAGE_CORRUPT if
     * the map is null or any key is null, does not match the j. pattern, or holds a non-String
     * value. It decrypts nothing and takes no lock, and an empty map passes.
     */
    static void verifyAllStorageEntriesForAudit(Storage storage) throws JournalException {
        if(storage==null) throw new IllegalArgumentException("storage");
        Map<String,?> all;
        try {
            all=storage.all();
        } catch(RuntimeException cause) {
            throw storageFailure(cause);
        }
        if(all==null) throw failure(Error.STORAGE_CORRUPT);
        for(Map.Entry<String,?> entry:all.entrySet()) {
            if(entry.getKey()==null || !JOURNAL_STORAGE_KEY.matcher(entry.getKey()).matches()
                    || !(entry.getValue() instanceof String)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
        }
    }

    /**
     * Unleased load: validates the pair and epoch, checks the fences, then under LOCK reads the
     * entry and either reports missing or decrypts and verifies it with a freshly loaded Android
     * Keystore.
     */
    JournalEntry load(String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain,long credentialEpoch) throws JournalException {
        requireExpectedBindings(profileId,proofDomain,credentialEpoch);
        // Checked before waiting on LOCK to fail fast, and again inside LOCK because another
        // thread may mark the fence while this one waits.
        requirePairFence(profileId,proofDomain);
        try {
            synchronized(LOCK) {
                requirePairFence(profileId,proofDomain);
                String storageKey=ProfileThrottleStoragePolicy.journalStorageKey(profileId,proofDomain);
                String stored=readExactStorageString(storage,storageKey);
                if(stored==null) return JournalEntry.missing();
                // Keystore loading and decryption errors, a GCM tag mismatch included, and
                // unexpected runtime errors become CRYPTO_FAILURE below; JournalExceptions pass
                // through unchanged.
                return loadRequiredLocked(loadKeyStore(),profileId,proofDomain,credentialEpoch,stored);
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(GeneralSecurityException|RuntimeException cause) {
            throw cryptoFailure(cause);
        }
    }

    /**
     * Leased load: same flow as the unleased variant, but the caller supplies the KeyStore, which
     * must report type AndroidKeyStore, and the lease's transaction fence must be clear both
     * before and inside LOCK.
     */
    JournalEntry load(
            ProfileAccessTransactionAuthority.Lease lease,KeyStore keyStore,
            String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain,
            long credentialEpoch) throws JournalException {
        requireExpectedBindings(profileId,proofDomain,credentialEpoch);
        requireTransactionClear(lease,profileId);
        requireAndroidKeyStore(keyStore);
        requirePairFence(profileId,proofDomain);
        try {
            synchronized(LOCK) {
                requireTransactionClear(lease,profileId);
                requirePairFence(profileId,proofDomain);
                requireAndroidKeyStore(keyStore);
                String storageKey=ProfileThrottleStoragePolicy.journalStorageKey(
                        profileId,proofDomain);
                String stored=readExactStorageString(storage,storageKey);
                if(stored==null) return JournalEntry.missing();
                return loadRequiredLocked(
                        keyStore,profileId,proofDomain,credentialEpoch,stored);
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(GeneralSecurityException|RuntimeException cause) {
            throw cryptoFailure(cause);
        }
    }

    /**
     * Unleased stage writes the encrypted entry for a pair only if none exists; an existing entry
     * is returned when it matches exactly and rejected with KEY_UNAVAILABLE otherwise, so
     * repeating the same stage is idempotent.
     */
    JournalEntry stage(KeyStore keyStore,ProfileThrottleStoragePolicy.Operation operation,ProfileThrottleRecordPolicy.Record record) throws JournalException {
        // Runs before any fence or lock, so a malformed operation or record fails with
        // INVALID_RECORD without touching storage.
        CanonicalInput input=canonicalInput(operation,record);
        requirePairFence(input.profileId,input.proofDomain);
        // These bytes are zeroed in the finally block on every outcome; the canonical JSON String
        // itself stays in input.
        byte[] plaintext=input.canonicalJson.getBytes(StandardCharsets.UTF_8);
        try {
            synchronized(LOCK) {
                requirePairFence(input.profileId,input.proofDomain);
                // Only a null check here; unlike the leased variant the keystore type is not
                // verified.
                requireStore(keyStore);
                String storageKey=ProfileThrottleStoragePolicy.journalStorageKey(input.profileId,input.proofDomain);
                String existing=readExactStorageString(storage,storageKey);
                if(existing!=null) {
                    JournalEntry current=loadRequiredLocked(keyStore,input.profileId,input.proofDomain,input.credentialEpoch,existing);
                    if(!current.matches(operation,input.record,input.digest)) throw failure(Error.KEY_UNAVAILABLE);
                    return current;
                }
                // A new key may be generated only for INITIALIZE; any other operation without a
                // key fails with KEY_UNAVAILABLE before anything is written.
                SecretKey key=requireJournalKeyForStage(keyStore,operation,input.profileId,input.proofDomain);
                String envelope=encrypt(key,operation,input.profileId,input.proofDomain,input.credentialEpoch,input.throttleEpoch,input.digest,plaintext);
                boolean written;
                try {
                    // A throw or a false commit leaves it unknown whether the entry reached disk,
                    // so both paths fence the pair before failing.
                    written=storage.putString(storageKey,envelope);
                } catch(RuntimeException cause) {
                    markUncertainIfRequired(storage,input.profileId,input.proofDomain);
                    throw storageFailure(cause);
                }
                if(!written) {
                    markUncertainIfRequired(storage,input.profileId,input.proofDomain);
                    throw failure(Error.STORAGE_FAILURE);
                }
                // The value just written is re-read, decrypted and matched against the input, so a
                // write that persisted different bytes is reported as STORAGE_CORRUPT and the pair
                // fenced instead of being returned as success.
                try {
                    String roundTrip=readExactStorageString(storage,storageKey);
                    if(roundTrip==null) throw failure(Error.STORAGE_CORRUPT);
                    JournalEntry reloaded=loadRequiredLocked(
                            keyStore,input.profileId,input.proofDomain,input.credentialEpoch,roundTrip);
                    if(!reloaded.matches(operation,input.record,input.digest)) {
                        throw failure(Error.STORAGE_CORRUPT);
                    }
                    return reloaded;
                } catch(JournalException|GeneralSecurityException cause) {
                    // Both catches rethrow the same exception after fencing; the outer handlers
                    // then turn GeneralSecurityException and RuntimeException into CRYPTO_FAILURE.
                    markUncertainIfRequired(storage,input.profileId,input.proofDomain);
                    throw cause;
                } catch(RuntimeException cause) {
                    markUncertainIfRequired(storage,input.profileId,input.proofDomain);
                    throw cause;
                }
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(GeneralSecurityException|RuntimeException cause) {
            throw cryptoFailure(cause);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * Leased stage: same write-once, read-back flow with the transaction fence checked and the
     * keystore type enforced; failures once the write is attempted mark the throttle fence (when
     * storage opts in) and the lease's transaction fence.
     */
    JournalEntry stage(
            ProfileAccessTransactionAuthority.Lease lease,KeyStore keyStore,
            ProfileThrottleStoragePolicy.Operation operation,
            ProfileThrottleRecordPolicy.Record record) throws JournalException {
        CanonicalInput input=canonicalInput(operation,record);
        requireTransactionClear(lease,input.profileId);
        requireAndroidKeyStore(keyStore);
        requirePairFence(input.profileId,input.proofDomain);
        byte[] plaintext=input.canonicalJson.getBytes(StandardCharsets.UTF_8);
        try {
            synchronized(LOCK) {
                requireTransactionClear(lease,input.profileId);
                requirePairFence(input.profileId,input.proofDomain);
                requireAndroidKeyStore(keyStore);
                String storageKey=ProfileThrottleStoragePolicy
                        .journalStorageKey(input.profileId,input.proofDomain);
                String existing=readExactStorageString(storage,storageKey);
                if(existing!=null) {
                    JournalEntry current=loadRequiredLocked(
                            keyStore,input.profileId,input.proofDomain,
                            input.credentialEpoch,existing);
                    if(!current.matches(operation,input.record,input.digest)) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                    return current;
                }
                // The coordinated helper fences the transaction only when this call could have
                // created the key, that is when the alias was absent and the operation is
                // INITIALIZE.
                SecretKey key=requireJournalKeyForStageCoordinated(
                        storage,lease,keyStore,operation,input.profileId,
                        input.proofDomain);
                String envelope=encrypt(
                        key,operation,input.profileId,input.proofDomain,
                        input.credentialEpoch,input.throttleEpoch,
                        input.digest,plaintext);
                boolean written;
                try {
                    written=storage.putString(storageKey,envelope);
                } catch(RuntimeException cause) {
                    markCoordinatedUncertain(storage,lease,input.profileId,
                            input.proofDomain);
                    throw storageFailure(cause);
                }
                if(!written) {
                    markCoordinatedUncertain(storage,lease,input.profileId,
                            input.proofDomain);
                    throw failure(Error.STORAGE_FAILURE);
                }
                try {
                    String roundTrip=readExactStorageString(storage,storageKey);
                    if(roundTrip==null) throw failure(Error.STORAGE_CORRUPT);
                    JournalEntry reloaded=loadRequiredLocked(
                            keyStore,input.profileId,input.proofDomain,
                            input.credentialEpoch,roundTrip);
                    if(!reloaded.matches(operation,input.record,input.digest)) {
                        throw failure(Error.STORAGE_CORRUPT);
                    }
                    return reloaded;
                } catch(JournalException|GeneralSecurityException cause) {
                    markCoordinatedUncertain(storage,lease,input.profileId,
                            input.proofDomain);
                    throw cause;
                } catch(RuntimeException cause) {
                    markCoordinatedUncertain(storage,lease,input.profileId,
                            input.proofDomain);
                    throw cause;
                }
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(GeneralSecurityException|RuntimeException cause) {
            throw cryptoFailure(cause);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * Removes the entry only if its decrypted contents match the expected operation and record
     * exactly; no entry is a silent success, and a mismatch throws STORAGE_CORRUPT and leaves the
     * entry in place.
     */
    void clearExact(ProfileThrottleStoragePolicy.Operation expectedOperation,ProfileThrottleRecordPolicy.Record expectedRecord) throws JournalException {
        CanonicalInput input=canonicalInput(expectedOperation,expectedRecord);
        requirePairFence(input.profileId,input.proofDomain);
        try {
            synchronized(LOCK) {
                requirePairFence(input.profileId,input.proofDomain);
                String storageKey=ProfileThrottleStoragePolicy.journalStorageKey(input.profileId,input.proofDomain);
                String stored=readExactStorageString(storage,storageKey);
                if(stored==null) return;
                // The entry must decrypt under the pair's key before removal, so a missing or
                // rejected key blocks the clear.
                JournalEntry current=loadRequiredLocked(loadKeyStore(),input.profileId,input.proofDomain,input.credentialEpoch,stored);
                if(!current.matches(expectedOperation,input.record,input.digest)) throw failure(Error.STORAGE_CORRUPT);
                removeAndVerifyAbsent(storageKey,input.profileId,input.proofDomain);
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(GeneralSecurityException|RuntimeException cause) {
            throw cryptoFailure(cause);
        }
    }

    /**
     * Leased clearExact: the same matching rule, using the caller's Android Keystore and the
     * coordinated removal that also fences the lease's transaction on failure.
     */
    void clearExact(
            ProfileAccessTransactionAuthority.Lease lease,KeyStore keyStore,
            ProfileThrottleStoragePolicy.Operation expectedOperation,
            ProfileThrottleRecordPolicy.Record expectedRecord) throws JournalException {
        CanonicalInput input=canonicalInput(expectedOperation,expectedRecord);
        requireTransactionClear(lease,input.profileId);
        requireAndroidKeyStore(keyStore);
        requirePairFence(input.profileId,input.proofDomain);
        try {
            synchronized(LOCK) {
                requireTransactionClear(lease,input.profileId);
                requirePairFence(input.profileId,input.proofDomain);
                requireAndroidKeyStore(keyStore);
                String storageKey=ProfileThrottleStoragePolicy.journalStorageKey(
                        input.profileId,input.proofDomain);
                String stored=readExactStorageString(storage,storageKey);
                if(stored==null) return;
                JournalEntry current=loadRequiredLocked(
                        keyStore,input.profileId,input.proofDomain,
                        input.credentialEpoch,stored);
                if(!current.matches(expectedOperation,input.record,input.digest)) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                removeAndVerifyAbsent(
                        storageKey,lease,input.profileId,input.proofDomain);
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(GeneralSecurityException|RuntimeException cause) {
            throw cryptoFailure(cause);
        }
    }

    /**
     * Removes the pair's entry without decrypting it once the profile's credential tombstone key
     * exists and passes the same key checks as journal keys. No entry is a silent success, and
     * neither epochs nor contents are compared.
     */
    void clearOpaqueAfterConfirmedCredentialTombstone(KeyStore keyStore,String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain) throws JournalException {
        requireExpectedPair(profileId,proofDomain);
        requirePairFence(profileId,proofDomain);
        try {
            synchronized(LOCK) {
                requirePairFence(profileId,proofDomain);
                requireStore(keyStore);
                // An alias lookup failure becomes INVALID_RECORD; a missing or nonconforming
                // tombstone key becomes KEY_UNAVAILABLE.
                requireCredentialTombstone(keyStore,profileId);
                String storageKey=ProfileThrottleStoragePolicy.journalStorageKey(profileId,proofDomain);
                if(!containsExact(storage,storageKey)) return;
                removeAndVerifyAbsent(storageKey,profileId,proofDomain);
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(GeneralSecurityException|RuntimeException cause) {
            throw cryptoFailure(cause);
        }
    }

    /**
     * Leased tombstone purge: returns false when there was nothing to remove and true after a
     * verified removal. The receipt is checked against the tombstone authority before LOCK, inside
     * LOCK after the existence check, and again after removal.
     */
    boolean clearOpaqueAfterConfirmedCredentialTombstone(
            ProfileAccessTransactionAuthority.Lease lease,KeyStore keyStore,
            String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain,
            ProfileAccessCredentialTombstoneAuthority.Receipt coveredReceipt)
            throws JournalException {
        requireExpectedPair(profileId,proofDomain);
        requireTransactionClear(lease,profileId);
        requireAndroidKeyStore(keyStore);
        requirePairFence(profileId,proofDomain);
        requireExactCredentialTombstone(lease,keyStore,profileId,coveredReceipt);
        try {
            synchronized(LOCK) {
                requireTransactionClear(lease,profileId);
                requirePairFence(profileId,proofDomain);
                requireAndroidKeyStore(keyStore);
                String storageKey=ProfileThrottleStoragePolicy.journalStorageKey(
                        profileId,proofDomain);
                // Existence is read before the tombstone is re-checked, so the tombstone is
                // confirmed after the state that decides whether to remove.
                boolean journalExists=containsExact(storage,storageKey);
                requireExactCredentialTombstone(
                        lease,keyStore,profileId,coveredReceipt);
                if(!journalExists) return false;
                try {
                    removeAndVerifyAbsent(
                            storageKey,lease,profileId,proofDomain);
                    // Confirms the tombstone still holds after deletion; if not, the catch fences
                    // the transaction and the credential even though the entry is already gone.
                    requireExactCredentialTombstone(
                            lease,keyStore,profileId,coveredReceipt);
                } catch(JournalException|RuntimeException cause) {
                    // Only errors after the existence decision reach this catch; failures in the
                    // earlier tombstone checks throw without marking any fence.
                    markTombstonePurgeUncertain(
                            storage,lease,profileId,proofDomain);
                    throw cause;
                }
                return true;
            }
        } catch(JournalException exception) {
            throw exception;
        } catch(RuntimeException cause) {
            // Only RuntimeException is converted here because no call in the try declares
            // GeneralSecurityException.
            throw cryptoFailure(cause);
        }
    }

    /**
     * Decrypts and verifies one stored envelope for the expected pair; callers in this class
     * invoke it only while holding LOCK. The returned record is the one rebuilt by
     * canonicalRecord, not the raw decrypted text.
     */
    private static JournalEntry loadRequiredLocked(KeyStore keyStore,String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain,long credentialEpoch,String envelopeWire) throws GeneralSecurityException, JournalException {
        requireStore(keyStore);
        EncryptedEnvelope envelope=decodeEnvelope(envelopeWire);
        byte[] plaintext=null;
        try {
            // The alias comes from the expected pair rather than the envelope, so an envelope
            // moved under another pair's storage key is opened with the wrong key and fails GCM
            // authentication.
            SecretKey key=requireSecretKey(keyStore,ProfileThrottleStoragePolicy.journalKeyAlias(profileId,proofDomain));
            // The AAD is rebuilt from the envelope's plain header plus the expected profile and
            // domain, so altering the stored operation, either epoch or the digest makes doFinal
            // throw, which callers report as CRYPTO_FAILURE.
            plaintext=decrypt(key,envelope.operation,profileId,proofDomain,envelope);
            String json=new String(plaintext,StandardCharsets.UTF_8);
            ProfileThrottleRecordPolicy.Record record;
            try {
                // Parsing is bound to the expected profile, domain and credential epoch; any parse
                // or binding error is STORAGE_CORRUPT.
                record=ProfileThrottleRecordPolicy.canonicalRecord(json,profileId,proofDomain,credentialEpoch);
            } catch(JSONException|IllegalArgumentException cause) {
                throw corrupt(cause);
            }
            String canonical=record.toJson();
            String digest;
            try {
                digest = ProfileThrottleStoragePolicy.canonicalDigest(canonical);
            } catch(IllegalArgumentException cause) {
                throw corrupt(cause);
            }
            // The decrypted JSON must already be canonical, its epochs must equal the header
            // copies, and its recomputed digest must equal the header digest, so a header that
            // disagrees with the sealed record is refused even though both are authenticated.
            if(!canonical.equals(json) || record.getCredentialEpoch()!=envelope.credentialEpoch || record.getThrottleEpoch()!=envelope.throttleEpoch || !digest.equals(envelope.digest)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return JournalEntry.found(envelope.operation,record,digest);
        } finally {
            // The envelope's IV and ciphertext arrays and the plaintext are zeroed on every exit,
            // failures included.
            envelope.destroy();
            wipe(plaintext);
        }
    }
    /**
     * Validates a caller's operation and record before any storage work: the record's JSON must
     * survive a parse and re-serialize unchanged, and the digest is taken over that JSON. Null
     * inputs, bad bindings, a non-canonical record and any JSON or argument error all become
     * INVALID_RECORD.
     */
    private static CanonicalInput canonicalInput(ProfileThrottleStoragePolicy.Operation operation,ProfileThrottleRecordPolicy.Record recordOrNull) throws JournalException {
        if(operation==null || recordOrNull==null) throw failure(Error.INVALID_RECORD);
        String profileId=recordOrNull.getProfileId();
        ProfileThrottleRecordPolicy.ProofDomain proofDomain=recordOrNull.getProofDomain();
        long credentialEpoch=recordOrNull.getCredentialEpoch();
        long throttleEpoch=recordOrNull.getThrottleEpoch();
        try {
            requireExpectedBindings(profileId,proofDomain,credentialEpoch);
            ProfileThrottleStoragePolicy.requireEpoch("throttleEpoch",throttleEpoch);
            String canonicalJson=recordOrNull.toJson();
            ProfileThrottleRecordPolicy.Record canonicalRecord = ProfileThrottleRecordPolicy.canonicalRecord(canonicalJson,profileId,proofDomain,credentialEpoch);
            if(!canonicalJson.equals(canonicalRecord.toJson())) throw failure(Error.INVALID_RECORD);
            String digest = ProfileThrottleStoragePolicy.canonicalDigest(canonicalJson);
            return new CanonicalInput(canonicalRecord,canonicalJson,digest);
        } catch(JournalException exception) {
            throw exception;
        } catch(JSONException|IllegalArgumentException cause) {
            throw invalidRecord(cause);
        }
    }
    /**
     * Tells an absent key (null) from a key that exists without a readable string, which is
     * STORAGE_CORRUPT. SharedPreferences throws ClassCastException for a non-String value, also
     * STORAGE_CORRUPT; any other runtime error is STORAGE_FAILURE.
     */
    private static String readExactStorageString(Storage storage,String key) throws JournalException {
        try {
            String value=storage.getString(key);
            if(value==null && storage.contains(key)) throw failure(Error.STORAGE_CORRUPT);
            return value;
        } catch(JournalException exception) {
            throw exception;
        } catch(ClassCastException cause) {
            throw corrupt(cause);
        } catch(RuntimeException cause) {
            throw storageFailure(cause);
        }
    }
    /**
     * Unleased removal: performs the remove and then the existence check before judging either,
     * and fences the pair (when storage opts in) if anything throws, remove reports false or the
     * key is still present.
     */
    private void removeAndVerifyAbsent(String key,String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain) throws JournalException {
        boolean removed;
        try {
            removed=storage.remove(key);
        } catch(RuntimeException cause) {
            markUncertainIfRequired(storage,profileId,proofDomain);
            throw storageFailure(cause);
        }
        boolean absent;
        try {
            absent=!storage.contains(key);
        } catch(RuntimeException cause) {
            markUncertainIfRequired(storage,profileId,proofDomain);
            throw storageFailure(cause);
        }
        if(!removed || !absent) {
            markUncertainIfRequired(storage,profileId,proofDomain);
            throw failure(Error.STORAGE_FAILURE);
        }
    }

    /**
     * Leased removal: same checks, but a false remove fails before the existence check, and every
     * failure also fences the lease's transaction.
     */
    private void removeAndVerifyAbsent(
            String key,ProfileAccessTransactionAuthority.Lease lease,
            String profileId,
            ProfileThrottleRecordPolicy.ProofDomain proofDomain) throws JournalException {
        boolean removed;
        try {
            removed=storage.remove(key);
        } catch(RuntimeException cause) {
            markCoordinatedUncertain(storage,lease,profileId,proofDomain);
            throw storageFailure(cause);
        }
        if(!removed) {
            markCoordinatedUncertain(storage,lease,profileId,proofDomain);
            throw failure(Error.STORAGE_FAILURE);
        }
        boolean absent;
        try {
            absent=!storage.contains(key);
        } catch(RuntimeException cause) {
            markCoordinatedUncertain(storage,lease,profileId,proofDomain);
            throw storageFailure(cause);
        }
        if(!absent) {
            markCoordinatedUncertain(storage,lease,profileId,proofDomain);
            throw failure(Error.STORAGE_FAILURE);
        }
    }

    /**
     * Reports a throwing contains as STORAGE_FAILURE instead of letting it surface as
     * CRYPTO_FAILURE in the caller.
     */
    private static boolean containsExact(Storage storage,String key) throws JournalException {
        try {
            return storage.contains(key);
        } catch(RuntimeException cause) {
            throw storageFailure(cause);
        }
    }
    /**
     * Used by the unleased load and clearExact, which receive no KeyStore from their caller; an
     * IOException from load is wrapped so callers map it to CRYPTO_FAILURE.
     */
    private static KeyStore loadKeyStore() throws GeneralSecurityException {
        KeyStore keyStore=KeyStore.getInstance("AndroidKeyStore");
        try { keyStore.load(null); }
        catch(IOException cause) { throw new GeneralSecurityException(cause); }
        return keyStore;
    }
    private static void requireStore(KeyStore keyStore) throws JournalException {
        if(keyStore==null) throw failure(Error.KEY_UNAVAILABLE);
    }

    private static void requireAndroidKeyStore(KeyStore keyStore)
            throws JournalException {
        if(keyStore==null || !"AndroidKeyStore"
                .equals(keyStore.getType())) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }
    /**
     * Accepts a key only if it is an AES SecretKey whose getEncoded returns null, as Android
     * Keystore keys do, and whose KeyInfo passes the checks below. A missing alias gives a null
     * key and therefore KEY_UNAVAILABLE as well.
     */
    private static SecretKey requireSecretKey(KeyStore keyStore,String alias) throws GeneralSecurityException, JournalException {
        Key key=keyStore.getKey(alias,null);
        if(!(key instanceof SecretKey) || !"AES".equalsIgnoreCase(key.getAlgorithm()) || key.getEncoded()!=null) throw failure(Error.KEY_UNAVAILABLE);
        SecretKey secretKey=(SecretKey)key;
        KeyInfo info=(KeyInfo) SecretKeyFactory.getInstance("AES","AndroidKeyStore")
                .getKeySpec(secretKey,KeyInfo.class);
        // Requires this alias, keystore-generated origin, 256 bits, purposes exactly encrypt plus
        // decrypt, GCM as the only mode, no padding as the only padding, and enforced randomized
        // encryption; an extra purpose such as signing fails the equality test.
        if(info==null || !alias.equals(info.getKeystoreAlias()) || info.getOrigin()!=KeyProperties.ORIGIN_GENERATED
                || info.getKeySize()!=256 || info.getPurposes()!=(KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                || !hasOnlyValue(info.getBlockModes(),KeyProperties.BLOCK_MODE_GCM)
                || !hasOnlyValue(info.getEncryptionPaddings(),KeyProperties.ENCRYPTION_PADDING_NONE)
                || !rejectsCallerProvidedIv(secretKey)) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        return secretKey;
    }
    /**
     * True only for a one-element array equal to expected; null, empty or longer arrays fail.
     */
    private static boolean hasOnlyValue(String[] values,String expected) {
        return values!=null && values.length==1 && expected.equals(values[0]);
    }
    // A key that requires randomized encryption rejects a caller-supplied IV.
    private static boolean rejectsCallerProvidedIv(SecretKey secretKey)
            throws GeneralSecurityException {
        // Uses the same 12-byte IV size and 128-bit tag that decrypt uses; if init succeeds the
        // probe returns false and the key is refused, and the probe never encrypts anything.
        byte[] probeIv=new byte[12];
        try {
            Cipher probe=Cipher.getInstance("AES/GCM/NoPadding");
            try {
                probe.init(Cipher.ENCRYPT_MODE,secretKey,new GCMParameterSpec(128,probeIv));
                return false;
            } catch(InvalidAlgorithmParameterException expected) {
                return true;
            }
        } finally {
            wipe(probeIv);
        }
    }
    /**
     * Returns the pair's existing key after validation, or for INITIALIZE generates one with
     * exactly the properties requireSecretKey demands and then re-validates it.
     */
    private static SecretKey requireJournalKeyForStage(KeyStore keyStore,ProfileThrottleStoragePolicy.Operation operation,String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain) throws GeneralSecurityException, JournalException {
        String alias=ProfileThrottleStoragePolicy.journalKeyAlias(profileId,proofDomain);
        if(keyStore.containsAlias(alias)) return requireSecretKey(keyStore,alias);
        if(operation!=ProfileThrottleStoragePolicy.Operation.INITIALIZE) throw failure(Error.KEY_UNAVAILABLE);
        try {
            KeyGenerator generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            KeyGenParameterSpec spec=new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();
            generator.init(spec);
            generator.generateKey();
            return requireSecretKey(keyStore,alias);
        } catch(GeneralSecurityException|RuntimeException cause) {
            // Any failure while generating or validating the new key marks the throttle fence
            // directly, whatever the storage type, since a key may or may not now exist under the
            // alias.
            ProfileThrottleDurabilityFence.markUncertain(profileId,proofDomain.wireValue());
            throw cause;
        }
    }

    /**
     * existedBefore is sampled first so that a failure fences the lease's transaction only when
     * this call was the one allowed to create the key.
     */
    private static SecretKey requireJournalKeyForStageCoordinated(
            Storage storage,ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileThrottleStoragePolicy.Operation operation,String profileId,
            ProfileThrottleRecordPolicy.ProofDomain proofDomain)
            throws GeneralSecurityException, JournalException {
        boolean existedBefore=keyStore.containsAlias(
                ProfileThrottleStoragePolicy.journalKeyAlias(profileId,proofDomain));
        try {
            return requireJournalKeyForStage(
                    keyStore,operation,profileId,proofDomain);
        } catch(GeneralSecurityException|JournalException|RuntimeException cause) {
            if(!existedBefore
                    && operation==ProfileThrottleStoragePolicy.Operation.INITIALIZE) {
                markCoordinatedUncertain(storage,lease,profileId,proofDomain);
            }
            throw cause;
        }
    }

    /**
     * The tombstone is a keystore key; requireSecretKey both proves it exists and enforces the
     * same AES-GCM properties as journal keys.
     */
    private static void requireCredentialTombstone(KeyStore keyStore,String profileId) throws GeneralSecurityException, JournalException {
        String alias;
        try { alias=ProfileCredentialRepository.tombstoneAliasFor(profileId); }
        catch(ProfileCredentialRepository.RepositoryException cause) { throw invalidRecord(cause); }
        requireSecretKey(keyStore,alias);
    }
    /**
     * Encrypts with a provider-chosen IV, since the key forbids caller IVs, binds the header
     * fields as AAD and returns the encoded envelope. The IV, AAD and ciphertext arrays are zeroed
     * afterwards because the returned string already holds Base64 copies.
     */
    private static String encrypt(SecretKey key,ProfileThrottleStoragePolicy.Operation operation,String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain,long credentialEpoch,long throttleEpoch,String digest,byte[] plaintext) throws GeneralSecurityException, JournalException {
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,key);
        byte[] iv=cipher.getIV();
        byte[] aad=null;
        byte[] ciphertext=null;
        try {
            // Must be 12 bytes, the only IV length decodeEnvelope accepts on read.
            if(iv==null || iv.length!=12) throw new GeneralSecurityException("invalid iv");
            aad=ProfileThrottleStoragePolicy.journalAad(operation,profileId,proofDomain,credentialEpoch,throttleEpoch,digest);
            cipher.updateAAD(aad);
            ciphertext=cipher.doFinal(plaintext);
            return encodeEnvelope(operation,credentialEpoch,throttleEpoch,digest,iv,ciphertext);
        } finally {
            wipe(iv);
            wipe(aad);
            wipe(ciphertext);
        }
    }
    /**
     * Rebuilds the AAD from the envelope header, so any change to operation, epochs or digest, or
     * a key from another pair, makes doFinal throw AEADBadTagException.
     */
    private static byte[] decrypt(SecretKey key,ProfileThrottleStoragePolicy.Operation operation,String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain,EncryptedEnvelope envelope) throws GeneralSecurityException {
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,envelope.iv));
        byte[] aad=ProfileThrottleStoragePolicy.journalAad(operation,profileId,proofDomain,envelope.credentialEpoch,envelope.throttleEpoch,envelope.digest);
        try {
            cipher.updateAAD(aad);
            return cipher.doFinal(envelope.ciphertext);
        } finally {
            wipe(aad);
        }
    }
    /**
     * Validates every header field and both byte lengths, builds the canonical envelope and caps
     * its UTF-8 size at 16384 bytes; any IllegalArgumentException becomes STORAGE_CORRUPT.
     */
    static String encodeEnvelope(ProfileThrottleStoragePolicy.Operation operation,long credentialEpoch,long throttleEpoch,String digest,byte[] iv,byte[] ciphertext) throws JournalException {
        try {
            if(operation==null) throw new IllegalArgumentException("operation");
            ProfileThrottleStoragePolicy.requireEpoch("credentialEpoch",credentialEpoch);
            ProfileThrottleStoragePolicy.requireEpoch("throttleEpoch",throttleEpoch);
            ProfileThrottleStoragePolicy.requireDigest(digest);
            // With the 128-bit tag that decryption expects, ciphertext lengths 16 to 4112
            // correspond to 0 to 4096 plaintext bytes.
            if(iv==null || iv.length!=12 || ciphertext==null || ciphertext.length<16 || ciphertext.length>4112) throw new IllegalArgumentException("ciphertext envelope");
            String wire = canonicalEnvelope(operation,credentialEpoch,throttleEpoch,digest,encodeBase64(iv),encodeBase64(ciphertext));
            byte[] bytes=wire.getBytes(StandardCharsets.UTF_8);
            try {
                if(bytes.length>16384) throw new IllegalArgumentException("envelope size");
            } finally { wipe(bytes); }
            return wire;
        } catch(IllegalArgumentException cause) { throw corrupt(cause); }
    }
    /**
     * Strictly parses a stored envelope; every rejection, from size and shape through policy
     * checks, canonical form and Base64, is STORAGE_CORRUPT.
     */
    static EncryptedEnvelope decodeEnvelope(String wire) throws JournalException {
        if(wire==null || wire.isEmpty()) throw failure(Error.STORAGE_CORRUPT);
        byte[] wireBytes=wire.getBytes(StandardCharsets.UTF_8);
        try {
            // The 16384-byte cap is applied to the UTF-8 bytes before JSON parsing, so an
            // oversized stored value is refused without building a JSON object.
            if(wireBytes.length>16384) throw failure(Error.STORAGE_CORRUPT);
        } finally { wipe(wireBytes); }
        JSONObject json;
        try { json=new JSONObject(wire); }
        catch(JSONException cause) { throw corrupt(cause); }
        // The seven has-checks together with length()==7 allow no missing or extra keys.
        if(json.length()!=7 || !json.has("v") || !json.has("op") || !json.has("credential_epoch") || !json.has("throttle_epoch") || !json.has("digest") || !json.has("iv") || !json.has("ct")) throw failure(Error.STORAGE_CORRUPT);
        Object versionValue=json.opt("v"); Object opValue=json.opt("op"); Object epochValue=json.opt("credential_epoch"); Object throttleValue=json.opt("throttle_epoch"); Object digestValue=json.opt("digest"); Object ivValue=json.opt("iv"); Object ctValue=json.opt("ct");
        // Version must be the Integer 1 and epochs must arrive as Integer or Long, so a value the
        // parser returns as Double is refused before longValue() could truncate it.
        if(!(versionValue instanceof Integer) || (Integer)versionValue != 1 || !(opValue instanceof String) || !isExactInteger(epochValue) || !isExactInteger(throttleValue) || !(digestValue instanceof String) || !(ivValue instanceof String) || !(ctValue instanceof String)) throw failure(Error.STORAGE_CORRUPT);
        ProfileThrottleStoragePolicy.Operation operation;
        long credentialEpoch=((Number)epochValue).longValue();
        long throttleEpoch=((Number)throttleValue).longValue();
        String digest=(String)digestValue;
        try {
            operation=ProfileThrottleStoragePolicy.Operation.parse((String)opValue);
            ProfileThrottleStoragePolicy.requireEpoch("credentialEpoch",credentialEpoch);
            ProfileThrottleStoragePolicy.requireEpoch("throttleEpoch",throttleEpoch);
            ProfileThrottleStoragePolicy.requireDigest(digest);
        } catch(IllegalArgumentException cause) { throw corrupt(cause); }
        // Reject valid encodings that the canonical writer would not produce,
        // such as other JSON escape spellings or field orderings.
        if(!wire.equals(canonicalEnvelope(
                operation,credentialEpoch,throttleEpoch,digest,
                (String)ivValue,(String)ctValue))) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        byte[] iv=null;
        byte[] ciphertext=null;
        try {
            iv=decodeBase64((String)ivValue);
            ciphertext=decodeBase64((String)ctValue);
            if(iv.length!=12 || ciphertext.length<16 || ciphertext.length>4112) throw failure(Error.STORAGE_CORRUPT);
            EncryptedEnvelope result=new EncryptedEnvelope(operation,credentialEpoch,throttleEpoch,digest,iv,ciphertext);
            // Ownership of both arrays passes to the result; nulling the locals keeps the finally
            // block from zeroing them, while any earlier failure still wipes them.
            iv=null; ciphertext=null;
            return result;
        } finally {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Single source of the wire format, used both to write and to verify: fixed key order, no
     * whitespace, epochs as plain decimals and strings quoted with JSONObject.quote.
     */
    private static String canonicalEnvelope(
            ProfileThrottleStoragePolicy.Operation operation,long credentialEpoch,
            long throttleEpoch,String digest,String ivWire,String ctWire) {
        return new StringBuilder(ctWire.length()+256)
                .append("{\"v\":1")
                .append(",\"op\":").append(JSONObject.quote(operation.wireValue()))
                .append(",\"credential_epoch\":").append(credentialEpoch)
                .append(",\"throttle_epoch\":").append(throttleEpoch)
                .append(",\"digest\":").append(JSONObject.quote(digest))
                .append(",\"iv\":").append(JSONObject.quote(ivWire))
                .append(",\"ct\":").append(JSONObject.quote(ctWire))
                .append('}').toString();
    }

    /**
     * Only whole-number JSON types count; org.json yields Integer or Long for integral literals
     * depending on magnitude.
     */
    private static boolean isExactInteger(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * Padded Base64 over the alphabet below, three bytes to four characters. For the single byte
     * 0x4D the quantum is 0x4D0000, giving indexes 19 and 16, so the output is TQ==; the capacity
     * ((n+2)/3)*4 is 16 for a 12-byte IV.
     */
    private static String encodeBase64(byte[] bytes) {
        StringBuilder output=new StringBuilder(((bytes.length+2)/3)*4);
        for(int index=0;index<bytes.length;index+=3) {
            int first=bytes[index]&0xff;
            int second=index+1<bytes.length?bytes[index+1]&0xff:0;
            int third=index+2<bytes.length?bytes[index+2]&0xff:0;
            int quantum=(first<<16)|(second<<8)|third;
            output.append(BASE64_ALPHABET[(quantum>>>18)&0x3f]);
            output.append(BASE64_ALPHABET[(quantum>>>12)&0x3f]);
            output.append(index+1<bytes.length?BASE64_ALPHABET[(quantum>>>6)&0x3f]:'=');
            output.append(index+2<bytes.length?BASE64_ALPHABET[quantum&0x3f]:'=');
        }
        return output.toString();
    }
    /**
     * Strict padded decoder: the length must be a nonzero multiple of four, padding may only end
     * the last quantum, and the result must re-encode to the exact input. TR== decodes to the same
     * byte 0x4D as TQ== but re-encodes to TQ==, so it is refused.
     */
    private static byte[] decodeBase64(String wire) throws JournalException {
        if(wire==null || wire.isEmpty() || (wire.length()&3)!=0) throw failure(Error.STORAGE_CORRUPT);
        int padding=wire.endsWith("==")?2:(wire.endsWith("=")?1:0);
        // Sixteen characters with no padding give 12 bytes; TQ== gives 3-2 = 1 byte.
        int length=(wire.length()/4)*3-padding;
        if(length<1) throw failure(Error.STORAGE_CORRUPT);
        byte[] output=new byte[length];
        int outputIndex=0;
        try {
            for(int index=0;index<wire.length();index+=4) {
                boolean lastQuantum=index+4==wire.length();
                int high=base64Value(wire.charAt(index));
                int mid=base64Value(wire.charAt(index+1));
                int thirdValue=decodeBase64Tail(wire.charAt(index+2),lastQuantum);
                int fourthValue=decodeBase64Tail(wire.charAt(index+3),lastQuantum);
                // Rejects non-alphabet characters in the first two positions, padding outside the
                // last quantum (-2), and a third-position '=' followed by a data character, as in
                // TQ=A.
                if(high<0 || mid<0 || thirdValue<-1 || fourthValue<-1 || (!lastQuantum && (thirdValue<0 || fourthValue<0)) || (thirdValue==-1 && fourthValue!=-1)) throw failure(Error.STORAGE_CORRUPT);
                int third=Math.max(thirdValue,0);
                int fourth=Math.max(fourthValue,0);
                int quantum=(high<<18)|(mid<<12)|(third<<6)|fourth;
                // The outputIndex<length guards stop a padded quantum from writing past the
                // computed size.
                if(outputIndex<length) output[outputIndex++]=(byte)(quantum>>>16);
                if(thirdValue>=0 && outputIndex<length) output[outputIndex++]=(byte)(quantum>>>8);
                if(fourthValue>=0 && outputIndex<length) output[outputIndex++]=(byte)quantum;
            }
            if(outputIndex!=length || !wire.equals(encodeBase64(output))) throw failure(Error.STORAGE_CORRUPT);
            byte[] result=output;
            output=null;
            return result;
        } finally {
            wipe(output);
        }
    }
    /**
     * Maps '=' to -1 in the final quantum and -2 elsewhere, so the caller's range check can tell
     * allowed padding from misplaced padding.
     */
    private static int decodeBase64Tail(char value,boolean lastQuantum) {
        if(value=='=') return lastQuantum?-1:-2;
        return base64Value(value);
    }
    /**
     * The profile id must pass ProfileCredentialPolicy's credential-profile check and the domain
     * must be non-null; otherwise INVALID_RECORD.
     */
    private static void requireExpectedPair(String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain) throws JournalException {
        if(!ProfileCredentialPolicy.isCredentialProfileId(profileId) || proofDomain==null) throw failure(Error.INVALID_RECORD);
    }

    private static void requireExpectedBindings(
            String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain,
            long credentialEpoch)
            throws JournalException {
        requireExpectedPair(profileId,proofDomain);
        if(!ProfileCredentialPolicy.isSafePositiveEpoch(credentialEpoch)) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * Both the pair's throttle fence and the profile's credential fence must be clear; either
     * being marked becomes DURABILITY_UNCERTAIN. proofDomain must already be non-null because
     * wireValue() is called on it.
     */
    private static void requirePairFence(String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain) throws JournalException {
        try {
            ProfileThrottleDurabilityFence.requireClear(profileId,proofDomain.wireValue());
            ProfileCredentialDurabilityFence.requireClear(profileId);
        } catch(ProfileThrottleDurabilityFence.DurabilityUncertainException|ProfileCredentialRepository.RepositoryException cause) {
            throw durabilityUncertain(cause);
        }
    }

    /**
     * Marks the same throttle fence requirePairFence consults, but only for storage that opts in.
     */
    private static void markUncertainIfRequired(
            Storage storage,String profileId,
            ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
        if(storage.requiresProcessDurabilityFence()) {
            ProfileThrottleDurabilityFence.markUncertain(
                    profileId,proofDomain.wireValue());
        }
    }

    /**
     * Lease-scoped fence check; an uncertain transaction is reported as DURABILITY_UNCERTAIN.
     */
    private static void requireTransactionClear(
            ProfileAccessTransactionAuthority.Lease lease,String profileId)
            throws JournalException {
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(
                    lease,profileId);
        } catch(ProfileAccessTransactionDurabilityFence.DurabilityUncertainException cause) {
            throw durabilityUncertain(cause);
        }
    }

    /**
     * Delegates the lease, keystore and receipt check to the tombstone authority and reports any
     * of its failures, argument and state errors included, as KEY_UNAVAILABLE.
     */
    private static void requireExactCredentialTombstone(
            ProfileAccessTransactionAuthority.Lease lease,KeyStore keyStore,
            String profileId,
            ProfileAccessCredentialTombstoneAuthority.Receipt coveredReceipt)
            throws JournalException {
        try {
            ProfileAccessCredentialTombstoneAuthority.requireExact(
                    lease,keyStore,profileId,coveredReceipt);
        } catch(ProfileAccessCredentialTombstoneAuthority.TombstoneException
                | IllegalArgumentException | IllegalStateException cause) {
            throw failureWithCause(Error.KEY_UNAVAILABLE,cause);
        }
    }

    private static void markTombstonePurgeUncertain(
            Storage storage,ProfileAccessTransactionAuthority.Lease lease,
            String profileId,
            ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
        markCoordinatedUncertain(storage,lease,profileId,proofDomain);
        // A failed purge also fences the profile's credential.
        ProfileCredentialDurabilityFence.markUncertain(profileId);
    }

    /**
     * Coordinated marking: the throttle fence when storage opts in, plus the lease's transaction
     * fence for the profile.
     */
    private static void markCoordinatedUncertain(
            Storage storage,ProfileAccessTransactionAuthority.Lease lease,
            String profileId,ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
        markUncertainIfRequired(storage,profileId,proofDomain);
        ProfileAccessTransactionDurabilityFence.markUncertain(lease,profileId);
    }
    private static JournalException failure(Error error) { return new JournalException(error); }
    private static JournalException invalidRecord(Throwable cause) { return failureWithCause(Error.INVALID_RECORD,cause); }
    private static JournalException corrupt(Throwable cause) { return failureWithCause(Error.STORAGE_CORRUPT,cause); }
    private static JournalException storageFailure(Throwable cause) { return failureWithCause(Error.STORAGE_FAILURE,cause); }
    private static JournalException cryptoFailure(Throwable cause) { return failureWithCause(Error.CRYPTO_FAILURE,cause); }
    private static JournalException durabilityUncertain(Throwable cause) { return failureWithCause(Error.DURABILITY_UNCERTAIN,cause); }
    /**
     * The cause is kept only as a suppressed exception; a null cause is skipped because
     * addSuppressed rejects null.
     */
    private static JournalException failureWithCause(Error error,Throwable cause) { JournalException result=failure(error); if(cause!=null) result.addSuppressed(cause); return result; }
    /**
     * Zeroes arrays in place; null is accepted so finally blocks can wipe variables that were
     * never assigned.
     */
    private static void wipe(byte[] bytes) { if(bytes!=null) Arrays.fill(bytes,(byte)0); }
    private static final char[] BASE64_ALPHABET="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Returns 0 to 63 for alphabet characters and -2 for anything else, '=' included, which only
     * decodeBase64Tail treats as padding.
     */
    private static int base64Value(char value) {
        if(value>='A' && value<='Z') return value-'A';
        if(value>='a' && value<='z') return value-'a'+26;
        if(value>='0' && value<='9') return value-'0'+52;
        if(value=='+') return 62;
        if(value=='/') return 63;
        return -2;
    }
    /**
     * Decoded envelope fields; destroy zeroes the IV and ciphertext it owns, which
     * loadRequiredLocked does in its finally block.
     */
    static final class EncryptedEnvelope {
        final ProfileThrottleStoragePolicy.Operation operation;
        final long credentialEpoch;
        final long throttleEpoch;
        final String digest;
        final byte[] iv;
        final byte[] ciphertext;
        EncryptedEnvelope(ProfileThrottleStoragePolicy.Operation operation,long credentialEpoch,long throttleEpoch,String digest,byte[] iv,byte[] ciphertext) {
            this.operation=operation; this.credentialEpoch=credentialEpoch; this.throttleEpoch=throttleEpoch; this.digest=digest; this.iv=iv; this.ciphertext=ciphertext;
        }
        void destroy() { wipe(iv); wipe(ciphertext); }
    }
    /**
     * Snapshot of a validated input: the re-parsed canonical record, its identity fields copied
     * out, the canonical JSON and the digest computed from that JSON.
     */
    private static final class CanonicalInput {
        final ProfileThrottleRecordPolicy.Record record;
        final String profileId;
        final ProfileThrottleRecordPolicy.ProofDomain proofDomain;
        final long credentialEpoch;
        final long throttleEpoch;
        final String canonicalJson;
        final String digest;
        CanonicalInput(ProfileThrottleRecordPolicy.Record record,String canonicalJson,String digest) {
            this.record=record; this.profileId=record.getProfileId(); this.proofDomain=record.getProofDomain(); this.credentialEpoch=record.getCredentialEpoch(); this.throttleEpoch=record.getThrottleEpoch(); this.canonicalJson=canonicalJson; this.digest=digest;
        }
    }
}
