/*
 * Stores one encrypted JSON state record per profile in a private SharedPreferences file. Each
 * value is sealed with an AES-GCM key held in the Android keystore and bound to its profile id
 * through associated data. Every storage operation runs under one static lock. The non-rollback
 * operations first check that the preferences hold only 64-hex-character keys with string values,
 * then decrypt and strictly parse any existing record before acting. Saves and clears use
 * optimistic concurrency on a per-record generation counter and return receipts that the matching
 * rollback overload can use to undo the change.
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
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderVaultRepository {
    /**
     * Each constant carries the string code that RepositoryException uses as its message and
     * exposes through getCode.
     */
    public enum Error {
        UNSUPPORTED_API("READER_VAULT_UNSUPPORTED_API"),
        INVALID_BINDING("READER_VAULT_INVALID_BINDING"),
        INVALID_STATE("READER_VAULT_INVALID_STATE"),
        INVALID_EXPECTED_GENERATION("READER_VAULT_INVALID_EXPECTED_GENERATION"),
        GENERATION_CONFLICT("READER_VAULT_GENERATION_CONFLICT"),
        GENERATION_EXHAUSTED("READER_VAULT_GENERATION_EXHAUSTED"),
        RECORD_LIMIT_REACHED("READER_VAULT_RECORD_LIMIT_REACHED"),
        DELETION_RESIDUE("READER_VAULT_DELETION_RESIDUE"),
        STORAGE_CORRUPT("READER_VAULT_STORAGE_CORRUPT"),
        STORAGE_FAILURE("READER_VAULT_STORAGE_FAILURE"),
        CRYPTO_FAILURE("READER_VAULT_CRYPTO_FAILURE");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Checked exception wrapping exactly one Error; getMessage and getCode both give that error's
     * code string.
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
     * Outcome of load. When found is false, generation is 0 and state and digest are null;
     * otherwise all three come from a record that decrypted and passed every parse check.
     */
    public static final class LoadResult {
        public final boolean found;
        public final long generation;
        public final JSONObject state;
        public final String digest;

        private LoadResult(boolean found, long generation, JSONObject state, String digest) {
            this.found = found;
            this.generation = generation;
            this.state = state;
            this.digest = digest;
        }

        static LoadResult missing() {
            return new LoadResult(false, 0L, null, null);
        }

        static LoadResult found(long generation, JSONObject state, String digest) {
            return new LoadResult(true, generation, state, digest);
        }
    }

    /**
     * idempotent is true only when save recognised a repeat of the write that produced the current
     * record and wrote nothing; generation and digest then describe the stored record.
     */
    public static final class SaveResult {
        public final long generation;
        public final String digest;
        public final boolean idempotent;

        SaveResult(long generation, String digest, boolean idempotent) {
            this.generation = generation;
            this.digest = digest;
            this.idempotent = idempotent;
        }
    }

    /**
     * The private fields are read only by rollback(SaveReceipt). An unchanged receipt has changed
     * set to false, so rolling it back does nothing.
     */
    public static final class SaveReceipt {
        public final SaveResult result;
        private final boolean changed;
        private final String storageKey;
        /**
         * Null when the save created the record, which tells rollback to remove the key instead of
         * restoring an older value.
         */
        private final String previousEnvelope;
        private final String committedEnvelope;

        private SaveReceipt(
                SaveResult result,
                boolean changed,
                String storageKey,
                String previousEnvelope,
                String committedEnvelope
        ) {
            this.result = result;
            this.changed = changed;
            this.storageKey = storageKey;
            this.previousEnvelope = previousEnvelope;
            this.committedEnvelope = committedEnvelope;
        }

        static SaveReceipt unchanged(SaveResult result) {
            return new SaveReceipt(result, false, null, null, null);
        }

        static SaveReceipt changed(
                String storageKey,
                String previousEnvelope,
                String committedEnvelope,
                SaveResult result
        ) {
            return new SaveReceipt(result, true, storageKey, previousEnvelope, committedEnvelope);
        }
    }

    /**
     * changed always mirrors existed, so only a receipt from an actual removal can be rolled back.
     */
    public static final class ClearReceipt {
        public final boolean existed;
        private final boolean changed;
        private final String storageKey;
        private final String previousEnvelope;

        private ClearReceipt(boolean existed, String storageKey, String previousEnvelope) {
            this.existed = existed;
            this.changed = existed;
            this.storageKey = storageKey;
            this.previousEnvelope = previousEnvelope;
        }

        static ClearReceipt unchanged() {
            return new ClearReceipt(false, null, null);
        }

        static ClearReceipt changed(String storageKey, String previousEnvelope) {
            return new ClearReceipt(true, storageKey, previousEnvelope);
        }
    }

    /**
     * Internal result of decryptRecord: the record's generation, its canonicalised state and the
     * digest that was verified against that state.
     */
    private static final class ParsedRecord {
        final long generation;
        final JSONObject state;
        final String digest;

        ParsedRecord(long generation, JSONObject state, String digest) {
            this.generation = generation;
            this.state = state;
            this.digest = digest;
        }
    }

    private static final int GCM_TAG_BITS = 128;
    /**
     * The only key form verifyPreferencesShape accepts: exactly 64 lowercase hexadecimal
     * characters.
     */
    private static final Pattern OPAQUE_KEY = Pattern.compile("[a-f0-9]{64}");
    /**
     * Static, so every repository instance in the process serialises its reads and writes of the
     * shared preferences file and keystore key on one monitor.
     */
    private static final Object LOCK = new Object();

    private final Context applicationContext;

    public ReaderVaultRepository(Context context) {
        if (context == null) throw new IllegalArgumentException("context required");
        // Only the application context is retained, not the context passed in.
        applicationContext = context.getApplicationContext();
    }

    /**
     * Returns missing when no envelope is stored under the profile's key. Otherwise it decrypts
     * the envelope and returns its generation, state and digest. A record committed under a
     * revision above profileRevision is reported as STORAGE_CORRUPT by parseRecord.
     */
    public LoadResult load(String profileId, long profileRevision) throws RepositoryException {
        requireBinding(profileId, profileRevision);
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                verifyPreferencesShape(preferences);
                String envelope = preferences.getString(ReaderVaultPolicy.storageKey(profileId), null);
                if (envelope == null) return LoadResult.missing();
                ParsedRecord parsed = decryptRecord(getOrCreateKey(preferences), profileId, profileRevision, envelope);
                return LoadResult.found(parsed.generation, parsed.state, parsed.digest);
            } catch (RepositoryException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw new RepositoryException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Writes state as the next generation of the profile's record, but only if the stored
     * generation equals expectedGeneration; 0 means no record exists yet.
     */
    public SaveReceipt save(
            String profileId,
            long profileRevision,
            long expectedGeneration,
            JSONObject state
    ) throws RepositoryException {
        // Binding and expected generation are validated before taking the lock, so bad arguments
        // fail without touching storage or the keystore.
        requireBinding(profileId, profileRevision);
        if (!ReaderVaultPolicy.validGeneration(expectedGeneration)) {
            throw new RepositoryException(Error.INVALID_EXPECTED_GENERATION);
        }
        requireSupportedApi();
        synchronized (LOCK) {
            // Declared outside the try so the finally block can zero the serialized record however
            // the method exits.
            byte[] plaintext = null;
            try {
                // The digest is computed over the canonical form, which is also the form stored.
                // Retry comparisons and parseRecord's digest check therefore hash the same object.
                JSONObject canonical = canonicalState(state);
                String digest = ReaderVaultPolicy.digest(canonical);
                SharedPreferences preferences = preferences();
                verifyPreferencesShape(preferences);
                SecretKey key = getOrCreateKey(preferences);
                String storageKey = ReaderVaultPolicy.storageKey(profileId);
                String previous = preferences.getString(storageKey, null);
                long currentGeneration = 0L;
                ParsedRecord parsed = null;
                if (previous != null) {
                    // Decrypting the previous envelope yields its generation and also verifies it
                    // belongs to this profile and revision. A record that fails this check blocks
                    // the save.
                    parsed = decryptRecord(key, profileId, profileRevision, previous);
                    currentGeneration = parsed.generation;
                }
                if (currentGeneration != expectedGeneration) {
                    // A mismatch is forgiven only as a retry of the write that produced the
                    // current record. For example, with stored generation 5 and digest D, a caller
                    // expecting 4 and sending state with digest D gets generation 5 back, marked
                    // idempotent, with nothing written. The bound 2^53 − 1 keeps
                    // expectedGeneration + 1 inside the range record generations are parsed to.
                    boolean idempotentRetry = parsed != null
                            && expectedGeneration < 9007199254740991L
                            && parsed.generation == expectedGeneration + 1L
                            && parsed.digest.equals(digest);
                    if (idempotentRetry) {
                        return SaveReceipt.unchanged(new SaveResult(parsed.generation, parsed.digest, true));
                    }
                    throw new RepositoryException(Error.GENERATION_CONFLICT);
                }
                // A new record may not bring the file past 64 entries, the count above which
                // verifyPreferencesShape reports corruption. Replacing an existing record is not
                // limited by this check.
                if (previous == null && preferences.getAll().size() >= 64) {
                    throw new RepositoryException(Error.RECORD_LIMIT_REACHED);
                }
                long nextGeneration;
                // The policy signals the end of the generation range with IllegalStateException,
                // which is reported as GENERATION_EXHAUSTED.
                try {
                    nextGeneration = ReaderVaultPolicy.nextGeneration(currentGeneration);
                } catch (IllegalStateException nativeExhaustion) {
                    throw new RepositoryException(Error.GENERATION_EXHAUSTED);
                }
                // The record repeats profile id and revision inside the ciphertext so parseRecord
                // can check them after decryption, in addition to the profile id bound as AAD.
                JSONObject record = new JSONObject();
                record.put("format_version", 1);
                record.put("profile_id", profileId);
                record.put("profile_revision", profileRevision);
                record.put("generation", nextGeneration);
                record.put("state_digest", digest);
                record.put("state", canonical);
                // The serialized record is capped at the same byte ceiling decryptRecord enforces
                // on plaintext, so anything save writes can be read back. An oversized state is
                // reported as the caller's INVALID_STATE rather than as corruption.
                plaintext = boundedUtf8(
                        record.toString(),
                        2101248,
                        Error.INVALID_STATE
                );
                String replacement = encrypt(key, profileId, profileRevision, plaintext);
                // commit writes synchronously; a false return becomes STORAGE_FAILURE, and no
                // receipt is produced.
                if (!preferences.edit().putString(storageKey, replacement).commit()) {
                    throw new RepositoryException(Error.STORAGE_FAILURE);
                }
                // The receipt keeps the prior envelope (null for a new record) and the one just
                // written, which is exactly what rollback compares and restores.
                return SaveReceipt.changed(
                        storageKey,
                        previous,
                        replacement,
                        new SaveResult(nextGeneration, digest, false)
                );
            } catch (RepositoryException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw new RepositoryException(Error.CRYPTO_FAILURE);
            } finally {
                // Zeroes the serialized plaintext on every exit path, including the idempotent
                // return and thrown errors.
                wipe(plaintext);
            }
        }
    }

    /**
     * Removes the profile's record if its generation equals expectedGeneration. With
     * expectedGeneration 0 and no record, the call succeeds as a no-op. With 0 while a record
     * exists, the stored generation is at least 1, so the call fails with GENERATION_CONFLICT.
     */
    public ClearReceipt clear(String profileId, long profileRevision, long expectedGeneration)
            throws RepositoryException {
        requireBinding(profileId, profileRevision);
        if (!ReaderVaultPolicy.validGeneration(expectedGeneration)) {
            throw new RepositoryException(Error.INVALID_EXPECTED_GENERATION);
        }
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                verifyPreferencesShape(preferences);
                String storageKey = ReaderVaultPolicy.storageKey(profileId);
                String previous = preferences.getString(storageKey, null);
                long currentGeneration = 0L;
                if (previous != null) {
                    // Decryption supplies the current generation and proves the record belongs to
                    // this profile before anything is removed.
                    ParsedRecord parsed = decryptRecord(getOrCreateKey(preferences), profileId, profileRevision, previous);
                    currentGeneration = parsed.generation;
                }
                if (currentGeneration != expectedGeneration) {
                    throw new RepositoryException(Error.GENERATION_CONFLICT);
                }
                // Reaching this point with 0 means no record exists, so there is nothing to remove
                // or to roll back.
                if (expectedGeneration == 0L) return ClearReceipt.unchanged();
                if (!preferences.edit().remove(storageKey).commit()) {
                    throw new RepositoryException(Error.STORAGE_FAILURE);
                }
                // The removed envelope travels in the receipt so rollback(ClearReceipt) can put it
                // back.
                return ClearReceipt.changed(storageKey, previous);
            } catch (RepositoryException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw new RepositoryException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Removes the profile's record without a generation check, validating only the profile id
     * rather than a full binding.
     */
    public ClearReceipt purgeProfile(String profileId) throws RepositoryException {
        if (!ProfileVaultPolicy.isValidProfileId(profileId)) {
            throw new RepositoryException(Error.INVALID_BINDING);
        }
        requireSupportedApi();
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                verifyPreferencesShape(preferences);
                String storageKey = ReaderVaultPolicy.storageKey(profileId);
                String previous = preferences.getString(storageKey, null);
                // No stored envelope yields an unchanged receipt, which rollback ignores.
                if (previous == null) return ClearReceipt.unchanged();
                // Verify the record decrypts for this profile at any revision before removing it.
                decryptRecord(
                        getOrCreateKey(preferences),
                        profileId,
                        ReaderVaultPolicy.MAX_SAFE_INTEGER,
                        previous
                );
                // Only a record that decrypted and parsed for this profile reaches this removal; a
                // corrupt or foreign one throws first and stays in place.
                if (!preferences.edit().remove(storageKey).commit()) {
                    throw new RepositoryException(Error.STORAGE_FAILURE);
                }
                return ClearReceipt.changed(storageKey, previous);
            } catch (RepositoryException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw new RepositoryException(Error.CRYPTO_FAILURE);
            }
        }
    }

    /**
     * Succeeds only when, after the shape check, the preferences file holds no entries at all. Any
     * remaining record, for any profile, raises DELETION_RESIDUE.
     */
    public void requireNoProfileRecordsForNativeDeletion() throws RepositoryException {
        requireSupportedApi();
        synchronized (LOCK) {
            SharedPreferences preferences = preferences();
            verifyPreferencesShape(preferences);
            if (!preferences.getAll().isEmpty()) {
                throw new RepositoryException(Error.DELETION_RESIDUE);
            }
        }
    }

    /**
     * Undoes a save only while the stored envelope is still exactly the one that save committed.
     * If anything has written the key since, it throws GENERATION_CONFLICT and leaves storage
     * untouched. Null or unchanged receipts are ignored.
     */
    public void rollback(SaveReceipt receipt) throws RepositoryException {
        if (receipt == null || !receipt.changed) return;
        synchronized (LOCK) {
            SharedPreferences preferences = preferences();
            String current = preferences.getString(receipt.storageKey, null);
            if (!receipt.committedEnvelope.equals(current)) {
                throw new RepositoryException(Error.GENERATION_CONFLICT);
            }
            SharedPreferences.Editor editor = preferences.edit();
            // A null previous envelope means the save created the record, so undoing it deletes
            // the key.
            if (receipt.previousEnvelope == null) {
                editor.remove(receipt.storageKey);
            } else {
                editor.putString(receipt.storageKey, receipt.previousEnvelope);
            }
            if (!editor.commit()) throw new RepositoryException(Error.STORAGE_FAILURE);
        }
    }

    /**
     * Restores a cleared envelope only while the key is still absent; a record written after the
     * clear makes it throw GENERATION_CONFLICT instead of overwriting it.
     */
    public void rollback(ClearReceipt receipt) throws RepositoryException {
        if (receipt == null || !receipt.changed) return;
        synchronized (LOCK) {
            SharedPreferences preferences = preferences();
            if (preferences.contains(receipt.storageKey)) {
                throw new RepositoryException(Error.GENERATION_CONFLICT);
            }
            if (!preferences.edit().putString(receipt.storageKey, receipt.previousEnvelope).commit()) {
                throw new RepositoryException(Error.STORAGE_FAILURE);
            }
        }
    }

    /**
     * The file name comes from ReaderVaultPolicy. MODE_PRIVATE restricts the file to this app.
     */
    private SharedPreferences preferences() {
        return applicationContext.getSharedPreferences(ReaderVaultPolicy.preferencesName(), Context.MODE_PRIVATE);
    }

    private static void requireSupportedApi() throws RepositoryException {
    }

    /**
     * A null state, or one that canonicalisation rejects, is the caller's error (INVALID_STATE),
     * unlike the STORAGE_CORRUPT used for stored data.
     */
    private static JSONObject canonicalState(JSONObject state) throws RepositoryException {
        if (state == null) throw new RepositoryException(Error.INVALID_STATE);
        try {
            return ReaderVaultPolicy.canonicalState(state);
        } catch (JSONException error) {
            throw new RepositoryException(Error.INVALID_STATE);
        }
    }

    private static void requireBinding(String profileId, long profileRevision) throws RepositoryException {
        if (!ReaderVaultPolicy.validBinding(profileId, profileRevision)) {
            throw new RepositoryException(Error.INVALID_BINDING);
        }
    }

    /**
     * Reports STORAGE_CORRUPT if the file has more than 64 entries, any key that is not 64
     * lowercase hex characters, or any non-string value. Every public operation except the two
     * rollbacks runs this before reading a record.
     */
    private static void verifyPreferencesShape(SharedPreferences preferences) throws RepositoryException {
        Map<String, ?> all = preferences.getAll();
        if (all.size() > 64) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (!OPAQUE_KEY.matcher(entry.getKey()).matches() || !(entry.getValue() instanceof String)) {
                throw new RepositoryException(Error.STORAGE_CORRUPT);
            }
        }
    }

    /**
     * Loads the AES key stored under the policy alias in AndroidKeyStore, creating a 256-bit GCM
     * key only when no alias exists.
     */
    private static SecretKey getOrCreateKey(SharedPreferences preferences) throws GeneralSecurityException, RepositoryException {
        requireSupportedApi();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            // The AndroidKeyStore instance must be loaded before it can be queried. An IOException
            // is wrapped so callers report it as CRYPTO_FAILURE.
            keyStore.load(null);
        } catch (IOException error) {
            throw new GeneralSecurityException(error);
        }
        String alias = ReaderVaultPolicy.keyAlias();
        if (keyStore.containsAlias(alias)) {
            Key key = keyStore.getKey(alias, null);
            // An alias that holds something other than a secret key is treated as a crypto
            // failure, not replaced.
            if (!(key instanceof SecretKey)) throw new RepositoryException(Error.CRYPTO_FAILURE);
            return (SecretKey) key;
        }
        // Existing records without a key can never be decrypted; refuse to mint a replacement key.
        if (!preferences.getAll().isEmpty()) {
            throw new RepositoryException(Error.CRYPTO_FAILURE);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is required, so the keystore chooses every IV itself; encrypt
        // therefore passes none and reads it back with getIV.
        generator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Seals plaintext under AES-GCM with the profile's AAD and wraps the IV and the ciphertext
     * (GCM tag appended) as NO_WRAP Base64 in a JSON envelope with keys v, iv and ct, at version
     * 1.
     */
    private static String encrypt(SecretKey key, String profileId, long revision, byte[] plaintext)
            throws GeneralSecurityException, JSONException, RepositoryException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(ReaderVaultPolicy.aadFor(profileId));
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] iv = cipher.getIV();
        try {
            // Checks its own output against the same envelope rule decryptRecord applies, so it
            // never writes an envelope it would later reject as corrupt.
            if (!ReaderVaultPolicy.validEnvelope(1, iv.length, ciphertext.length)) {
                throw new RepositoryException(Error.CRYPTO_FAILURE);
            }
            JSONObject envelope = new JSONObject();
            envelope.put("v", 1);
            envelope.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            envelope.put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            return envelope.toString();
        } finally {
            // Only the temporary byte arrays are zeroed; the Base64 strings in the returned
            // envelope remain.
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Parses the stored envelope, decrypts it with the stored IV and the expected profile's AAD,
     * then hands the plaintext to parseRecord. Structural problems and tag failures are reported
     * as STORAGE_CORRUPT; other cipher errors escape as GeneralSecurityException and become
     * CRYPTO_FAILURE in the caller.
     */
    private static ParsedRecord decryptRecord(
            SecretKey key,
            String expectedProfileId,
            long profileRevision,
            String stored
    ) throws GeneralSecurityException, JSONException, RepositoryException {
        JSONObject envelope;
        try {
            envelope = new JSONObject(stored);
        } catch (JSONException error) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        // The envelope must have exactly these three keys; an extra or missing key is corruption.
        if (!ReaderVaultPolicy.exactKeys(envelope, "v", "iv", "ct")) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        int version = strictInt(envelope.get("v"), 0, Integer.MAX_VALUE, Error.STORAGE_CORRUPT);
        byte[] iv = decodeCanonicalBase64(envelope.get("iv"));
        byte[] ciphertext = decodeCanonicalBase64(envelope.get("ct"));
        byte[] plaintext = null;
        try {
            // Version and lengths are checked before the cipher is used, so malformed input never
            // reaches GCM initialisation.
            if (!ReaderVaultPolicy.validEnvelope(version, iv.length, ciphertext.length)) {
                throw new RepositoryException(Error.STORAGE_CORRUPT);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // Because the AAD is derived from the expected profile id, an envelope stored under
            // another profile's key fails tag verification and is reported as STORAGE_CORRUPT.
            cipher.updateAAD(ReaderVaultPolicy.aadFor(expectedProfileId));
            try {
                plaintext = cipher.doFinal(ciphertext);
            } catch (AEADBadTagException error) {
                throw new RepositoryException(Error.STORAGE_CORRUPT);
            }
            // Authenticated plaintext is still rejected if empty or above the same byte ceiling
            // save enforces.
            if (plaintext.length == 0 || plaintext.length > 2101248) {
                throw new RepositoryException(Error.STORAGE_CORRUPT);
            }
            return parseRecord(new String(plaintext, StandardCharsets.UTF_8), expectedProfileId, profileRevision);
        } finally {
            wipe(iv);
            wipe(ciphertext);
            wipe(plaintext);
        }
    }

    /**
     * Requires exactly six fields with strict types, a matching profile id, an allowed revision
     * and a digest that matches the re-canonicalised state; every violation is STORAGE_CORRUPT.
     */
    private static ParsedRecord parseRecord(
            String json,
            String expectedProfileId,
            long profileRevision
    ) throws JSONException, RepositoryException {
        JSONObject record;
        try {
            record = new JSONObject(json);
        } catch (JSONException error) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        if (!ReaderVaultPolicy.exactKeys(
                record,
                "format_version",
                "profile_id",
                "profile_revision",
                "generation",
                "state_digest",
                "state"
        )) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        int formatVersion = strictInt(record.get("format_version"), 0, Integer.MAX_VALUE, Error.STORAGE_CORRUPT);
        String profileId = strictString(record.get("profile_id"), Error.STORAGE_CORRUPT);
        long committedRevision = strictLong(
                record.get("profile_revision"),
                1L,
                ReaderVaultPolicy.MAX_SAFE_INTEGER,
                Error.STORAGE_CORRUPT
        );
        long generation = strictLong(
                record.get("generation"),
                1L,
                ReaderVaultPolicy.MAX_SAFE_INTEGER,
                Error.STORAGE_CORRUPT
        );
        String digest = strictString(record.get("state_digest"), Error.STORAGE_CORRUPT);
        // committedRevision greater than profileRevision rejects a record written under a later
        // revision than the caller's. For example, a stored revision 7 read with revision 5 fails,
        // while 5 or lower passes.
        if (formatVersion != 1
                || !expectedProfileId.equals(profileId)
                || !ProfileVaultPolicy.isValidProfileRevision(committedRevision)
                || committedRevision > profileRevision
                || !ReaderVaultPolicy.validDigest(digest)
                || !(record.get("state") instanceof JSONObject)) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        JSONObject state;
        try {
            // The state is canonicalised again and its digest recomputed, so a stored digest that
            // no longer matches the content is detected.
            state = ReaderVaultPolicy.canonicalState((JSONObject) record.get("state"));
        } catch (JSONException error) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        if (!digest.equals(ReaderVaultPolicy.digest(state))) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
        return new ParsedRecord(generation, state, digest);
    }

    /**
     * Delegates to strictLong with int bounds, so the narrowing cast cannot change the value.
     */
    private static int strictInt(Object value, int min, int max, Error corruption) throws RepositoryException {
        return (int) strictLong(value, min, max, corruption);
    }

    /**
     * Accepts only a Number whose double and long views agree and fall within min to max. For
     * example, 2.5 gives doubleValue 2.5 and longValue 2, so it is rejected. NaN and infinities
     * fail the finiteness test.
     */
    private static long strictLong(Object value, long min, long max, Error corruption) throws RepositoryException {
        if (!(value instanceof Number)) throw new RepositoryException(corruption);
        Number number = (Number) value;
        double floating = number.doubleValue();
        long integer = number.longValue();
        if (!Double.isFinite(floating) || floating != integer || integer < min || integer > max) {
            throw new RepositoryException(corruption);
        }
        return integer;
    }

    /**
     * No coercion: a number or JSON null where text is expected counts as corruption.
     */
    private static String strictString(Object value, Error corruption) throws RepositoryException {
        if (!(value instanceof String)) throw new RepositoryException(corruption);
        return (String) value;
    }

    /**
     * Decodes NO_WRAP Base64 and re-encodes the result, accepting the input only if the round trip
     * reproduces the identical string. This leaves exactly one accepted text form per byte array.
     * Malformed input makes Base64.decode throw IllegalArgumentException, which maps to
     * STORAGE_CORRUPT.
     */
    private static byte[] decodeCanonicalBase64(Object value) throws RepositoryException {
        if (!(value instanceof String)) throw new RepositoryException(Error.STORAGE_CORRUPT);
        try {
            byte[] decoded = Base64.decode((String) value, Base64.NO_WRAP);
            if (!Base64.encodeToString(decoded, Base64.NO_WRAP).equals(value)) {
                wipe(decoded);
                throw new RepositoryException(Error.STORAGE_CORRUPT);
            }
            return decoded;
        } catch (IllegalArgumentException error) {
            throw new RepositoryException(Error.STORAGE_CORRUPT);
        }
    }

    /**
     * The character count is checked first: UTF-8 never uses fewer bytes than the string has
     * chars, so a string longer than maxBytes chars cannot fit and is refused without encoding.
     * The exact byte length is checked next, and an empty encoding is also refused.
     */
    private static byte[] boundedUtf8(String value, int maxBytes, Error failure) throws RepositoryException {
        if (value == null || value.length() > maxBytes) throw new RepositoryException(failure);
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length == 0 || encoded.length > maxBytes) {
            wipe(encoded);
            throw new RepositoryException(failure);
        }
        return encoded;
    }

    /**
     * Overwrites the array with zeros in place; null is ignored, so callers can pass arrays that
     * were never assigned.
     */
    private static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }
}
