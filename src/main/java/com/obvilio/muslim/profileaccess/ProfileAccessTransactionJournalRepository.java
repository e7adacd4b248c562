/*
 * Keeps a per-profile, two-stage journal for profile-access transactions. A WAL record holds the
 * full transaction bundle, and a smaller pending record is derived from it. Each record is AES-GCM
 * encrypted under its own Android Keystore key and stored as a canonical JSON envelope in its own
 * Storage. Public operations check the profile's lease and the durability fence before and again
 * inside a process-wide lock. Any write, delete or key creation whose outcome cannot be confirmed
 * marks the fence uncertain. stagePending needs a matching WAL, confirmHighWater adds a per-epoch
 * high-water key once both records exist, and terminal checks accept exactly one record plus a
 * matching high-water epoch set.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only the two Storage handles. All mutual exclusion goes through the static LOCK.
 * Keystore handles are either passed in by the caller or, in loadWal, loadPending and
 * clearExactLocked, opened fresh through loadKeyStore.
 */
final class ProfileAccessTransactionJournalRepository {
    /**
     * A minimal string map that the journal is written through. putString and remove report
     * success as a boolean. A false result is treated as a storage failure and marks the
     * durability fence uncertain. contains is used to tell an absent key from one that reads back
     * as null.
     */
    interface Storage {
        boolean contains(String key);

        String getString(String key);

        boolean putString(String key, String value);

        boolean remove(String key);
    }

    /**
     * Seven internal reasons collapse onto two external codes, and the code becomes the exception
     * message. INVALID_RECORD, STORAGE_CORRUPT and CRYPTO_FAILURE report as corrupt.
     * STORAGE_FAILURE, KEY_UNAVAILABLE, UNFINISHED_TRANSACTION and DURABILITY_UNCERTAIN report as
     * key unavailable. Callers that need the finer reason must use getError rather than the
     * message.
     */
    enum Error {
        INVALID_RECORD("PROFILE_ACCESS_CORRUPT"),
        STORAGE_CORRUPT("PROFILE_ACCESS_CORRUPT"),
        STORAGE_FAILURE("PROFILE_ACCESS_KEY_UNAVAILABLE"),
        KEY_UNAVAILABLE("PROFILE_ACCESS_KEY_UNAVAILABLE"),
        UNFINISHED_TRANSACTION("PROFILE_ACCESS_KEY_UNAVAILABLE"),
        CRYPTO_FAILURE("PROFILE_ACCESS_CORRUPT"),
        DURABILITY_UNCERTAIN("PROFILE_ACCESS_KEY_UNAVAILABLE");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        String getCode() {
            return code;
        }
    }

    /**
     * The constructor is private, so instances come only from the failure helpers at the bottom of
     * this class. Underlying exceptions are attached with addSuppressed rather than as the cause,
     * so getCause stays null.
     */
    static final class JournalException extends Exception {
        private static final long serialVersionUID = 1L;

        private final Error error;

        private JournalException(Error error) {
            super(error.getCode());
            this.error = error;
        }

        Error getError() {
            return error;
        }

        String getCode() {
            return error.getCode();
        }
    }

    /**
     * wireValue is hashed as its own length-prefixed field in targetComponentDigest. Because of
     * that, the same text given as PIN and as RECOVERY produces two different digests.
     */
    enum TargetComponent {
        CREDENTIAL("credential"),
        PIN("pin"),
        RECOVERY("recovery");

        private final String wireValue;

        TargetComponent(String wireValue) {
            this.wireValue = wireValue;
        }
    }

    /**
     * A handle returned by stageWal and loadWal. When found is false, bundle is null. The lease
     * and identity fields are compared by reference later: canonicalLoadedWal rejects an entry
     * made under another lease, and a receipt only validates against the exact entry object it was
     * built from.
     */
    static final class WalEntry {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final Object identity;
        final boolean found;
        final String profileId;
        final ProfileAccessTransactionPolicy.Bundle bundle;

        private WalEntry(
                ProfileAccessTransactionAuthority.Lease lease,
                boolean found,
                String profileId,
                ProfileAccessTransactionPolicy.Bundle bundle
        ) {
            this.lease = lease;
            // A fresh object per handle, so two handles over byte-identical records still have
            // distinct identities for requireTargetReceiptIdentity.
            this.identity = new Object();
            this.found = found;
            this.profileId = profileId;
            this.bundle = bundle;
        }

        private static WalEntry missing(ProfileAccessTransactionAuthority.Lease lease, String profileId) {
            return new WalEntry(lease, false, profileId, null);
        }

        private static WalEntry found(
                ProfileAccessTransactionAuthority.Lease lease,
                String profileId,
                ProfileAccessTransactionPolicy.Bundle bundle
        ) {
            return new WalEntry(lease, true, profileId, bundle);
        }
    }

    /**
     * The pending-record counterpart of WalEntry, with the same lease and identity rules. When
     * found is false, record is null.
     */
    static final class PendingEntry {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final Object identity;
        final boolean found;
        final String profileId;
        final ProfileAccessTransactionJournalStoragePolicy.PendingRecord record;

        private PendingEntry(
                ProfileAccessTransactionAuthority.Lease lease,
                boolean found,
                String profileId,
                ProfileAccessTransactionJournalStoragePolicy.PendingRecord record
        ) {
            this.lease = lease;
            this.identity = new Object();
            this.found = found;
            this.profileId = profileId;
            this.record = record;
        }

        private static PendingEntry missing(ProfileAccessTransactionAuthority.Lease lease, String profileId) {
            return new PendingEntry(lease, false, profileId, null);
        }

        private static PendingEntry found(
                ProfileAccessTransactionAuthority.Lease lease,
                String profileId,
                ProfileAccessTransactionJournalStoragePolicy.PendingRecord record
        ) {
            return new PendingEntry(lease, true, profileId, record);
        }

        /**
         * Returns false instead of throwing for a missing entry, or for a record whose profile
         * differs from the handle's, before delegating the triplet comparison to the record.
         */
        boolean matchesTargetTriplet(String credential, String pin, String recovery) {
            return found
                    && record != null
                    && profileId != null
                    && profileId.equals(record.getProfileId())
                    && record.matchesTargetTriplet(credential, pin, recovery);
        }
    }

    /**
     * An opaque token issued by confirmHighWater once the high-water key for the target epoch
     * exists. requirePreparedExact accepts it only under the same lease object and profile, and
     * with the same target epoch, bundle digest and triplet digest as the bundle it is given.
     */
    static final class PreparedEntry {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final String profileId;
        private final long targetCredentialEpoch;
        private final String bundleDigest;
        private final String targetTripletDigest;

        private PreparedEntry(
                ProfileAccessTransactionAuthority.Lease lease,
                String profileId,
                long targetCredentialEpoch,
                String bundleDigest,
                String targetTripletDigest
        ) {
            this.lease = lease;
            this.profileId = profileId;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.bundleDigest = bundleDigest;
            this.targetTripletDigest = targetTripletDigest;
        }
    }

    /**
     * Issued by confirmTargetTripletExact after the stored record matched the supplied credential,
     * PIN and recovery values. It keeps only SHA-256 hex digests of each value, plus the lease,
     * store and entry identity that later checks compare by reference.
     */
    static final class TargetTripletReceipt {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final KeyStore store;
        private final Object entryIdentity;
        private final TerminalMode mode;
        private final String profileId;
        private final ProfileAccessTransactionPolicy.Operation operation;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String targetTripletDigest;
        private final String credentialDigest;
        private final String pinDigest;
        private final String recoveryDigest;

        private TargetTripletReceipt(
                ProfileAccessTransactionAuthority.Lease lease,
                KeyStore store,
                Object entryIdentity,
                TerminalMode mode,
                String profileId,
                ProfileAccessTransactionPolicy.Operation operation,
                long sourceCredentialEpoch,
                long targetCredentialEpoch,
                String targetTripletDigest,
                String credentialDigest,
                String pinDigest,
                String recoveryDigest
        ) {
            this.lease = lease;
            this.store = store;
            this.entryIdentity = entryIdentity;
            this.mode = mode;
            this.profileId = profileId;
            this.operation = operation;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.targetTripletDigest = targetTripletDigest;
            this.credentialDigest = credentialDigest;
            this.pinDigest = pinDigest;
            this.recoveryDigest = recoveryDigest;
        }

        /**
         * Every enum value is covered above, so the throw is reached only with a null component.
         * requireExactTargetComponentDigest rejects null before calling this.
         */
        private String digestFor(TargetComponent component) {
            if (component == TargetComponent.CREDENTIAL) {
                return credentialDigest;
            }
            if (component == TargetComponent.PIN) {
                return pinDigest;
            }
            if (component == TargetComponent.RECOVERY) {
                return recoveryDigest;
            }
            throw new IllegalStateException("target component required");
        }
    }

    /**
     * Size caps in bytes. Plaintext is checked before encryption, and the whole UTF-8 envelope is
     * checked before and after encoding. Worked example for WAL: 131072 plaintext bytes plus a
     * 16-byte tag give 131088 ciphertext bytes, which is 174784 Base64 characters and fits under
     * 262144. For PENDING, 528 ciphertext bytes give 704 characters, leaving room for the header
     * fields within 2048.
     */
    private enum Kind {
        WAL(131072, 262144),
        PENDING(512, 2048);

        private final int maximumPlaintextBytes;
        private final int maximumEnvelopeBytes;

        Kind(int maximumPlaintextBytes, int maximumEnvelopeBytes) {
            this.maximumPlaintextBytes = maximumPlaintextBytes;
            this.maximumEnvelopeBytes = maximumEnvelopeBytes;
        }

        /**
         * Each kind has its own storage key and, through keyAlias, its own Keystore key per
         * profile. A WAL record therefore cannot be decrypted with the pending key, or the
         * reverse.
         */
        private String storageKey(String profileId) {
            return this == WAL
                    ? ProfileAccessTransactionJournalStoragePolicy.walStorageKey(profileId)
                    : ProfileAccessTransactionJournalStoragePolicy.pendingStorageKey(profileId);
        }

        private String keyAlias(String profileId) {
            return this == WAL
                    ? ProfileAccessTransactionJournalStoragePolicy.walKeyAlias(profileId)
                    : ProfileAccessTransactionJournalStoragePolicy.pendingKeyAlias(profileId);
        }

        /**
         * Builds the GCM additional data from the header fields plus the profile. That binds the
         * cleartext header and the profile to the ciphertext. Metadata decoded from an envelope
         * has a null profile, so it must go through withProfile first or this throws
         * IllegalArgumentException.
         */
        private byte[] aad(Metadata metadata) {
            if (metadata.profileId == null) {
                throw new IllegalArgumentException("profileId");
            }
            return this == WAL
                    ? ProfileAccessTransactionJournalStoragePolicy.walAad(
                    metadata.operation,
                    metadata.profileId,
                    metadata.sourceCredentialEpoch,
                    metadata.targetCredentialEpoch,
                    metadata.bundleDigest,
                    metadata.targetTripletDigest
            )
                    : ProfileAccessTransactionJournalStoragePolicy.pendingAad(
                    metadata.operation,
                    metadata.profileId,
                    metadata.sourceCredentialEpoch,
                    metadata.targetCredentialEpoch,
                    metadata.bundleDigest,
                    metadata.targetTripletDigest
            );
        }
    }

    /**
     * Selects which single journal record a terminal check expects: the WAL alone or the pending
     * record alone.
     */
    private enum TerminalMode {
        WAL_ONLY,
        PENDING_ONLY
    }

    /**
     * The cleartext header written beside the ciphertext. The envelope does not store profileId,
     * so metadata decoded from storage carries null here until withProfile supplies the caller's
     * profile for the AAD.
     */
    private static final class Metadata {
        private final ProfileAccessTransactionPolicy.Operation operation;
        private final String profileId;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String bundleDigest;
        private final String targetTripletDigest;

        private Metadata(
                ProfileAccessTransactionPolicy.Operation operation,
                String profileId,
                long sourceCredentialEpoch,
                long targetCredentialEpoch,
                String bundleDigest,
                String targetTripletDigest
        ) {
            this.operation = operation;
            this.profileId = profileId;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.bundleDigest = bundleDigest;
            this.targetTripletDigest = targetTripletDigest;
        }

        private static Metadata from(ProfileAccessTransactionPolicy.Bundle bundle) {
            return new Metadata(
                    bundle.getOperation(),
                    bundle.getProfileId(),
                    bundle.getSourceCredentialEpoch(),
                    bundle.getTargetCredentialEpoch(),
                    bundle.getBundleDigest(),
                    bundle.getTargetTripletDigest()
            );
        }

        private static Metadata from(ProfileAccessTransactionJournalStoragePolicy.PendingRecord record) {
            return new Metadata(
                    record.getOperation(),
                    record.getProfileId(),
                    record.getSourceCredentialEpoch(),
                    record.getTargetCredentialEpoch(),
                    record.getBundleDigest(),
                    record.getTargetTripletDigest()
            );
        }

        private Metadata withProfile(String profileId) {
            return new Metadata(
                    operation,
                    profileId,
                    sourceCredentialEpoch,
                    targetCredentialEpoch,
                    bundleDigest,
                    targetTripletDigest
            );
        }

        /**
         * Compares every header field except profileId. The profile is instead enforced by the AAD
         * in decrypt and by the canonical parse with the expected profile. The triplet digest may
         * be null on both sides.
         */
        private boolean matches(ProfileAccessTransactionPolicy.Bundle bundle) {
            return bundle != null
                    && operation == bundle.getOperation()
                    && sourceCredentialEpoch == bundle.getSourceCredentialEpoch()
                    && targetCredentialEpoch == bundle.getTargetCredentialEpoch()
                    && bundleDigest.equals(bundle.getBundleDigest())
                    && equalNullable(targetTripletDigest, bundle.getTargetTripletDigest());
        }

        private boolean matches(ProfileAccessTransactionJournalStoragePolicy.PendingRecord record) {
            return record != null
                    && operation == record.getOperation()
                    && sourceCredentialEpoch == record.getSourceCredentialEpoch()
                    && targetCredentialEpoch == record.getTargetCredentialEpoch()
                    && bundleDigest.equals(record.getBundleDigest())
                    && equalNullable(targetTripletDigest, record.getTargetTripletDigest());
        }

        private static boolean equalNullable(String left, String right) {
            return left == null ? right == null : left.equals(right);
        }
    }

    /**
     * Holds decoded IV and ciphertext bytes. loadRequiredLocked calls destroy in a finally block,
     * so these arrays are zeroed whether decryption succeeds or fails.
     */
    private static final class EncryptedEnvelope {
        private final Metadata metadata;
        private final byte[] iv;
        private final byte[] ciphertext;

        private EncryptedEnvelope(Metadata metadata, byte[] iv, byte[] ciphertext) {
            this.metadata = metadata;
            this.iv = iv;
            this.ciphertext = ciphertext;
        }

        private boolean matches(ProfileAccessTransactionPolicy.Bundle bundle) {
            return metadata.matches(bundle);
        }

        private boolean matches(ProfileAccessTransactionJournalStoragePolicy.PendingRecord record) {
            return metadata.matches(record);
        }

        private void destroy() {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * The factories set exactly one of bundle or pending. Which one is set decides how matches and
     * matchesTargetTriplet compare.
     */
    private static final class StoredEntry {
        private final ProfileAccessTransactionPolicy.Bundle bundle;
        private final ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending;

        private StoredEntry(
                ProfileAccessTransactionPolicy.Bundle bundle,
                ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending
        ) {
            this.bundle = bundle;
            this.pending = pending;
        }

        private static StoredEntry wal(ProfileAccessTransactionPolicy.Bundle bundle) {
            return new StoredEntry(bundle, null);
        }

        private static StoredEntry pending(
                ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending
        ) {
            return new StoredEntry(null, pending);
        }

        /**
         * Equality is by canonical JSON text, not by field. For a WAL entry the pending argument
         * is ignored, and for a pending entry the bundle argument is ignored. Callers pass
         * (canonical, null) or (null, pending) accordingly.
         */
        private boolean matches(
                ProfileAccessTransactionPolicy.Bundle bundle,
                ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending
        ) {
            if (this.bundle != null) {
                return bundle != null && this.bundle.toJson().equals(bundle.toJson());
            }
            return this.pending != null
                    && pending != null
                    && this.pending.toJson().equals(pending.toJson());
        }

        private boolean matchesTargetTriplet(String credential, String pin, String recovery) {
            if (bundle != null) {
                return bundle.matchesTargetTriplet(credential, pin, recovery);
            }
            return pending != null && pending.matchesTargetTriplet(credential, pin, recovery);
        }
    }

    /**
     * commit is used rather than apply so that the write result is known synchronously and the
     * read-back verification sees the stored value.
     */
    private static final class SharedPreferencesStorage implements Storage {
        private final SharedPreferences preferences;

        private SharedPreferencesStorage(SharedPreferences preferences) {
            this.preferences = preferences;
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
            return preferences.edit().putString(key, value).commit();
        }

        @Override
        public boolean remove(String key) {
            return preferences.edit().remove(key).commit();
        }
    }

    /**
     * Static, so every repository instance in the process shares it. That serialises each
     * check-then-act sequence across the journal storages and the Keystore.
     */
    private static final Object LOCK = new Object();

    private final Storage walStorage;
    private final Storage pendingStorage;

    /**
     * Uses the application context so the repository does not keep a shorter-lived context alive.
     * Each kind gets its own private preference file.
     */
    ProfileAccessTransactionJournalRepository(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        Context appContext = context.getApplicationContext();
        walStorage = new SharedPreferencesStorage(
                appContext.getSharedPreferences(
                        "waqtuna_profile_access_transaction_wal_v1",
                        Context.MODE_PRIVATE
                )
        );
        pendingStorage = new SharedPreferencesStorage(
                appContext.getSharedPreferences(
                        "waqtuna_profile_access_transaction_pending_v1",
                        Context.MODE_PRIVATE
                )
        );
    }

    ProfileAccessTransactionJournalRepository(Storage walStorage, Storage pendingStorage) {
        // The check is by reference, so two distinct Storage objects backed by the same underlying
        // store still pass.
        if (walStorage == null || pendingStorage == null || walStorage == pendingStorage) {
            throw new IllegalArgumentException("dedicated storages required");
        }
        this.walStorage = walStorage;
        this.pendingStorage = pendingStorage;
    }

    /**
     * Idempotent for a retry. If a WAL already exists and its canonical JSON equals the bundle's,
     * that stored entry is returned without rewriting. A different stored WAL fails with
     * UNFINISHED_TRANSACTION. A pending record for the profile also blocks staging, even when the
     * WAL would match.
     */
    WalEntry stageWal(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            ProfileAccessTransactionPolicy.Bundle bundle
    ) throws JournalException {
        // Canonicalising here rejects a bundle whose own JSON does not round-trip before any
        // lease, fence or storage work is done.
        ProfileAccessTransactionPolicy.Bundle canonical = canonicalBundle(bundle);
        String profileId = canonical.getProfileId();
        // The first lease and fence check fails fast without waiting for LOCK. The repeat inside
        // the lock is needed because either may change while the thread waits.
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                // Only presence is tested. The pending string is neither decoded nor decrypted, so
                // even a corrupt pending record blocks staging.
                if (readExactStorageString(
                        pendingStorage,
                        ProfileAccessTransactionJournalStoragePolicy.pendingStorageKey(profileId)
                ) != null) {
                    throw failure(Error.UNFINISHED_TRANSACTION);
                }
                StoredEntry stored = stageExactLocked(lease, store, Kind.WAL, profileId, canonical.toJson(), canonical, null);
                return WalEntry.found(lease, profileId, stored.bundle);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Returns a found=false entry instead of throwing when nothing is stored. A stored record that
     * fails decoding, decryption or canonical checks still throws.
     */
    WalEntry loadWal(ProfileAccessTransactionAuthority.Lease lease, String profileId) throws JournalException {
        requireProfileId(profileId);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                // Opens its own AndroidKeyStore instance rather than taking one from the caller.
                StoredEntry stored = loadExactLocked(loadKeyStore(), Kind.WAL, profileId);
                return stored == null
                        ? WalEntry.missing(lease, profileId)
                        : WalEntry.found(lease, profileId, stored.bundle);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Removes the stored WAL only if it decrypts to exactly this bundle. A stored WAL for a
     * different bundle fails with STORAGE_CORRUPT, and an absent WAL is a no-op. While a pending
     * record exists the WAL cannot be cleared.
     */
    void clearWalExact(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileAccessTransactionPolicy.Bundle bundle
    ) throws JournalException {
        ProfileAccessTransactionPolicy.Bundle canonical = canonicalBundle(bundle);
        String profileId = canonical.getProfileId();
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                if (readExactStorageString(
                        pendingStorage,
                        ProfileAccessTransactionJournalStoragePolicy.pendingStorageKey(profileId)
                ) != null) {
                    throw failure(Error.UNFINISHED_TRANSACTION);
                }
                clearExactLocked(lease, Kind.WAL, profileId, canonical, null);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * The pending record is derived from the bundle before the lock, so an invalid bundle fails
     * early as INVALID_RECORD. Staging then requires the WAL for the same bundle to be present and
     * matching; a missing or different WAL fails with UNFINISHED_TRANSACTION.
     */
    PendingEntry stagePending(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            ProfileAccessTransactionPolicy.Bundle bundle
    ) throws JournalException {
        ProfileAccessTransactionPolicy.Bundle canonical = canonicalBundle(bundle);
        String profileId = canonical.getProfileId();
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending = pendingFor(canonical);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                StoredEntry existingWal = loadExactLocked(store, Kind.WAL, profileId);
                if (existingWal == null || !existingWal.matches(canonical, null)) {
                    throw failure(Error.UNFINISHED_TRANSACTION);
                }
                // Uses the same idempotent path as stageWal: a matching pending record already
                // stored is returned as is.
                StoredEntry stored = stageExactLocked(lease, store, Kind.PENDING, profileId, pending.toJson(), null, pending);
                return PendingEntry.found(lease, profileId, stored.pending);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Returns a found=false entry when no pending record is stored, and decrypts with a freshly
     * loaded Keystore otherwise.
     */
    PendingEntry loadPending(ProfileAccessTransactionAuthority.Lease lease, String profileId)
            throws JournalException {
        requireProfileId(profileId);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                StoredEntry stored = loadExactLocked(loadKeyStore(), Kind.PENDING, profileId);
                return stored == null
                        ? PendingEntry.missing(lease, profileId)
                        : PendingEntry.found(lease, profileId, stored.pending);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Clears the pending record derived from a bundle. A stored pending record that differs fails
     * with STORAGE_CORRUPT, and an absent one is a no-op.
     */
    void clearPendingExact(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileAccessTransactionPolicy.Bundle bundle
    ) throws JournalException {
        ProfileAccessTransactionPolicy.Bundle canonical = canonicalBundle(bundle);
        String profileId = canonical.getProfileId();
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending = pendingFor(canonical);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                clearExactLocked(lease, Kind.PENDING, profileId, null, pending);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Clears from a handle previously returned by loadPending or stagePending. The handle must
     * carry the same lease object and re-canonicalise to identical JSON before anything is
     * removed.
     */
    void clearLoadedPendingExact(
            ProfileAccessTransactionAuthority.Lease lease,
            PendingEntry loadedEntry
    ) throws JournalException {
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending = canonicalLoadedPending(lease, loadedEntry);
        String profileId = pending.getProfileId();
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                clearExactLocked(lease, Kind.PENDING, profileId, null, pending);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Entry point for the terminal state where only the WAL remains. The handle is validated and
     * re-canonicalised first, and its bundle is then both the expected stored record and the
     * source of the terminal metadata.
     */
    TargetTripletReceipt confirmWalOnlyTargetTripletExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            WalEntry entry,
            String credential,
            String pin,
            String recovery
    ) throws JournalException {
        ProfileAccessTransactionPolicy.Bundle bundle = canonicalLoadedWal(lease, entry);
        TerminalMetadata metadata = TerminalMetadata.from(bundle);
        return confirmTargetTripletExact(
                lease,
                store,
                entry.identity,
                TerminalMode.WAL_ONLY,
                metadata,
                bundle,
                null,
                credential,
                pin,
                recovery
        );
    }

    /**
     * Entry point for the terminal state where only the pending record remains. It mirrors the
     * WAL-only path with the pending record as both expectation and metadata source.
     */
    TargetTripletReceipt confirmPendingOnlyTargetTripletExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            PendingEntry entry,
            String credential,
            String pin,
            String recovery
    ) throws JournalException {
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending = canonicalLoadedPending(lease, entry);
        TerminalMetadata metadata = TerminalMetadata.from(pending);
        return confirmTargetTripletExact(
                lease,
                store,
                entry.identity,
                TerminalMode.PENDING_ONLY,
                metadata,
                null,
                pending,
                credential,
                pin,
                recovery
        );
    }

    /**
     * Checks one component value against a receipt issued for this same WAL handle. It returns
     * normally on a match and throws otherwise.
     */
    void requireWalOnlyTargetComponentExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            WalEntry entry,
            TargetTripletReceipt receipt,
            TargetComponent component,
            String value
    ) throws JournalException {
        ProfileAccessTransactionPolicy.Bundle bundle = canonicalLoadedWal(lease, entry);
        requireTargetComponentExact(
                lease,
                store,
                entry.identity,
                TerminalMode.WAL_ONLY,
                TerminalMetadata.from(bundle),
                bundle,
                null,
                receipt,
                component,
                value
        );
    }

    void requirePendingOnlyTargetComponentExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            PendingEntry entry,
            TargetTripletReceipt receipt,
            TargetComponent component,
            String value
    ) throws JournalException {
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending = canonicalLoadedPending(lease, entry);
        requireTargetComponentExact(
                lease,
                store,
                entry.identity,
                TerminalMode.PENDING_ONLY,
                TerminalMetadata.from(pending),
                null,
                pending,
                receipt,
                component,
                value
        );
    }

    /**
     * Issues a receipt only when the journal is in the requested terminal shape, the high-water
     * epochs fit the operation, and the stored record matches all three supplied values. The
     * component digests are computed last, inside the lock, so a receipt always reflects a check
     * that passed.
     */
    private TargetTripletReceipt confirmTargetTripletExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            Object entryIdentity,
            TerminalMode mode,
            TerminalMetadata metadata,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending,
            String credential,
            String pin,
            String recovery
    ) throws JournalException {
        ProfileAccessTransactionAuthority.requireHeld(lease, metadata.profileId);
        requireFenceClear(lease, metadata.profileId);
        requireStore(store);
        requireTerminalMetadata(metadata);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, metadata.profileId);
                requireFenceClear(lease, metadata.profileId);
                requireStore(store);
                // Reloads both records from storage under the lock, so the check is against
                // current stored state rather than the caller's handle.
                StoredEntry entry = requireExactTerminalJournalLocked(
                        store,
                        mode,
                        metadata,
                        bundle,
                        pending
                );
                // Fails unless the high-water epochs fit the transaction exactly. For example, a
                // rotation from epoch 4 to 5 accepts high-water keys for [5] or [4, 5].
                requireExactTerminalHighWaterShapeLocked(store, metadata);
                // The comparison uses the freshly loaded stored entry, not the record carried in
                // the caller's handle.
                if (!entry.matchesTargetTriplet(credential, pin, recovery)) {
                    throw failure(Error.INVALID_RECORD);
                }
                // Each call rejects an empty or oversized value with INVALID_RECORD, so a receipt
                // is never built with a missing digest.
                String credentialDigest = targetComponentDigest(TargetComponent.CREDENTIAL, credential);
                String pinDigest = targetComponentDigest(TargetComponent.PIN, pin);
                String recoveryDigest = targetComponentDigest(TargetComponent.RECOVERY, recovery);
                return new TargetTripletReceipt(
                        lease,
                        store,
                        entryIdentity,
                        mode,
                        metadata.profileId,
                        metadata.operation,
                        metadata.sourceCredentialEpoch,
                        metadata.targetCredentialEpoch,
                        metadata.targetTripletDigest,
                        credentialDigest,
                        pinDigest,
                        recoveryDigest
                );
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * The receipt identity is checked before the lock, again after acquiring it, and once more
     * after the journal reload. The component digest is checked before the lock and again at the
     * end. A receipt from another lease, store, handle or mode, or for another transaction, is
     * rejected with IllegalStateException.
     */
    private void requireTargetComponentExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            Object entryIdentity,
            TerminalMode mode,
            TerminalMetadata metadata,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending,
            TargetTripletReceipt receipt,
            TargetComponent component,
            String value
    ) throws JournalException {
        ProfileAccessTransactionAuthority.requireHeld(lease, metadata.profileId);
        requireFenceClear(lease, metadata.profileId);
        requireStore(store);
        requireTerminalMetadata(metadata);
        requireTargetReceiptIdentity(lease, store, entryIdentity, mode, metadata, receipt);
        requireExactTargetComponentDigest(receipt, component, value);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, metadata.profileId);
                requireFenceClear(lease, metadata.profileId);
                requireStore(store);
                requireTargetReceiptIdentity(lease, store, entryIdentity, mode, metadata, receipt);
                requireExactTerminalJournalLocked(
                        store,
                        mode,
                        metadata,
                        bundle,
                        pending
                );
                requireExactTerminalHighWaterShapeLocked(store, metadata);
                requireTargetReceiptIdentity(lease, store, entryIdentity, mode, metadata, receipt);
                requireExactTargetComponentDigest(receipt, component, value);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Loads both records. WAL_ONLY needs a matching WAL and no pending record. PENDING_ONLY needs
     * a matching pending record and no WAL. Every other combination, including both present or
     * both absent, fails with UNFINISHED_TRANSACTION.
     */
    private StoredEntry requireExactTerminalJournalLocked(
            KeyStore store,
            TerminalMode mode,
            TerminalMetadata metadata,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending
    ) throws GeneralSecurityException, JournalException {
        StoredEntry wal = loadExactLocked(store, Kind.WAL, metadata.profileId);
        StoredEntry staged = loadExactLocked(store, Kind.PENDING, metadata.profileId);
        if (mode == TerminalMode.WAL_ONLY) {
            if (bundle == null
                    || pending != null
                    || wal == null
                    || staged != null
                    || !wal.matches(bundle, null)) {
                throw failure(Error.UNFINISHED_TRANSACTION);
            }
            return wal;
        }
        if (mode != TerminalMode.PENDING_ONLY
                || bundle != null
                || pending == null
                || wal != null
                || staged == null
                || !staged.matches(null, pending)) {
            throw failure(Error.UNFINISHED_TRANSACTION);
        }
        return staged;
    }

    /**
     * Enumerates and validates the stored high-water aliases, then applies
     * isExactTerminalHighWaterShape to the resulting epochs.
     */
    private static void requireExactTerminalHighWaterShapeLocked(
            KeyStore store,
            TerminalMetadata metadata
    ) throws GeneralSecurityException, JournalException {
        List<Long> epochs = exactHighWaterEpochsForProfileLocked(store, metadata.profileId);
        if (!isExactTerminalHighWaterShape(
                metadata.operation,
                metadata.sourceCredentialEpoch,
                metadata.targetCredentialEpoch,
                epochs
        )) {
            throw failure(Error.UNFINISHED_TRANSACTION);
        }
    }

    /**
     * Expects epochs sorted ascending, as exactHighWaterEpochsForProfileLocked returns them.
     * CREATE accepts only source 0, target 1 and epochs [1]. ROTATE with source 4 and target 5
     * accepts [5] or [4, 5] and rejects [4], [5, 6] or [3, 4, 5]. Any other operation returns
     * false.
     */
    static boolean isExactTerminalHighWaterShape(
            ProfileAccessTransactionPolicy.Operation operation,
            long sourceCredentialEpoch,
            long targetCredentialEpoch,
            List<Long> epochs
    ) {
        if (operation == null || epochs == null) {
            return false;
        }
        if (operation == ProfileAccessTransactionPolicy.Operation.CREATE) {
            return sourceCredentialEpoch == 0L
                    && targetCredentialEpoch == 1L
                    && epochs.size() == 1
                    && Long.valueOf(1L).equals(epochs.get(0));
        }
        // A source epoch of 9007199254740991 is rejected so that the target, source + 1, cannot
        // exceed that value. The target must be exactly one above the source.
        if (operation != ProfileAccessTransactionPolicy.Operation.ROTATE
                || !ProfileCredentialPolicy.isSafePositiveEpoch(sourceCredentialEpoch)
                || sourceCredentialEpoch == 9007199254740991L
                || targetCredentialEpoch != sourceCredentialEpoch + 1L) {
            return false;
        }
        // A single remaining key must be the target epoch. Two keys must be exactly the source
        // followed by the target.
        if (epochs.size() == 1) {
            return Long.valueOf(targetCredentialEpoch).equals(epochs.get(0));
        }
        return epochs.size() == 2
                && Long.valueOf(sourceCredentialEpoch).equals(epochs.get(0))
                && Long.valueOf(targetCredentialEpoch).equals(epochs.get(1));
    }

    /**
     * Checks raw presence in both storages without decrypting or touching the Keystore, so even an
     * undecodable record counts as unfinished. Storage errors surface through
     * readExactStorageString as STORAGE_CORRUPT or STORAGE_FAILURE.
     */
    void requireNoUnfinished(ProfileAccessTransactionAuthority.Lease lease, String profileId)
            throws JournalException {
        requireProfileId(profileId);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        synchronized (LOCK) {
            ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
            requireFenceClear(lease, profileId);
            String wal = readExactStorageString(
                    walStorage,
                    ProfileAccessTransactionJournalStoragePolicy.walStorageKey(profileId)
            );
            String pending = readExactStorageString(
                    pendingStorage,
                    ProfileAccessTransactionJournalStoragePolicy.pendingStorageKey(profileId)
            );
            if (wal != null || pending != null) {
                throw failure(Error.UNFINISHED_TRANSACTION);
            }
        }
    }

    /**
     * Runs after both records are staged for the same bundle. It creates the high-water key for
     * the target epoch if absent; if present, it only verifies that key. Repeating the call is
     * therefore harmless, and it returns a PreparedEntry for requirePreparedExact.
     */
    PreparedEntry confirmHighWater(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            ProfileAccessTransactionPolicy.Bundle bundle
    ) throws JournalException {
        ProfileAccessTransactionPolicy.Bundle canonical = canonicalBundle(bundle);
        String profileId = canonical.getProfileId();
        long epoch = canonical.getTargetCredentialEpoch();
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending = pendingFor(canonical);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                requireStore(store);
                StoredEntry wal = loadExactLocked(store, Kind.WAL, profileId);
                StoredEntry staged = loadExactLocked(store, Kind.PENDING, profileId);
                if (wal == null
                        || staged == null
                        || !wal.matches(canonical, null)
                        || !staged.matches(null, pending)) {
                    throw failure(Error.UNFINISHED_TRANSACTION);
                }
                // The alias is derived from the target epoch, so each epoch of a profile has its
                // own key.
                String alias = ProfileAccessTransactionJournalStoragePolicy.highWaterAlias(profileId, epoch);
                // After generation the key is looked up again through the caller's store and fully
                // validated, since generateExactAesGcmKey opens its own provider path.
                if (!store.containsAlias(alias)) {
                    try {
                        generateExactAesGcmKey(alias);
                        if (!store.containsAlias(alias)) {
                            throw failure(Error.KEY_UNAVAILABLE);
                        }
                        requireExactAesGcmKey(store, alias);
                    } catch (JournalException | GeneralSecurityException | RuntimeException exception) {
                        // A failure during creation may leave a key behind or not, so the fence is
                        // marked uncertain before rethrowing. Later lease-checked calls for this
                        // profile then fail with DURABILITY_UNCERTAIN.
                        ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                        throw exception;
                    }
                } else {
                    // An existing alias must still pass every key property check; a key with the
                    // wrong properties fails with KEY_UNAVAILABLE instead of being reused.
                    requireExactAesGcmKey(store, alias);
                }
                return new PreparedEntry(
                        lease,
                        profileId,
                        epoch,
                        canonical.getBundleDigest(),
                        canonical.getTargetTripletDigest()
                );
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Re-proves the prepared state: same lease object, matching prepared metadata, both journal
     * records still matching the bundle, and the high-water key for the target epoch present and
     * correctly configured. Nothing is created or modified.
     */
    void requirePreparedExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            ProfileAccessTransactionPolicy.Bundle bundle,
            PreparedEntry prepared
    ) throws JournalException {
        ProfileAccessTransactionPolicy.Bundle canonical = canonicalBundle(bundle);
        String profileId = canonical.getProfileId();
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending = pendingFor(canonical);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        // These checks run before the lock to fail fast and again inside it. The prepared-entry
        // checks throw IllegalStateException outside the try, but inside the try that becomes
        // CRYPTO_FAILURE.
        requirePreparedLeaseIdentity(lease, profileId, prepared);
        requirePreparedMetadata(canonical, prepared);
        requireStore(store);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                requirePreparedLeaseIdentity(lease, profileId, prepared);
                requirePreparedMetadata(canonical, prepared);
                requireStore(store);
                StoredEntry wal = loadExactLocked(store, Kind.WAL, profileId);
                StoredEntry staged = loadExactLocked(store, Kind.PENDING, profileId);
                if (wal == null
                        || staged == null
                        || !wal.matches(canonical, null)
                        || !staged.matches(null, pending)) {
                    throw failure(Error.UNFINISHED_TRANSACTION);
                }
                String alias = ProfileAccessTransactionJournalStoragePolicy.highWaterAlias(
                        profileId,
                        canonical.getTargetCredentialEpoch()
                );
                if (!store.containsAlias(alias)) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                requireExactAesGcmKey(store, alias);
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Returns the profile's high-water epochs sorted ascending in an unmodifiable list. For
     * example, valid aliases for epochs 3 and 2 give [2, 3]. Every alias must parse and hold a
     * correctly configured key, or STORAGE_CORRUPT or KEY_UNAVAILABLE is thrown.
     */
    List<Long> inspectHighWaterEpochs(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            String profileId
    ) throws JournalException {
        requireProfileId(profileId);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                requireStore(store);
                String prefix = ProfileAccessTransactionJournalStoragePolicy.highWaterAliasPrefix(profileId);
                List<Long> epochs = new ArrayList<>();
                // The enumeration also collects aliases that share all but the prefix's last
                // character. One that lacks the full prefix is treated as corrupt rather than
                // skipped.
                for (String alias : highWaterAliasesForProfileLocked(store, profileId)) {
                    if (!alias.startsWith(prefix)) {
                        throw failure(Error.STORAGE_CORRUPT);
                    }
                    long epoch;
                    try {
                        epoch = ProfileAccessTransactionJournalStoragePolicy.parseHighWaterEpoch(alias, profileId);
                    } catch (IllegalArgumentException exception) {
                        throw failure(Error.STORAGE_CORRUPT);
                    }
                    requireExactAesGcmKey(store, alias);
                    epochs.add(epoch);
                }
                // After sorting, any two aliases that parse to the same epoch sit next to each
                // other, so one pass detects duplicates.
                Collections.sort(epochs);
                for (int index = 1; index < epochs.size(); index += 1) {
                    if (epochs.get(index - 1).equals(epochs.get(index))) {
                        throw failure(Error.STORAGE_CORRUPT);
                    }
                }
                return Collections.unmodifiableList(new ArrayList<>(epochs));
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Deletes every journal artefact of a profile without decrypting anything: both stored
     * envelopes, both journal keys and all high-water keys. It requires a credential tombstone
     * receipt, which is checked before the lock, after taking the inventory and after deletion.
     * Nothing present means a return without any write.
     */
    void purgeOpaqueAfterConfirmedCredentialTombstone(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            String profileId,
            ProfileAccessCredentialTombstoneAuthority.Receipt tombstone
    ) throws JournalException {
        requireProfileId(profileId);
        requireExactCredentialTombstone(lease, store, profileId, tombstone);
        try {
            synchronized (LOCK) {
                requireStore(store);
                String walKey = ProfileAccessTransactionJournalStoragePolicy.walStorageKey(profileId);
                String pendingKey = ProfileAccessTransactionJournalStoragePolicy.pendingStorageKey(profileId);
                String walAlias = ProfileAccessTransactionJournalStoragePolicy.walKeyAlias(profileId);
                String pendingAlias = ProfileAccessTransactionJournalStoragePolicy.pendingKeyAlias(profileId);
                // Presence is snapshotted first, so the removal steps below act only on items that
                // existed. The final recheck compares against that snapshot.
                boolean hasWal = containsOpaque(walStorage, walKey);
                boolean hasPending = containsOpaque(pendingStorage, pendingKey);
                boolean hasWalKey = store.containsAlias(walAlias);
                boolean hasPendingKey = store.containsAlias(pendingAlias);
                List<String> highWaterAliases = highWaterAliasesForProfileLocked(store, profileId);
                requireExactCredentialTombstone(lease, store, profileId, tombstone);
                // Nothing to purge: the method returns without deleting anything and without
                // marking the fence.
                if (!hasWal
                        && !hasPending
                        && !hasWalKey
                        && !hasPendingKey
                        && highWaterAliases.isEmpty()) {
                    return;
                }
                // From here on, state may be partly removed, so any failure marks the fence
                // uncertain before propagating.
                try {
                    removeOpaqueAndVerifyAbsent(walStorage, walKey, hasWal);
                    removeOpaqueAndVerifyAbsent(pendingStorage, pendingKey, hasPending);
                    deleteAliasAndVerifyAbsent(store, walAlias, hasWalKey);
                    deleteAliasAndVerifyAbsent(store, pendingAlias, hasPendingKey);
                    // Each alias was just enumerated, so presence is expected and deletion is
                    // verified for each one.
                    for (String highWaterAlias : highWaterAliases) {
                        deleteAliasAndVerifyAbsent(store, highWaterAlias, true);
                    }
                    // Re-reads every item, including a fresh alias enumeration, and treats
                    // anything still present as STORAGE_FAILURE.
                    if (containsOpaque(walStorage, walKey)
                            || containsOpaque(pendingStorage, pendingKey)
                            || store.containsAlias(walAlias)
                            || store.containsAlias(pendingAlias)
                            || !highWaterAliasesForProfileLocked(store, profileId).isEmpty()) {
                        throw failure(Error.STORAGE_FAILURE);
                    }
                    requireExactCredentialTombstone(lease, store, profileId, tombstone);
                } catch (JournalException | GeneralSecurityException | RuntimeException exception) {
                    ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                    throw exception;
                }
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Returns false when no key exists for the epoch. It returns true only when the key exists and
     * passes every property check; a present but misconfigured key throws KEY_UNAVAILABLE instead
     * of returning.
     */
    boolean hasExactHighWater(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            String profileId,
            long epoch
    ) throws JournalException {
        requireProfileAndEpoch(profileId, epoch);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                requireStore(store);
                String alias = ProfileAccessTransactionJournalStoragePolicy.highWaterAlias(profileId, epoch);
                if (!store.containsAlias(alias)) {
                    return false;
                }
                requireExactAesGcmKey(store, alias);
                return true;
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Absent is a no-op. A present key is fully validated before deletion, so a misconfigured key
     * under this alias is left in place and reported as KEY_UNAVAILABLE.
     */
    void clearHighWaterExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            String profileId,
            long epoch
    ) throws JournalException {
        requireProfileAndEpoch(profileId, epoch);
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFenceClear(lease, profileId);
        try {
            synchronized (LOCK) {
                ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
                requireFenceClear(lease, profileId);
                requireStore(store);
                String alias = ProfileAccessTransactionJournalStoragePolicy.highWaterAlias(profileId, epoch);
                if (!store.containsAlias(alias)) {
                    return;
                }
                requireExactAesGcmKey(store, alias);
                try {
                    store.deleteEntry(alias);
                    // Presence after deleteEntry means the delete did not take effect. The fence
                    // is marked uncertain, as it is for any exception in this block.
                    if (store.containsAlias(alias)) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                } catch (JournalException | GeneralSecurityException | RuntimeException exception) {
                    ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                    throw exception;
                }
            }
        } catch (JournalException exception) {
            throw exception;
        } catch (GeneralSecurityException exception) {
            throw cryptoFailure(exception);
        } catch (RuntimeException exception) {
            throw cryptoFailure(exception);
        }
    }

    /**
     * Writes a record and proves it durable. An existing record is returned if it matches and
     * otherwise fails with UNFINISHED_TRANSACTION. Without one, the method gets or creates the
     * kind's key, encrypts, writes, reads back, decrypts and compares. Any write result that
     * cannot be confirmed marks the fence uncertain. The plaintext bytes are zeroed on every exit.
     */
    private StoredEntry stageExactLocked(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            Kind kind,
            String profileId,
            String canonicalPayload,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending
    ) throws GeneralSecurityException, JournalException {
        requireStore(store);
        Storage storage = storageFor(kind);
        String storageKey = kind.storageKey(profileId);
        // Presence is checked before any key creation, so a retry of an already stored record does
        // not generate keys.
        String existing = readExactStorageString(storage, storageKey);
        if (existing != null) {
            StoredEntry stored = loadRequiredLocked(store, kind, profileId, existing);
            if (!stored.matches(bundle, pending)) {
                throw failure(Error.UNFINISHED_TRANSACTION);
            }
            return stored;
        }
        SecretKey key = requireOrCreateJournalKey(lease, store, kind, profileId);
        byte[] plain = canonicalPayload.getBytes(StandardCharsets.UTF_8);
        try {
            // The size limit is per kind. For example, empty JSON or a 131073-byte WAL payload
            // fails with INVALID_RECORD before encryption; the key may already have been created
            // by this point.
            if (plain.length == 0 || plain.length > kind.maximumPlaintextBytes) {
                throw failure(Error.INVALID_RECORD);
            }
            String envelope = encrypt(kind, key, bundle, pending, plain);
            boolean wrote;
            try {
                // A runtime exception from the write leaves it unknown whether anything reached
                // storage, so it is treated like a false result.
                wrote = storage.putString(storageKey, envelope);
            } catch (RuntimeException exception) {
                ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                throw storageFailure(exception);
            }
            if (!wrote) {
                ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                throw failure(Error.STORAGE_FAILURE);
            }
            StoredEntry verified;
            try {
                // Reads the value back and runs the full decode, decrypt and canonical comparison
                // on it. This catches a write that reported success but stored something else.
                String written = readExactStorageString(storage, storageKey);
                if (written == null) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                verified = loadRequiredLocked(store, kind, profileId, written);
                if (!verified.matches(bundle, pending)) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
            } catch (JournalException | GeneralSecurityException | RuntimeException exception) {
                ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                throw exception;
            }
            return verified;
        } finally {
            wipe(plain);
        }
    }

    /**
     * Returns null only when no value is stored. A present value that fails any decoding, key or
     * decryption step throws instead of being treated as absent.
     */
    private StoredEntry loadExactLocked(KeyStore store, Kind kind, String profileId)
            throws GeneralSecurityException, JournalException {
        String envelope = readExactStorageString(storageFor(kind), kind.storageKey(profileId));
        if (envelope == null) {
            return null;
        }
        return loadRequiredLocked(store, kind, profileId, envelope);
    }

    /**
     * Removes a stored record only after it decrypts to exactly the expected content. A mismatch
     * is STORAGE_CORRUPT here, whereas staging reports a mismatch as UNFINISHED_TRANSACTION. If
     * nothing is stored, nothing happens.
     */
    private void clearExactLocked(
            ProfileAccessTransactionAuthority.Lease lease,
            Kind kind,
            String profileId,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending
    ) throws GeneralSecurityException, JournalException {
        Storage storage = storageFor(kind);
        String storageKey = kind.storageKey(profileId);
        String existing = readExactStorageString(storage, storageKey);
        if (existing != null) {
            // Decrypts with a freshly loaded AndroidKeyStore, as the clear methods take no store
            // argument.
            StoredEntry stored = loadRequiredLocked(loadKeyStore(), kind, profileId, existing);
            if (!stored.matches(bundle, pending)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            boolean removed;
            try {
                removed = storage.remove(storageKey);
            } catch (RuntimeException exception) {
                ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                throw storageFailure(exception);
            }
            try {
                // Both a false return and a key still reported present count as failed removal.
                // Either marks the fence uncertain, as does an exception from contains.
                if (!removed || storage.contains(storageKey)) {
                    ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                    throw failure(Error.STORAGE_FAILURE);
                }
            } catch (JournalException exception) {
                throw exception;
            } catch (RuntimeException exception) {
                ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
                throw storageFailure(exception);
            }
        }
    }

    /**
     * Decodes the envelope, fetches and validates the kind's key for the profile, and decrypts
     * with AAD bound to that profile. It then parses the plaintext canonically for that profile
     * and checks that both the JSON text and the cleartext header agree with it. The envelope
     * arrays and the plaintext are zeroed in every outcome.
     */
    private static StoredEntry loadRequiredLocked(
            KeyStore store,
            Kind kind,
            String profileId,
            String value
    ) throws GeneralSecurityException, JournalException {
        requireStore(store);
        // Envelope decoding rejects malformed or non-canonical text before any Keystore access.
        EncryptedEnvelope envelope = decodeEnvelope(value, kind);
        byte[] plain = null;
        try {
            SecretKey key = requireExactAesGcmKey(store, kind.keyAlias(profileId));
            // A wrong profile, a tampered header or a tampered ciphertext makes GCM tag
            // verification fail. The resulting security exception is reported by the public
            // callers as CRYPTO_FAILURE.
            plain = decrypt(kind, key, profileId, envelope);
            String json = new String(plain, StandardCharsets.UTF_8);
            if (kind == Kind.WAL) {
                ProfileAccessTransactionPolicy.Bundle bundle;
                try {
                    bundle = ProfileAccessTransactionPolicy.canonicalBundle(json, profileId);
                } catch (JSONException exception) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                // Both checks are required. The decrypted text must already be in canonical form,
                // and the cleartext header must equal the values inside the encrypted record. A
                // WAL whose header claims a different epoch than its content is therefore corrupt
                // even though it decrypts.
                if (!bundle.toJson().equals(json) || !envelope.matches(bundle)) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                return StoredEntry.wal(bundle);
            }
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending;
            try {
                pending = ProfileAccessTransactionJournalStoragePolicy.canonicalPendingRecord(json, profileId);
            } catch (JSONException exception) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            if (!pending.toJson().equals(json) || !envelope.matches(pending)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return StoredEntry.pending(pending);
        } finally {
            envelope.destroy();
            wipe(plain);
        }
    }

    /**
     * Rebuilds the bundle from its own JSON and requires the result to serialise identically. A
     * bundle carrying non-canonical or inconsistent content fails with INVALID_RECORD instead of
     * being normalised.
     */
    private static ProfileAccessTransactionPolicy.Bundle canonicalBundle(
            ProfileAccessTransactionPolicy.Bundle bundle
    ) throws JournalException {
        if (bundle == null) {
            throw failure(Error.INVALID_RECORD);
        }
        try {
            ProfileAccessTransactionPolicy.Bundle canonical = ProfileAccessTransactionPolicy.canonicalBundle(
                    bundle.toJson(),
                    bundle.getProfileId()
            );
            if (!canonical.toJson().equals(bundle.toJson())) {
                throw failure(Error.INVALID_RECORD);
            }
            return canonical;
        } catch (JSONException exception) {
            throw failure(Error.INVALID_RECORD);
        } catch (IllegalArgumentException exception) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * Validates a WalEntry handed back by a caller. It must be a found entry created under this
     * same lease object, and its bundle must re-canonicalise to the same profile.
     */
    private static ProfileAccessTransactionPolicy.Bundle canonicalLoadedWal(
            ProfileAccessTransactionAuthority.Lease lease,
            WalEntry loadedEntry
    ) throws JournalException {
        if (loadedEntry == null
                || !loadedEntry.found
                || loadedEntry.profileId == null
                || loadedEntry.bundle == null) {
            throw failure(Error.INVALID_RECORD);
        }
        requireWalEntryLeaseIdentity(lease, loadedEntry.profileId, loadedEntry);
        ProfileAccessTransactionPolicy.Bundle canonical = canonicalBundle(loadedEntry.bundle);
        if (!loadedEntry.profileId.equals(canonical.getProfileId())) {
            throw failure(Error.INVALID_RECORD);
        }
        return canonical;
    }

    /**
     * The pending counterpart also requires the handle's profile to equal the record's profile
     * before the lease identity is checked, and requires the record's JSON to round-trip
     * unchanged.
     */
    private static ProfileAccessTransactionJournalStoragePolicy.PendingRecord canonicalLoadedPending(
            ProfileAccessTransactionAuthority.Lease lease,
            PendingEntry loadedEntry
    ) throws JournalException {
        if (loadedEntry == null
                || !loadedEntry.found
                || loadedEntry.profileId == null
                || loadedEntry.record == null
                || !loadedEntry.profileId.equals(loadedEntry.record.getProfileId())) {
            throw failure(Error.INVALID_RECORD);
        }
        requirePendingEntryLeaseIdentity(lease, loadedEntry.profileId, loadedEntry);
        try {
            String json = loadedEntry.record.toJson();
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord canonical =
                    ProfileAccessTransactionJournalStoragePolicy.canonicalPendingRecord(json, loadedEntry.profileId);
            if (!canonical.toJson().equals(json)) {
                throw failure(Error.INVALID_RECORD);
            }
            return canonical;
        } catch (JSONException exception) {
            throw failure(Error.INVALID_RECORD);
        } catch (IllegalArgumentException exception) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * Lease equality is by reference, so an equivalent but different lease object is rejected with
     * IllegalStateException.
     */
    private static void requireWalEntryLeaseIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            String profileId,
            WalEntry entry
    ) {
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        if (entry == null || entry.lease != lease) {
            throw new IllegalStateException("transaction lease required");
        }
    }

    private static void requirePendingEntryLeaseIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            String profileId,
            PendingEntry entry
    ) {
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        if (entry == null || entry.lease != lease) {
            throw new IllegalStateException("transaction lease required");
        }
    }

    /**
     * A narrower view than Metadata, without the bundle digest. It is built from whichever record
     * the terminal mode expects.
     */
    private static final class TerminalMetadata {
        private final ProfileAccessTransactionPolicy.Operation operation;
        private final String profileId;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String targetTripletDigest;

        private TerminalMetadata(
                ProfileAccessTransactionPolicy.Operation operation,
                String profileId,
                long sourceCredentialEpoch,
                long targetCredentialEpoch,
                String targetTripletDigest
        ) {
            this.operation = operation;
            this.profileId = profileId;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.targetTripletDigest = targetTripletDigest;
        }

        private static TerminalMetadata from(ProfileAccessTransactionPolicy.Bundle bundle) {
            return new TerminalMetadata(
                    bundle.getOperation(),
                    bundle.getProfileId(),
                    bundle.getSourceCredentialEpoch(),
                    bundle.getTargetCredentialEpoch(),
                    bundle.getTargetTripletDigest()
            );
        }

        private static TerminalMetadata from(
                ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending
        ) {
            return new TerminalMetadata(
                    pending.getOperation(),
                    pending.getProfileId(),
                    pending.getSourceCredentialEpoch(),
                    pending.getTargetCredentialEpoch(),
                    pending.getTargetTripletDigest()
            );
        }
    }

    /**
     * Accepts only CREATE or ROTATE, a valid credential profile id, a positive epoch accepted by
     * isSafePositiveEpoch as target, and a non-null triplet digest. requireTargetReceiptIdentity
     * depends on profileId and targetTripletDigest being non-null.
     */
    private static void requireTerminalMetadata(TerminalMetadata metadata)
            throws JournalException {
        if (metadata == null
                || metadata.operation == null
                || (metadata.operation != ProfileAccessTransactionPolicy.Operation.CREATE
                && metadata.operation != ProfileAccessTransactionPolicy.Operation.ROTATE)
                || !ProfileCredentialPolicy.isCredentialProfileId(metadata.profileId)
                || !ProfileCredentialPolicy.isSafePositiveEpoch(metadata.targetCredentialEpoch)
                || metadata.targetTripletDigest == null) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * Lease, store and entry identity are compared by reference, and the remaining fields by
     * value. A receipt is bound to the exact handle object and store instance used to issue it,
     * not merely to equivalent ones.
     */
    private static void requireTargetReceiptIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            Object entryIdentity,
            TerminalMode mode,
            TerminalMetadata metadata,
            TargetTripletReceipt receipt
    ) {
        if (receipt == null
                || receipt.lease != lease
                || receipt.store != store
                || receipt.entryIdentity != entryIdentity
                || receipt.mode != mode
                || receipt.operation != metadata.operation
                || receipt.sourceCredentialEpoch != metadata.sourceCredentialEpoch
                || receipt.targetCredentialEpoch != metadata.targetCredentialEpoch
                || !metadata.profileId.equals(receipt.profileId)
                || !metadata.targetTripletDigest.equals(receipt.targetTripletDigest)
                || receipt.credentialDigest == null
                || receipt.pinDigest == null
                || receipt.recoveryDigest == null) {
            throw new IllegalStateException("exact target triplet receipt required");
        }
    }

    /**
     * Recomputes the digest of the supplied value and compares it with the one stored in the
     * receipt, so the raw value never has to be kept in the receipt.
     */
    private static void requireExactTargetComponentDigest(
            TargetTripletReceipt receipt,
            TargetComponent component,
            String value
    ) throws JournalException {
        if (receipt == null || component == null) {
            throw failure(Error.INVALID_RECORD);
        }
        // A wrong, empty or oversized value fails with INVALID_RECORD, because
        // targetComponentDigest rejects the latter two before any comparison.
        if (!constantTimeDigestEquals(
                receipt.digestFor(component),
                targetComponentDigest(component, value)
        )) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * Mixed in as the first field of every component digest, so these hashes differ from a plain
     * SHA-256 of the same value.
     */
    private static final String TARGET_COMPONENT_DIGEST_DOMAIN =
            "waqtuna-profile-access-terminal-target-component:v1";

    /**
     * Hashes three length-prefixed fields with SHA-256: the domain, the component's wire value and
     * the UTF-8 value. The result is 64 lowercase hex characters. Values may be at most 32768
     * bytes for CREDENTIAL and 4096 bytes otherwise; for example, a 4097-byte PIN or an empty
     * value fails with INVALID_RECORD. Only byte copies are wiped, not the caller's string.
     */
    private static String targetComponentDigest(TargetComponent component, String value)
            throws JournalException {
        if (component == null || value == null) {
            throw failure(Error.INVALID_RECORD);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int maximum = component == TargetComponent.CREDENTIAL ? 32768 : 4096;
        if (bytes.length == 0 || bytes.length > maximum) {
            wipe(bytes);
            throw failure(Error.INVALID_RECORD);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each field is wiped after hashing, so the domain bytes are created fresh per call.
            updateTargetDigestField(digest, TARGET_COMPONENT_DIGEST_DOMAIN.getBytes(StandardCharsets.UTF_8));
            // updateTargetDigestField zeroes the array it receives, so each argument must be a
            // fresh copy. Here that holds because getBytes returns a new array.
            updateTargetDigestField(digest, component.wireValue.getBytes(StandardCharsets.UTF_8));
            updateTargetDigestField(digest, bytes);
            byte[] sum = digest.digest();
            try {
                return lowerHex(sum);
            } finally {
                wipe(sum);
            }
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        } finally {
            wipe(bytes);
        }
    }

    /**
     * Writes an 8-byte big-endian length before the bytes, so field boundaries cannot shift. For
     * example, fields "ab","c" and "a","bc" hash differently. Both the length buffer and the
     * caller's array are zeroed afterwards.
     */
    private static void updateTargetDigestField(MessageDigest digest, byte[] bytes) {
        byte[] length = ByteBuffer.allocate(Long.BYTES).putLong(bytes.length).array();
        try {
            digest.update(length);
            digest.update(bytes);
        } finally {
            wipe(length);
            wipe(bytes);
        }
    }

    /**
     * Digests are lowercase hex, so ASCII encoding is lossless. A null on either side returns
     * false without comparing.
     */
    private static boolean constantTimeDigestEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        byte[] leftBytes = left.getBytes(StandardCharsets.US_ASCII);
        byte[] rightBytes = right.getBytes(StandardCharsets.US_ASCII);
        try {
            return MessageDigest.isEqual(leftBytes, rightBytes);
        } finally {
            wipe(leftBytes);
            wipe(rightBytes);
        }
    }

    /**
     * Each byte becomes two characters, high nibble first; for example, 0xA7 becomes "a7". A
     * 32-byte SHA-256 result gives 64 characters.
     */
    private static String lowerHex(byte[] bytes) {
        char[] characters = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; index += 1) {
            int value = bytes[index] & 0xff;
            characters[index * 2] = alphabet[value >>> 4];
            characters[index * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(characters);
    }

    /**
     * The lease is compared by reference and the profile by value.
     */
    private static void requirePreparedLeaseIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            String profileId,
            PreparedEntry prepared
    ) {
        if (prepared == null || prepared.lease != lease || !profileId.equals(prepared.profileId)) {
            throw new IllegalStateException("transaction prepared entry required");
        }
    }

    /**
     * The bundle digest must be equal; the triplet digest may be null on both sides.
     */
    private static void requirePreparedMetadata(
            ProfileAccessTransactionPolicy.Bundle bundle,
            PreparedEntry prepared
    ) throws JournalException {
        if (prepared.targetCredentialEpoch != bundle.getTargetCredentialEpoch()
                || !prepared.bundleDigest.equals(bundle.getBundleDigest())
                || !equalNullable(prepared.targetTripletDigest, bundle.getTargetTripletDigest())) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    private static boolean equalNullable(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Translates the policy's IllegalArgumentException into INVALID_RECORD so callers see a
     * JournalException.
     */
    private static ProfileAccessTransactionJournalStoragePolicy.PendingRecord pendingFor(
            ProfileAccessTransactionPolicy.Bundle bundle
    ) throws JournalException {
        try {
            return ProfileAccessTransactionJournalStoragePolicy.pendingRecord(bundle);
        } catch (IllegalArgumentException exception) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * The header metadata comes from the record being stored, so the AAD and the cleartext header
     * describe the same transaction as the plaintext. The IV, AAD and ciphertext buffers are
     * zeroed after the envelope string is built.
     */
    private static String encrypt(
            Kind kind,
            SecretKey key,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalStoragePolicy.PendingRecord pending,
            byte[] plain
    ) throws GeneralSecurityException, JournalException {
        Metadata metadata = kind == Kind.WAL ? Metadata.from(bundle) : Metadata.from(pending);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied. The key refuses caller-chosen IVs (see rejectsCallerProvidedIv), so
        // the provider generates one, and getIV returns it.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] aad = null;
        byte[] ciphertext = null;
        try {
            // Only a 12-byte IV is accepted, because encodeEnvelope and decodeEnvelope both
            // require exactly that length.
            if (iv == null || iv.length != 12) {
                throw new GeneralSecurityException("invalid generated iv");
            }
            aad = kind.aad(metadata);
            cipher.updateAAD(aad);
            ciphertext = cipher.doFinal(plain);
            return encodeEnvelope(kind, metadata, iv, ciphertext);
        } finally {
            wipe(iv);
            wipe(aad);
            wipe(ciphertext);
        }
    }

    /**
     * Uses a 128-bit tag and the IV from the envelope. The AAD is rebuilt from the decoded header
     * with the caller's profile inserted, so a record moved to another profile cannot verify.
     */
    private static byte[] decrypt(
            Kind kind,
            SecretKey key,
            String profileId,
            EncryptedEnvelope envelope
    ) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, envelope.iv));
        byte[] aad = kind.aad(envelope.metadata.withProfile(profileId));
        try {
            cipher.updateAAD(aad);
            return cipher.doFinal(envelope.ciphertext);
        } finally {
            wipe(aad);
        }
    }

    private static String encodeEnvelope(Kind kind, Metadata metadata, byte[] iv, byte[] ciphertext)
            throws JournalException {
        // GCM output includes a 16-byte tag, so valid ciphertext is between 16 and the plaintext
        // cap plus 16 bytes. For example, a 100-byte plaintext yields 116 bytes.
        if (metadata == null
                || iv == null
                || iv.length != 12
                || ciphertext == null
                || ciphertext.length < 16
                || ciphertext.length > kind.maximumPlaintextBytes + 16) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        String envelope = canonicalEnvelope(
                metadata,
                encodeBase64(iv),
                encodeBase64(ciphertext)
        );
        // The size is measured in UTF-8 bytes, the same measure decodeEnvelope applies on read.
        byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
        try {
            if (bytes.length > kind.maximumEnvelopeBytes) {
                throw failure(Error.STORAGE_CORRUPT);
            }
        } finally {
            wipe(bytes);
        }
        return envelope;
    }

    /**
     * Parses a stored envelope strictly. The size is checked before JSON parsing. The object must
     * have exactly the eight expected keys with the expected types and version 1. Re-rendering it
     * canonically must reproduce the input exactly. Finally, the Base64 fields must decode to a
     * 12-byte IV and a ciphertext within the kind's bounds.
     */
    private static EncryptedEnvelope decodeEnvelope(String value, Kind kind) throws JournalException {
        if (value == null || value.isEmpty()) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        // Checking the byte length first keeps oversized stored values from being parsed at all.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try {
            if (bytes.length > kind.maximumEnvelopeBytes) {
                throw failure(Error.STORAGE_CORRUPT);
            }
        } finally {
            wipe(bytes);
        }
        JSONObject root;
        try {
            root = new JSONObject(value);
        } catch (JSONException exception) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        // Requiring exactly eight keys rejects an envelope with an extra key even when all
        // expected keys are present.
        if (root.length() != 8
                || !root.has("v")
                || !root.has("operation")
                || !root.has("source_credential_epoch")
                || !root.has("target_credential_epoch")
                || !root.has("bundle_digest")
                || !root.has("target_triplet_digest")
                || !root.has("iv")
                || !root.has("ct")) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        Object version = root.opt("v");
        Object operationValue = root.opt("operation");
        Object sourceValue = root.opt("source_credential_epoch");
        Object targetValue = root.opt("target_credential_epoch");
        Object digestValue = root.opt("bundle_digest");
        Object targetTripletValue = root.opt("target_triplet_digest");
        Object ivValue = root.opt("iv");
        Object ciphertextValue = root.opt("ct");
        // Epochs must parse as Integer or Long, and the triplet digest may be JSON null. The
        // version must be the integer 1, not a string or a fractional number.
        if (!(version instanceof Integer)
                || ((Integer) version).intValue() != 1
                || !(operationValue instanceof String)
                || !isExactInteger(sourceValue)
                || !isExactInteger(targetValue)
                || !(digestValue instanceof String)
                || (targetTripletValue != JSONObject.NULL && !(targetTripletValue instanceof String))
                || !(ivValue instanceof String)
                || !(ciphertextValue instanceof String)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        Metadata metadata;
        try {
            ProfileAccessTransactionPolicy.Operation operation =
                    ProfileAccessTransactionPolicy.Operation.parse(operationValue);
            // The profile is left null because the envelope does not carry it; decrypt supplies it
            // from the caller.
            metadata = new Metadata(
                    operation,
                    null,
                    ((Number) sourceValue).longValue(),
                    ((Number) targetValue).longValue(),
                    (String) digestValue,
                    targetTripletValue == JSONObject.NULL ? null : (String) targetTripletValue
            );
            // Builds the AAD once with a placeholder profile so invalid metadata is rejected early.
            wipe(kind.aad(metadata.withProfile("wp_00000000000000000000000000000000")));
        } catch (JSONException | IllegalArgumentException exception) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        // Any textual variation fails here even if it parses to the same values, such as added
        // whitespace, a different key order or an alternative string escape.
        if (!value.equals(canonicalEnvelope(metadata, (String) ivValue, (String) ciphertextValue))) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        byte[] iv = null;
        byte[] ciphertext = null;
        try {
            // decodeBase64 itself rejects non-canonical Base64, so together with the line above
            // the stored text has exactly one accepted form.
            iv = decodeBase64((String) ivValue);
            ciphertext = decodeBase64((String) ciphertextValue);
            if (iv.length != 12
                    || ciphertext.length < 16
                    || ciphertext.length > kind.maximumPlaintextBytes + 16) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return new EncryptedEnvelope(metadata, iv, ciphertext);
        } catch (Throwable exception) {
            // Zeroes whichever arrays were already decoded before the failure propagates.
            wipe(iv);
            wipe(ciphertext);
            throw exception;
        }
    }

    /**
     * Produces the single accepted envelope form, with fixed key order, no whitespace and strings
     * escaped by JSONObject.quote. It is used both to write envelopes and to check stored ones. A
     * null triplet digest is written as the JSON literal null.
     */
    private static String canonicalEnvelope(Metadata metadata, String iv, String ciphertext) {
        // The extra 384 characters are only an initial capacity estimate for the header fields;
        // the builder grows as needed.
        StringBuilder builder = new StringBuilder(ciphertext.length() + 384);
        builder.append("{\"v\":1,\"operation\":")
                .append(JSONObject.quote(metadata.operation.wireValue()))
                .append(",\"source_credential_epoch\":")
                .append(metadata.sourceCredentialEpoch)
                .append(",\"target_credential_epoch\":")
                .append(metadata.targetCredentialEpoch)
                .append(",\"bundle_digest\":")
                .append(JSONObject.quote(metadata.bundleDigest))
                .append(",\"target_triplet_digest\":");
        if (metadata.targetTripletDigest == null) {
            builder.append("null");
        } else {
            builder.append(JSONObject.quote(metadata.targetTripletDigest));
        }
        builder.append(",\"iv\":")
                .append(JSONObject.quote(iv))
                .append(",\"ct\":")
                .append(JSONObject.quote(ciphertext))
                .append('}');
        return builder.toString();
    }

    private Storage storageFor(Kind kind) {
        return kind == Kind.WAL ? walStorage : pendingStorage;
    }

    /**
     * Returns null only for a truly absent key. A key that exists but reads as null, or whose
     * value is not a string (ClassCastException), is STORAGE_CORRUPT. Any other runtime exception
     * from the storage is STORAGE_FAILURE.
     */
    private static String readExactStorageString(Storage storage, String key) throws JournalException {
        try {
            String value = storage.getString(key);
            if (value == null && storage.contains(key)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return value;
        } catch (JournalException exception) {
            throw exception;
        } catch (ClassCastException exception) {
            throw failure(Error.STORAGE_CORRUPT);
        } catch (RuntimeException exception) {
            throw storageFailure(exception);
        }
    }

    /**
     * Presence alone, without reading or type-checking the value, so purge can remove values that
     * would not decode.
     */
    private static boolean containsOpaque(Storage storage, String key) throws JournalException {
        try {
            return storage.contains(key);
        } catch (RuntimeException exception) {
            throw storageFailure(exception);
        }
    }

    /**
     * Skips keys that were not present when purge took its inventory. A false return, or the key
     * still existing afterwards, is STORAGE_FAILURE.
     */
    private static void removeOpaqueAndVerifyAbsent(Storage storage, String key, boolean expectedPresent)
            throws JournalException {
        if (!expectedPresent) {
            return;
        }
        boolean removed;
        try {
            removed = storage.remove(key);
        } catch (RuntimeException exception) {
            throw storageFailure(exception);
        }
        if (!removed || containsOpaque(storage, key)) {
            throw failure(Error.STORAGE_FAILURE);
        }
    }

    /**
     * Returns matching aliases in lexicographic string order. Numeric epoch order is established
     * later, by the callers that parse and sort the epochs.
     */
    private static List<String> highWaterAliasesForProfileLocked(
            KeyStore store,
            String profileId
    ) throws GeneralSecurityException {
        String prefix = ProfileAccessTransactionJournalStoragePolicy.highWaterAliasPrefix(profileId);
        // Matches without the prefix's last character so malformed aliases are also collected.
        String aliasPattern = prefix.substring(0, prefix.length() - 1);
        List<String> aliases = new ArrayList<>();
        Enumeration<String> entries = store.aliases();
        while (entries.hasMoreElements()) {
            String alias = entries.nextElement();
            if (alias.startsWith(aliasPattern)) {
                aliases.add(alias);
            }
        }
        Collections.sort(aliases);
        return aliases;
    }

    /**
     * Every collected alias must carry the exact prefix, parse to an epoch and hold a correctly
     * configured key. The epochs are returned sorted ascending and free of duplicates, in the
     * order isExactTerminalHighWaterShape expects.
     */
    private static List<Long> exactHighWaterEpochsForProfileLocked(
            KeyStore store, String profileId
    ) throws GeneralSecurityException, JournalException {
        String prefix = ProfileAccessTransactionJournalStoragePolicy.highWaterAliasPrefix(profileId);
        List<Long> epochs = new ArrayList<>();
        for (String alias : highWaterAliasesForProfileLocked(store, profileId)) {
            if (!alias.startsWith(prefix)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            long epoch;
            try {
                epoch = ProfileAccessTransactionJournalStoragePolicy.parseHighWaterEpoch(alias, profileId);
            } catch (IllegalArgumentException exception) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            requireExactAesGcmKey(store, alias);
            epochs.add(epoch);
        }
        Collections.sort(epochs);
        for (int index = 1; index < epochs.size(); index += 1) {
            if (epochs.get(index - 1).equals(epochs.get(index))) {
                throw failure(Error.STORAGE_CORRUPT);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(epochs));
    }

    /**
     * Verifies deletion by a fresh containsAlias lookup; a surviving alias is KEY_UNAVAILABLE.
     */
    private static void deleteAliasAndVerifyAbsent(KeyStore store, String alias, boolean expectedPresent)
            throws GeneralSecurityException, JournalException {
        if (!expectedPresent) {
            return;
        }
        store.deleteEntry(alias);
        if (store.containsAlias(alias)) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Every listed rejection from the tombstone check, including the unchecked ones, becomes
     * KEY_UNAVAILABLE with the original exception suppressed.
     */
    private static void requireExactCredentialTombstone(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            String profileId,
            ProfileAccessCredentialTombstoneAuthority.Receipt tombstone
    ) throws JournalException {
        try {
            ProfileAccessCredentialTombstoneAuthority.requireExact(
                    lease,
                    store,
                    profileId,
                    tombstone
            );
        } catch (
                ProfileAccessCredentialTombstoneAuthority.TombstoneException
                        | IllegalArgumentException
                        | IllegalStateException exception
        ) {
            throw failureWithCause(Error.KEY_UNAVAILABLE, exception);
        }
    }

    /**
     * The AndroidKeyStore provider is loaded with a null parameter. An IOException is wrapped so
     * callers handle a single security exception type.
     */
    private static KeyStore loadKeyStore() throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        try {
            store.load(null);
        } catch (IOException exception) {
            throw new GeneralSecurityException(exception);
        }
        return store;
    }

    /**
     * The type check rejects any store from another provider, for example a software keystore
     * passed in by a caller.
     */
    private static void requireStore(KeyStore store) throws JournalException {
        if (store == null || !"AndroidKeyStore".equals(store.getType())) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Reuses an existing alias only if its key passes every property check. Otherwise a new key is
     * generated and re-read through the caller's store. A failed creation marks the fence
     * uncertain because a key may or may not have been left behind.
     */
    private static SecretKey requireOrCreateJournalKey(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            Kind kind,
            String profileId
    ) throws GeneralSecurityException, JournalException {
        String alias = kind.keyAlias(profileId);
        if (store.containsAlias(alias)) {
            return requireExactAesGcmKey(store, alias);
        }
        try {
            generateExactAesGcmKey(alias);
            if (!store.containsAlias(alias)) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            return requireExactAesGcmKey(store, alias);
        } catch (JournalException | GeneralSecurityException | RuntimeException exception) {
            ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
            throw exception;
        }
    }

    /**
     * Creates a 256-bit AES key usable only for GCM without padding, with randomized encryption
     * required. These are the same properties requireExactAesGcmKey later demands.
     */
    private static void generateExactAesGcmKey(String alias) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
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
    }

    /**
     * Accepts a key only if it is a non-exportable AES secret key (getEncoded returns null),
     * generated inside the keystore under this exact alias, 256 bits, with exactly encrypt and
     * decrypt purposes, GCM with no padding, and no user authentication. It must also refuse
     * caller-provided IVs. Any deviation is KEY_UNAVAILABLE.
     */
    private static SecretKey requireExactAesGcmKey(KeyStore store, String alias)
            throws GeneralSecurityException, JournalException {
        Key key = store.getKey(alias, null);
        if (!(key instanceof SecretKey)
                || !KeyProperties.KEY_ALGORITHM_AES.equalsIgnoreCase(key.getAlgorithm())
                || key.getEncoded() != null) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        SecretKey secretKey = (SecretKey) key;
        KeyInfo keyInfo = (KeyInfo) SecretKeyFactory.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        ).getKeySpec(secretKey, KeyInfo.class);
        // Purposes are compared for exact equality, so a key that additionally allows signing or
        // wrapping is rejected.
        if (keyInfo == null
                || !alias.equals(keyInfo.getKeystoreAlias())
                || keyInfo.getOrigin() != KeyProperties.ORIGIN_GENERATED
                || keyInfo.getKeySize() != 256
                || keyInfo.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                || !hasOnlyValue(keyInfo.getBlockModes(), KeyProperties.BLOCK_MODE_GCM)
                || !hasOnlyValue(keyInfo.getEncryptionPaddings(), KeyProperties.ENCRYPTION_PADDING_NONE)
                || keyInfo.isUserAuthenticationRequired()
                || !rejectsCallerProvidedIv(secretKey)) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        return secretKey;
    }

    /**
     * Requires a single-element array. For example, a key allowing both GCM and CBC fails.
     */
    private static boolean hasOnlyValue(String[] values, String expected) {
        return values != null && values.length == 1 && expected.equals(values[0]);
    }

    /**
     * Probes the key by trying to initialise encryption with an explicit IV. A key created with
     * randomized encryption required makes init throw InvalidAlgorithmParameterException, which
     * returns true. A successful init returns false, and the cipher is never used to encrypt.
     */
    private static boolean rejectsCallerProvidedIv(SecretKey key)
            throws GeneralSecurityException {
        byte[] fixedTestIv = new byte[12];
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                cipher.init(
                        Cipher.ENCRYPT_MODE,
                        key,
                        new GCMParameterSpec(128, fixedTestIv)
                );
                return false;
            } catch (InvalidAlgorithmParameterException expected) {
                return true;
            }
        } finally {
            wipe(fixedTestIv);
        }
    }

    /**
     * Converts the fence's own exception into DURABILITY_UNCERTAIN with the original suppressed.
     */
    private static void requireFenceClear(
            ProfileAccessTransactionAuthority.Lease lease,
            String profileId
    ) throws JournalException {
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(lease, profileId);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException exception) {
            throw durabilityUncertain(exception);
        }
    }

    private static void requireProfileId(String profileId) throws JournalException {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * The epoch must also pass isSafePositiveEpoch, which hasExactHighWater and
     * clearHighWaterExact rely on before building an alias.
     */
    private static void requireProfileAndEpoch(String profileId, long epoch) throws JournalException {
        requireProfileId(profileId);
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(epoch)) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * org.json parses integral literals as Integer or Long. A number written with a fraction or
     * exponent becomes another Number type and is rejected.
     */
    private static boolean isExactInteger(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * The standard Base64 alphabet with '+' and '/'. The codec below pads with '='.
     */
    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    /**
     * Emits four characters per three input bytes, padding the final group with '='. For example,
     * bytes 0x4D 0x61 encode as "TWE=", and a 12-byte IV becomes 16 characters.
     */
    private static String encodeBase64(byte[] bytes) {
        StringBuilder output = new StringBuilder(((bytes.length + 2) / 3) * 4);
        for (int offset = 0; offset < bytes.length; offset += 3) {
            int b0 = bytes[offset] & 0xff;
            int b1 = offset + 1 < bytes.length ? bytes[offset + 1] & 0xff : 0;
            int b2 = offset + 2 < bytes.length ? bytes[offset + 2] & 0xff : 0;
            int value = (b0 << 16) | (b1 << 8) | b2;
            output.append(BASE64_ALPHABET[(value >>> 18) & 0x3f]);
            output.append(BASE64_ALPHABET[(value >>> 12) & 0x3f]);
            output.append(offset + 1 < bytes.length ? BASE64_ALPHABET[(value >>> 6) & 0x3f] : '=');
            output.append(offset + 2 < bytes.length ? BASE64_ALPHABET[value & 0x3f] : '=');
        }
        return output.toString();
    }

    /**
     * Accepts only canonical padded Base64. The length must be a multiple of four, '=' may appear
     * only at the end, and re-encoding the output must reproduce the input exactly. For example,
     * "TWF=" decodes to the same two bytes as "TWE=" but is rejected because its unused bits are
     * not zero. Empty input is rejected.
     */
    private static byte[] decodeBase64(String value) throws JournalException {
        if (value == null || value.isEmpty() || (value.length() & 3) != 0) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        int padding = value.endsWith("==") ? 2 : value.endsWith("=") ? 1 : 0;
        // For example, "TWE=" has length 4 and padding 1, giving 3 - 1 = 2 output bytes.
        int outputLength = (value.length() / 4) * 3 - padding;
        if (outputLength < 1) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        byte[] output = new byte[outputLength];
        int cursor = 0;
        try {
            for (int offset = 0; offset < value.length(); offset += 4) {
                // '=' is tolerated only in the last quartet. decodeBase64Tail returns -2 for it
                // elsewhere, and that value is rejected by the checks below.
                boolean finalQuartet = offset + 4 == value.length();
                int v0 = base64Value(value.charAt(offset));
                int v1 = base64Value(value.charAt(offset + 1));
                int v2 = decodeBase64Tail(value.charAt(offset + 2), finalQuartet);
                int v3 = decodeBase64Tail(value.charAt(offset + 3), finalQuartet);
                // A padded third character followed by a data fourth character, such as "TW=E", is
                // rejected. So is any character outside the alphabet, which maps to -2.
                if (v0 < 0
                        || v1 < 0
                        || v2 < -1
                        || v3 < -1
                        || (!finalQuartet && (v2 < 0 || v3 < 0))
                        || (v2 == -1 && v3 != -1)) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                // Padding positions contribute zero bits, so the extracted bytes depend only on
                // real characters.
                int triple = (v0 << 18) | (v1 << 12) | (Math.max(v2, 0) << 6) | Math.max(v3, 0);
                if (cursor < output.length) output[cursor++] = (byte) (triple >>> 16);
                if (v2 >= 0 && cursor < output.length) output[cursor++] = (byte) (triple >>> 8);
                if (v3 >= 0 && cursor < output.length) output[cursor++] = (byte) triple;
            }
            // The cursor check guards against a length mismatch. The re-encode comparison rejects
            // non-zero trailing bits and any other alternative spelling.
            if (cursor != output.length || !value.equals(encodeBase64(output))) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return output;
        } catch (JournalException exception) {
            wipe(output);
            throw exception;
        }
    }

    /**
     * -1 means padding allowed at the end of the input. -2 means invalid, which is also what
     * base64Value returns for characters outside the alphabet, so -1 can only mean legitimate
     * padding.
     */
    private static int decodeBase64Tail(char value, boolean finalQuartet) {
        if (value != '=') {
            return base64Value(value);
        }
        return finalQuartet ? -1 : -2;
    }

    private static JournalException failure(Error error) {
        return new JournalException(error);
    }

    private static JournalException storageFailure(Throwable cause) {
        return failureWithCause(Error.STORAGE_FAILURE, cause);
    }

    private static JournalException cryptoFailure(Throwable cause) {
        return failureWithCause(Error.CRYPTO_FAILURE, cause);
    }

    private static JournalException durabilityUncertain(Throwable cause) {
        return failureWithCause(Error.DURABILITY_UNCERTAIN, cause);
    }

    /**
     * The original exception is recorded with addSuppressed, which leaves getCause null and the
     * message equal to the error's code.
     */
    private static JournalException failureWithCause(Error error, Throwable cause) {
        JournalException exception = failure(error);
        if (cause != null) {
            exception.addSuppressed(cause);
        }
        return exception;
    }

    /**
     * Tolerates null so that finally blocks can wipe buffers that were never assigned.
     */
    private static void wipe(byte[] value) {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * Maps an alphabet character to its 6-bit value. Every other character gives -2, which
     * decodeBase64 treats as invalid.
     */
    private static int base64Value(char value) {
        if (value >= 'A' && value <= 'Z') {
            return value - 'A';
        }
        if (value >= 'a' && value <= 'z') {
            return value - 'a' + 26;
        }
        if (value >= '0' && value <= '9') {
            return value - '0' + 52;
        }
        if (value == '+') {
            return 62;
        }
        if (value == '/') {
            return 63;
        }
        return -2;
    }
}
