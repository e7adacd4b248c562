/*
 * Keeps one replay-protection snapshot per scope in a shared SharedPreferences file, encrypted
 * with AES-GCM under a single Android Keystore key, and updates it through a process-local
 * compare-and-set. Both read and compareAndSet hold the static PROCESS_LOCK, refuse to run once
 * the scope's storage key is fenced, and load state through readLocked, then decryptStored, then
 * decodeSnapshot; an absent entry yields NativeMushafPackV2ReplayState.initial for the scope.
 * compareAndSet asks NativeMushafPackV2ReplayState.plan for the transition, checks the caller's
 * base, encrypts, writes with commit, then rereads and decrypts to confirm. Any step whose outcome
 * cannot be known adds the storage key to PROCESS_FENCES, after which later calls for that scope
 * in this process fail with DURABILITY_UNCERTAIN. The storage key, the AAD and the plaintext are
 * each bound to the scope digest through their own domain-separated, length-prefixed encodings.
 */
package com.obvilio.muslim.nativereader.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

final class NativeMushafPackV2ReplayStore {
    /**
     * All scopes share this one preferences file, and each scope's record sits under its own
     * derived key; every scope's record is encrypted under the one Keystore alias below.
     */
    static final String PREFERENCES_NAME = "waqtuna_mushaf_v2_replay_v1";
    static final String KEY_ALIAS = "waqtuna.mushaf.v2.replay.aes.v1";

    /**
     * STATE_VERSION goes into the plaintext and ENVELOPE_VERSION into the AAD, so a record written
     * with a different value fails as STORAGE_CORRUPT, either on the version check or on the tag.
     */
    private static final int STATE_VERSION = 2;
    private static final int ENVELOPE_VERSION = 2;
    /**
     * The 128-bit tag adds 16 bytes to every ciphertext, so a ciphertext always holds plaintext
     * length plus 16 bytes.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final int GCM_IV_BYTES = 12;
    /**
     * With at most 1024 plaintext bytes, the ciphertext is at most 1040 bytes, which is 1388
     * Base64 characters; adding 16 characters for the IV and the 4 separator and prefix characters
     * gives 1408, well under the 2048-character envelope cap.
     */
    private static final int MAX_ENVELOPE_CHARS = 2_048;
    private static final int MAX_PLAINTEXT_BYTES = 1_024;
    private static final String ENVELOPE_PREFIX = "v2.";
    private static final String STORAGE_KEY_PREFIX = "r_";
    /**
     * Each NUL-terminated domain string begins a different hashed or encrypted structure, so bytes
     * built for one use cannot be taken for another.
     */
    private static final byte[] STORAGE_KEY_DOMAIN =
            "WAQTUNA-MUSHAF-V2-REPLAY-STORAGE-KEY\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AAD_DOMAIN =
            "WAQTUNA-MUSHAF-V2-REPLAY-AAD\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] STATE_DOMAIN =
            "WAQTUNA-MUSHAF-V2-REPLAY-STATE\0".getBytes(StandardCharsets.US_ASCII);
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Static, so every instance in the process, for any scope, runs one at a time; PROCESS_FENCES
     * is a plain HashSet and is touched only while this lock is held.
     */
    private static final Object PROCESS_LOCK = new Object();
    /**
     * Holds the storage keys whose last write or key creation ended with an unknown outcome; the
     * shown code only adds to this set and never removes from it.
     */
    private static final Set<String> PROCESS_FENCES = new HashSet<>();

    private final NativeMushafPackV2Scope scope;
    private final String storageKey;
    private final SharedPreferences preferences;

    /**
     * Throws IllegalArgumentException on a null argument and computes the storage key at once, so
     * a scope whose digest cannot be hashed fails here rather than on first use.
     */
    NativeMushafPackV2ReplayStore(Context context, NativeMushafPackV2Scope scope) {
        if (context == null || scope == null) throw new IllegalArgumentException("context/scope");
        Context applicationContext = context.getApplicationContext();
        // getApplicationContext can return null, so the given context is kept as a fallback.
        context = applicationContext != null ? applicationContext : context;
        this.scope = scope;
        this.storageKey = storageKey(scope);
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Returns canonical nil state or the one authenticated decrypted snapshot. */
    NativeMushafPackV2ReplayState.Snapshot read() throws StoreException {
        // Reading also checks the fence, so a scope with an uncertain write cannot show data that
        // might not match what was committed.
        synchronized (PROCESS_LOCK) {
            requireFenceClearLocked();
            return readLocked();
        }
    }

    /**
     * Commits only when the exact caller-observed base snapshot still matches and the
     * pure state machine allows the candidate. The compare-and-set is process-local.
     */
    CommitResult compareAndSet(
            NativeMushafPackV2ReplayState.Snapshot expectedBase,
            NativeMushafPackV2ReplayState.Candidate candidate) throws StoreException {
        // A base from another scope is rejected as an invalid argument before any read.
        if (!validExpected(expectedBase)) throw failure(Error.INVALID_ARGUMENT);
        // The idempotent check runs before the base check, so a retry of a candidate that is
        // already applied succeeds even with a stale base. A changing candidate gets CONFLICT on a
        // mismatched base before any policy rejection is reported.
        synchronized (PROCESS_LOCK) {
            requireFenceClearLocked();
            NativeMushafPackV2ReplayState.Snapshot current = readLocked();
            NativeMushafPackV2ReplayState.CommitPlan plan =
                    NativeMushafPackV2ReplayState.plan(current, candidate);
            if (plan.isAllowed() && !plan.isChanged()) {
                return CommitResult.idempotent(current);
            }
            if (!sameGenerationAndToken(expectedBase, current)) {
                throw failure(Error.CONFLICT);
            }
            if (!plan.isAllowed()) throw policyFailure(plan.getDecision().getPrimaryReason());

            NativeMushafPackV2ReplayState.Snapshot updated = plan.getSnapshot();
            // The key is looked up or created only on a changing commit; read never creates one.
            SecretKey key = requireOrCreateKeyLocked();
            persistAndVerifyLocked(encrypt(key, updated), key, updated);
            return CommitResult.changed(updated);
        }
    }

    /**
     * An absent entry means no record was ever written, so the initial state needs no key. A
     * present entry with no Keystore alias cannot be authenticated and fails as KEY_UNAVAILABLE,
     * not as corrupt.
     */
    private NativeMushafPackV2ReplayState.Snapshot readLocked() throws StoreException {
        String serialized = readExactStorageString();
        if (serialized == null) return NativeMushafPackV2ReplayState.initial(scope);

        KeyStore keyStore = loadKeyStore();
        boolean aliasExists;
        try {
            aliasExists = keyStore.containsAlias(KEY_ALIAS);
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        if (!aliasExists) throw failure(Error.KEY_UNAVAILABLE);
        return decryptStored(requireExactAesGcmKey(keyStore), serialized);
    }

    /**
     * Returns the existing validated key or creates a new one. Creation is allowed only while the
     * preferences file is wholly empty, across every scope.
     */
    private SecretKey requireOrCreateKeyLocked() throws StoreException {
        KeyStore keyStore = loadKeyStore();
        boolean aliasExists;
        try {
            aliasExists = keyStore.containsAlias(KEY_ALIAS);
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        if (aliasExists) return requireExactAesGcmKey(keyStore);

        // A key is only generated when no stored data exists; ciphertext without
        // its exact key cannot be authenticated.
        Map<String, ?> all;
        try {
            all = preferences.getAll();
        } catch (RuntimeException failure) {
            throw failure(Error.STORAGE_FAILURE);
        }
        // Any entry at all, including another scope's record, blocks key creation, because
        // existing ciphertext is tied to the missing key; a null map is handled the same way.
        if (all == null || !all.isEmpty()) throw failure(Error.KEY_UNAVAILABLE);
        try {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            // A failed generateKey may still have left a key behind, so the scope is fenced
            // instead of being reported as an ordinary failure.
            generator.generateKey();
        } catch (GeneralSecurityException | RuntimeException failure) {
            // Unknown commit/materialization is conservatively outcome-uncertain.
            throw fenceLocked();
        }
        // Confirms that the new alias is present. The StoreException catch passes a fence from
        // inside the try through unchanged rather than fencing a second time.
        try {
            if (!keyStore.containsAlias(KEY_ALIAS)) throw fenceLocked();
        } catch (StoreException durability) {
            throw durability;
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw fenceLocked();
        }
        return requireExactAesGcmKey(keyStore);
    }

    private static KeyStore loadKeyStore() throws StoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore provider is loaded with a null parameter; any load failure is
            // reported as KEY_UNAVAILABLE.
            keyStore.load(null);
            return keyStore;
        } catch (GeneralSecurityException | IOException | RuntimeException failure) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Accepts the key only if it is a non-exportable AES key (getEncoded returns null) whose
     * KeyInfo matches what requireOrCreateKeyLocked generates: Keystore-generated, 256 bits,
     * exactly encrypt plus decrypt, GCM only, no padding, no validity dates, no user
     * authentication, and caller IVs refused.
     */
    private static SecretKey requireExactAesGcmKey(KeyStore keyStore) throws StoreException {
        Key rawKey;
        try {
            rawKey = keyStore.getKey(KEY_ALIAS, null);
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        if (!(rawKey instanceof SecretKey) || !"AES".equalsIgnoreCase(rawKey.getAlgorithm())
                || rawKey.getEncoded() != null) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        SecretKey key = (SecretKey) rawKey;
        KeyInfo info;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        // Purposes are compared for exact equality, so a key under this alias that also allows,
        // for example, signing is rejected.
        if (info == null || !KEY_ALIAS.equals(info.getKeystoreAlias())
                || info.getOrigin() != KeyProperties.ORIGIN_GENERATED
                || info.getKeySize() != 256
                || info.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                || !hasOnlyValue(info.getBlockModes(), KeyProperties.BLOCK_MODE_GCM)
                || !hasOnlyValue(info.getEncryptionPaddings(), KeyProperties.ENCRYPTION_PADDING_NONE)
                || info.getKeyValidityStart() != null
                || info.getKeyValidityForConsumptionEnd() != null
                || info.getKeyValidityForOriginationEnd() != null
                || info.isUserAuthenticationRequired()
                || !rejectsCallerProvidedIv(key)) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        return key;
    }

    private static boolean hasOnlyValue(String[] values, String expected) {
        // True only for a one-element array equal to expected; null, empty or multi-value arrays
        // fail.
        return values != null && values.length == 1 && expected.equals(values[0]);
    }

    /**
     * Tests whether the key enforces randomized encryption by starting an encryption with a fixed
     * caller IV. Keystore refuses that with InvalidAlgorithmParameterException, which gives true;
     * a successful init gives false and so rejects the key. Nothing is encrypted, and the cipher
     * is discarded.
     */
    private static boolean rejectsCallerProvidedIv(SecretKey key) throws StoreException {
        byte[] iv = new byte[GCM_IV_BYTES];
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
                return false;
            } catch (InvalidAlgorithmParameterException invalid) {
                return true;
            }
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw failure(Error.KEY_UNAVAILABLE);
        } finally {
            wipe(iv);
        }
    }

    private String encrypt(
            SecretKey key,
            NativeMushafPackV2ReplayState.Snapshot snapshot) throws StoreException {
        byte[] plaintext = null;
        byte[] ciphertext = null;
        byte[] aad = null;
        byte[] iv = null;
        try {
            plaintext = encodeSnapshot(snapshot);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so Keystore chooses it. Its length is checked against the 12 bytes
            // the envelope format requires.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            iv = cipher.getIV();
            if (iv == null || iv.length != GCM_IV_BYTES) throw failure(Error.CRYPTO_FAILURE);
            aad = aad();
            cipher.updateAAD(aad);
            ciphertext = cipher.doFinal(plaintext);
            // The ciphertext must lie in 16 to 1040 bytes, the same range decodeEnvelope accepts,
            // so every written envelope can be read back.
            if (ciphertext.length < GCM_TAG_BITS / 8
                    || ciphertext.length > MAX_PLAINTEXT_BYTES + GCM_TAG_BITS / 8) {
                throw failure(Error.CRYPTO_FAILURE);
            }
            return encodeEnvelope(iv, ciphertext);
        } catch (GeneralSecurityException | RuntimeException failure) {
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            wipe(plaintext); wipe(aad); wipe(iv); wipe(ciphertext);
        }
    }

    /**
     * Envelope format errors propagate as STORAGE_CORRUPT from decodeEnvelope. A failed tag check,
     * meaning tampering, the wrong key or a wrong AAD, also maps to STORAGE_CORRUPT, while
     * decodeSnapshot's own errors are rethrown as they are.
     */
    private NativeMushafPackV2ReplayState.Snapshot decryptStored(
            SecretKey key,
            String serialized) throws StoreException {
        Envelope envelope = decodeEnvelope(serialized);
        byte[] aad = null;
        byte[] plaintext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(GCM_TAG_BITS, envelope.iv));
            aad = aad();
            cipher.updateAAD(aad);
            plaintext = cipher.doFinal(envelope.ciphertext);
            return decodeSnapshot(plaintext);
        } catch (AEADBadTagException | IllegalBlockSizeException authenticationFailure) {
            throw failure(Error.STORAGE_CORRUPT);
        } catch (BadPaddingException corrupt) {
            throw failure(Error.STORAGE_CORRUPT);
        } catch (StoreException | GeneralSecurityException | IllegalArgumentException failure) {
            if (failure instanceof StoreException) throw (StoreException) failure;
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            envelope.destroy();
            wipe(aad);
            wipe(plaintext);
        }
    }

    /**
     * Writes with commit, which returns whether the write succeeded, then rereads the string and
     * decrypts it with the same key, and compares the result field by field with the committed
     * snapshot. Every failure after the write starts fences the scope, because the stored value
     * may or may not be the new one.
     */
    private void persistAndVerifyLocked(
            String serialized,
            SecretKey key,
            NativeMushafPackV2ReplayState.Snapshot committed) throws StoreException {
        boolean written;
        try {
            written = preferences.edit().putString(storageKey, serialized).commit();
        } catch (RuntimeException failure) {
            throw fenceLocked();
        }
        if (!written) throw fenceLocked();
        try {
            String reread = readExactStorageString();
            if (!serialized.equals(reread)) throw fenceLocked();
            if (!sameSnapshot(committed, decryptStored(key, reread))) {
                throw fenceLocked();
            }
        } catch (StoreException failure) {
            // A nested DURABILITY_UNCERTAIN has already fenced the scope and is rethrown; any
            // other error, such as STORAGE_CORRUPT on reread, is turned into a fence.
            if (failure.getError() == Error.DURABILITY_UNCERTAIN) throw failure;
            throw fenceLocked();
        } catch (RuntimeException failure) {
            throw fenceLocked();
        }
    }

    /**
     * Returns null only when the key is absent. A present key always yields a non-null string or
     * an exception.
     */
    private String readExactStorageString() throws StoreException {
        try {
            if (!preferences.contains(storageKey)) return null;
            String value = preferences.getString(storageKey, null);
            // SharedPreferences is a mutable process-local cache: a wrong type,
            // disappearing value, or null raw value is storage-material fail-closed.
            if (value == null || !preferences.contains(storageKey)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return value;
        } catch (StoreException failure) {
            throw failure;
        } catch (ClassCastException wrongType) {
            throw failure(Error.STORAGE_CORRUPT);
        } catch (RuntimeException failure) {
            throw failure(Error.STORAGE_FAILURE);
        }
    }

    /**
     * Binds each ciphertext to the envelope version, the storage key and the scope digest. A
     * record copied under another scope's key then fails authentication in decryptStored.
     */
    private byte[] aad() throws StoreException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream(192);
            DataOutputStream out = new DataOutputStream(data);
            out.write(AAD_DOMAIN);
            out.writeInt(ENVELOPE_VERSION);
            writeString(out, storageKey);
            writeString(out, scope.getScopeDigest());
            out.flush();
            return data.toByteArray();
        } catch (IOException impossible) {
            throw failure(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * Layout: domain, version, scope digest, then the generation and snapshot fields in a fixed
     * order, with each string length-prefixed. Generations below 1 are refused here and again in
     * decodeSnapshot, so every stored record has a generation of at least 1.
     */
    private static byte[] encodeSnapshot(
            NativeMushafPackV2ReplayState.Snapshot snapshot) throws StoreException {
        if (!NativeMushafPackV2ReplayState.validSnapshot(snapshot)
                || snapshot.getStoreGeneration() < 1) throw failure(Error.INVALID_ARGUMENT);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream(384);
            DataOutputStream out = new DataOutputStream(data);
            out.write(STATE_DOMAIN);
            out.writeInt(STATE_VERSION);
            writeString(out, snapshot.getScope().getScopeDigest());
            out.writeLong(snapshot.getStoreGeneration());
            out.writeLong(snapshot.getLastTrustEpoch());
            writeString(out, snapshot.getLastTrustSnapshotSha256());
            out.writeLong(snapshot.getLastRevocationSnapshotSequence());
            writeString(out, snapshot.getLastRevocationSnapshotSha256());
            out.writeLong(snapshot.getLastReleaseSequence());
            out.writeLong(snapshot.getLastManifestRevocationEpoch());
            writeString(out, snapshot.getLastManifestSha256());
            writeString(out, snapshot.getSnapshotToken());
            out.flush();
            byte[] encoded = data.toByteArray();
            // The encoded bytes are wiped before the failure, since the caller never receives
            // them.
            if (encoded.length > MAX_PLAINTEXT_BYTES) {
                wipe(encoded);
                throw failure(Error.INVALID_ARGUMENT);
            }
            return encoded;
        } catch (IOException impossible) {
            throw failure(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * Reads the fields in the same order encodeSnapshot writes them. Each string field is capped
     * at 64 bytes. Trailing bytes, a different scope digest, a generation below 1, or a snapshot
     * that fails validSnapshot are all STORAGE_CORRUPT.
     */
    private NativeMushafPackV2ReplayState.Snapshot decodeSnapshot(byte[] encoded)
            throws StoreException {
        if (encoded == null || encoded.length == 0 || encoded.length > MAX_PLAINTEXT_BYTES) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
            byte[] domain = new byte[STATE_DOMAIN.length];
            in.readFully(domain);
            try {
                if (!MessageDigest.isEqual(domain, STATE_DOMAIN)) throw failure(Error.STORAGE_CORRUPT);
            } finally {
                wipe(domain);
            }
            if (in.readInt() != STATE_VERSION) throw failure(Error.STORAGE_CORRUPT);

            String storedScopeDigest = readString(in, 64);
            long generation = in.readLong();
            long trustEpoch = in.readLong();
            String trustSha = readString(in, 64);
            long snapshotSequence = in.readLong();
            String snapshotSha = readString(in, 64);
            long releaseSequence = in.readLong();
            long revocationEpoch = in.readLong();
            String manifestSha = readString(in, 64);
            String token = readString(in, 64);
            // in.read returning anything but -1 means bytes follow the last field, so the record
            // is rejected.
            if (in.read() != -1 || !scope.getScopeDigest().equals(storedScopeDigest)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            NativeMushafPackV2ReplayState.Snapshot snapshot =
                    new NativeMushafPackV2ReplayState.Snapshot(
                            scope, generation, trustEpoch, trustSha, snapshotSequence,
                            snapshotSha, releaseSequence, revocationEpoch, manifestSha,
                            token);
            if (generation < 1 || !NativeMushafPackV2ReplayState.validSnapshot(snapshot)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return snapshot;
        } catch (StoreException failure) {
            throw failure;
        } catch (IOException | RuntimeException malformed) {
            throw failure(Error.STORAGE_CORRUPT);
        }
    }

    private static String encodeEnvelope(byte[] iv, byte[] ciphertext) {
        // Produces "v2." + Base64(iv) + "." + Base64(ciphertext); a 12-byte IV always encodes to
        // 16 characters.
        return ENVELOPE_PREFIX
                + Base64.encodeToString(iv, Base64.NO_WRAP)
                + "." + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }

    private static Envelope decodeEnvelope(String serialized) throws StoreException {
        if (serialized == null || serialized.length() > MAX_ENVELOPE_CHARS
                || !serialized.startsWith(ENVELOPE_PREFIX)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        // The -1 limit keeps empty trailing parts, so "v2.abc." splits into three parts and its
        // empty third part is rejected by decodeCanonicalBase64.
        String[] parts = serialized.split("\\.", -1);
        if (parts.length != 3 || !"v2".equals(parts[0])) throw failure(Error.STORAGE_CORRUPT);
        byte[] iv = null;
        byte[] ciphertext = null;
        try {
            iv = decodeCanonicalBase64(parts[1]);
            ciphertext = decodeCanonicalBase64(parts[2]);
            if (iv.length != GCM_IV_BYTES || ciphertext.length < GCM_TAG_BITS / 8
                    || ciphertext.length > MAX_PLAINTEXT_BYTES + GCM_TAG_BITS / 8) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            Envelope envelope = new Envelope(iv, ciphertext);
            // Ownership of the arrays passes to the Envelope; the local references are cleared so
            // that finally does not wipe them, and only arrays from a failed decode are wiped.
            iv = null; ciphertext = null;
            return envelope;
        } finally {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Rejects any text the decoder accepts that is not the exact NO_WRAP encoding of its bytes, so
     * each byte sequence has one accepted string form.
     */
    private static byte[] decodeCanonicalBase64(String part) throws StoreException {
        if (part == null || part.isEmpty()) throw failure(Error.STORAGE_CORRUPT);
        byte[] decoded;
        try {
            decoded = Base64.decode(part, Base64.NO_WRAP);
        } catch (IllegalArgumentException malformed) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        String canonical = Base64.encodeToString(decoded, Base64.NO_WRAP);
        if (!part.equals(canonical)) {
            wipe(decoded);
            throw failure(Error.STORAGE_CORRUPT);
        }
        return decoded;
    }

    /**
     * Writes a 4-byte big-endian length followed by the UTF-8 bytes; a null value throws
     * NullPointerException.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
        } finally {
            wipe(bytes);
        }
    }

    /**
     * The length is checked before allocation, so a corrupted prefix such as -1 or 70000 is
     * refused without allocating. The strict decoder reports malformed UTF-8 instead of replacing
     * it.
     */
    private static String readString(DataInputStream in, int maximumBytes)
            throws IOException, StoreException {
        int length = in.readInt();
        if (length < 0 || length > maximumBytes) throw failure(Error.STORAGE_CORRUPT);
        byte[] bytes = new byte[length];
        try {
            in.readFully(bytes);
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException malformed) {
                throw failure(Error.STORAGE_CORRUPT);
            }
        } finally {
            wipe(bytes);
        }
    }

    /**
     * Requires a valid snapshot that belongs to this store's own scope.
     */
    private boolean validExpected(NativeMushafPackV2ReplayState.Snapshot expectedBase) {
        return NativeMushafPackV2ReplayState.validSnapshot(expectedBase)
                && scope.equals(expectedBase.getScope());
    }

    /**
     * Only the generation and snapshot token identify the base; the other fields are not compared
     * here.
     */
    private static boolean sameGenerationAndToken(
            NativeMushafPackV2ReplayState.Snapshot expected,
            NativeMushafPackV2ReplayState.Snapshot current) {
        return expected.getStoreGeneration() == current.getStoreGeneration()
                && constantTimeAsciiEquals(
                expected.getSnapshotToken(), current.getSnapshotToken());
    }

    /**
     * Full field-by-field equality, used after a write to confirm that the reread record matches
     * what was committed.
     */
    private static boolean sameSnapshot(
            NativeMushafPackV2ReplayState.Snapshot first,
            NativeMushafPackV2ReplayState.Snapshot second) {
        return first != null
                && second != null
                && first.getScope().equals(second.getScope())
                && first.getStoreGeneration() == second.getStoreGeneration()
                && first.getLastTrustEpoch() == second.getLastTrustEpoch()
                && first.getLastTrustSnapshotSha256().equals(
                second.getLastTrustSnapshotSha256())
                && first.getLastRevocationSnapshotSequence()
                == second.getLastRevocationSnapshotSequence()
                && first.getLastRevocationSnapshotSha256().equals(
                second.getLastRevocationSnapshotSha256())
                && first.getLastReleaseSequence() == second.getLastReleaseSequence()
                && first.getLastManifestRevocationEpoch()
                == second.getLastManifestRevocationEpoch()
                && first.getLastManifestSha256().equals(
                second.getLastManifestSha256())
                && constantTimeAsciiEquals(
                first.getSnapshotToken(), second.getSnapshotToken());
    }

    /**
     * A null on either side gives false. MessageDigest.isEqual compares the bytes without stopping
     * at the first one that differs.
     */
    private static boolean constantTimeAsciiEquals(String first, String second) {
        if (first == null || second == null) return false;
        byte[] firstBytes = first.getBytes(StandardCharsets.US_ASCII);
        byte[] secondBytes = second.getBytes(StandardCharsets.US_ASCII);
        try {
            return MessageDigest.isEqual(firstBytes, secondBytes);
        } finally {
            wipe(firstBytes);
            wipe(secondBytes);
        }
    }

    /**
     * Key = "r_" + hex(SHA-256(domain || 4-byte big-endian length || digest bytes)), which is 66
     * characters. For example, a 64-byte digest is prefixed by the bytes 00 00 00 40.
     */
    static String storageKey(NativeMushafPackV2Scope scope) {
        if (scope == null) throw new IllegalArgumentException("scope");
        byte[] digest = null;
        byte[] scopeDigest = scope.getScopeDigest().getBytes(StandardCharsets.US_ASCII);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(STORAGE_KEY_DOMAIN);
            int length = scopeDigest.length;
            sha.update((byte) (length >>> 24));
            sha.update((byte) (length >>> 16));
            sha.update((byte) (length >>> 8));
            sha.update((byte) length);
            digest = sha.digest(scopeDigest);
            return STORAGE_KEY_PREFIX + lowerHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        } finally {
            wipe(scopeDigest); wipe(digest);
        }
    }

    private static String lowerHex(byte[] bytes) {
        char[] encoded = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // Masking turns the signed byte into 0..255. For example, byte -89 becomes 167 (0xa7),
            // giving HEX[10] 'a' and HEX[7] '7'.
            int unsigned = bytes[index] & 0xff;
            encoded[index * 2] = HEX[unsigned >>> 4];
            encoded[index * 2 + 1] = HEX[unsigned & 15];
        }
        return new String(encoded);
    }

    /**
     * Must be called under PROCESS_LOCK, because PROCESS_FENCES is not thread-safe.
     */
    private void requireFenceClearLocked() throws StoreException {
        if (PROCESS_FENCES.contains(storageKey)) {
            throw failure(Error.DURABILITY_UNCERTAIN);
        }
    }

    /**
     * Records the fence and returns the exception instead of throwing it, so callers write "throw
     * fenceLocked()"; this must also run under PROCESS_LOCK.
     */
    private StoreException fenceLocked() {
        PROCESS_FENCES.add(storageKey);
        return failure(Error.DURABILITY_UNCERTAIN);
    }

    private static StoreException failure(Error error) {
        return new StoreException(error, "");
    }

    /**
     * A null reason becomes "", so getPolicyReason never returns null.
     */
    private static StoreException policyFailure(String reason) {
        return new StoreException(Error.POLICY_REJECTED, reason == null ? "" : reason);
    }

    private static void wipe(byte[] bytes) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }

    /**
     * Each constant carries a stable code, which becomes the StoreException message and is
     * returned by getCode.
     */
    enum Error {
        INVALID_ARGUMENT("REPLAY_STORE_INVALID_ARGUMENT"),
        STORAGE_CORRUPT("REPLAY_STORE_CORRUPT"),
        STORAGE_FAILURE("REPLAY_STORE_STORAGE_FAILURE"),
        KEY_UNAVAILABLE("REPLAY_STORE_KEY_UNAVAILABLE"),
        CRYPTO_FAILURE("REPLAY_STORE_CRYPTO_FAILURE"),
        CONFLICT("REPLAY_STORE_CONFLICT"),
        POLICY_REJECTED("REPLAY_STORE_POLICY_REJECTED"),
        DURABILITY_UNCERTAIN("REPLAY_STORE_DURABILITY_UNCERTAIN");

        private final String code;

        Error(String code) { this.code = code; }
        String getCode() { return code; }
    }

    /**
     * policyReason is "" for every error except POLICY_REJECTED, and it can be "" for that one as
     * well.
     */
    static final class StoreException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Error error;
        private final String policyReason;

        private StoreException(Error error, String policyReason) {
            super(error.getCode());
            this.error = error;
            this.policyReason = policyReason;
        }
        Error getError() { return error; }
        String getCode() { return error.getCode(); }
        String getPolicyReason() { return policyReason; }
    }

    /**
     * Owns its two arrays from decodeEnvelope onward; decryptStored calls destroy in its finally
     * block so both are wiped on every path.
     */
    private static final class Envelope {
        final byte[] iv;
        final byte[] ciphertext;
        Envelope(byte[] iv, byte[] ciphertext) {
            this.iv = iv;
            this.ciphertext = ciphertext;
        }
        void destroy() { wipe(iv); wipe(ciphertext); }
    }

    /**
     * Built only by its two private factories, so every instance has exactly one of changed and
     * idempotent set to true.
     */
    static final class CommitResult {
        private final NativeMushafPackV2ReplayState.Snapshot snapshot;
        private final boolean changed;
        private final boolean idempotent;
        private CommitResult(
                NativeMushafPackV2ReplayState.Snapshot snapshot,
                boolean changed,
                boolean idempotent) {
            this.snapshot = snapshot;
            this.changed = changed;
            this.idempotent = idempotent;
        }
        private static CommitResult changed(NativeMushafPackV2ReplayState.Snapshot snapshot) {
            return new CommitResult(snapshot, true, false);
        }
        private static CommitResult idempotent(NativeMushafPackV2ReplayState.Snapshot snapshot) {
            return new CommitResult(snapshot, false, true);
        }
        NativeMushafPackV2ReplayState.Snapshot getSnapshot() { return snapshot; }
        boolean isChanged() { return changed; }
        boolean isIdempotent() { return idempotent; }
    }
}
