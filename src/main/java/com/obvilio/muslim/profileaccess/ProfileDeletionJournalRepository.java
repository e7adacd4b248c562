/*
 * Keeps a journal of pending profile deletions as one AES-GCM envelope in a private
 * SharedPreferences file that holds a single key, using an Android Keystore key. Every mutating
 * call checks the caller's profile lease and durability fence both before and after taking a
 * process-wide lock. It then reads and decrypts the whole catalog, builds a new catalog with the
 * next sequence, and stores it through writeCatalogExact. That method commits, reads back,
 * decrypts and re-checks the lease. If it cannot confirm the write, it marks both the per-profile
 * and the catalog durability fences uncertain. Read-only calls return empty results without
 * touching the Keystore when the preferences file is empty. A key is generated only when the alias
 * is absent and the file holds nothing.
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the profile deletion catalog as an AES-GCM envelope encrypted with a
 * non-exportable Android Keystore key.
 */
final class ProfileDeletionJournalRepository implements ProfileDeletionCoordinator.Journal {
    /**
     * Every failure in this class is wrapped here under one fixed message. The cause is null when
     * a check, rather than an exception, rejected the state.
     */
    static final class JournalException extends Exception {
        private static final long serialVersionUID = 1L;

        private JournalException(Throwable cause) {
            super("profile deletion journal unavailable", cause);
        }
    }

    private static final String PREFS_NAME = "waqtuna_profile_deletion_journal_v1";
    private static final String CATALOG_KEY = "encrypted_catalog";
    private static final String KEY_ALIAS = "waqtuna_profile_deletion_journal_aes_v1";
    /**
     * decrypt accepts only envelopes whose "v" field is exactly this integer.
     */
    private static final int FORMAT_ENVELOPE_VERSION = 1;
    private static final int GCM_TAG_BITS = 128;
    /**
     * Fed as associated data to every encryption and decryption, so an envelope sealed with
     * different associated data fails the GCM tag check.
     */
    private static final byte[] AAD =
            "waqtuna-profile-deletion-journal:v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so every repository instance in the process serializes its read-modify-write of the
     * one catalog. Without it, two instances could read the same catalog, and the later commit
     * would drop the other's change.
     */
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    ProfileDeletionJournalRepository(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        // The application context is kept so the repository does not hold a shorter-lived context
        // such as an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Idempotent per profile: an existing entry is returned unchanged, whatever its phase.
     * Otherwise a STAGED entry with a fresh random id and the next sequence is appended, and the
     * batch is kept as is.
     */
    @Override
    public ProfileDeletionJournalPolicy.Entry loadOrStage(
            ProfileAccessTransactionAuthority.Lease lease,
            String rawProfileId
    ) throws JournalException {
        // The lease is checked before the lock to fail fast, and again inside because the lease or
        // its fence can change while the thread waits for LOCK.
        requireLease(lease, rawProfileId);
        synchronized (LOCK) {
            requireLease(lease, rawProfileId);
            try {
                SharedPreferences preferences = preferences();
                // Only the staging calls may create the key, since they can be the first write.
                // The other mutators use getExistingKey and fail if no key exists.
                SecretKey key = getOrCreateKey(preferences);
                ProfileDeletionJournalPolicy.Catalog catalog = readCatalog(preferences, key);
                ProfileDeletionJournalPolicy.Entry current = find(catalog.entries, rawProfileId);
                if (current != null) {
                    return current;
                }
                // The new catalog's lastSequence is set to the sequence given to the new entry, so
                // each write moves the counter forward once.
                long sequence = ProfileDeletionJournalPolicy.nextSequence(catalog.lastSequence);
                ProfileDeletionJournalPolicy.Entry next = new ProfileDeletionJournalPolicy.Entry(
                        rawProfileId, randomId(), sequence,
                        ProfileDeletionJournalPolicy.Phase.STAGED);
                ArrayList<ProfileDeletionJournalPolicy.Entry> entries =
                        new ArrayList<>(catalog.entries);
                entries.add(next);
                writeCatalogExact(lease, rawProfileId, preferences, key,
                        new ProfileDeletionJournalPolicy.Catalog(sequence, entries, catalog.batch));
                return next;
            } catch (JournalException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw failure(error);
            }
        }
    }

    /**
     * The stored entry must match the caller's entry by sameIdentity and must not be in a terminal
     * phase. The result is built from the stored entry via advance(sequence), not from the
     * caller's copy.
     */
    @Override
    public ProfileDeletionJournalPolicy.Entry advanceExact(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileDeletionJournalPolicy.Entry expected
    ) throws JournalException {
        if (expected == null) throw new IllegalArgumentException("expected");
        requireLease(lease, expected.profileId);
        synchronized (LOCK) {
            requireLease(lease, expected.profileId);
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getExistingKey(preferences);
                ProfileDeletionJournalPolicy.Catalog catalog = readCatalog(preferences, key);
                ProfileDeletionJournalPolicy.Entry current =
                        find(catalog.entries, expected.profileId);
                // A null next() means the phase has no successor, so there is nothing to advance
                // to and the call fails.
                if (current == null || !current.sameIdentity(expected)
                        || current.phase.next() == null) {
                    throw failure(null);
                }
                long sequence = ProfileDeletionJournalPolicy.nextSequence(catalog.lastSequence);
                ProfileDeletionJournalPolicy.Entry advanced = current.advance(sequence);
                writeCatalogExact(lease, expected.profileId, preferences, key,
                        new ProfileDeletionJournalPolicy.Catalog(
                                sequence, replace(catalog.entries, advanced), catalog.batch));
                return advanced;
            } catch (JournalException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw failure(error);
            }
        }
    }

    /**
     * Removes a finished entry. Only an entry already in PROFILE_DELETED is accepted, and it must
     * still match the stored entry by identity.
     */
    @Override
    public void clearExact(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileDeletionJournalPolicy.Entry expected
    ) throws JournalException {
        // This is checked before the lease, so passing a non-terminal entry is a programming error
        // (IllegalArgumentException) rather than a journal failure.
        if (expected == null
                || expected.phase != ProfileDeletionJournalPolicy.Phase.PROFILE_DELETED) {
            throw new IllegalArgumentException("terminal entry required");
        }
        requireLease(lease, expected.profileId);
        synchronized (LOCK) {
            requireLease(lease, expected.profileId);
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getExistingKey(preferences);
                ProfileDeletionJournalPolicy.Catalog catalog = readCatalog(preferences, key);
                ProfileDeletionJournalPolicy.Entry current =
                        find(catalog.entries, expected.profileId);
                if (current == null || !current.sameIdentity(expected)) {
                    throw failure(null);
                }
                long sequence = ProfileDeletionJournalPolicy.nextSequence(catalog.lastSequence);
                ArrayList<ProfileDeletionJournalPolicy.Entry> entries =
                        new ArrayList<>(catalog.entries);
                // current is the element find took from this same list, so this removes that
                // profile's entry. The batch and the other entries are carried over unchanged.
                entries.remove(current);
                writeCatalogExact(lease, expected.profileId, preferences, key,
                        new ProfileDeletionJournalPolicy.Catalog(sequence, entries, catalog.batch));
            } catch (JournalException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw failure(error);
            }
        }
    }

    /**
     * Needs no lease. An empty preferences file means no journal exists, so null is returned
     * without looking up a key that may never have been created.
     */
    @Override
    public ProfileDeletionJournalPolicy.Batch loadBatch() throws JournalException {
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                if (preferences.getAll().isEmpty()) return null;
                return readCatalog(preferences, getExistingKey(preferences)).batch;
            } catch (JournalException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw failure(error);
            }
        }
    }

    @Override
    public ProfileDeletionJournalPolicy.Batch stageBatchExact(
            ProfileAccessTransactionAuthority.Lease lease,
            List<String> rawIds
    ) throws JournalException {
        // The first id of the canonical list anchors the lease. A caller must therefore hold the
        // lease for that profile, not for every member.
        List<String> ids = ProfileDeletionJournalPolicy.canonicalProfileIds(rawIds);
        if (ids.isEmpty()) throw new IllegalArgumentException("profileIds");
        String leaseAnchor = ids.get(0);
        requireLease(lease, leaseAnchor);
        synchronized (LOCK) {
            requireLease(lease, leaseAnchor);
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getOrCreateKey(preferences);
                ProfileDeletionJournalPolicy.Catalog catalog = readCatalog(preferences, key);
                // Idempotent only for the same id list. For example, if a batch for [a, b] is
                // stored, a request that canonicalizes to [a, b] gets the stored batch with its
                // original id, while [a, c] fails.
                if (catalog.batch != null) {
                    if (!catalog.batch.profileIds.equals(ids)) throw failure(null);
                    return catalog.batch;
                }
                ProfileDeletionJournalPolicy.Batch batch =
                        new ProfileDeletionJournalPolicy.Batch(randomId(), ids);
                long sequence = ProfileDeletionJournalPolicy.nextSequence(catalog.lastSequence);
                // Entries are carried over untouched; only the batch and the sequence change.
                writeCatalogExact(lease, leaseAnchor, preferences, key,
                        new ProfileDeletionJournalPolicy.Catalog(
                                sequence, catalog.entries, batch));
                return batch;
            } catch (JournalException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw failure(error);
            }
        }
    }

    /**
     * Drops the pending batch only if it matches by sameIdentity and none of its profiles still
     * has a journal entry.
     */
    @Override
    public void clearBatchExact(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileDeletionJournalPolicy.Batch expected
    ) throws JournalException {
        if (expected == null || expected.profileIds.isEmpty()) {
            throw new IllegalArgumentException("batch");
        }
        String leaseAnchor = expected.profileIds.get(0);
        requireLease(lease, leaseAnchor);
        synchronized (LOCK) {
            requireLease(lease, leaseAnchor);
            try {
                SharedPreferences preferences = preferences();
                SecretKey key = getExistingKey(preferences);
                ProfileDeletionJournalPolicy.Catalog catalog = readCatalog(preferences, key);
                if (catalog.batch == null || !catalog.batch.sameIdentity(expected)) {
                    throw failure(null);
                }
                // For a batch of [a, b], a remaining entry for b makes the call fail, while an
                // entry for an unrelated profile c does not.
                for (ProfileDeletionJournalPolicy.Entry entry : catalog.entries) {
                    if (expected.profileIds.contains(entry.profileId)) {
                        throw failure(null);
                    }
                }
                long sequence = ProfileDeletionJournalPolicy.nextSequence(catalog.lastSequence);
                writeCatalogExact(lease, leaseAnchor, preferences, key,
                        new ProfileDeletionJournalPolicy.Catalog(
                                sequence, catalog.entries, null));
            } catch (JournalException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw failure(error);
            }
        }
    }

    /**
     * Returns the profile ids of all entries in catalog order as an unmodifiable list, or an empty
     * list when nothing has been stored.
     */
    @Override
    public List<String> pendingProfileIds() throws JournalException {
        synchronized (LOCK) {
            try {
                SharedPreferences preferences = preferences();
                if (preferences.getAll().isEmpty()) return Collections.emptyList();
                ProfileDeletionJournalPolicy.Catalog catalog =
                        readCatalog(preferences, getExistingKey(preferences));
                ArrayList<String> ids = new ArrayList<>();
                for (ProfileDeletionJournalPolicy.Entry entry : catalog.entries) {
                    ids.add(entry.profileId);
                }
                return Collections.unmodifiableList(ids);
            } catch (JournalException error) {
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                throw failure(error);
            }
        }
    }

    /** Must be called while holding the target profile's transaction lease. */
    boolean hasOrdinaryMutationBlock(
            ProfileAccessTransactionAuthority.Lease lease,
            String rawProfileId
    ) throws JournalException {
        requireLease(lease, rawProfileId);
        // The catalog fence is checked along with the per-profile lease and fence. Once a journal
        // read or write has failed, later checks are refused at this point until the fence reports
        // clear.
        requireCatalogFenceClear();
        synchronized (LOCK) {
            requireLease(lease, rawProfileId);
            requireCatalogFenceClear();
            try {
                SharedPreferences preferences = preferences();
                // An empty file means no deletion is pending, so the answer is false without
                // reading a key.
                if (preferences.getAll().isEmpty()) return false;
                return hasOrdinaryMutationBlock(readCatalog(preferences, getExistingKey(preferences)),
                        rawProfileId);
            } catch (JournalException error) {
                // A failed read marks the catalog fence uncertain, because an unreadable journal
                // cannot prove that no block exists.
                ProfileDeletionCatalogDurabilityFence.markUncertain();
                throw error;
            } catch (GeneralSecurityException | JSONException | RuntimeException error) {
                ProfileDeletionCatalogDurabilityFence.markUncertain();
                throw failure(error);
            }
        }
    }

    /**
     * Any pending batch blocks every profile, members or not. Otherwise only an entry for this
     * exact id blocks. For example, a batch for [x] also blocks a mutation of y.
     */
    static boolean hasOrdinaryMutationBlock(
            ProfileDeletionJournalPolicy.Catalog catalog,
            String rawProfileId
    ) {
        if (catalog == null) throw new IllegalArgumentException("catalog");
        if (!ProfileDeletionJournalPolicy.validProfileId(rawProfileId)) {
            throw new IllegalArgumentException("profileId");
        }
        return catalog.batch != null || find(catalog.entries, rawProfileId) != null;
    }

    /**
     * A write counts as done only when the commit succeeded, the stored string equals the new
     * envelope, that string decrypts and decodes, and the lease is still held afterwards.
     */
    private void writeCatalogExact(
            ProfileAccessTransactionAuthority.Lease lease,
            String rawProfileId,
            SharedPreferences preferences,
            SecretKey key,
            ProfileDeletionJournalPolicy.Catalog catalog
    ) throws GeneralSecurityException, JSONException, JournalException {
        requireLease(lease, rawProfileId);
        String envelope = encrypt(key, ProfileDeletionJournalPolicy.encode(catalog));
        boolean committed;
        try {
            // commit() reports the result synchronously, unlike apply(), so failure is known
            // before the method returns.
            committed = preferences.edit().putString(CATALOG_KEY, envelope).commit();
        } catch (RuntimeException error) {
            markWriteUncertain(lease, rawProfileId);
            throw failure(error);
        }
        if (!committed) {
            markWriteUncertain(lease, rawProfileId);
            throw failure(null);
        }
        String stored;
        try {
            stored = preferences.getString(CATALOG_KEY, null);
        } catch (ClassCastException error) {
            markWriteUncertain(lease, rawProfileId);
            throw failure(error);
        }
        // A null or different stored string means the catalog on disk is not the one just written.
        if (!envelope.equals(stored)) {
            markWriteUncertain(lease, rawProfileId);
            throw failure(null);
        }
        try {
            ProfileDeletionJournalPolicy.decode(decrypt(key, stored));
        } catch (GeneralSecurityException | JSONException | JournalException | RuntimeException error) {
            // The committed envelope does not read back; fence further mutations.
            markWriteUncertain(lease, rawProfileId);
            throw error;
        }
        // If the lease was lost during the write, the call fails even though the new catalog is
        // already stored.
        requireLease(lease, rawProfileId);
    }

    /**
     * requireHeld's own exceptions pass through unchanged. Only the durability fence's uncertainty
     * exception is converted to a JournalException.
     */
    private static void requireLease(
            ProfileAccessTransactionAuthority.Lease lease,
            String rawProfileId
    ) throws JournalException {
        ProfileAccessTransactionAuthority.requireHeld(lease, rawProfileId);
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(lease, rawProfileId);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException error) {
            throw failure(error);
        }
    }

    private static void requireCatalogFenceClear() throws JournalException {
        try {
            ProfileDeletionCatalogDurabilityFence.requireClearBeforeAcquireByAuthority();
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException error) {
            throw failure(error);
        }
    }

    /**
     * RuntimeException is swallowed so that markWriteUncertain still goes on to mark the catalog
     * fence.
     */
    private static void markUncertain(
            ProfileAccessTransactionAuthority.Lease lease,
            String rawProfileId
    ) {
        try {
            ProfileAccessTransactionDurabilityFence.markUncertain(lease, rawProfileId);
        } catch (RuntimeException ignored) {
            // A failure here must not prevent the catalog fence from being marked.
        }
    }

    private static void markWriteUncertain(
            ProfileAccessTransactionAuthority.Lease lease,
            String rawProfileId
    ) {
        markUncertain(lease, rawProfileId);
        ProfileDeletionCatalogDurabilityFence.markUncertain();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty file or a missing catalog key yields an empty catalog. Anything present must pass
     * the shape check and then decrypt and decode.
     */
    private static ProfileDeletionJournalPolicy.Catalog readCatalog(
            SharedPreferences preferences,
            SecretKey key
    ) throws GeneralSecurityException, JSONException, JournalException {
        verifyPreferenceShape(preferences);
        if (!preferences.contains(CATALOG_KEY)) {
            return ProfileDeletionJournalPolicy.Catalog.empty();
        }
        String envelope;
        try {
            envelope = preferences.getString(CATALOG_KEY, null);
        } catch (ClassCastException error) {
            throw failure(error);
        }
        // A key that is present but yields no string is treated as corrupt, not as empty.
        if (envelope == null) throw failure(null);
        return ProfileDeletionJournalPolicy.decode(decrypt(key, envelope));
    }

    /**
     * The file must be either empty or hold exactly one String under CATALOG_KEY. Any extra key or
     * other value type fails the read.
     */
    private static void verifyPreferenceShape(SharedPreferences preferences)
            throws JournalException {
        Map<String, ?> values = preferences.getAll();
        if (values.isEmpty()) return;
        if (values.size() != 1 || !values.containsKey(CATALOG_KEY)
                || !(values.get(CATALOG_KEY) instanceof String)) {
            throw failure(null);
        }
    }

    /**
     * Linear search with exact string equality. Ids are not canonicalized here, so callers must
     * pass ids in the same form they were stored.
     */
    private static ProfileDeletionJournalPolicy.Entry find(
            List<ProfileDeletionJournalPolicy.Entry> entries,
            String profileId
    ) {
        for (ProfileDeletionJournalPolicy.Entry entry : entries) {
            if (entry.profileId.equals(profileId)) return entry;
        }
        return null;
    }

    /**
     * Copies the list, swapping in the replacement at the position of the entry with the same
     * profileId. An absent profile throws IllegalStateException, which the callers'
     * RuntimeException catch turns into a JournalException.
     */
    private static List<ProfileDeletionJournalPolicy.Entry> replace(
            List<ProfileDeletionJournalPolicy.Entry> entries,
            ProfileDeletionJournalPolicy.Entry replacement
    ) {
        ArrayList<ProfileDeletionJournalPolicy.Entry> result = new ArrayList<>(entries.size());
        boolean found = false;
        for (ProfileDeletionJournalPolicy.Entry entry : entries) {
            if (entry.profileId.equals(replacement.profileId)) {
                found = true;
                result.add(replacement);
            } else {
                result.add(entry);
            }
        }
        if (!found) throw new IllegalStateException("deletion entry missing");
        return result;
    }

    /**
     * Turns 32 random bytes into 64 lowercase hex characters, two per byte with the high nibble
     * first. For example, the byte -89 masks to 167, giving 167 >>> 4 = 10, which is 'a', and 167
     * & 15 = 7, giving "a7".
     */
    private static String randomId() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        char[] text = new char[64];
        char[] hex = "0123456789abcdef".toCharArray();
        try {
            for (int index = 0; index < bytes.length; index++) {
                int value = bytes[index] & 255;
                text[index * 2] = hex[value >>> 4];
                text[index * 2 + 1] = hex[value & 15];
            }
            return new String(text);
        } finally {
            Arrays.fill(bytes, (byte) 0);
            Arrays.fill(text, '\0');
        }
    }

    private static String encrypt(SecretKey key, String text)
            throws GeneralSecurityException, JSONException, JournalException {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = null;
        byte[] iv = null;
        // The plaintext must be 1 to 32768 UTF-8 bytes, the same bound decrypt enforces, so any
        // catalog that is written can also be read back.
        if (plain.length == 0 || plain.length > 32 * 1024) {
            wipe(plain);
            throw failure(null);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied because the key requires randomized encryption, so the provider
            // picks the IV and getIV reads it after encryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(AAD);
            ciphertext = cipher.doFinal(plain);
            iv = cipher.getIV();
            JSONObject envelope = new JSONObject();
            envelope.put("v", FORMAT_ENVELOPE_VERSION);
            envelope.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            // "ct" holds the ciphertext with the 16-byte tag appended, and both fields are Base64
            // without line breaks.
            envelope.put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            return envelope.toString();
        } finally {
            wipe(plain);
            wipe(ciphertext);
            wipe(iv);
        }
    }

    private static String decrypt(SecretKey key, String text)
            throws GeneralSecurityException, JSONException, JournalException {
        // The limit is applied to the raw text length before parsing, so oversized input is never
        // handed to the JSON parser.
        if (text == null || text.length() > 64 * 1024) throw failure(null);
        JSONObject envelope = new JSONObject(text);
        // The envelope must have exactly the three fields v, iv and ct, with no extras.
        if (envelope.length() != 3 || !envelope.has("v") || !envelope.has("iv")
                || !envelope.has("ct") || strictInt(envelope.get("v")) != FORMAT_ENVELOPE_VERSION) {
            throw failure(null);
        }
        byte[] iv = decodeBase64(envelope.get("iv"));
        byte[] ciphertext = decodeBase64(envelope.get("ct"));
        byte[] plain = null;
        try {
            // A 12-byte IV is required. Ciphertext must be at least the 16-byte tag and at most
            // 32768 + 16 bytes, matching encrypt's limit; for example, a 100-byte catalog gives a
            // 116-byte ct.
            if (iv.length != 12 || ciphertext.length < GCM_TAG_BITS / Byte.SIZE
                    || ciphertext.length > 32 * 1024 + GCM_TAG_BITS / Byte.SIZE) {
                throw failure(null);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(AAD);
            plain = cipher.doFinal(ciphertext);
            // The plaintext check repeats encrypt's limit, so an empty or oversized catalog is
            // rejected even when the tag is valid.
            if (plain.length == 0 || plain.length > 32 * 1024) throw failure(null);
            return new String(plain, StandardCharsets.UTF_8);
        } finally {
            wipe(iv);
            wipe(ciphertext);
            wipe(plain);
        }
    }

    /**
     * Only an Integer is accepted, so a string "1" or a double 1.0 in "v" fails.
     */
    private static int strictInt(Object value) throws JournalException {
        if (!(value instanceof Integer)) throw failure(null);
        return (Integer) value;
    }

    private static byte[] decodeBase64(Object value) throws JournalException {
        if (!(value instanceof String)) throw failure(null);
        try {
            byte[] bytes = Base64.decode((String) value, Base64.NO_WRAP);
            // Re-encoding and comparing rejects any text that is not the exact no-wrap encoding of
            // the decoded bytes, so each byte array has a single accepted form.
            if (!Base64.encodeToString(bytes, Base64.NO_WRAP).equals(value)) {
                wipe(bytes);
                throw failure(null);
            }
            return bytes;
        } catch (IllegalArgumentException error) {
            throw failure(error);
        }
    }

    private static SecretKey getExistingKey(SharedPreferences preferences)
            throws GeneralSecurityException, JournalException {
        requireSupportedApi();
        Key raw = androidKeyStore().getKey(KEY_ALIAS, null);
        // A missing alias yields null and fails here, as does a non-secret key. A non-null
        // getEncoded means the key material can be exported, so such a key is refused as well.
        if (!(raw instanceof SecretKey) || raw.getEncoded() != null) throw failure(null);
        return (SecretKey) raw;
    }

    /**
     * Returns the existing key whenever the alias is present. Otherwise it generates a 256-bit AES
     * key restricted to GCM without padding and to randomized encryption.
     */
    private static SecretKey getOrCreateKey(SharedPreferences preferences)
            throws GeneralSecurityException, JournalException {
        requireSupportedApi();
        if (androidKeyStore().containsAlias(KEY_ALIAS)) return getExistingKey(preferences);
        // Never generate a new key while journal data already exists.
        if (!preferences.getAll().isEmpty()) throw failure(null);
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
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
     * The Keystore is fetched and loaded on every call. An IOException is wrapped as
     * GeneralSecurityException so callers' catch blocks convert it to a JournalException.
     */
    private static KeyStore androidKeyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException error) {
            throw new GeneralSecurityException(error);
        }
        return keyStore;
    }

    private static void requireSupportedApi() throws JournalException {
    }

    /**
     * Null is allowed because buffers may still be unassigned when an exception reaches a finally
     * block.
     */
    private static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    /**
     * This returns rather than throws, so call sites write "throw failure(...)" and the compiler
     * sees the method exit.
     */
    private static JournalException failure(Throwable cause) {
        return new JournalException(cause);
    }

    /**
     * These three accessors expose the storage names so tests can inspect or reset the same file,
     * key and alias.
     */
    static String preferencesNameForTests() {
        return PREFS_NAME;
    }

    static String catalogKeyForTests() {
        return CATALOG_KEY;
    }

    static String keyAliasForTests() {
        return KEY_ALIAS;
    }
}
