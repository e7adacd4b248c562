/*
 * Keeps one encrypted credential record per profile in SharedPreferences, each sealed with an
 * AES-GCM key held in the Android Keystore under an alias built from the profile's storage key and
 * the record's epoch. Save, replace and delete run under a per-profile transaction lease. A write
 * stages a journal entry, creates a digest-named pending marker alias, creates or reuses the epoch
 * key, commits the envelope and reads it back, then clears the journal, the marker and older epoch
 * keys, hitting a checkpoint after each durable step. Load and resumePending rebuild the outcome
 * of an interrupted call from the stored envelope, the journal entry and the Keystore aliases.
 * Deletion creates a tombstone alias first and only then purges the journals, the record and the
 * other aliases. Any change whose outcome can't be confirmed marks both durability fences
 * uncertain, and a class-wide LOCK guards the sections that read preferences and aliases together.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores profile access credentials as AES-GCM envelopes in SharedPreferences, with keys held in
 * the Android Keystore.
 *
 * <p>Every persisted envelope is bound to its profile identifier and epoch with AES-GCM AAD.</p>
 */
public final class ProfileCredentialRepository {

    /**
     * Preferences file holding one envelope string per profile; verifyAllPreferenceEntriesForAudit
     * expects every key in it to match STORAGE_KEY and every value to be a String.
     */
    static final String PREFS_NAME = "waqtuna_profile_credentials_v1";
    /**
     * Every Keystore alias this class manages for a profile starts with this prefix, then the
     * profile's storage key without its first two characters, then an underscore; the rest is a
     * decimal epoch, a pending marker suffix or the tombstone suffix.
     */
    static final String KEY_ALIAS_PREFIX = "waqtuna_profile_credential_aes_v2_";
    private static final String PENDING_SUFFIX_PREFIX = "pending_";
    private static final String TOMBSTONE_SUFFIX = "deleted";
    /**
     * Groups are the operation token (only save_new or replace, so a delete marker never parses),
     * an epoch of one to sixteen digits with no leading zero, and the 64 lowercase hex characters
     * that pendingDigest produces; for example pending_replace_5_ followed by 64 hex digits.
     */
    private static final Pattern PENDING_SUFFIX = Pattern.compile(
            "pending_(save_new|replace)_([1-9][0-9]{0,15})_([a-f0-9]{64})");
    /**
     * Shape a preference key must have for the audit check: the two characters "a." followed by 64
     * lowercase hex characters.
     */
    private static final Pattern STORAGE_KEY = Pattern.compile("a\\.[a-f0-9]{64}");
    /**
     * Fed first into every pending digest, so changing it changes every pending alias name and
     * markers already in the Keystore would stop matching pendingAliasFor.
     */
    private static final String PENDING_DIGEST_DOMAIN =
            "waqtuna-profile-credential-pending:v1";
    /**
     * Value written to the envelope's "v" field; decodeEnvelope rejects any other value.
     */
    private static final int OUTER_VERSION = 1;
    /**
     * encrypt refuses a Keystore-chosen IV of any other length, and decodeEnvelope refuses a
     * stored IV that doesn't decode to exactly this many bytes.
     */
    private static final int GCM_IV_BYTES = 12;
    /**
     * Tag length given to GCMParameterSpec on decrypt; divided by 8 it is also the 16-byte minimum
     * ciphertext length that decodeEnvelope accepts.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Static, so the sections that read preferences and inspect or change aliases together are
     * serialised across every instance in the process; journal and transaction-journal calls are
     * made outside it.
     */
    private static final Object LOCK = new Object();

    /**
     * Application context taken in the constructor; used for the record preferences and for the
     * journal-presence check.
     */
    private final Context context;
    /**
     * Credential journal: staged before a save or replace touches the record, cleared after a
     * confirmed readback, and loaded to detect interrupted writes.
     */
    private final ProfileCredentialJournalRepository journal;
    /**
     * Transaction journal consulted for unfinished work and high-water epochs before each
     * operation, and purged once a tombstone has been authenticated.
     */
    private final ProfileAccessTransactionJournalRepository transactions;
    /**
     * Checked when a lease is acquired and again before each ordinary operation; a GateException
     * is reported as KEY_UNAVAILABLE.
     */
    private final ProfileDeletionMutationGate deletionMutationGate;
    /**
     * Called at each Checkpoint in order; the public constructor installs a hook that does
     * nothing, while the package constructor lets a caller observe each durable step.
     */
    private final CheckpointHook checkpointHook;

    /**
     * Internal failure kinds mapped to external codes; several share one code, for example
     * RECORD_EXISTS reports the same code as STORAGE_CORRUPT and STORAGE_FAILURE the same as
     * KEY_UNAVAILABLE, so callers outside the package see only three distinct codes.
     */
    public enum Error {
        INVALID_RECORD("PROFILE_ACCESS_CORRUPT"),
        RECORD_EXISTS("PROFILE_ACCESS_CORRUPT"),
        RECORD_NOT_FOUND("PROFILE_ACCESS_DENIED"),
        EPOCH_MISMATCH("PROFILE_ACCESS_DENIED"),
        STORAGE_CORRUPT("PROFILE_ACCESS_CORRUPT"),
        STORAGE_FAILURE("PROFILE_ACCESS_KEY_UNAVAILABLE"),
        KEY_UNAVAILABLE("PROFILE_ACCESS_KEY_UNAVAILABLE"),
        CRYPTO_FAILURE("PROFILE_ACCESS_CORRUPT");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Result of a load or write: either a missing marker carrying only the profile id, with epoch
     * 0 and null JSON, or a found record with its epoch and the canonical JSON exactly as reparsed
     * and reserialised.
     */
    static final class StagedRecord {
        final boolean found;
        final String profileId;
        final long credentialEpoch;
        final String canonicalJson;

        private StagedRecord(boolean found, String profileId, long credentialEpoch,
                             String canonicalJson) {
            this.found = found;
            this.profileId = profileId;
            this.credentialEpoch = credentialEpoch;
            this.canonicalJson = canonicalJson;
        }

        static StagedRecord missing(String profileId) {
            return new StagedRecord(false, profileId, 0L, null);
        }

        static StagedRecord found(String profileId, long credentialEpoch,
                                  String canonicalJson) {
            return new StagedRecord(true, profileId, credentialEpoch, canonicalJson);
        }
    }

    /**
     * Production constructor with a checkpoint hook that does nothing.
     */
    public ProfileCredentialRepository(Context context) {
        this(context, checkpoint -> {
        });
    }

    /**
     * Rejects null arguments with IllegalArgumentException before building the journal, the
     * transaction journal and the deletion gate from the application context.
     */
    ProfileCredentialRepository(Context context, CheckpointHook checkpointHook) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (checkpointHook == null) {
            throw new IllegalArgumentException("checkpointHook");
        }
        this.context = context.getApplicationContext();
        this.journal = new ProfileCredentialJournalRepository(this.context);
        this.transactions = new ProfileAccessTransactionJournalRepository(this.context);
        this.deletionMutationGate = new ProfileDeletionMutationGate(this.context);
        this.checkpointHook = checkpointHook;
    }

    /**
     * Its message is the external code rather than the internal kind's name; getError keeps the
     * kind for package callers, and underlying exceptions are attached as suppressed exceptions
     * rather than as the cause.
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
     * Creates a profile's first record. The input is canonicalised and must carry epoch 1,
     * otherwise EPOCH_MISMATCH is thrown before any lease is taken. Under the lease the call stops
     * if a tombstone exists or if the transaction journal shows unfinished work or any high-water
     * epoch, then delegates to saveNewUnderLease. Keystore and runtime errors surface as
     * CRYPTO_FAILURE, and the finally block closes the lease on every path.
     */
    StagedRecord saveNew(String canonicalJson) throws RepositoryException {
        JSONObject record = canonicalInput(canonicalJson);
        String profileId = record.optString("profile_id", null);
        long epoch = ProfileCredentialPolicy.credentialEpoch(record);
        if (epoch != 1L) {
            throw failure(Error.EPOCH_MISMATCH);
        }
        // The reserialised canonical object; every later comparison with journal entries, marker
        // digests and the readback uses this exact string.
        String stableJson = record.toString();
        ProfileAccessTransactionAuthority.Lease lease = acquireLease(profileId);
        try {
            KeyStore keyStore = loadKeyStore();
            requireLeaseClear(lease, profileId);
            // A tombstone means the profile was deleted: the purge is completed here so leftover
            // data disappears, but the save still fails.
            if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                purgeAfterConfirmedTombstone(lease, keyStore, profileId);
                throw failure(Error.KEY_UNAVAILABLE);
            }
            // true selects the mutation rule, which accepts only an empty high-water list.
            requireOrdinaryTransactionState(lease, keyStore, profileId, true);
            return saveNewUnderLease(lease, keyStore, profileId, epoch, stableJson);
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            lease.close();
        }
    }

    /**
     * Also reached from resumeJournalEntryUnderLease to redo an interrupted save, so each step
     * tolerates its own earlier output: an identical committed record is returned, a matching
     * pending marker is reused, and an existing epoch key is accepted when the marker predates
     * this call.
     */
    private StagedRecord saveNewUnderLease(ProfileAccessTransactionAuthority.Lease lease,
                                           KeyStore keyStore, String profileId, long epoch,
                                           String stableJson)
            throws RepositoryException {
        // Plaintext bytes are zeroed in the finally block whether the save succeeds or fails.
        byte[] plaintext = stableJson.getBytes(StandardCharsets.UTF_8);
        try {
            Reconciliation current = inspectLegacyState(lease, keyStore, profileId);
            // A committed record equal to the request in epoch and JSON makes the call idempotent:
            // leftovers are cleaned and the existing record returned. Any other committed record,
            // such as one already replaced to epoch 2, is RECORD_EXISTS.
            if (current.state == ReconciliationState.COMMITTED) {
                StagedRecord committed = current.committed;
                if (committed.credentialEpoch == epoch
                        && stableJson.equals(committed.canonicalJson)) {
                    finishReconciliation(lease, keyStore, current);
                    return committed;
                }
                throw failure(Error.RECORD_EXISTS);
            }
            // A pending journal entry must describe exactly this save; a different operation,
            // epoch or JSON belongs to another interrupted request, which this one must not
            // overwrite.
            if (current.state == ReconciliationState.PENDING) {
                ProfileCredentialJournalRepository.JournalEntry request = current.pending;
                if (request.operation != PendingOperation.SAVE_NEW
                        || request.credentialEpoch != epoch
                        || !stableJson.equals(request.canonicalJson)) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
            } else {
                // MISSING state: only an orphan journal key alias, if present, is removed before
                // staging.
                finishReconciliation(lease, keyStore, current);
            }
            // The journal entry exists before any alias or record changes, so after a crash
            // reconcileProfileLocked sees it and returns PENDING for this request.
            journal.stage(lease, keyStore, PendingOperation.SAVE_NEW, profileId, epoch,
                    stableJson);
            checkpoint(Checkpoint.AFTER_JOURNAL_COMMIT);
            StagedRecord saved;
            // Everything from the fence recheck to the readback stays under LOCK, so no other
            // instance in the process interleaves preference or alias changes for the profile.
            synchronized (LOCK) {
                // Fences are rechecked after the unlocked journal write because another step may
                // have marked the profile uncertain in between.
                requireLeaseClear(lease, profileId);
                SharedPreferences prefs = preferences();
                String storageKey = storageKeyFor(profileId);
                if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                AliasState aliases = inspectAliases(keyStore, profileId);
                // Reconciliation found no envelope for this profile, so one present now is
                // accepted only when it matches the request exactly.
                if (prefs.contains(storageKey)) {
                    saved = loadRequiredLocked(prefs, keyStore, profileId);
                    if (saved.credentialEpoch != epoch
                            || !saved.canonicalJson.equals(stableJson)) {
                        throw failure(Error.RECORD_EXISTS);
                    }
                } else {
                    // Name of the marker alias this exact request owns; its digest binds
                    // operation, profile id, epoch and JSON.
                    String pendingAlias = pendingAliasFor(PendingOperation.SAVE_NEW,
                            profileId, epoch, stableJson);
                    if (aliases.tombstoned) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    } else if (aliases.pending.isEmpty()) {
                        if (aliases.highestEpoch != 0) {
                            throw failure(Error.KEY_UNAVAILABLE);
                        }
                    } else {
                        // With a marker, it must be the single marker for this exact request, and
                        // the only epoch key allowed beside it is epoch 1 from the interrupted
                        // attempt.
                        recoverPendingIntent(keyStore, aliases, pendingAlias);
                        if (aliases.highestEpoch != 0
                                && aliases.highestEpoch != epoch) {
                            throw failure(Error.KEY_UNAVAILABLE);
                        }
                    }
                    // createdNow is true only when no marker existed and this call generated it.
                    PendingLease pending = createPendingIntentCoordinated(lease,
                            keyStore, PendingOperation.SAVE_NEW, profileId, epoch,
                            stableJson);
                    checkpoint(Checkpoint.AFTER_PENDING_CONFIRM);
                    String keyAlias = keyAliasFor(profileId, epoch);
                    SecretKey key;
                    // An epoch key beside a marker created just now can't be this request's
                    // earlier output, so it is refused; beside a reused marker the key is taken as
                    // what the interrupted attempt generated.
                    if (keyStore.containsAlias(keyAlias)) {
                        if (pending.createdNow) {
                            throw failure(Error.KEY_UNAVAILABLE);
                        }
                        key = requireSecretKey(keyStore, keyAlias);
                    } else {
                        key = createSecretKeyCoordinated(lease, keyStore, keyAlias,
                                profileId);
                    }
                    checkpoint(Checkpoint.AFTER_EPOCH_KEY_CONFIRM);
                    // The AAD binds profile id and epoch, so an envelope copied under another
                    // profile or relabelled with another epoch fails tag verification on decrypt.
                    String envelope = encrypt(key, profileId, epoch, plaintext);
                    // Uses commit rather than apply, so the boolean reports whether the write
                    // reached disk; a false result or an exception marks the fences uncertain.
                    commitMainCoordinated(lease, prefs, storageKey, envelope, profileId);
                    checkpoint(Checkpoint.AFTER_RECORD_COMMIT);
                    // Readback decrypts through the normal load path; any mismatch or error marks
                    // the fences uncertain because a record has been written whose content
                    // couldn't be confirmed.
                    try {
                        saved = loadRequiredLocked(prefs, keyStore, profileId);
                        if (saved.credentialEpoch != epoch
                                || !saved.canonicalJson.equals(stableJson)) {
                            throw failure(Error.STORAGE_CORRUPT);
                        }
                    } catch (GeneralSecurityException | JSONException
                            | RepositoryException | RuntimeException e) {
                        markCoordinatedUncertain(lease, profileId);
                        throw e;
                    }
                    checkpoint(Checkpoint.AFTER_RECORD_READBACK);
                }
            }
            // Cleanup after a confirmed record: the journal entry is cleared first, then the
            // marker and older epoch keys; an interruption here leaves a committed record whose
            // leftovers the next reconciliation clears.
            finishCommittedTransaction(lease, keyStore, profileId,
                    PendingOperation.SAVE_NEW, epoch, stableJson);
            return saved;
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            // JSONException can come from parsing during readback or from building the envelope.
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * Writes the next epoch of an existing record, with the same tombstone and transaction checks
     * as saveNew, then delegates to replaceUnderLease.
     */
    StagedRecord replace(String canonicalJson, long expectedPreviousEpoch)
            throws RepositoryException {
        JSONObject record = canonicalInput(canonicalJson);
        String profileId = record.optString("profile_id", null);
        long nextEpoch = ProfileCredentialPolicy.credentialEpoch(record);
        // The record's epoch must be exactly one above the caller's expected previous epoch; for
        // example expected 4 requires epoch 5, while 4 with 6, or 5 with 5, is EPOCH_MISMATCH. A
        // previous epoch equal to 9007199254740991 is refused outright, so no replacement can ask
        // for its successor.
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(expectedPreviousEpoch)
                || expectedPreviousEpoch == 9007199254740991L
                || nextEpoch != expectedPreviousEpoch + 1L) {
            throw failure(Error.EPOCH_MISMATCH);
        }
        String stableJson = record.toString();
        ProfileAccessTransactionAuthority.Lease lease = acquireLease(profileId);
        try {
            KeyStore keyStore = loadKeyStore();
            requireLeaseClear(lease, profileId);
            if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                purgeAfterConfirmedTombstone(lease, keyStore, profileId);
                throw failure(Error.KEY_UNAVAILABLE);
            }
            requireOrdinaryTransactionState(lease, keyStore, profileId, true);
            return replaceUnderLease(lease, keyStore, profileId, stableJson,
                    expectedPreviousEpoch, nextEpoch);
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            lease.close();
        }
    }

    /**
     * Also re-entered by resume for an interrupted replace. The branch is chosen by the stored
     * envelope's epoch: equal to nextEpoch means an earlier attempt already committed, equal to
     * expectedPreviousEpoch means the write still has to happen, and any other value is
     * EPOCH_MISMATCH.
     */
    private StagedRecord replaceUnderLease(ProfileAccessTransactionAuthority.Lease lease,
                                           KeyStore keyStore, String profileId,
                                           String stableJson, long expectedPreviousEpoch,
                                           long nextEpoch) throws RepositoryException {

        byte[] plaintext = stableJson.getBytes(StandardCharsets.UTF_8);
        try {
            Reconciliation current = inspectLegacyState(lease, keyStore, profileId);
            // Nothing to replace; an orphan journal key alias is still removed before
            // RECORD_NOT_FOUND is reported.
            if (current.state == ReconciliationState.MISSING) {
                finishReconciliation(lease, keyStore, current);
                throw failure(Error.RECORD_NOT_FOUND);
            }
            // A pending entry must be a REPLACE to this exact epoch and JSON; anything else
            // belongs to another interrupted request.
            if (current.state == ReconciliationState.PENDING) {
                ProfileCredentialJournalRepository.JournalEntry request = current.pending;
                if (request.operation != PendingOperation.REPLACE
                        || request.credentialEpoch != nextEpoch
                        || !stableJson.equals(request.canonicalJson)) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
            } else {
                StagedRecord committed = current.committed;
                // The record already at nextEpoch with the same JSON means an earlier attempt
                // finished, so it is returned; the same epoch with different JSON is
                // EPOCH_MISMATCH.
                if (committed.credentialEpoch == nextEpoch) {
                    if (!stableJson.equals(committed.canonicalJson)) {
                        throw failure(Error.EPOCH_MISMATCH);
                    }
                    finishReconciliation(lease, keyStore, current);
                    return committed;
                }
                // Any other epoch means the caller's view is out of date, for example expecting 4
                // while the record is at 7.
                if (committed.credentialEpoch != expectedPreviousEpoch) {
                    throw failure(Error.EPOCH_MISMATCH);
                }
                // Clears leftovers from earlier writes, including keys for epochs below the
                // current one, before the new journal entry is staged.
                finishReconciliation(lease, keyStore, current);
            }
            journal.stage(lease, keyStore, PendingOperation.REPLACE, profileId, nextEpoch,
                    stableJson);
            checkpoint(Checkpoint.AFTER_JOURNAL_COMMIT);
            StagedRecord saved;
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                SharedPreferences prefs = preferences();
                String storageKey = storageKeyFor(profileId);
                if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                AliasState aliases = inspectAliases(keyStore, profileId);
                // The envelope's epoch is read without decrypting, only to choose the branch
                // below.
                String prefsEnvelope = readExactPreferenceString(prefs, profileId);
                if (prefsEnvelope == null) {
                    throw failure(Error.RECORD_NOT_FOUND);
                }
                long storedEpoch = envelopeEpoch(prefsEnvelope);
                if (storedEpoch == nextEpoch) {
                    saved = loadRequiredLocked(prefs, keyStore, profileId);
                    if (saved.credentialEpoch != nextEpoch
                            || !stableJson.equals(saved.canonicalJson)) {
                        throw failure(Error.EPOCH_MISMATCH);
                    }
                } else if (storedEpoch == expectedPreviousEpoch) {
                    String pendingAlias = pendingAliasFor(PendingOperation.REPLACE,
                            profileId, nextEpoch, stableJson);
                    StagedRecord prior;
                    // With no marker the prior record is fully verified by loadRequiredLocked;
                    // with a marker from an interrupted attempt, loadPriorForReplaceLocked also
                    // tolerates the next epoch's key already existing.
                    if (aliases.pending.isEmpty()) {
                        prior = loadRequiredLocked(prefs, keyStore, profileId);
                    } else {
                        recoverPendingIntent(keyStore, aliases, pendingAlias);
                        prior = loadPriorForReplaceLocked(prefs, keyStore, profileId,
                                expectedPreviousEpoch, nextEpoch, pendingAlias);
                    }
                    // Guards against a prior record whose decrypted epoch differs from the one
                    // expected, which would otherwise be overwritten.
                    if (prior.credentialEpoch != expectedPreviousEpoch) {
                        throw failure(Error.EPOCH_MISMATCH);
                    }
                    PendingLease pending = createPendingIntentCoordinated(lease,
                            keyStore, PendingOperation.REPLACE, profileId, nextEpoch,
                            stableJson);
                    checkpoint(Checkpoint.AFTER_PENDING_CONFIRM);
                    String keyAlias = keyAliasFor(profileId, nextEpoch);
                    SecretKey key;
                    // Same rule as in saveNewUnderLease: an existing next-epoch key is accepted
                    // only beside a marker that predates this call.
                    if (keyStore.containsAlias(keyAlias)) {
                        if (pending.createdNow) {
                            throw failure(Error.KEY_UNAVAILABLE);
                        }
                        key = requireSecretKey(keyStore, keyAlias);
                    } else {
                        key = createSecretKeyCoordinated(lease, keyStore, keyAlias,
                                profileId);
                    }
                    checkpoint(Checkpoint.AFTER_EPOCH_KEY_CONFIRM);
                    String envelope = encrypt(key, profileId, nextEpoch, plaintext);
                    commitMainCoordinated(lease, prefs, storageKey, envelope, profileId);
                    checkpoint(Checkpoint.AFTER_RECORD_COMMIT);
                    try {
                        saved = loadRequiredLocked(prefs, keyStore, profileId);
                        if (saved.credentialEpoch != nextEpoch
                                || !saved.canonicalJson.equals(stableJson)) {
                            throw failure(Error.STORAGE_CORRUPT);
                        }
                    } catch (GeneralSecurityException | JSONException
                            | RepositoryException | RuntimeException e) {
                        markCoordinatedUncertain(lease, profileId);
                        throw e;
                    }
                    checkpoint(Checkpoint.AFTER_RECORD_READBACK);
                } else {
                    // Stored epoch is neither the expected previous nor the next one; for example
                    // expecting 4 to 5 while the envelope says 3.
                    throw failure(Error.EPOCH_MISMATCH);
                }
            }
            // Clears the journal, the marker and the previous epoch's key, leaving only the
            // nextEpoch key.
            finishCommittedTransaction(lease, keyStore, profileId,
                    PendingOperation.REPLACE, nextEpoch, stableJson);
            return saved;
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            wipe(plaintext);
        }
    }

    /**
     * MISSING: no envelope, no journal entry and no epoch or marker aliases. COMMITTED: an
     * envelope decrypts and any leftovers are consistent with it. PENDING: a journal entry
     * describes a write the envelope does not yet reflect.
     */
    private enum ReconciliationState {
        MISSING,
        COMMITTED,
        PENDING
    }

    /**
     * Snapshot produced by reconcileProfileLocked and acted on by finishReconciliation.
     * recoveryObserved records that a journal entry or marker was seen, which resumePending needs
     * before returning a committed record; orphanJournalKey flags a journal key alias with nothing
     * else stored; cleanup names the journal entry and marker to clear.
     */
    private static final class Reconciliation {
        final ReconciliationState state;
        final StagedRecord committed;
        final ProfileCredentialJournalRepository.JournalEntry pending;
        final boolean recoveryObserved;
        final String profileId;
        final boolean orphanJournalKey;
        final CleanupPlan cleanup;

        private Reconciliation(ReconciliationState state, StagedRecord committed,
                               ProfileCredentialJournalRepository.JournalEntry pending,
                               boolean recoveryObserved, String profileId,
                               boolean orphanJournalKey, CleanupPlan cleanup) {
            this.state = state;
            this.committed = committed;
            this.pending = pending;
            this.recoveryObserved = recoveryObserved;
            this.profileId = profileId;
            this.orphanJournalKey = orphanJournalKey;
            this.cleanup = cleanup;
        }

        /**
         * Used only when nothing credential-related was found; the flag says whether the journal
         * key alias still needs deleting.
         */
        static Reconciliation missing(String profileId, boolean orphanJournalKey) {
            if (profileId == null) {
                throw new IllegalArgumentException("profileId");
            }
            return new Reconciliation(ReconciliationState.MISSING, null, null, false,
                    profileId, orphanJournalKey, null);
        }

        /**
         * A committed snapshot carries no pending entry; its profile id is taken from the record.
         */
        static Reconciliation committed(StagedRecord committed, boolean recoveryObserved,
                                        CleanupPlan cleanup) {
            if (committed == null || !committed.found) {
                throw new IllegalArgumentException("record");
            }
            return new Reconciliation(ReconciliationState.COMMITTED, committed, null,
                    recoveryObserved, committed.profileId, false, cleanup);
        }

        /**
         * Pending snapshots always count as observed recovery and carry no cleanup, since
         * finishReconciliation leaves them untouched.
         */
        static Reconciliation pending(ProfileCredentialJournalRepository.JournalEntry pending) {
            if (pending == null || !pending.found) {
                throw new IllegalArgumentException("journalEntry");
            }
            return new Reconciliation(ReconciliationState.PENDING, null, pending, true,
                    pending.profileId, false, null);
        }
    }

    /**
     * Classifies the profile under LOCK. Without an envelope: a journal entry means PENDING, no
     * aliases means MISSING, and epoch keys or markers alone are KEY_UNAVAILABLE. With an
     * envelope: a journal entry at a higher epoch is PENDING, an equal one must match the record,
     * a lower one is stale and its marker is validated against it; with no journal entry, a marker
     * must match the committed record itself.
     */
    private Reconciliation reconcileProfileLocked(
            SharedPreferences prefs, KeyStore keyStore, String profileId,
            ProfileCredentialJournalRepository.JournalEntry journalEntry)
            throws GeneralSecurityException, JSONException, RepositoryException {
        AliasState aliases = inspectAliases(keyStore, profileId);
        String envelope = readExactPreferenceString(prefs, profileId);
        // By the time it is used at the end, the journal-entry cases have already returned, so it
        // equals whether a marker exists.
        boolean hasAliases = journalEntry.found || !aliases.pending.isEmpty();
        if (envelope == null) {
            if (journalEntry.found) {
                return Reconciliation.pending(journalEntry);
            }
            // The journal key alias is checked separately because it is outside the epoch and
            // marker classification; if present it is flagged for deletion.
            if (aliases.highestEpoch == 0 && aliases.pending.isEmpty()) {
                return Reconciliation.missing(profileId,
                        keyStore.containsAlias(ProfileCredentialJournalPolicy
                                .keyAliasFor(profileId)));
            }
            throw failure(Error.KEY_UNAVAILABLE);
        }
        long storedEpoch = envelopeEpoch(envelope);
        // The journal is ahead of the record, for example entry at epoch 5 while the envelope says
        // 4: the write was staged but not committed, so it is resumed rather than loaded.
        if (journalEntry.found && journalEntry.credentialEpoch > storedEpoch) {
            return Reconciliation.pending(journalEntry);
        }
        // A journal entry older than the record is passed on so loadRequiredLocked validates any
        // marker against that entry rather than against the record.
        ProfileCredentialJournalRepository.JournalEntry staleJournalEntry =
                journalEntry.found && journalEntry.credentialEpoch < storedEpoch
                        ? journalEntry
                        : null;
        StagedRecord committed = loadRequiredLocked(prefs, keyStore, profileId,
                staleJournalEntry);
        if (journalEntry.found) {
            // Same epoch means the journaled write committed; differing JSON at the same epoch
            // means the record and its journal disagree, which is reported as corrupt.
            if (journalEntry.credentialEpoch == committed.credentialEpoch) {
                if (!journalEntry.canonicalJson.equals(committed.canonicalJson)) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                return Reconciliation.committed(committed, true,
                        CleanupPlan.current(journalEntry.operation,
                                committed.credentialEpoch, committed.canonicalJson));
            }
            if (journalEntry.credentialEpoch >= committed.credentialEpoch) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            // The entry's write was superseded by a later one; the stale plan removes that entry's
            // marker before its journal entry.
            return Reconciliation.committed(committed, true,
                    CleanupPlan.stale(journalEntry.operation,
                            journalEntry.credentialEpoch, journalEntry.canonicalJson));
        }
        // A marker without a journal entry means the journal was cleared but the marker wasn't; it
        // must be the one the committed record's own write created.
        if (!aliases.pending.isEmpty()) {
            validateCommittedPending(keyStore, aliases, profileId,
                    committed.credentialEpoch, committed.canonicalJson);
            PendingOperation operation = aliases.pending.get(0).operation;
            return Reconciliation.committed(committed, hasAliases,
                    CleanupPlan.current(operation, committed.credentialEpoch,
                            committed.canonicalJson));
        }
        return Reconciliation.committed(committed, hasAliases, null);
    }

    /**
     * Reads a profile's record. A tombstone gives a missing result after finishing its purge.
     * false selects the read rule, which tolerates one high-water epoch that loadUnderLease then
     * requires the record to match.
     */
    StagedRecord load(String profileId) throws RepositoryException {
        requireProfileId(profileId);
        ProfileAccessTransactionAuthority.Lease lease = acquireLease(profileId);
        try {
            KeyStore keyStore = loadKeyStore();
            requireLeaseClear(lease, profileId);
            if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                purgeAfterConfirmedTombstone(lease, keyStore, profileId);
                return StagedRecord.missing(profileId);
            }
            List<Long> baseHighWaters = requireOrdinaryTransactionState(lease, keyStore,
                    profileId, false);
            return loadUnderLease(lease, keyStore, profileId, baseHighWaters);
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            lease.close();
        }
    }

    /**
     * With a high-water epoch from the transaction journal there must be no credential journal
     * entry and exactly one high-water, and the record must exist, have no marker and sit at that
     * epoch; for example high-water [3] with a record at epoch 3 is returned, a record at 2 fails.
     * Otherwise ordinary reconciliation runs and a pending write is resumed, so a read can
     * complete an interrupted save or replace.
     */
    private StagedRecord loadUnderLease(ProfileAccessTransactionAuthority.Lease lease,
                                        KeyStore keyStore, String profileId,
                                        List<Long> baseHighWaters)
            throws RepositoryException {
        ProfileCredentialJournalRepository.JournalEntry journalEntry =
                journal.load(lease, keyStore, profileId);
        if (!baseHighWaters.isEmpty()) {
            if (journalEntry.found || baseHighWaters.size() != 1) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            try {
                synchronized (LOCK) {
                    requireLeaseClear(lease, profileId);
                    SharedPreferences prefs = preferences();
                    if (readExactPreferenceString(prefs, profileId) == null) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                    AliasState aliases = inspectAliases(keyStore, profileId);
                    if (aliases.tombstoned || !aliases.pending.isEmpty()) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                    StagedRecord staged = loadRequiredLocked(prefs, keyStore, profileId);
                    if (!acceptsOrdinaryLoadHighWater(baseHighWaters, true,
                            staged.credentialEpoch)) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                    return staged;
                }
            } catch (RepositoryException e) {
                throw e;
            } catch (GeneralSecurityException | JSONException | RuntimeException e) {
                throw failure(Error.CRYPTO_FAILURE);
            }
        }
        Reconciliation current = inspectLegacyStateLockedWithEntry(lease, keyStore,
                profileId, journalEntry);
        if (current.state == ReconciliationState.PENDING) {
            return resumeJournalEntryUnderLease(lease, keyStore, current.pending);
        }
        finishReconciliation(lease, keyStore, current);
        if (current.state == ReconciliationState.MISSING) {
            // The list is empty on this path, so the check passes and the profile is reported
            // missing.
            if (!acceptsOrdinaryLoadHighWater(baseHighWaters, false, 0)) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            return StagedRecord.missing(profileId);
        }
        return current.committed;
    }

    /**
     * Classifies the stored record against a coordinated transaction bundle without writing
     * anything. It requires no credential journal key in the journal preferences, no tombstone or
     * marker, and a record whose epoch alias is the only one under the prefix. A DELETE bundle
     * must find the source state, and a missing record is accepted only as the source of a CREATE
     * with no epoch keys.
     */
    ProfileAccessTransactionPolicy.ComponentState inspectCoordinatedStateExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionPolicy.Bundle bundle)
            throws RepositoryException {
        requireCoordinatedInspectionArguments(lease, keyStore, bundle);
        String profileId = bundle.getProfileId();
        requireDeletionMutationGate(lease, profileId);
        try {
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                requireAndroidKeyStore(keyStore);
                // Presence of any journal entry for the profile, reconciled or not, blocks
                // coordinated inspection.
                if (hasHistoricalCredentialIntent(profileId)) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                AliasState aliases = inspectAliases(keyStore, profileId);
                if (aliases.tombstoned || !aliases.pending.isEmpty()) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                StagedRecord staged = inspectCoordinatedRecordLocked(preferences(),
                        keyStore, profileId, aliases);
                String actual = staged == null ? null : staged.canonicalJson;
                ProfileAccessTransactionPolicy.ComponentState state =
                        bundle.classifyCredential(actual);
                if (state == ProfileAccessTransactionPolicy.ComponentState.INVALID) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                if (bundle.getOperation()
                        == ProfileAccessTransactionPolicy.Operation.DELETE
                        && state != ProfileAccessTransactionPolicy.ComponentState.SOURCE) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                if (staged == null) {
                    if (state != ProfileAccessTransactionPolicy.ComponentState.SOURCE
                            || bundle.getOperation()
                                    != ProfileAccessTransactionPolicy.Operation.CREATE
                            || aliases.highestEpoch != 0) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                } else {
                    // SOURCE expects the bundle's source epoch and any other state its target
                    // epoch; for example source 2 and target 3 with a record at 3 classified as
                    // target passes only if the alias set is exactly the epoch-3 key.
                    long expectedEpoch =
                            state == ProfileAccessTransactionPolicy.ComponentState.SOURCE
                                    ? bundle.getSourceCredentialEpoch()
                                    : bundle.getTargetCredentialEpoch();
                    if (staged.credentialEpoch != expectedEpoch) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                    requireExactCoordinatedEpochAlias(keyStore, profileId, expectedEpoch);
                }
                return state;
            }
        } catch (RepositoryException e) {
            throw e;
        } catch (
                GeneralSecurityException | JSONException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * Same checks as inspectCoordinatedStateExact, but any state other than SOURCE is
     * KEY_UNAVAILABLE.
     */
    void inspectCoordinatedSourceExact(ProfileAccessTransactionAuthority.Lease lease,
                                       KeyStore keyStore,
                                       ProfileAccessTransactionPolicy.Bundle bundle)
            throws RepositoryException {
        if (inspectCoordinatedStateExact(lease, keyStore, bundle)
                != ProfileAccessTransactionPolicy.ComponentState.SOURCE) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Decrypts the record without consulting the journal or markers. Returns null for an absent
     * envelope only when no epoch key exists, and requires the highest epoch alias to equal the
     * envelope's epoch.
     */
    private StagedRecord inspectCoordinatedRecordLocked(SharedPreferences prefs,
                                                        KeyStore keyStore, String profileId,
                                                        AliasState aliases)
            throws GeneralSecurityException, JSONException, RepositoryException {
        String envelopeJson = readExactPreferenceString(prefs, profileId);
        if (envelopeJson == null) {
            if (aliases.highestEpoch != 0) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            return null;
        }
        EncryptedEnvelope envelope = decodeEnvelope(envelopeJson);
        byte[] plaintext = null;
        try {
            if (aliases.highestEpoch != envelope.credentialEpoch) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            String alias = keyAliasFor(profileId, envelope.credentialEpoch);
            SecretKey key = requireSecretKey(keyStore, alias);
            plaintext = decrypt(key, profileId, envelope);
            String canonical = new String(plaintext, StandardCharsets.UTF_8);
            JSONObject parsed = ProfileCredentialPolicy.canonicalRecord(canonical, profileId);
            long epoch = ProfileCredentialPolicy.credentialEpoch(parsed);
            String stable = parsed.toString();
            // The stored plaintext must already be in canonical form, so reserialising it has to
            // reproduce it byte for byte.
            if (epoch != envelope.credentialEpoch
                    || !stable.equals(canonical)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return StagedRecord.found(profileId, epoch, stable);
        } finally {
            envelope.destroy();
            wipe(plaintext);
        }
    }

    /**
     * Only checks whether this profile's key exists in the journal preferences file; the entry is
     * neither read nor decrypted.
     */
    private boolean hasHistoricalCredentialIntent(String profileId)
            throws RepositoryException {
        return context.getSharedPreferences(
                "waqtuna_profile_credential_journal_v1", 0).contains(
                        ProfileCredentialJournalPolicy.storageKeyFor(profileId));
    }

    /**
     * Validates the bundle's profile id, that the lease is held for it, that the key store is the
     * Android one and that both fences are clear, in that order.
     */
    private static void requireCoordinatedInspectionArguments(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            ProfileAccessTransactionPolicy.Bundle bundle) throws RepositoryException {
        if (bundle == null || !ProfileCredentialPolicy
                .isCredentialProfileId(bundle.getProfileId())) {
            throw failure(Error.INVALID_RECORD);
        }
        try {
            ProfileAccessTransactionAuthority.requireHeld(lease,
                    bundle.getProfileId());
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw accessFailure(e);
        }
        requireAndroidKeyStore(keyStore);
        requireLeaseClear(lease, bundle.getProfileId());
    }

    /**
     * Every alias under the profile prefix, markers and tombstone included, must equal the
     * expected epoch alias, and exactly one must exist; for example only the epoch-3 key passes
     * for epoch 3, while keys for 2 and 3 together, or a tombstone, fail. The key must then load
     * as a SecretKey whose getEncoded returns null.
     */
    private static void requireExactCoordinatedEpochAlias(KeyStore keyStore,
            String profileId, long epoch) throws GeneralSecurityException, RepositoryException {
        String expected = keyAliasFor(profileId, epoch);
        String prefix = keyAliasPrefixFor(profileId);
        int recognizedEpochAliases = 0;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!alias.startsWith(prefix)) {
                continue;
            }
            if (!expected.equals(alias)) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            recognizedEpochAliases += 1;
        }
        if (recognizedEpochAliases != 1) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        requireSecretKey(keyStore, expected);
    }

    /**
     * null is rejected; an empty list passes whatever the record; otherwise the list must hold
     * exactly one non-null value equal to a safe positive record epoch. For example [5] with a
     * record at 5 passes, [5] with no record or a record at 4 fails, and [5, 6] fails.
     */
    static boolean acceptsOrdinaryLoadHighWater(List<Long> baseHighWaters,
                                                boolean hasValidRecord,
                                                long recordEpoch) {
        if (baseHighWaters == null) {
            return false;
        }
        if (baseHighWaters.isEmpty()) {
            return true;
        }
        return hasValidRecord
                && baseHighWaters.size() == 1
                && ProfileCredentialPolicy.isSafePositiveEpoch(recordEpoch)
                && baseHighWaters.get(0) != null
                && recordEpoch == baseHighWaters.get(0);
    }

    /**
     * Completes an interrupted save or replace from its journal entry. A tombstone gives
     * RECORD_NOT_FOUND after its purge. A committed record is returned only when a journal entry
     * or marker was seen and has now been cleaned; a clean or missing record gives
     * RECORD_NOT_FOUND, meaning there was nothing to resume.
     */
    StagedRecord resumePending(String profileId) throws RepositoryException {
        requireProfileId(profileId);
        ProfileAccessTransactionAuthority.Lease lease = acquireLease(profileId);
        try {
            KeyStore keyStore = loadKeyStore();
            requireLeaseClear(lease, profileId);
            if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                purgeAfterConfirmedTombstone(lease, keyStore, profileId);
                throw failure(Error.RECORD_NOT_FOUND);
            }
            requireOrdinaryTransactionState(lease, keyStore, profileId, true);
            Reconciliation current = inspectLegacyState(lease, keyStore, profileId);
            if (current.state == ReconciliationState.PENDING) {
                return resumeJournalEntryUnderLease(lease, keyStore, current.pending);
            }
            finishReconciliation(lease, keyStore, current);
            if (current.state == ReconciliationState.COMMITTED
                    && current.recoveryObserved) {
                return current.committed;
            }
            throw failure(Error.RECORD_NOT_FOUND);
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            lease.close();
        }
    }

    /**
     * Replays the journaled operation; a REPLACE at epoch N is replayed as N-1 to N, so a replace
     * entry at epoch 1 can't be replayed, and DELETE entries are refused.
     */
    private StagedRecord resumeJournalEntryUnderLease(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileCredentialJournalRepository.JournalEntry request)
            throws RepositoryException {
        if (request == null || !request.found || request.canonicalJson == null) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        if (request.operation == PendingOperation.SAVE_NEW) {
            return saveNewUnderLease(lease, keyStore, request.profileId,
                    request.credentialEpoch, request.canonicalJson);
        }
        if (request.operation == PendingOperation.REPLACE
                && request.credentialEpoch > 1) {
            return replaceUnderLease(lease, keyStore, request.profileId,
                    request.canonicalJson, request.credentialEpoch - 1,
                    request.credentialEpoch);
        }
        throw failure(Error.KEY_UNAVAILABLE);
    }

    /**
     * Deletes a record expected at expectedEpoch. Returns true when a tombstone already exists,
     * after completing its purge, or when this call deleted the record; returns false when nothing
     * was stored.
     */
    boolean delete(String profileId, long expectedEpoch)
            throws RepositoryException {
        requireProfileId(profileId);
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(expectedEpoch)) {
            throw failure(Error.EPOCH_MISMATCH);
        }
        ProfileAccessTransactionAuthority.Lease lease = acquireLease(profileId);
        try {
            KeyStore keyStore = loadKeyStore();
            requireLeaseClear(lease, profileId);
            if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                purgeAfterConfirmedTombstone(lease, keyStore, profileId);
                return true;
            }
            requireOrdinaryTransactionState(lease, keyStore, profileId, true);
            return deleteUnderLease(lease, keyStore, profileId, expectedEpoch);
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        } finally {
            lease.close();
        }
    }

    /**
     * Uses a lease the caller already holds and does not close it, and unlike delete it doesn't
     * consult the deletion gate. It ensures a tombstone exists and returns its authenticated
     * receipt: an existing tombstone finishes its purge, a stored record is loaded (resuming any
     * pending write) and deleted at its loaded epoch, and an empty profile gets a bare tombstone
     * alias.
     */
    ProfileAccessCredentialTombstoneAuthority.Receipt ensureDeletionTombstone(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            String profileId) throws RepositoryException {
        requireProfileId(profileId);
        requireLeaseClear(lease, profileId);
        try {
            if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                purgeAfterConfirmedTombstone(lease, keyStore, profileId);
                return authenticateTombstone(lease, keyStore, profileId);
            }
            // false selects the read rule, allowing at most one high-water epoch for the load.
            List<Long> baseHighWaters = requireBaseTransactionState(
                    lease, keyStore, profileId, false);
            StagedRecord committed = loadUnderLease(lease, keyStore,
                    profileId, baseHighWaters);
            if (committed.found) {
                // Before deleting, the stricter mutation rule of no high-water epochs must also
                // hold.
                requireBaseTransactionState(lease, keyStore,
                        profileId, true);
                if (!deleteUnderLease(lease, keyStore, profileId,
                        committed.credentialEpoch)) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                return authenticateTombstone(lease, keyStore, profileId);
            }
            // No record exists: write a bare tombstone so the profile stays deleted.
            synchronized (LOCK) {
                // Requires no envelope and no epoch, marker or tombstone alias; the tombstone key
                // is generated like any other key, under the tombstone alias.
                requireLeaseClear(lease, profileId);
                if (readExactPreferenceString(preferences(), profileId) != null) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                AliasState aliases = inspectAliases(keyStore, profileId);
                if (aliases.tombstoned || aliases.highestEpoch != 0
                        || !aliases.pending.isEmpty()) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                createSecretKeyCoordinated(lease, keyStore,
                        tombstoneAliasFor(profileId), profileId);
                checkpoint(Checkpoint.AFTER_TOMBSTONE_CONFIRM);
            }
            purgeAfterConfirmedTombstone(lease, keyStore, profileId);
            return authenticateTombstone(lease, keyStore, profileId);
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * The tombstone alias is created first, under LOCK, after confirming the record's epoch and
     * that the aliases hold only that epoch's key. Then the transaction journal and credential
     * journal are purged, with the receipt rechecked before and after each, and finally the
     * preference entry and every credential alias are removed. A crash after the tombstone leaves
     * a state that purgeAfterConfirmedTombstone completes on the next call.
     */
    private boolean deleteUnderLease(ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore, String profileId, long expectedEpoch)
            throws RepositoryException {
        Reconciliation current = inspectLegacyState(lease, keyStore,
                profileId);
        // An unfinished write must be resumed or resolved before the record can be deleted.
        if (current.state == ReconciliationState.PENDING) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        finishReconciliation(lease, keyStore, current);
        if (current.state == ReconciliationState.MISSING) {
            return false;
        }
        if (current.committed.credentialEpoch != expectedEpoch) {
            throw failure(Error.EPOCH_MISMATCH);
        }
        try {
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                SharedPreferences prefs = preferences();
                // Reread under LOCK because reconciliation released it; the record must still be
                // at the expected epoch.
                StagedRecord committed = loadRequiredLocked(prefs, keyStore,
                        profileId);
                if (committed.credentialEpoch != expectedEpoch) {
                    throw failure(Error.EPOCH_MISMATCH);
                }
                AliasState aliases = inspectAliases(keyStore, profileId);
                if (aliases.tombstoned
                        || aliases.highestEpoch
                                != committed.credentialEpoch
                        || !aliases.pending.isEmpty()) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                createSecretKeyCoordinated(lease, keyStore,
                        tombstoneAliasFor(profileId), profileId);
                checkpoint(Checkpoint.AFTER_TOMBSTONE_CONFIRM);
            }
            ProfileAccessCredentialTombstoneAuthority.Receipt tombstone =
                    authenticateTombstone(lease, keyStore, profileId);
            requireExactTombstone(lease, keyStore, profileId, tombstone);
            transactions
                    .purgeOpaqueAfterConfirmedCredentialTombstone(lease, keyStore,
                            profileId, tombstone);
            requireExactTombstone(lease, keyStore, profileId, tombstone);
            journal.clearOpaqueAfterConfirmedTombstone(lease, keyStore,
                    profileId, tombstone);
            requireExactTombstone(lease, keyStore, profileId, tombstone);
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                SharedPreferences prefs = preferences();
                String storageKey = storageKeyFor(profileId);
                requireExactTombstone(lease, keyStore, profileId, tombstone);
                removeMainCoordinated(lease, prefs, storageKey, profileId);
                checkpoint(Checkpoint.AFTER_RECORD_REMOVE);
                // The record is already removed, so losing the tombstone alias here would leave
                // the profile's state unconfirmed; both fences are marked uncertain.
                if (!keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                    markCoordinatedUncertain(lease, profileId);
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                cleanupDeletedAliasesCoordinated(lease, keyStore, profileId);
            }
            return true;
        } catch (ProfileAccessTransactionJournalRepository.JournalException e) {
            throw transactionFailure(e);
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * An interruption restores the thread's interrupt flag before failing. A durability-uncertain
     * error first checks the credential fence, whose own failure, with the transaction error
     * suppressed, takes precedence. After acquisition the deletion gate is checked and the lease
     * closed if it refuses.
     */
    private ProfileAccessTransactionAuthority.Lease acquireLease(String profileId)
            throws RepositoryException {
        ProfileAccessTransactionAuthority.Lease lease;
        try {
            lease = ProfileAccessTransactionAuthority.acquire(profileId);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw accessFailure(e);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException e) {
            try {
                ProfileCredentialDurabilityFence.requireClear(profileId);
            } catch (RepositoryException fenceFailure) {
                fenceFailure.addSuppressed(e);
                throw fenceFailure;
            }
            throw accessFailure(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw accessFailure(e);
        }
        try {
            requireDeletionMutationGate(lease, profileId);
            return lease;
        } catch (RepositoryException e) {
            lease.close();
            throw e;
        }
    }

    /**
     * Deletion gate first, then the transaction journal rules; callers pass true for writes and
     * false for reads.
     */
    private List<Long> requireOrdinaryTransactionState(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId, boolean ordinaryMutation)
            throws RepositoryException {
        requireDeletionMutationGate(lease, profileId);
        return requireBaseTransactionState(lease, keyStore, profileId,
                ordinaryMutation);
    }

    /**
     * Fails if the transaction journal has unfinished work. Writes require no high-water epochs;
     * reads accept zero or one, and the list is returned so the load can match the record against
     * it.
     */
    private List<Long> requireBaseTransactionState(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId, boolean ordinaryMutation)
            throws RepositoryException {
        try {
            transactions.requireNoUnfinished(lease, profileId);
            List<Long> highWaters = transactions.inspectHighWaterEpochs(
                    lease, keyStore, profileId);
            boolean accepted = ordinaryMutation
                    ? acceptsOrdinaryMutationHighWater(highWaters)
                    : highWaters.size() <= 1;
            if (!accepted) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            return highWaters;
        } catch (ProfileAccessTransactionJournalRepository.JournalException e) {
            throw transactionFailure(e);
        }
    }

    private void requireDeletionMutationGate(ProfileAccessTransactionAuthority.Lease lease,
            String profileId) throws RepositoryException {
        try {
            deletionMutationGate
                    .requireOrdinaryMutationAllowed(lease, profileId);
        } catch (ProfileDeletionMutationGate.GateException e) {
            throw accessFailure(e);
        }
    }

    /**
     * Only a non-null, empty list passes.
     */
    static boolean acceptsOrdinaryMutationHighWater(List<Long> highWaters) {
        return highWaters != null && highWaters.isEmpty();
    }

    /**
     * Three checks in order: lease held for this profile, transaction fence clear, credential
     * fence clear; any failure is KEY_UNAVAILABLE. Repeated at the start of each locked section
     * because fences can be marked between steps.
     */
    private static void requireLeaseClear(ProfileAccessTransactionAuthority.Lease lease,
            String profileId) throws RepositoryException {
        try {
            ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
            ProfileAccessTransactionDurabilityFence.requireClear(lease, profileId);
            ProfileCredentialDurabilityFence.requireClear(profileId);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException
                | IllegalArgumentException | IllegalStateException e) {
            throw accessFailure(e);
        }
    }

    /**
     * Completes a deletion once the tombstone exists: authenticate it, purge the transaction
     * journal, clear the credential journal, then under LOCK remove the record and every other
     * alias, confirming the same receipt between steps. The locked part removes only what is still
     * present, so it can be repeated after a crash.
     */
    private void purgeAfterConfirmedTombstone(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId) throws RepositoryException,
            GeneralSecurityException {
        ProfileAccessCredentialTombstoneAuthority.Receipt tombstone =
                authenticateTombstone(lease, keyStore, profileId);
        requireExactTombstone(lease, keyStore, profileId, tombstone);
        try {
            transactions.purgeOpaqueAfterConfirmedCredentialTombstone(
                    lease, keyStore, profileId, tombstone);
        } catch (ProfileAccessTransactionJournalRepository.JournalException e) {
            throw transactionFailure(e);
        }
        requireExactTombstone(lease, keyStore, profileId, tombstone);
        journal.clearOpaqueAfterConfirmedTombstone(lease, keyStore, profileId,
                tombstone);
        requireExactTombstone(lease, keyStore, profileId, tombstone);
        synchronized (LOCK) {
            requireLeaseClear(lease, profileId);
            requireExactTombstone(lease, keyStore, profileId, tombstone);
            purgeAfterConfirmedTombstoneLocked(lease, preferences(), keyStore,
                    profileId);
        }
    }

    /**
     * Tombstone authority failures and argument or state errors all surface as KEY_UNAVAILABLE.
     */
    private static ProfileAccessCredentialTombstoneAuthority.Receipt authenticateTombstone(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId) throws RepositoryException {
        try {
            return ProfileAccessCredentialTombstoneAuthority.authenticate(
                    lease, keyStore, profileId);
        } catch (ProfileAccessCredentialTombstoneAuthority.TombstoneException
                | IllegalArgumentException | IllegalStateException e) {
            throw accessFailure(e);
        }
    }

    /**
     * Confirms the tombstone still matches the receipt; any failure surfaces as KEY_UNAVAILABLE.
     */
    private static void requireExactTombstone(ProfileAccessTransactionAuthority.Lease lease,
                                              KeyStore keyStore, String profileId,
                                              ProfileAccessCredentialTombstoneAuthority.Receipt tombstone)
            throws RepositoryException {
        try {
            ProfileAccessCredentialTombstoneAuthority.requireExact(
                    lease, keyStore, profileId, tombstone);
        } catch (ProfileAccessCredentialTombstoneAuthority.TombstoneException
                | IllegalArgumentException | IllegalStateException e) {
            throw accessFailure(e);
        }
    }

    /**
     * Loads the journal entry outside LOCK, then reconciles under it.
     */
    private Reconciliation inspectLegacyState(ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore, String profileId) throws RepositoryException {
        return inspectLegacyStateLockedWithEntry(lease, keyStore, profileId,
                journal.load(lease, keyStore, profileId));
    }

    private Reconciliation inspectLegacyStateLockedWithEntry(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId,
            ProfileCredentialJournalRepository.JournalEntry journalEntry)
            throws RepositoryException {
        try {
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                // Callers handle the tombstone case before reaching here, so finding one now stops
                // the call.
                if (keyStore.containsAlias(tombstoneAliasFor(profileId))) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                return reconcileProfileLocked(preferences(), keyStore, profileId,
                        journalEntry);
            }
        } catch (RepositoryException e) {
            throw e;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            throw failure(Error.CRYPTO_FAILURE);
        }
    }

    /**
     * Cleans up what reconciliation found, and does nothing for PENDING. An orphan journal key is
     * deleted first. A stale plan removes the stale marker, then the journal entry, then older
     * epoch keys; a current plan clears the journal entry, then the marker and older keys; with no
     * plan only older epoch keys go. Keystore steps run under LOCK with fences rechecked, journal
     * clears outside it.
     */
    private void finishReconciliation(ProfileAccessTransactionAuthority.Lease lease,
                                      KeyStore keyStore, Reconciliation current)
            throws RepositoryException {
        if (current == null) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        // Each state keeps the profile id in a different field; COMMITTED uses the record, PENDING
        // the journal entry, MISSING its own field.
        String profileId = current.state == ReconciliationState.COMMITTED
                ? current.committed.profileId
                : current.state == ReconciliationState.PENDING
                        ? current.pending.profileId : current.profileId;
        if (current.state == ReconciliationState.PENDING) {
            return;
        }
        if (current.orphanJournalKey) {
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                deleteAliasConfirmedCoordinated(lease, keyStore,
                        ProfileCredentialJournalPolicy
                                .keyAliasFor(profileId), profileId);
            }
        }
        if (current.state != ReconciliationState.COMMITTED) {
            return;
        }
        CleanupPlan cleanup = current.cleanup;
        // For a stale entry the marker is removed before the journal entry, the reverse of the
        // current case, and AFTER_STALE_PENDING_CLEAR marks that point.
        if (cleanup != null && cleanup.stalePendingFirst) {
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                cleanupCommittedPendingCoordinated(lease, keyStore, profileId,
                        cleanup.operation, cleanup.credentialEpoch,
                        cleanup.canonicalJson);
                checkpoint(Checkpoint.AFTER_STALE_PENDING_CLEAR);
            }
            journal.clearExact(lease, keyStore, cleanup.operation, profileId,
                    cleanup.credentialEpoch, cleanup.canonicalJson);
            synchronized (LOCK) {
                requireLeaseClear(lease, profileId);
                cleanupSupersededEpochKeysCoordinated(lease, keyStore, profileId,
                        current.committed.credentialEpoch);
            }
            return;
        }
        // Current plan: the journal entry is cleared before its marker, matching
        // finishCommittedTransaction.
        if (cleanup != null) {
            journal.clearExact(lease, keyStore, cleanup.operation, profileId,
                    cleanup.credentialEpoch, cleanup.canonicalJson);
            checkpoint(Checkpoint.AFTER_JOURNAL_CLEAR);
        }
        synchronized (LOCK) {
            requireLeaseClear(lease, profileId);
            if (cleanup != null) {
                cleanupCommittedPendingCoordinated(lease, keyStore, profileId,
                        cleanup.operation, cleanup.credentialEpoch,
                        cleanup.canonicalJson);
            }
            cleanupSupersededEpochKeysCoordinated(lease, keyStore, profileId,
                    current.committed.credentialEpoch);
        }
    }

    /**
     * Clears the exact journal entry, then under LOCK this request's marker and every epoch key
     * below the committed epoch, leaving only the current key.
     */
    private void finishCommittedTransaction(ProfileAccessTransactionAuthority.Lease lease,
                                            KeyStore keyStore, String profileId,
                                            PendingOperation operation, long epoch,
                                            String canonicalJson)
            throws RepositoryException {
        journal.clearExact(lease, keyStore, operation, profileId, epoch, canonicalJson);
        checkpoint(Checkpoint.AFTER_JOURNAL_CLEAR);
        synchronized (LOCK) {
            requireLeaseClear(lease, profileId);
            cleanupCommittedPendingCoordinated(lease, keyStore, profileId, operation,
                    epoch, canonicalJson);
            cleanupSupersededEpochKeysCoordinated(lease, keyStore, profileId, epoch);
        }
    }

    /**
     * Fences are marked uncertain on failure only when the marker wasn't seen before the attempt,
     * since only then could the failed call have changed the Keystore.
     */
    private static PendingLease createPendingIntentCoordinated(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            PendingOperation operation, String profileId, long epoch,
            String canonicalJson) throws GeneralSecurityException, RepositoryException {
        String alias = pendingAliasFor(operation, profileId, epoch, canonicalJson);
        boolean alreadyObserved = keyStore.containsAlias(alias);
        try {
            return createPendingIntent(keyStore, operation, profileId, epoch, canonicalJson);
        } catch (GeneralSecurityException | RepositoryException | RuntimeException e) {
            if (!alreadyObserved) {
                markCoordinatedUncertain(lease, profileId);
            }
            throw e;
        }
    }

    /**
     * Same rule as for markers: a failure marks the fences uncertain only if the alias was absent
     * before this call.
     */
    private static SecretKey createSecretKeyCoordinated(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore, String alias,
            String profileId) throws GeneralSecurityException, RepositoryException {
        boolean alreadyObserved = keyStore.containsAlias(alias);
        try {
            return createSecretKey(keyStore, alias);
        } catch (GeneralSecurityException | RepositoryException | RuntimeException e) {
            if (!alreadyObserved) {
                markCoordinatedUncertain(lease, profileId);
            }
            throw e;
        }
    }

    /**
     * A false return from commit or an exception both mark the fences uncertain, since the
     * preference write may or may not have reached disk.
     */
    private static void commitMainCoordinated(ProfileAccessTransactionAuthority.Lease lease,
                                              SharedPreferences prefs, String storageKey,
                                              String envelope, String profileId)
            throws RepositoryException {
        boolean committed;
        try {
            committed = prefs.edit().putString(storageKey, envelope).commit();
        } catch (RuntimeException e) {
            markCoordinatedUncertain(lease, profileId);
            throw storageFailure(e);
        }
        if (!committed) {
            markCoordinatedUncertain(lease, profileId);
            throw failure(Error.STORAGE_FAILURE);
        }
    }

    /**
     * Removal is confirmed by checking contains after the commit; a false commit, a key still
     * present or an exception in either step marks the fences uncertain.
     */
    private static void removeMainCoordinated(ProfileAccessTransactionAuthority.Lease lease,
                                              SharedPreferences prefs,
                                              String storageKey,
                                              String profileId)
            throws RepositoryException {
        boolean committed;
        try {
            committed = prefs.edit().remove(storageKey).commit();
        } catch (RuntimeException e) {
            markCoordinatedUncertain(lease, profileId);
            throw storageFailure(e);
        }
        boolean stillObserved;
        try {
            stillObserved = prefs.contains(storageKey);
        } catch (RuntimeException e) {
            markCoordinatedUncertain(lease, profileId);
            throw storageFailure(e);
        }
        if (!committed || stillObserved) {
            markCoordinatedUncertain(lease, profileId);
            throw failure(Error.STORAGE_FAILURE);
        }
    }

    /**
     * No marker means nothing to do; otherwise the single marker must be this request's own before
     * it is deleted, so a marker for another request raises KEY_UNAVAILABLE and is left in place.
     */
    private static void cleanupCommittedPendingCoordinated(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId, PendingOperation operation, long epoch,
            String canonicalJson) throws RepositoryException {
        String alias = pendingAliasFor(operation, profileId, epoch, canonicalJson);
        try {
            AliasState aliases = inspectAliases(keyStore, profileId);
            if (aliases.pending.isEmpty()) {
                return;
            }
            recoverPendingIntent(keyStore, aliases, alias);
            deleteAliasConfirmedCoordinated(lease, keyStore, alias, profileId);
        } catch (GeneralSecurityException e) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Requires the highest epoch alias to equal currentEpoch with no marker or tombstone, then
     * deletes every epoch alias below it; for example keys for 2, 3 and 4 with current 4 leave
     * only the key for 4. The aliases are inspected again afterwards, and a failure after any
     * deletion marks the fences uncertain.
     */
    private static void cleanupSupersededEpochKeysCoordinated(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId, long currentEpoch) throws RepositoryException {
        try {
            AliasState aliases = inspectAliases(keyStore, profileId);
            if (aliases.tombstoned || aliases.highestEpoch != currentEpoch
                    || !aliases.pending.isEmpty()) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            String currentAlias = keyAliasFor(profileId, currentEpoch);
            requireSecretKey(keyStore, currentAlias);
            String prefix = keyAliasPrefixFor(profileId);
            List<String> stale = new ArrayList<>();
            Enumeration<String> aliasEnumeration = keyStore.aliases();
            while (aliasEnumeration.hasMoreElements()) {
                String alias = aliasEnumeration.nextElement();
                if (!alias.startsWith(prefix)) {
                    continue;
                }
                String suffix = alias.substring(prefix.length());
                // Tombstone and marker suffixes don't match this pattern, so only epoch aliases
                // are collected.
                if (suffix.matches("[1-9][0-9]{0,15}")) {
                    long suffixEpoch;
                    try {
                        suffixEpoch = Long.parseLong(suffix);
                    } catch (NumberFormatException e) {
                        throw failure(Error.KEY_UNAVAILABLE);
                    }
                    if (suffixEpoch < currentEpoch) {
                        stale.add(alias);
                    }
                }
            }
            for (String alias : stale) {
                deleteAliasConfirmedCoordinated(lease, keyStore, alias, profileId);
            }
            aliases = inspectAliases(keyStore, profileId);
            if (aliases.tombstoned || aliases.highestEpoch != currentEpoch
                    || !aliases.pending.isEmpty()) {
                if (!stale.isEmpty()) {
                    markCoordinatedUncertain(lease, profileId);
                }
                throw failure(Error.KEY_UNAVAILABLE);
            }
        } catch (GeneralSecurityException e) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Keeps only the tombstone: deletes every other alias under the prefix, epoch keys and markers
     * alike, plus the credential journal's key alias, then verifies that only the tombstone
     * remains.
     */
    private static void cleanupDeletedAliasesCoordinated(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String profileId) throws GeneralSecurityException, RepositoryException {

        String prefix = keyAliasPrefixFor(profileId);
        String tombstoneAlias = tombstoneAliasFor(profileId);
        requireSecretKey(keyStore, tombstoneAlias);
        List<String> credentialAliases = new ArrayList<>();
        Enumeration<String> aliasEnumeration = keyStore.aliases();
        while (aliasEnumeration.hasMoreElements()) {
            String alias = aliasEnumeration.nextElement();
            if (alias.startsWith(prefix)
                    && !alias.equals(tombstoneAlias)) {
                credentialAliases.add(alias);
            }
        }
        for (String alias : credentialAliases) {
            deleteAliasConfirmedCoordinated(lease, keyStore, alias, profileId);
        }
        // Remembered because the deletion below is a no-op when absent; the fences are marked
        // uncertain only if something was actually deleted.
        boolean hadJournalKey = keyStore.containsAlias(
                ProfileCredentialJournalPolicy.keyAliasFor(profileId));
        deleteAliasConfirmedCoordinated(lease, keyStore,
                ProfileCredentialJournalPolicy
                        .keyAliasFor(profileId), profileId);
        AliasState aliases = inspectAliases(keyStore, profileId);
        if (!aliases.tombstoned || aliases.highestEpoch != 0
                || !aliases.pending.isEmpty()
                || keyStore.containsAlias(ProfileCredentialJournalPolicy
                        .keyAliasFor(profileId))) {
            if (!credentialAliases.isEmpty() || hadJournalKey) {
                markCoordinatedUncertain(lease, profileId);
            }
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * An absent alias is a no-op. A failure of the first presence check throws without marking the
     * fences, since nothing was changed; after a delete, the alias still being present or any
     * error marks them uncertain.
     */
    private static void deleteAliasConfirmedCoordinated(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore keyStore,
            String alias, String profileId)
            throws RepositoryException {
        boolean present;
        try {
            present = keyStore.containsAlias(alias);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        try {
            if (present) {
                keyStore.deleteEntry(alias);
                if (keyStore.containsAlias(alias)) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
            }
        } catch (GeneralSecurityException | RepositoryException | RuntimeException e) {
            markCoordinatedUncertain(lease, profileId);
            if (e instanceof RepositoryException) {
                throw (RepositoryException) e;
            }
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Marks both the credential fence and the lease's transaction fence, so later
     * requireLeaseClear calls for this profile fail.
     */
    private static void markCoordinatedUncertain(ProfileAccessTransactionAuthority.Lease lease,
                                                 String profileId) {
        ProfileCredentialDurabilityFence.markUncertain(profileId);
        ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
    }

    /**
     * Every access, lease, gate and tombstone failure becomes KEY_UNAVAILABLE, with the original
     * exception kept as suppressed.
     */
    private static RepositoryException accessFailure(Throwable cause) {
        RepositoryException repositoryException = failure(Error.KEY_UNAVAILABLE);
        if (cause != null && cause != repositoryException) {
            repositoryException.addSuppressed(cause);
        }
        return repositoryException;
    }

    /**
     * Transaction journal errors use the same mapping as accessFailure.
     */
    private static RepositoryException transactionFailure(Throwable cause) {
        return accessFailure(cause);
    }

    /**
     * No stale journal entry, so any marker must match the loaded record itself.
     */
    private StagedRecord loadRequiredLocked(SharedPreferences prefs, KeyStore keyStore,
                                            String profileId)
            throws GeneralSecurityException, JSONException, RepositoryException {
        return loadRequiredLocked(prefs, keyStore, profileId, null);
    }

    /**
     * Decrypts the stored record with the key for the envelope's epoch. A tombstone, or an epoch
     * alias above the envelope's, is STORAGE_CORRUPT; a highest alias below it is KEY_UNAVAILABLE.
     * For example an envelope at 3 with keys for 3 and 4 is corrupt, and with only a key for 2 the
     * key is unavailable. Any marker must match the record, or the older journal entry when one is
     * supplied.
     */
    private StagedRecord loadRequiredLocked(SharedPreferences prefs, KeyStore keyStore,
                                            String profileId,
                                            ProfileCredentialJournalRepository.JournalEntry
                                                    staleJournalEntry)
            throws GeneralSecurityException, JSONException, RepositoryException {
        String envelopeJson = readExactPreferenceString(prefs, profileId);
        if (envelopeJson == null) {
            throw failure(Error.RECORD_NOT_FOUND);
        }
        EncryptedEnvelope envelope = decodeEnvelope(envelopeJson);
        byte[] plaintext = null;
        try {
            AliasState aliases = inspectAliases(keyStore, profileId);
            if (aliases.tombstoned || aliases.highestEpoch > envelope.credentialEpoch) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            if (aliases.highestEpoch != envelope.credentialEpoch) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            String alias = keyAliasFor(profileId, envelope.credentialEpoch);
            SecretKey key = requireSecretKey(keyStore, alias);
            plaintext = decrypt(key, profileId, envelope);
            String canonical = new String(plaintext, StandardCharsets.UTF_8);
            JSONObject parsed = ProfileCredentialPolicy.canonicalRecord(canonical,
                    profileId);
            long epoch = ProfileCredentialPolicy.credentialEpoch(parsed);
            if (epoch != envelope.credentialEpoch) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            String stableJson = parsed.toString();
            if (staleJournalEntry == null) {
                validateCommittedPending(keyStore, aliases, profileId, epoch, stableJson);
            } else {
                // The supplied entry must be strictly older than the record it is checked against.
                if (staleJournalEntry.credentialEpoch >= epoch) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
                validateStaleJournalPending(keyStore, aliases, profileId,
                        staleJournalEntry);
            }
            return StagedRecord.found(profileId, epoch, stableJson);
        } finally {
            envelope.destroy();
            wipe(plaintext);
        }
    }

    /**
     * Used when a replace was interrupted after its marker, so the highest epoch alias may be the
     * previous epoch or the next one whose key was already generated; for example replacing 4 to 5
     * accepts keys for 4 alone or 4 and 5, but not 6. The marker must be this request's, and
     * decryption uses the previous epoch's key.
     */
    private StagedRecord loadPriorForReplaceLocked(SharedPreferences prefs, KeyStore keyStore,
                                                   String profileId, long previousEpoch,
                                                   long nextEpoch, String pendingAlias)
            throws GeneralSecurityException, JSONException, RepositoryException {

        String envelopeJson = readExactPreferenceString(prefs, profileId);
        if (envelopeJson == null) {
            throw failure(Error.RECORD_NOT_FOUND);
        }
        EncryptedEnvelope envelope = decodeEnvelope(envelopeJson);
        byte[] plaintext = null;
        try {
            if (envelope.credentialEpoch != previousEpoch) {
                throw failure(Error.EPOCH_MISMATCH);
            }
            AliasState aliases = inspectAliases(keyStore, profileId);
            if (aliases.tombstoned || (aliases.highestEpoch != previousEpoch
                    && aliases.highestEpoch != nextEpoch)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            recoverPendingIntent(keyStore, aliases, pendingAlias);
            String alias = keyAliasFor(profileId, previousEpoch);
            SecretKey key = requireSecretKey(keyStore, alias);
            plaintext = decrypt(key, profileId, envelope);
            String canonical = new String(plaintext, StandardCharsets.UTF_8);
            JSONObject parsed = ProfileCredentialPolicy.canonicalRecord(canonical,
                    profileId);
            if (ProfileCredentialPolicy.credentialEpoch(parsed) != previousEpoch) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return StagedRecord.found(profileId, previousEpoch, parsed.toString());
        } finally {
            envelope.destroy();
            wipe(plaintext);
        }
    }

    /**
     * Parses and validates the envelope only to read its epoch, then zeroes the decoded bytes.
     */
    private static long envelopeEpoch(String envelopeJson)
            throws JSONException, RepositoryException {
        EncryptedEnvelope envelope = decodeEnvelope(envelopeJson);
        try {
            return envelope.credentialEpoch;
        } finally {
            envelope.destroy();
        }
    }

    /**
     * The input must be non-empty and at most 32768 UTF-8 bytes. The profile id comes from a first
     * parse and is validated, then ProfileCredentialPolicy canonicalises the record against it;
     * parse and runtime errors become INVALID_RECORD, while an invalid id passes through as
     * INVALID_RECORD too.
     */
    private static JSONObject canonicalInput(String canonicalJson)
            throws RepositoryException {
        byte[] encoded = null;
        if (canonicalJson == null) {
            throw failure(Error.INVALID_RECORD);
        }
        try {
            encoded = canonicalJson.getBytes(StandardCharsets.UTF_8);
            if (encoded.length == 0 || encoded.length > 32768) {
                throw failure(Error.INVALID_RECORD);
            }
            String profileId = new JSONObject(canonicalJson)
                    .optString("profile_id", null);
            requireProfileId(profileId);
            return ProfileCredentialPolicy.canonicalRecord(canonicalJson, profileId);
        } catch (JSONException | RuntimeException e) {
            throw failure(Error.INVALID_RECORD);
        } finally {
            wipe(encoded);
        }
    }

    /**
     * Private mode, so the file belongs to this app alone.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null only when the key is absent; a key holding a non-String value, or reporting
     * present while reading as null, is STORAGE_CORRUPT.
     */
    private static String readExactPreferenceString(SharedPreferences prefs,
                                                    String profileId)
            throws RepositoryException {
        String storageKey = storageKeyFor(profileId);
        try {
            String value = prefs.getString(storageKey, null);
            if (value == null && prefs.contains(storageKey)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return value;
        } catch (ClassCastException wrongType) {
            RepositoryException repositoryException = failure(Error.STORAGE_CORRUPT);
            repositoryException.addSuppressed(wrongType);
            throw repositoryException;
        }
    }

    /**
     * Every entry must have a STORAGE_KEY-shaped key and a String value; an empty file passes.
     */
    static void verifyAllPreferenceEntriesForAudit(SharedPreferences prefs)
            throws RepositoryException {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!STORAGE_KEY.matcher(entry.getKey()).matches()
                    || !(entry.getValue() instanceof String)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
        }
    }

    private static RepositoryException storageFailure(Throwable cause) {
        RepositoryException repositoryException = failure(Error.STORAGE_FAILURE);
        if (cause != null && cause != repositoryException) {
            repositoryException.addSuppressed(cause);
        }
        return repositoryException;
    }

    /**
     * The Android Keystore needs a load call before use; an IOException from it is rewrapped so
     * callers handle one exception family.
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
     * Coordinated callers supply their own key store; anything other than an AndroidKeyStore
     * instance is refused.
     */
    private static void requireAndroidKeyStore(KeyStore keyStore)
            throws RepositoryException {
        if (keyStore == null
                || !"AndroidKeyStore".equals(keyStore.getType())) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Refuses an existing alias, then generates a 256-bit AES key for GCM with no padding and
     * randomized encryption required, so the Keystore chooses the IV and encrypt reads it back
     * with getIV. The alias must then exist and the key material must not be exportable
     * (getEncoded returns null), and the key is returned as reloaded from the store.
     */
    private static SecretKey createSecretKey(KeyStore keyStore, String alias)
            throws GeneralSecurityException, RepositoryException {
        if (keyStore.containsAlias(alias)) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        SecretKey generated = generator.generateKey();
        if (!keyStore.containsAlias(alias) || generated.getEncoded() != null) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        return requireSecretKey(keyStore, alias);
    }

    /**
     * Fails unless the alias holds a SecretKey whose getEncoded returns null.
     */
    private static SecretKey requireSecretKey(KeyStore keyStore, String alias)
            throws GeneralSecurityException, RepositoryException {
        Key key = keyStore.getKey(alias, null);
        if (!(key instanceof SecretKey) || key.getEncoded() != null) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        return (SecretKey) key;
    }

    /**
     * The tombstone must still be a valid key before the record and the other aliases are removed.
     */
    private void purgeAfterConfirmedTombstoneLocked(ProfileAccessTransactionAuthority.Lease lease,
                                                    SharedPreferences prefs,
                                                    KeyStore keyStore,
                                                    String profileId)
            throws GeneralSecurityException, RepositoryException {
        requireSecretKey(keyStore, tombstoneAliasFor(profileId));
        String storageKey = storageKeyFor(profileId);
        if (prefs.contains(storageKey)) {
            removeMainCoordinated(lease, prefs, storageKey, profileId);
        }
        cleanupDeletedAliasesCoordinated(lease, keyStore, profileId);
    }

    /**
     * Classifies every alias under the profile prefix. The tombstone suffix sets tombstoned; a
     * marker suffix is parsed after its epoch text and operation pairing are checked; any other
     * pending_ suffix fails; everything else must be a canonical decimal epoch, the largest
     * becoming highestEpoch, which is 0 when none exist. For example keys 1 and 3 plus
     * pending_replace_4 with its digest give highest 3 and one marker, while a suffix like 03 or
     * abc fails the whole inspection.
     */
    private static AliasState inspectAliases(KeyStore keyStore, String profileId)
            throws GeneralSecurityException, RepositoryException {
        String prefix = keyAliasPrefixFor(profileId);
        List<PendingMarker> pending = new ArrayList<>();
        Enumeration<String> aliases = keyStore.aliases();
        long highest = 0;
        boolean tombstoned = false;
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!alias.startsWith(prefix)) {
                continue;
            }
            String suffix = alias.substring(prefix.length());
            if (TOMBSTONE_SUFFIX.equals(suffix)) {
                tombstoned = true;
                continue;
            }
            Matcher pendingMatcher = PENDING_SUFFIX.matcher(suffix);
            if (pendingMatcher.matches()) {
                PendingOperation operation = PendingOperation.fromToken(pendingMatcher.group(1));
                long epoch;
                try {
                    epoch = Long.parseLong(pendingMatcher.group(2));
                } catch (NumberFormatException e) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                // Requires the digit text to round-trip through Long.toString and to pass the
                // safe-positive epoch check.
                if (!ProfileCredentialPolicy.isSafePositiveEpoch(epoch)
                        || !pendingMatcher.group(2).equals(Long.toString(epoch))) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                try {
                    ProfileCredentialJournalPolicy.requireOperationEpoch(operation, epoch);
                } catch (IllegalArgumentException e) {
                    throw failure(Error.KEY_UNAVAILABLE);
                }
                pending.add(new PendingMarker(operation, epoch,
                        pendingMatcher.group(3), alias));
                continue;
            }
            if (suffix.startsWith(PENDING_SUFFIX_PREFIX)) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            if (suffix.isEmpty()
                    || (suffix.length() > 1 && suffix.charAt(0) == '0')) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            long epoch;
            try {
                epoch = Long.parseLong(suffix);
            } catch (NumberFormatException e) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            if (!ProfileCredentialPolicy.isSafePositiveEpoch(epoch)
                    || !suffix.equals(Long.toString(epoch))) {
                throw failure(Error.KEY_UNAVAILABLE);
            }
            highest = Math.max(highest, epoch);
        }
        return new AliasState(highest, tombstoned, pending);
    }

    /**
     * Prefix shared by all of a profile's epoch, marker and tombstone aliases; it ends with an
     * underscore so the remaining suffix is unambiguous.
     */
    static String keyAliasPrefixFor(String profileId) throws RepositoryException {
        requireProfileId(profileId);
        return KEY_ALIAS_PREFIX + ProfileCredentialPolicy.storageKeyFor(profileId).substring(2)
                + "_";
    }

    /**
     * Epoch aliases are the prefix followed by the decimal epoch, for example the prefix plus 7
     * for epoch 7.
     */
    static String keyAliasFor(String profileId, long epoch)
            throws RepositoryException {
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(epoch)) {
            throw failure(Error.EPOCH_MISMATCH);
        }
        return keyAliasPrefixFor(profileId) + epoch;
    }

    static String tombstoneAliasFor(String profileId)
            throws RepositoryException {
        return keyAliasPrefixFor(profileId) + TOMBSTONE_SUFFIX;
    }

    /**
     * SHA-256 over five UTF-8 fields, each followed by a zero byte: domain, operation token,
     * profile id, decimal epoch and JSON; the 32-byte result becomes 64 lowercase hex characters,
     * the length PENDING_SUFFIX expects. The separators keep adjacent fields apart, so "ab","c"
     * and "a","bc" produce different input bytes.
     */
    static String pendingDigest(PendingOperation operation, String profileId,
                                long epoch, String canonicalJson)
            throws RepositoryException {
        // DELETE never gets a marker, so asking for its digest is refused.
        if (operation == null || operation == PendingOperation.DELETE
                || canonicalJson == null || canonicalJson.isEmpty()) {
            throw failure(Error.INVALID_RECORD);
        }
        requireProfileId(profileId);
        try {
            ProfileCredentialJournalPolicy.requireOperationEpoch(operation, epoch);
        } catch (IllegalArgumentException e) {
            throw failure(Error.EPOCH_MISMATCH);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateDigest(digest, PENDING_DIGEST_DOMAIN, StandardCharsets.UTF_8);
            updateDigest(digest, operation.token, StandardCharsets.UTF_8);
            updateDigest(digest, profileId, StandardCharsets.UTF_8);
            updateDigest(digest, Long.toString(epoch), StandardCharsets.UTF_8);
            updateDigest(digest, canonicalJson, StandardCharsets.UTF_8);
            byte[] encoded = digest.digest();
            try {
                return hex(encoded);
            } finally {
                wipe(encoded);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * For example a REPLACE to epoch 5 becomes the prefix, then pending_replace_5_, then the
     * 64-character digest.
     */
    static String pendingAliasFor(PendingOperation operation, String profileId,
                                  long epoch, String canonicalJson)
            throws RepositoryException {
        String digest = pendingDigest(operation, profileId, epoch, canonicalJson);
        return keyAliasPrefixFor(profileId) + PENDING_SUFFIX_PREFIX + operation.token + "_"
                + epoch + "_" + digest;
    }

    /**
     * Creates the marker when none exists; otherwise the single existing marker must be exactly
     * this one and is reused. createdNow tells callers whether an epoch key found afterwards could
     * belong to an earlier attempt.
     */
    static PendingLease createPendingIntent(KeyStore keyStore,
                                            PendingOperation operation,
                                            String profileId,
                                            long epoch,
                                            String canonicalJson)
            throws GeneralSecurityException, RepositoryException {
        String pendingAlias = pendingAliasFor(operation, profileId, epoch, canonicalJson);
        AliasState aliases = inspectAliases(keyStore, profileId);
        if (aliases.pending.isEmpty()) {
            createSecretKey(keyStore, pendingAlias);
            return new PendingLease(pendingAlias, true);
        }
        recoverPendingIntent(keyStore, aliases, pendingAlias);
        return new PendingLease(pendingAlias, false);
    }

    /**
     * Requires exactly one marker, equal to the requested alias and loadable as a SecretKey; zero
     * markers, several, or a different one are KEY_UNAVAILABLE.
     */
    static PendingMarker recoverPendingIntent(KeyStore keyStore, AliasState aliases,
                                              String requestedIntentAlias)
            throws GeneralSecurityException, RepositoryException {
        if (keyStore == null || aliases == null || requestedIntentAlias == null
                || aliases.pending.size() != 1) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        PendingMarker marker = aliases.pending.get(0);
        if (!requestedIntentAlias.equals(marker.alias)) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        requireSecretKey(keyStore, marker.alias);
        return marker;
    }

    /**
     * A marker beside a committed record is allowed only if it is the marker that record's own
     * write created: not DELETE, at the committed epoch, and with a digest over the record's JSON.
     */
    private static void validateCommittedPending(KeyStore keyStore, AliasState aliases,
                                                 String profileId, long committedEpoch,
                                                 String canonicalJson)
            throws GeneralSecurityException, RepositoryException {
        if (aliases.pending.isEmpty()) {
            return;
        }
        if (aliases.pending.size() != 1) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        PendingMarker marker = aliases.pending.get(0);
        if (marker.operation == PendingOperation.DELETE
                || marker.credentialEpoch != committedEpoch) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        String computedAlias = pendingAliasFor(marker.operation, profileId,
                committedEpoch, canonicalJson);
        if (!computedAlias.equals(marker.alias)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        requireSecretKey(keyStore, marker.alias);
    }

    /**
     * A marker beside a newer record must belong to the older journal entry instead; any other
     * marker is corrupt.
     */
    private static void validateStaleJournalPending(KeyStore keyStore, AliasState aliases,
                                                    String profileId,
                                                    ProfileCredentialJournalRepository
                                                            .JournalEntry journalEntry)
            throws GeneralSecurityException, RepositoryException {
        if (aliases.pending.isEmpty()) {
            return;
        }
        if (aliases.pending.size() != 1) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        String expectedAlias = pendingAliasFor(journalEntry.operation, profileId,
                journalEntry.credentialEpoch, journalEntry.canonicalJson);
        PendingMarker marker = aliases.pending.get(0);
        if (!expectedAlias.equals(marker.alias)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        requireSecretKey(keyStore, marker.alias);
    }

    /**
     * Appends the encoded value and a zero separator byte, then zeroes the temporary array.
     */
    private static void updateDigest(MessageDigest digest, String value, Charset charset) {
        byte[] encoded = value.getBytes(charset);
        try {
            digest.update(encoded);
            digest.update((byte) 0);
        } finally {
            wipe(encoded);
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; for example byte 0x3f gives "3f" and
     * byte -1 masks to 0xff and gives "ff".
     */
    private static String hex(byte[] value) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] output = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int item = value[i] & 0xff;
            output[i * 2] = digits[item >>> 4];
            output[i * 2 + 1] = digits[item & 0x0f];
        }
        return new String(output);
    }

    /**
     * The Keystore supplies a random IV at init, which must be 12 bytes; the AAD comes from
     * recordAad for this profile and epoch. The envelope holds v, credential_epoch, base64 iv and
     * base64 ct, and the IV and ciphertext arrays are zeroed after encoding.
     */
    private static String encrypt(SecretKey key, String profileId, long epoch,
                                  byte[] plaintext) throws GeneralSecurityException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] ciphertext = null;
        try {
            if (iv == null || iv.length != GCM_IV_BYTES) {
                throw new GeneralSecurityException("invalid iv");
            }
            cipher.updateAAD(ProfileCredentialPolicy.recordAad(profileId, epoch));
            ciphertext = cipher.doFinal(plaintext);
            JSONObject envelope = new JSONObject();
            envelope.put("v", OUTER_VERSION);
            envelope.put("credential_epoch", epoch);
            envelope.put("iv", encodeBase64(iv));
            envelope.put("ct", encodeBase64(ciphertext));
            return envelope.toString();
        } finally {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Accepts an envelope only if it is at most 64 * 1024 characters, has exactly four keys, v is
     * the Integer 1, the epoch is an Integer or Long that is safe and positive, iv and ct are
     * strings, and the whole text reproduces exactly on reserialisation. Base64 must be canonical,
     * the IV 12 bytes, and the ciphertext between 16 bytes (the tag alone) and 32784 bytes.
     */
    private static EncryptedEnvelope decodeEnvelope(String envelopeJson)
            throws JSONException, RepositoryException {
        if (envelopeJson == null || envelopeJson.length() > 64 * 1024) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        JSONObject outer = new JSONObject(envelopeJson);
        if (outer.length() != 4 || !outer.has("v") || !outer.has("credential_epoch")
                || !outer.has("iv") || !outer.has("ct")) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        Object version = outer.opt("v");
        Object epochValue = outer.opt("credential_epoch");
        Object ivValue = outer.opt("iv");
        Object ciphertextValue = outer.opt("ct");
        if (!(version instanceof Integer) || (Integer) version != OUTER_VERSION
                || !(epochValue instanceof Integer) && !(epochValue instanceof Long)
                || !(ivValue instanceof String) || !(ciphertextValue instanceof String)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        long epoch = ((Number) epochValue).longValue();
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(epoch)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        // Only the exact serialization produced by encrypt() is accepted.
        JSONObject stable = new JSONObject();
        stable.put("v", OUTER_VERSION);
        stable.put("credential_epoch", epoch);
        stable.put("iv", ivValue);
        stable.put("ct", ciphertextValue);
        if (!envelopeJson.equals(stable.toString())) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        // Each decoded value is re-encoded and compared, so padding, whitespace or other
        // non-canonical base64 is corrupt.
        byte[] iv = decodeBase64((String) ivValue);
        byte[] ciphertext = decodeBase64((String) ciphertextValue);
        if (iv.length != GCM_IV_BYTES || ciphertext.length < GCM_TAG_BITS / 8
                || ciphertext.length > 32784) {
            wipe(iv);
            wipe(ciphertext);
            throw failure(Error.STORAGE_CORRUPT);
        }
        return new EncryptedEnvelope(epoch, iv, ciphertext);
    }

    /**
     * GCM verifies the tag over AAD and ciphertext, so a wrong key, profile id or epoch raises
     * AEADBadTagException, a GeneralSecurityException that the entry points report as
     * CRYPTO_FAILURE.
     */
    private static byte[] decrypt(SecretKey key, String profileId,
                                  EncryptedEnvelope envelope)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(GCM_TAG_BITS, envelope.iv));
        cipher.updateAAD(ProfileCredentialPolicy.recordAad(
                profileId, envelope.credentialEpoch));
        return cipher.doFinal(envelope.ciphertext);
    }

    private static String storageKeyFor(String profileId)
            throws RepositoryException {
        requireProfileId(profileId);
        return ProfileCredentialPolicy.storageKeyFor(profileId);
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Empty input is corrupt, and the decoded bytes are zeroed before a failure is thrown.
     */
    private static byte[] decodeBase64(String value) throws RepositoryException {
        if (value == null || value.isEmpty()) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        try {
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            if (!value.equals(encodeBase64(decoded))) {
                wipe(decoded);
                throw failure(Error.STORAGE_CORRUPT);
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            throw failure(Error.STORAGE_CORRUPT);
        }
    }

    /**
     * All profile-id validation goes through ProfileCredentialPolicy; a rejected id is
     * INVALID_RECORD.
     */
    private static void requireProfileId(String profileId)
            throws RepositoryException {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw failure(Error.INVALID_RECORD);
        }
    }

    /**
     * Builds a new exception each time, so suppressed causes never accumulate on a shared
     * instance.
     */
    private static RepositoryException failure(Error error) {
        return new RepositoryException(error);
    }

    /**
     * The hook runs synchronously; a RuntimeException thrown from it is caught by the entry
     * points' handlers and reported as CRYPTO_FAILURE.
     */
    private void checkpoint(Checkpoint checkpoint) {
        checkpointHook.hit(checkpoint);
    }

    /**
     * Null-safe; zeroes the array in place.
     */
    static void wipe(byte[] value) {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * The token appears in marker aliases and in the digest input. DELETE has a token for journal
     * use, but pendingDigest refuses it and PENDING_SUFFIX never matches it.
     */
    enum PendingOperation {
        SAVE_NEW("save_new"),
        REPLACE("replace"),
        DELETE("delete");

        final String token;

        PendingOperation(String token) {
            this.token = token;
        }

        /**
         * Linear search over the tokens; an unknown token is KEY_UNAVAILABLE.
         */
        static PendingOperation fromToken(String token)
                throws RepositoryException {
            for (PendingOperation operation : values()) {
                if (operation.token.equals(token)) {
                    return operation;
                }
            }
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    interface CheckpointHook {
        void hit(Checkpoint checkpoint);
    }

    /**
     * Order within a save or replace: journal commit, pending confirm, epoch key confirm, record
     * commit, record readback, journal clear. Deletion uses tombstone confirm and record remove,
     * and stale pending clear belongs to finishReconciliation.
     */
    enum Checkpoint {
        AFTER_JOURNAL_COMMIT,
        AFTER_PENDING_CONFIRM,
        AFTER_EPOCH_KEY_CONFIRM,
        AFTER_RECORD_COMMIT,
        AFTER_RECORD_READBACK,
        AFTER_JOURNAL_CLEAR,
        AFTER_STALE_PENDING_CLEAR,
        AFTER_TOMBSTONE_CONFIRM,
        AFTER_RECORD_REMOVE
    }

    /**
     * Parsed form of one marker alias: operation, epoch and digest taken from the suffix, plus the
     * full alias name.
     */
    static final class PendingMarker {
        final PendingOperation operation;
        final long credentialEpoch;
        final String digest;
        final String alias;

        PendingMarker(PendingOperation operation, long credentialEpoch,
                      String digest, String alias) {
            this.operation = operation;
            this.credentialEpoch = credentialEpoch;
            this.digest = digest;
            this.alias = alias;
        }
    }

    /**
     * Result of inspectAliases; highestEpoch is 0 when no epoch key exists, and the marker list is
     * copied into an unmodifiable list.
     */
    static final class AliasState {
        final long highestEpoch;
        final boolean tombstoned;
        final List<PendingMarker> pending;

        AliasState(long highestEpoch, boolean tombstoned, List<PendingMarker> pending) {
            this.highestEpoch = highestEpoch;
            this.tombstoned = tombstoned;
            this.pending = Collections.unmodifiableList(new ArrayList<>(pending));
        }
    }

    /**
     * Alias of the marker a write will use, plus whether this call generated it.
     */
    static final class PendingLease {
        final String alias;
        final boolean createdNow;

        PendingLease(String alias, boolean createdNow) {
            this.alias = alias;
            this.createdNow = createdNow;
        }
    }

    /**
     * Decoded envelope fields; destroy zeroes both arrays and callers call it in a finally block.
     */
    private static final class EncryptedEnvelope {
        final long credentialEpoch;
        final byte[] iv;
        final byte[] ciphertext;

        EncryptedEnvelope(long credentialEpoch, byte[] iv, byte[] ciphertext) {
            this.credentialEpoch = credentialEpoch;
            this.iv = iv;
            this.ciphertext = ciphertext;
        }

        void destroy() {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Which journal entry and marker finishReconciliation must clear; stalePendingFirst selects
     * the order used for an entry older than the committed record.
     */
    private static final class CleanupPlan {
        final PendingOperation operation;
        final long credentialEpoch;
        final String canonicalJson;
        final boolean stalePendingFirst;

        private CleanupPlan(PendingOperation operation, long credentialEpoch,
                            String canonicalJson, boolean stalePendingFirst) {
            // Operation and JSON are needed to recompute the marker alias and to clear the exact
            // journal entry.
            if (operation == null || canonicalJson == null) {
                throw new IllegalArgumentException("cleanup");
            }
            this.operation = operation;
            this.credentialEpoch = credentialEpoch;
            this.canonicalJson = canonicalJson;
            this.stalePendingFirst = stalePendingFirst;
        }

        static CleanupPlan current(PendingOperation operation, long credentialEpoch,
                                   String canonicalJson) {
            return new CleanupPlan(operation, credentialEpoch, canonicalJson, false);
        }

        static CleanupPlan stale(PendingOperation operation, long credentialEpoch,
                                 String canonicalJson) {
            return new CleanupPlan(operation, credentialEpoch, canonicalJson, true);
        }
    }
}
