/*
 * Stores one throttle record per credential profile and proof domain as an AES-GCM envelope in
 * private preferences. Android Keystore aliases serve as durable progress markers: a data key, a
 * journal key, one high-water alias per throttle epoch, and pending aliases. Ordinary calls take a
 * transaction lease, check for a credential tombstone and unfinished transactions, then reconcile
 * any staged journal entry under a process-wide lock before they read or commit. Coordinated
 * methods use a lease and keystore from the caller to move one component from a bundle's source
 * state to its target state. A failure after any mutation has started marks durability fences
 * uncertain, and requireFences then rejects later calls.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.obvilio.muslim.profileaccess.ProfileAccessTransactionPolicy.Bundle;
import com.obvilio.muslim.profileaccess.ProfileAccessTransactionPolicy.ComponentState;
import com.obvilio.muslim.profileaccess.ProfileAccessTransactionPolicy.Operation;
import com.obvilio.muslim.profileaccess.ProfileThrottleRecordPolicy.ProofDomain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileThrottleRepository {
    /**
     * Failure categories carried by RepositoryException. Journal, transaction, tombstone and
     * keystore exceptions are mapped onto these values, so callers only ever see this enum.
     */
    enum Error {
        INVALID_ARGUMENT, NOT_INITIALIZED, ALREADY_EXISTS, EPOCH_MISMATCH, CONFLICT,
        REPLAY_DETECTED, STORAGE_CORRUPT, STORAGE_FAILURE, KEY_UNAVAILABLE,
        CRYPTO_FAILURE, CREDENTIAL_DELETED, CLOCK_UNAVAILABLE, EPOCH_EXHAUSTED
    }

    /**
     * Named points reached after a durable step has taken effect. At each point the hook sees
     * storage and keystore in the partial state that would remain if execution stopped there. The
     * THROTTLE points belong to ordinary commits and purges, and the COORDINATED points belong to
     * applyCoordinatedTargetExact and terminal cleanup.
     */
    enum Checkpoint {
        AFTER_THROTTLE_JOURNAL_COMMIT,
        AFTER_THROTTLE_PENDING_CONFIRM,
        AFTER_THROTTLE_HIGH_WATER_CONFIRM,
        AFTER_THROTTLE_MAIN_COMMIT,
        AFTER_THROTTLE_MAIN_READBACK,
        AFTER_THROTTLE_JOURNAL_CLEAR,
        AFTER_THROTTLE_STALE_PENDING_CLEAR,
        AFTER_THROTTLE_PENDING_CLEAR,
        AFTER_THROTTLE_OLD_HIGH_WATER_CLEAR,
        AFTER_THROTTLE_TOMBSTONE_AUTHORITY,
        AFTER_THROTTLE_RECORD_REMOVE,
        AFTER_COORDINATED_DATA_KEY_CONFIRM,
        AFTER_COORDINATED_JOURNAL_KEY_CONFIRM,
        AFTER_COORDINATED_TARGET_HIGH_WATER_CONFIRM,
        AFTER_COORDINATED_MAIN_COMMIT,
        AFTER_COORDINATED_MAIN_READBACK,
        AFTER_COORDINATED_OLD_HIGH_WATER_CLEAR,
        AFTER_COORDINATED_TERMINAL_OLD_HIGH_WATER_CLEAR
    }

    /**
     * Key-value view of the main record store. putString and remove report success through their
     * boolean result, and the callers treat false as a storage failure. all() is used only by the
     * audit check.
     */
    interface Storage {
        String getString(String key);
        boolean contains(String key);
        boolean putString(String key, String value);
        boolean remove(String key);
        Map<String, ?> all();
    }

    interface ClockSource { ClockSnapshot snapshot(); }

    /**
     * Boot count, wall-clock milliseconds and elapsed milliseconds taken in one reading, so a
     * throttle evaluation and the commit that follows it use the same instant.
     */
    static final class ClockSnapshot {
        final long bootCount, wallNowMs, elapsedNowMs;
        ClockSnapshot(long bootCount, long wallNowMs, long elapsedNowMs) {
            this.bootCount = bootCount;
            this.wallNowMs = wallNowMs;
            this.elapsedNowMs = elapsedNowMs;
        }
        /**
         * Rejects negative components and values above fixed ceilings; the ceiling for wall and
         * elapsed time is lower than the one for boot count. snapshotClock turns the
         * IllegalArgumentException into CLOCK_UNAVAILABLE.
         */
        private void validate() {
            if (bootCount < 0L || bootCount > 9007199254740991L
                    || wallNowMs < 0L
                    || wallNowMs > 9007199252940991L
                    || elapsedNowMs < 0L
                    || elapsedNowMs > 9007199252940991L) {
                throw new IllegalArgumentException("clock");
            }
        }
    }

    /**
     * Called synchronously at every Checkpoint. An exception thrown by the hook propagates out of
     * the repository method at that point.
     */
    interface CheckpointHook { void hit(Checkpoint checkpoint); }

    /**
     * Every instance carries the same generic message, so the Error field and the optional cause
     * are the only details that tell failures apart.
     */
    static final class RepositoryException extends Exception {
        private static final long serialVersionUID = 1L;
        final Error error;
        RepositoryException(Error error, Throwable cause) {
            super("profile throttle unavailable", cause);
            // A null category is refused, so callers can always branch on error.
            if (error == null) throw new IllegalArgumentException("error");
            this.error = error;
        }
    }

    /**
     * Immutable result handed to callers, built from a decoded record by toEntry. throttleEpoch is
     * the value a caller must pass back as expectedThrottleEpoch on its next evaluate or
     * recordFailure call.
     */
    static final class ThrottleEntry {
        final String profileId;
        final ProofDomain proofDomain;
        final long credentialEpoch;
        final long throttleEpoch;
        final ProfileThrottlePolicy.State state;

        private ThrottleEntry(String profileId, ProofDomain proofDomain, long credentialEpoch, long throttleEpoch,
                              ProfileThrottlePolicy.State state) {
            this.profileId = profileId;
            this.proofDomain = proofDomain;
            this.credentialEpoch = credentialEpoch;
            this.throttleEpoch = throttleEpoch;
            this.state = state;
        }
    }

    /**
     * Outcome of one throttle evaluation. rearmed is true when the policy asked for a rearm and a
     * REARM record was committed before the decision was built. entry then reflects the new,
     * incremented throttle epoch.
     */
    static final class ThrottleDecision {
        final boolean allowed;
        final boolean rearmed;
        final long remainingMs;
        final ThrottleEntry entry;

        private ThrottleDecision(boolean allowed, boolean rearmed, long remainingMs, ThrottleEntry entry) {
            this.allowed = allowed;
            this.rearmed = rearmed;
            this.remainingMs = remainingMs;
            this.entry = entry;
        }
    }

    /**
     * Wraps a decision with whether a failed attempt was written. failurePersisted is false when
     * the attempt was already throttled; in that case only a due rearm may have been committed.
     */
    static final class FailureResult {
        final boolean failurePersisted;
        final ThrottleDecision decision;

        private FailureResult(boolean failurePersisted, ThrottleDecision decision) {
            this.failurePersisted = failurePersisted;
            this.decision = decision;
        }

        private static FailureResult persisted(ThrottleDecision decision) {
            return new FailureResult(true, decision);
        }

        private static FailureResult throttled(ThrottleDecision decision) {
            return new FailureResult(false, decision);
        }
    }


    /**
     * Static, so every repository instance in the process serializes its reconcile-and-commit
     * sequences on the same monitor. Lease acquisition and keystore loading happen before it is
     * taken.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    /**
     * Holds the encrypted main envelope for each profile and proof-domain pair, keyed by
     * ProfileThrottleStoragePolicy.mainStorageKey.
     */
    private final Storage storage;
    /**
     * Staged intent for the commit in progress. It is written before the main record and cleared
     * after readback; reconcileLocked replays or discards it.
     */
    private final ProfileThrottleJournalRepository journal;
    /**
     * Used only by beginOrdinaryAccess, which requires no unfinished transaction and checks the
     * credential high-water epochs recorded there.
     */
    private final ProfileAccessTransactionJournalRepository transactions;
    /**
     * Checked at the start of every ordinary and coordinated entry point; a gate refusal becomes
     * KEY_UNAVAILABLE.
     */
    private final ProfileDeletionMutationGate deletionMutationGate;
    private final ClockSource clockSource;
    private final CheckpointHook checkpointHook;

    /**
     * Production wiring: the Android clock and a hook that does nothing.
     */
    ProfileThrottleRepository(Context context) {
        this(context, new AndroidClockSource(context), ignored -> {});
    }

    ProfileThrottleRepository(Context context, ClockSource clockSource, CheckpointHook checkpointHook) {
        if (context == null) throw new IllegalArgumentException("context");
        if (clockSource == null) throw new IllegalArgumentException("clockSource");
        if (checkpointHook == null) throw new IllegalArgumentException("checkpointHook");
        // Only the application context is kept, so the repository and its collaborators do not
        // retain the caller's context.
        Context app = context.getApplicationContext();
        this.context = app;
        this.storage = new SharedPreferencesStorage(app.getSharedPreferences(
                "waqtuna_profile_throttle_main_v1", Context.MODE_PRIVATE));
        this.journal = new ProfileThrottleJournalRepository(app);
        this.transactions = new ProfileAccessTransactionJournalRepository(app);
        this.deletionMutationGate = new ProfileDeletionMutationGate(app);
        this.clockSource = clockSource;
        this.checkpointHook = checkpointHook;
    }

    /**
     * Accepts injected storage and journal, and builds the transaction journal repository from the
     * given context.
     */
    ProfileThrottleRepository(Context context, Storage storage, ProfileThrottleJournalRepository journal,
                              ClockSource clockSource, CheckpointHook checkpointHook) {
        this(context, storage, journal, new ProfileAccessTransactionJournalRepository(context),
                clockSource, checkpointHook);
    }

    /**
     * Full injection constructor. The deletion gate is still always built from the application
     * context.
     */
    ProfileThrottleRepository(Context context, Storage storage, ProfileThrottleJournalRepository journal,
                              ProfileAccessTransactionJournalRepository transactions,
                              ClockSource clockSource, CheckpointHook checkpointHook) {
        if (context == null) throw new IllegalArgumentException("context");
        if (storage == null) throw new IllegalArgumentException("storage");
        if (journal == null) throw new IllegalArgumentException("journal");
        if (transactions == null) throw new IllegalArgumentException("transactions");
        if (clockSource == null) throw new IllegalArgumentException("clockSource");
        if (checkpointHook == null) throw new IllegalArgumentException("checkpointHook");
        this.context = context.getApplicationContext();
        this.storage = storage;
        this.journal = journal;
        this.transactions = transactions;
        this.deletionMutationGate = new ProfileDeletionMutationGate(this.context);
        this.clockSource = clockSource;
        this.checkpointHook = checkpointHook;
    }

    /**
     * Creates the first record for a credential epoch: throttle epoch 1 with a reset state.
     * Passing initialize=true makes beginOrdinaryAccess require that the transaction journal holds
     * no credential high-water epochs. Reconciliation may first finish an interrupted INITIALIZE
     * left in the journal; if that produces a record, creation fails with ALREADY_EXISTS and
     * nothing is overwritten.
     */
    ThrottleEntry initializeForCredentialCreation(String profileId, ProofDomain proofDomain, long credentialEpoch)
            throws RepositoryException {
        requireBindings(profileId, proofDomain, credentialEpoch);
        OrdinaryAccess access = beginOrdinaryAccess(profileId, credentialEpoch, true);
        try {
            // The clock is read outside the lock and only when there is no tombstone receipt. With
            // a receipt, rejectOrPurgeCredentialTombstoneLocked always throws, so a reading would
            // never be used.
            ClockSnapshot staleSnapshot = access.tombstoneReceipt == null
                    ? snapshotClock() : null;
            synchronized (LOCK) {
                // Fences are checked again after entering the lock, because another thread may
                // have marked them uncertain while this thread waited.
                requireFences(access.lease, profileId, proofDomain);
                rejectOrPurgeCredentialTombstoneLocked(access.lease, access.store,
                        access.tombstoneReceipt, profileId, proofDomain);
                ClockSnapshot clock = requireClockSnapshot(staleSnapshot);
                Reconciliation current = reconcileLocked(
                        access.lease, access.store, profileId, proofDomain, credentialEpoch);
                // hasArtifacts is true only for committed reconciliations, so any existing record,
                // including one just replayed from the journal, blocks creation.
                if (current.record != null || current.hasArtifacts) {
                    throw failure(Error.ALREADY_EXISTS);
                }
                ProfileThrottleRecordPolicy.Record record = ProfileThrottleRecordPolicy.create(profileId,
                        proofDomain, credentialEpoch, 1L, ProfileThrottlePolicy.reset(
                                clock.bootCount, clock.wallNowMs, clock.elapsedNowMs));
                // Null as the current record means an INITIALIZE transition from nothing. The
                // returned entry comes from the record read back after the write.
                return toEntry(commitTargetLocked(access.lease, access.store,
                        ProfileThrottleStoragePolicy.Operation.INITIALIZE, null, record));
            }
        } finally {
            // The lease is released whether the call returns or throws.
            access.close();
        }
    }

    /**
     * Returns the current record without consulting the clock. Reconciliation can still write as a
     * side effect: it may replay a staged journal entry, delete a leftover pending alias, or
     * delete older high-water aliases.
     */
    ThrottleEntry loadRequired(String profileId, ProofDomain proofDomain, long credentialEpoch)
            throws RepositoryException {
        requireBindings(profileId, proofDomain, credentialEpoch);
        OrdinaryAccess access = beginOrdinaryAccess(profileId, credentialEpoch, false);
        try {
            synchronized (LOCK) {
                requireFences(access.lease, profileId, proofDomain);
                rejectOrPurgeCredentialTombstoneLocked(access.lease, access.store,
                        access.tombstoneReceipt, profileId, proofDomain);
                Reconciliation current = reconcileLocked(
                        access.lease, access.store, profileId, proofDomain, credentialEpoch);
                // An empty reconciliation means no record exists for this pair.
                if (current.record == null) throw failure(Error.NOT_INITIALIZED);
                return toEntry(current.record);
            }
        } finally {
            access.close();
        }
    }

    /**
     * Compare-and-evaluate: the stored throttle epoch must equal expectedThrottleEpoch, otherwise
     * EPOCH_MISMATCH. Example: the stored record is at epoch 4, the caller passes 4, and the
     * policy reports a rearm. A REARM record at epoch 5 is committed, and the returned entry
     * carries 5, so the caller's next call must pass 5.
     */
    ThrottleDecision evaluate(String profileId, ProofDomain proofDomain, long credentialEpoch,
                              long expectedThrottleEpoch) throws RepositoryException {
        requireBindings(profileId, proofDomain, credentialEpoch);
        requireEpoch("expectedThrottleEpoch", expectedThrottleEpoch);
        OrdinaryAccess access = beginOrdinaryAccess(profileId, credentialEpoch, false);
        try {
            ClockSnapshot staleSnapshot = access.tombstoneReceipt == null
                    ? snapshotClock() : null;
            synchronized (LOCK) {
                requireFences(access.lease, profileId, proofDomain);
                rejectOrPurgeCredentialTombstoneLocked(access.lease, access.store,
                        access.tombstoneReceipt, profileId, proofDomain);
                ClockSnapshot clock = requireClockSnapshot(staleSnapshot);
                ProfileThrottleRecordPolicy.Record record = requireRecord(reconcileLocked(
                        access.lease, access.store, profileId, proofDomain, credentialEpoch));
                requireExpectedThrottleEpoch(record, expectedThrottleEpoch);
                ProfileThrottlePolicy.Evaluation evaluation = ProfileThrottlePolicy.evaluate(
                        record.getState(), clock.bootCount, clock.wallNowMs, clock.elapsedNowMs);
                // Without a rearm nothing is written and the decision reflects the stored record.
                if (!evaluation.isRearmed()) return decision(evaluation, record);
                ProfileThrottleRecordPolicy.Record next = nextRecord(record, evaluation.getState());
                ProfileThrottleRecordPolicy.Record committed = commitTargetLocked(access.lease, access.store,
                        ProfileThrottleStoragePolicy.Operation.REARM, record, next);
                // The committed state is evaluated again with the same snapshot, so allowed and
                // remainingMs describe the record that is now stored.
                ProfileThrottlePolicy.Evaluation updated = ProfileThrottlePolicy.evaluate(
                        committed.getState(), clock.bootCount, clock.wallNowMs, clock.elapsedNowMs);
                return new ThrottleDecision(updated.isAllowed(), true, updated.getRemainingMs(),
                        toEntry(committed));
            }
        } finally {
            access.close();
        }
    }

    /**
     * Records a failed attempt only when the current state allows an attempt. A throttled attempt
     * returns throttled() without adding a failure, though a due rearm is still committed first.
     * An allowed attempt commits a RECORD_FAILURE record at throttle epoch + 1 and reports the
     * evaluation of the new state.
     */
    FailureResult recordFailure(String profileId, ProofDomain proofDomain, long credentialEpoch,
                                long expectedThrottleEpoch) throws RepositoryException {
        requireBindings(profileId, proofDomain, credentialEpoch);
        requireEpoch("expectedThrottleEpoch", expectedThrottleEpoch);
        OrdinaryAccess access = beginOrdinaryAccess(profileId, credentialEpoch, false);
        try {
            ClockSnapshot staleSnapshot = access.tombstoneReceipt == null
                    ? snapshotClock() : null;
            synchronized (LOCK) {
                requireFences(access.lease, profileId, proofDomain);
                rejectOrPurgeCredentialTombstoneLocked(access.lease, access.store,
                        access.tombstoneReceipt, profileId, proofDomain);
                ClockSnapshot clock = requireClockSnapshot(staleSnapshot);
                ProfileThrottleRecordPolicy.Record record = requireRecord(reconcileLocked(
                        access.lease, access.store, profileId, proofDomain, credentialEpoch));
                requireExpectedThrottleEpoch(record, expectedThrottleEpoch);
                ProfileThrottlePolicy.Evaluation before = ProfileThrottlePolicy.evaluate(
                        record.getState(), clock.bootCount, clock.wallNowMs, clock.elapsedNowMs);
                if (!before.isAllowed()) {
                    if (before.isRearmed()) {
                        ProfileThrottleRecordPolicy.Record next = nextRecord(record, before.getState());
                        ProfileThrottleRecordPolicy.Record committed = commitTargetLocked(
                                access.lease, access.store,
                                ProfileThrottleStoragePolicy.Operation.REARM, record, next);
                        ProfileThrottlePolicy.Evaluation updated = ProfileThrottlePolicy.evaluate(
                                committed.getState(), clock.bootCount, clock.wallNowMs, clock.elapsedNowMs);
                        return FailureResult.throttled(new ThrottleDecision(updated.isAllowed(), true,
                                updated.getRemainingMs(), toEntry(committed)));
                    }
                    return FailureResult.throttled(decision(before, record));
                }
                ProfileThrottlePolicy.State failureState;
                try {
                    failureState = ProfileThrottlePolicy.recordFailure(record.getState(),
                            clock.bootCount, clock.wallNowMs, clock.elapsedNowMs);
                } catch (IllegalArgumentException | IllegalStateException error) {
                    throw failure(Error.CLOCK_UNAVAILABLE, error);
                }
                ProfileThrottleRecordPolicy.Record next = nextRecord(record, failureState);
                ProfileThrottleRecordPolicy.Record committed = commitTargetLocked(access.lease, access.store,
                        ProfileThrottleStoragePolicy.Operation.RECORD_FAILURE, record, next);
                ProfileThrottlePolicy.Evaluation updated = ProfileThrottlePolicy.evaluate(
                        committed.getState(), clock.bootCount, clock.wallNowMs, clock.elapsedNowMs);
                return FailureResult.persisted(decision(updated, committed));
            }
        } finally {
            access.close();
        }
    }

    /**
     * Runs the same fence, tombstone and reconciliation steps as loadRequired, so any interrupted
     * commit is replayed or cleaned up, and then returns the resulting record.
     */
    ThrottleEntry resumePending(String profileId, ProofDomain proofDomain, long credentialEpoch)
            throws RepositoryException {
        requireBindings(profileId, proofDomain, credentialEpoch);
        OrdinaryAccess access = beginOrdinaryAccess(profileId, credentialEpoch, false);
        try {
            synchronized (LOCK) {
                requireFences(access.lease, profileId, proofDomain);
                rejectOrPurgeCredentialTombstoneLocked(access.lease, access.store,
                        access.tombstoneReceipt, profileId, proofDomain);
                Reconciliation current = reconcileLocked(
                        access.lease, access.store, profileId, proofDomain, credentialEpoch);
                if (current.record == null) throw failure(Error.NOT_INITIALIZED);
                return toEntry(current.record);
            }
        } finally {
            access.close();
        }
    }

    /**
     * Read-only classification of this domain's component for a bundle. DELETE requires an exact
     * stable SOURCE. Other operations accept any state that applyCoordinatedTargetExact could
     * leave on its way to the target. A staged journal entry or pending alias always fails with
     * CONFLICT, because coordinated paths never resolve ordinary in-flight commits.
     */
    ComponentState inspectCoordinatedStateExact(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            Bundle bundle, ProofDomain proofDomain) throws RepositoryException {
        requireCoordinatedArguments(lease, store, bundle, proofDomain);
        String profileId = bundle.getProfileId();
        synchronized (LOCK) {
            requireFences(lease, profileId, proofDomain);
            // A tombstone alias for the profile makes every coordinated path fail with
            // CREDENTIAL_DELETED.
            requireCredentialNotDeletedLocked(store, profileId);
            CoordinatedComponent component = inspectCoordinatedComponentLocked(
                    lease, store, bundle, proofDomain);
            requireNoHistoricalIntent(component);
            if (bundle.getOperation() == Operation.DELETE) {
                if (component.state != ComponentState.SOURCE) {
                    throw failure(Error.CONFLICT);
                }
                requireExactStableComponent(component);
                return component.state;
            }
            requireReachableCoordinatedPrefix(bundle, component,
                    coordinatedTarget(bundle, proofDomain));
            return component.state;
        }
    }

    /**
     * Requires the untouched source state. For CREATE that means no record and no throttle aliases
     * at all. For ROTATE and DELETE it means a record with both keys and exactly one high-water
     * alias at the record's throttle epoch.
     */
    void inspectCoordinatedSourceExact(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            Bundle bundle, ProofDomain proofDomain) throws RepositoryException {
        requireCoordinatedArguments(lease, store, bundle, proofDomain);
        String profileId = bundle.getProfileId();
        synchronized (LOCK) {
            requireFences(lease, profileId, proofDomain);
            requireCredentialNotDeletedLocked(store, profileId);
            CoordinatedComponent component = inspectCoordinatedComponentLocked(
                    lease, store, bundle, proofDomain);
            requireNoHistoricalIntent(component);
            if (component.state != ComponentState.SOURCE) {
                throw failure(Error.CONFLICT);
            }
            if (bundle.getOperation() == Operation.CREATE) {
                if (component.record != null || component.aliases.hasAny()) {
                    throw failure(Error.CONFLICT);
                }
                return;
            }
            requireExactStableComponent(component);
        }
    }

    /**
     * Idempotent forward step toward the bundle's target. Missing aliases are created in a fixed
     * order: data key, journal key, then the target high-water alias. The main record is written
     * and read back while the component is still SOURCE; ROTATE then removes the source high-water
     * alias, and the result is verified. Each step is skipped if it is already done, so calling
     * again after a partial failure resumes once the fences are clear. The canonical target JSON
     * is returned.
     */
    String applyCoordinatedTargetExact(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            Bundle bundle, ProofDomain proofDomain) throws RepositoryException {
        requireCoordinatedArguments(lease, store, bundle, proofDomain);
        // DELETE has no throttle target to apply.
        if (bundle.getOperation() == Operation.DELETE) throw failure(Error.INVALID_ARGUMENT);
        String profileId = bundle.getProfileId();
        ProfileThrottleRecordPolicy.Record record = coordinatedTarget(bundle, proofDomain);
        String desired = record.toJson();
        // The digest of the canonical JSON is bound into the envelope AAD by encryptMain.
        String desiredDigest = ProfileThrottleStoragePolicy.canonicalDigest(desired);
        synchronized (LOCK) {
            requireFences(lease, profileId, proofDomain);
            requireCredentialNotDeletedLocked(store, profileId);
            CoordinatedComponent component = inspectCoordinatedComponentLocked(
                    lease, store, bundle, proofDomain);
            requireNoHistoricalIntent(component);
            requireReachableCoordinatedPrefix(bundle, component, record);
            // Already at the exact target, so the call returns without touching storage or the
            // keystore.
            if (component.state == ComponentState.TARGET
                    && isExactStableTarget(component, record)) {
                return desired;
            }
            // Once any keystore or storage mutation has been attempted, a failure leaves the fences uncertain.
            boolean mutationStarted = false;
            try {
                String dataAlias = ProfileThrottleStoragePolicy.dataKeyAlias(profileId, proofDomain);
                // The data key is created first, which is why requireReachableCoordinatedPrefix
                // treats a journal key without a data key as unreachable.
                if (!component.aliases.dataKey) {
                    mutationStarted = true;
                    createSecretKey(lease, store, dataAlias, profileId, proofDomain);
                    checkpoint(Checkpoint.AFTER_COORDINATED_DATA_KEY_CONFIRM);
                }
                String journalAlias = ProfileThrottleStoragePolicy.journalKeyAlias(
                        profileId, proofDomain);
                if (!component.aliases.journalKey) {
                    mutationStarted = true;
                    createSecretKey(lease, store, journalAlias, profileId, proofDomain);
                    checkpoint(Checkpoint.AFTER_COORDINATED_JOURNAL_KEY_CONFIRM);
                }
                String targetHighWaterAlias = ProfileThrottleStoragePolicy.highWaterAlias(
                        profileId, proofDomain, record.getThrottleEpoch());
                // The target high-water alias exists before the main record is written, so stored
                // main at epoch N always has alias N beside it.
                if (!component.aliases.highWaterEpochs
                        .contains(record.getThrottleEpoch())) {
                    mutationStarted = true;
                    createSecretKey(lease, store, targetHighWaterAlias, profileId, proofDomain);
                    checkpoint(Checkpoint.AFTER_COORDINATED_TARGET_HIGH_WATER_CONFIRM);
                }
                // SOURCE means main still holds the source record or nothing. TARGET means main
                // already holds the target and only aliases were missing.
                if (component.state == ComponentState.SOURCE) {
                    SecretKey dataKey = requireSecretKey(store, dataAlias);
                    String encrypted = encryptMain(dataKey, record, desiredDigest);
                    mutationStarted = true;
                    commitMain(lease, profileId, proofDomain, encrypted);
                    checkpoint(Checkpoint.AFTER_COORDINATED_MAIN_COMMIT);
                    // Reading back and decrypting confirms that the stored text decodes to exactly
                    // the target record.
                    requireExactCoordinatedMainLocked(store, profileId, proofDomain, record);
                    checkpoint(Checkpoint.AFTER_COORDINATED_MAIN_READBACK);
                } else if (component.state != ComponentState.TARGET) {
                    throw failure(Error.CONFLICT);
                }
                if (bundle.getOperation() == Operation.ROTATE) {
                    ProfileThrottleRecordPolicy.Record source =
                            coordinatedSource(component, bundle, proofDomain);
                    // Example: target throttle epoch 3. In SOURCE with a source record at 2, the
                    // alias for 2 is removed. When the component is already TARGET there is no
                    // source record, so 3 - 1 = 2 is used.
                    long sourceEpoch = source == null
                            ? record.getThrottleEpoch() - 1L : source.getThrottleEpoch();
                    // Keeps the alias being removed strictly below the target and at least 1, so
                    // the target's own alias can never be deleted here.
                    if (sourceEpoch < 1L || sourceEpoch >= record.getThrottleEpoch()) {
                        throw failure(Error.CONFLICT);
                    }
                    String oldHighWaterAlias = ProfileThrottleStoragePolicy.highWaterAlias(
                            profileId, proofDomain, sourceEpoch);
                    if (storeContainsAlias(store, oldHighWaterAlias)) {
                        mutationStarted = true;
                        deleteAliasConfirmed(lease, store, oldHighWaterAlias, profileId, proofDomain);
                        checkpoint(Checkpoint.AFTER_COORDINATED_OLD_HIGH_WATER_CLEAR);
                    }
                }
                // Re-inspects from scratch: the component must now be an exact stable target with
                // no journal entry or pending alias.
                requireCoordinatedTargetLocked(lease, store, bundle, proofDomain, record);
                return desired;
            } catch (RepositoryException | RuntimeException error) {
                if (mutationStarted) markCoordinatedUncertain(lease, profileId, proofDomain);
                // Runtime errors surface as STORAGE_FAILURE, so callers only handle
                // RepositoryException.
                throw error instanceof RepositoryException
                        ? (RepositoryException) error
                        : failure(Error.STORAGE_FAILURE, error);
            }
        }
    }

    /**
     * Verifies without mutation that the component is the exact stable target for a non-DELETE
     * bundle.
     */
    void requireCoordinatedTargetExact(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            Bundle bundle, ProofDomain proofDomain) throws RepositoryException {
        requireCoordinatedArguments(lease, store, bundle, proofDomain);
        if (bundle.getOperation() == Operation.DELETE) throw failure(Error.INVALID_ARGUMENT);
        synchronized (LOCK) {
            requireFences(lease, bundle.getProfileId(), proofDomain);
            requireCredentialNotDeletedLocked(store, bundle.getProfileId());
            requireCoordinatedTargetLocked(lease, store, bundle, proofDomain,
                    coordinatedTarget(bundle, proofDomain));
        }
    }

    /**
     * Verifies the finished result of a CREATE or ROTATE. A ROTATE may still hold both the
     * previous and the target high-water alias. Returns a snapshot that binds the lease, the
     * keystore, the epochs and both digests for cleanupCoordinatedTerminalHighWaterExact.
     */
    StableTargetSnapshot inspectCoordinatedTerminalTargetExact(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            String profileId, ProofDomain proofDomain, Operation operation,
            long sourceCredentialEpoch, long targetCredentialEpoch,
            String targetTripletDigest, String targetJson)
            throws RepositoryException {
        ProfileThrottleRecordPolicy.Record target = requireTerminalTargetArguments(
                lease, store, profileId, proofDomain, operation,
                sourceCredentialEpoch, targetCredentialEpoch, targetTripletDigest,
                targetJson);
        synchronized (LOCK) {
            requireFences(lease, profileId, proofDomain);
            requireCredentialNotDeletedLocked(store, profileId);
            requireExactTerminalTargetLocked(
                    lease, store, profileId, proofDomain, operation,
                    sourceCredentialEpoch, targetCredentialEpoch, targetJson,
                    target, true);
            return new StableTargetSnapshot(lease, store, profileId, proofDomain,
                    operation, sourceCredentialEpoch, targetCredentialEpoch,
                    target.getThrottleEpoch(), targetTripletDigest,
                    ProfileThrottleStoragePolicy.canonicalDigest(targetJson));
        }
    }

    /**
     * Removes the leftover previous high-water alias after a ROTATE and then requires the strict
     * single-alias shape. The snapshot must come from inspectCoordinatedTerminalTargetExact with
     * the same lease, keystore and target JSON.
     */
    void cleanupCoordinatedTerminalHighWaterExact(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            StableTargetSnapshot snapshot, String targetJson)
            throws RepositoryException {
        ProfileThrottleRecordPolicy.Record target = requireStableTargetSnapshotIdentity(
                lease, store, snapshot, targetJson);
        String profileId = snapshot.profileId;
        ProofDomain proofDomain = snapshot.domain;
        synchronized (LOCK) {
            requireFences(lease, profileId, proofDomain);
            requireCredentialNotDeletedLocked(store, profileId);
            AliasState aliases = requireExactTerminalTargetLocked(
                    lease, store, profileId, proofDomain, snapshot.operation,
                    snapshot.sourceCredentialEpoch, snapshot.targetCredentialEpoch,
                    targetJson, target, true);
            boolean mutationStarted = false;
            try {
                // The first terminal check already proved that two aliases means exactly {target -
                // 1, target}. Deleting target - 1 therefore leaves only the target alias. Example:
                // target 6, aliases [5, 6], alias 5 is removed.
                if (snapshot.operation == Operation.ROTATE
                        && aliases.highWaterEpochs.size() == 2) {
                    String oldHighWaterAlias = ProfileThrottleStoragePolicy.highWaterAlias(
                            profileId, proofDomain, snapshot.targetThrottleEpoch - 1L);
                    mutationStarted = true;
                    deleteAliasConfirmed(lease, store, oldHighWaterAlias, profileId, proofDomain);
                    checkpoint(Checkpoint.AFTER_COORDINATED_TERMINAL_OLD_HIGH_WATER_CLEAR);
                }
                // allowTransactionalPair is false here, so any second alias left behind fails with
                // CONFLICT.
                requireExactTerminalTargetLocked(
                        lease, store, profileId, proofDomain, snapshot.operation,
                        snapshot.sourceCredentialEpoch, snapshot.targetCredentialEpoch,
                        targetJson, target, false);
            } catch (RepositoryException | RuntimeException error) {
                if (mutationStarted) markCoordinatedUncertain(lease, profileId, proofDomain);
                throw error instanceof RepositoryException
                        ? (RepositoryException) error
                        : failure(Error.STORAGE_FAILURE, error);
            }
        }
    }

    /**
     * Validates terminal arguments before any lock is taken. CREATE must go from credential epoch
     * 0 to 1 with throttle epoch 1. ROTATE must go from a positive source below the ceiling to
     * source + 1, with throttle epoch at least 2. Example: ROTATE 7 -> 8 passes, and 7 -> 9 fails.
     * The lease, deletion gate, keystore type and fences are checked next, then the JSON is
     * parsed.
     */
    private ProfileThrottleRecordPolicy.Record requireTerminalTargetArguments(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store, String profileId,
            ProofDomain proofDomain, Operation operation, long sourceCredentialEpoch,
            long targetCredentialEpoch, String targetTripletDigest, String targetJson)
            throws RepositoryException {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)
                || proofDomain == null || operation == null
                || (operation != Operation.CREATE && operation != Operation.ROTATE)
                || !ProfileThrottleStoragePolicy.isDigest(targetTripletDigest)
                || targetJson == null) {
            throw failure(Error.INVALID_ARGUMENT);
        }
        if (operation == Operation.CREATE) {
            if (sourceCredentialEpoch != 0L || targetCredentialEpoch != 1L) {
                throw failure(Error.INVALID_ARGUMENT);
            }
        } else if (!ProfileCredentialPolicy.isSafePositiveEpoch(sourceCredentialEpoch)
                || sourceCredentialEpoch == 9007199254740991L
                || targetCredentialEpoch != sourceCredentialEpoch + 1L) {
            throw failure(Error.INVALID_ARGUMENT);
        }
        try {
            ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        } catch (IllegalArgumentException | IllegalStateException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
        requireDeletionMutationGate(lease, profileId);
        requireAndroidKeyStore(store);
        requireFences(lease, profileId, proofDomain);
        try {
            ProfileThrottleRecordPolicy.Record target =
                    ProfileThrottleRecordPolicy.canonicalRecord(
                            targetJson, profileId, proofDomain, targetCredentialEpoch);
            // Re-serializing must reproduce targetJson byte for byte, so an equivalent but
            // differently encoded record is rejected.
            if (!targetJson.equals(target.toJson())
                    || (operation == Operation.CREATE
                    && target.getThrottleEpoch() != 1L)
                    || (operation == Operation.ROTATE
                    && target.getThrottleEpoch() < 2L)) {
                throw failure(Error.INVALID_ARGUMENT);
            }
            return target;
        } catch (JSONException | IllegalArgumentException error) {
            throw failure(Error.INVALID_ARGUMENT, error);
        }
    }

    /**
     * Terminal state check shared by inspection and cleanup. It requires the data and journal
     * keys, no pending alias, no journal entry for the target credential epoch, and a stored main
     * record that decrypts at that epoch to exactly targetJson. It also requires the permitted
     * high-water shape. The alias state is returned so cleanup can see how many high-water aliases
     * remain.
     */
    private AliasState requireExactTerminalTargetLocked(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            String profileId, ProofDomain proofDomain, Operation operation,
            long sourceCredentialEpoch, long targetCredentialEpoch,
            String targetJson, ProfileThrottleRecordPolicy.Record target,
            boolean allowTransactionalPair)
            throws RepositoryException {
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        requireFences(lease, profileId, proofDomain);
        requireCredentialNotDeletedLocked(store, profileId);
        AliasState aliases = inspectAliases(store, profileId, proofDomain);
        if (!aliases.dataKey || !aliases.journalKey || !aliases.pending.isEmpty()) {
            throw failure(Error.CONFLICT);
        }
        // A staged journal entry means an ordinary commit is still in flight, which is not a
        // terminal state.
        if (loadJournal(lease, store, profileId, proofDomain, targetCredentialEpoch).found) {
            throw failure(Error.CONFLICT);
        }
        String storedJson = readExactStorageString(storage, profileId, proofDomain);
        if (storedJson == null) throw failure(Error.CONFLICT);
        ProfileThrottleRecordPolicy.Record stored = decryptMain(
                store, storedJson, profileId, proofDomain, targetCredentialEpoch);
        if (!targetJson.equals(stored.toJson())
                || stored.getThrottleEpoch() != target.getThrottleEpoch()) {
            throw failure(Error.CONFLICT);
        }
        if (!isExactTerminalThrottleHighWaterShape(operation,
                target.getThrottleEpoch(), allowTransactionalPair, aliases.highWaterEpochs)) {
            throw failure(Error.CONFLICT);
        }
        return aliases;
    }

    /**
     * Expects aliasEpochs sorted ascending, as inspectAliases produces them. Example with target
     * 5: [5] passes for CREATE or ROTATE, [4, 5] passes only for ROTATE with the pair allowed, and
     * [5, 6], [3, 5] and an empty list all fail. CREATE accepts only the single target alias.
     */
    static boolean isExactTerminalThrottleHighWaterShape(
            Operation operation, long targetThrottleEpoch,
            boolean allowTransactionalPair, List<Long> aliasEpochs) {
        if (operation == null || aliasEpochs == null
                || targetThrottleEpoch < 1L
                || targetThrottleEpoch > 9007199254740991L
                || (operation != Operation.CREATE
                && operation != Operation.ROTATE)) {
            return false;
        }
        if (aliasEpochs.size() == 1) {
            return Long.valueOf(targetThrottleEpoch).equals(aliasEpochs.get(0));
        }
        return allowTransactionalPair
                && operation == Operation.ROTATE
                && targetThrottleEpoch > 1L
                && aliasEpochs.size() == 2
                && Long.valueOf(targetThrottleEpoch - 1L).equals(aliasEpochs.get(0))
                && Long.valueOf(targetThrottleEpoch).equals(aliasEpochs.get(1));
    }

    /**
     * The snapshot must have been issued for the same lease and keystore instances, compared by
     * reference, and targetJson must hash to the digest recorded in it. A mismatch is a caller
     * error and throws IllegalStateException rather than a RepositoryException. The full argument
     * validation then runs again.
     */
    private ProfileThrottleRecordPolicy.Record requireStableTargetSnapshotIdentity(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            StableTargetSnapshot snapshot, String targetJson)
            throws RepositoryException {
        if (snapshot == null || snapshot.lease != lease || snapshot.store != store
                || targetJson == null
                || !snapshot.targetDigest.equals(
                ProfileThrottleStoragePolicy.canonicalDigest(targetJson))) {
            throw new IllegalStateException(
                    "exact terminal throttle snapshot required");
        }
        return requireTerminalTargetArguments(
                lease, store, snapshot.profileId, snapshot.domain,
                snapshot.operation, snapshot.sourceCredentialEpoch,
                snapshot.targetCredentialEpoch, snapshot.targetTripletDigest,
                targetJson);
    }

    /**
     * Removes this domain's throttle record, journal and aliases once a credential tombstone is
     * confirmed by the receipt. The tombstone is re-verified before the lock, inside it, and after
     * the purge. The call ends by proving that no main entry and no alias with this pair's
     * prefixes remain.
     */
    void purgeCoordinatedAfterTombstone(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            String profileId, ProofDomain proofDomain,
            ProfileAccessCredentialTombstoneAuthority.Receipt receipt)
            throws RepositoryException {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId) || proofDomain == null) {
            throw failure(Error.INVALID_ARGUMENT);
        }
        requireAndroidKeyStore(store);
        requireFences(lease, profileId, proofDomain);
        requireExactCredentialTombstone(lease, store, profileId, receipt);
        synchronized (LOCK) {
            requireFences(lease, profileId, proofDomain);
            requireExactCredentialTombstone(lease, store, profileId, receipt);
            // Shared with the per-domain purge so the catch block can tell whether anything was
            // already removed.
            PurgeProgress progress = new PurgeProgress();
            try {
                purgeAfterConfirmedCredentialTombstoneLocked(
                        lease, store, profileId, proofDomain, receipt, progress);
                requireExactCredentialTombstone(lease, store, profileId, receipt);
                if (readExactStorageString(storage, profileId, proofDomain) != null
                        || !throttleAliasesForPairOpaque(
                        store, profileId, proofDomain).isEmpty()) {
                    throw failure(Error.STORAGE_FAILURE);
                }
            } catch (RepositoryException | RuntimeException error) {
                // The failure is widened to every domain's fence, because an interrupted purge may
                // have left any of them partly cleared.
                if (progress.mutationStarted
                        || isTransactionFenceUncertain(lease, profileId)) {
                    markWholeProfilePurgeUncertain(lease, profileId);
                }
                throw error;
            }
        }
    }

    /**
     * Common preconditions for the coordinated entry points: a valid credential profile id, a
     * lease held for it, the deletion gate open, an Android keystore, and clear fences.
     */
    private void requireCoordinatedArguments(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            Bundle bundle, ProofDomain proofDomain) throws RepositoryException {
        if (bundle == null || proofDomain == null
                || !ProfileCredentialPolicy.isCredentialProfileId(bundle.getProfileId())) {
            throw failure(Error.INVALID_ARGUMENT);
        }
        try {
            ProfileAccessTransactionAuthority.requireHeld(lease, bundle.getProfileId());
        } catch (IllegalArgumentException | IllegalStateException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
        requireDeletionMutationGate(lease, bundle.getProfileId());
        requireAndroidKeyStore(store);
        requireFences(lease, bundle.getProfileId(), proofDomain);
    }

    /**
     * Builds the component view for a bundle. With no main record, the credential epoch is the
     * target epoch for CREATE and the source epoch otherwise. A stored record must carry the
     * source epoch, for non-CREATE, or the target epoch, for non-DELETE; any other epoch is
     * EPOCH_MISMATCH. The bundle classifies the record's canonical JSON, or null, for the matching
     * proof domain.
     */
    private CoordinatedComponent inspectCoordinatedComponentLocked(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            Bundle bundle, ProofDomain proofDomain) throws RepositoryException {
        String profileId = bundle.getProfileId();
        AliasState aliases = inspectAliases(store, profileId, proofDomain);
        String mainJson = readExactStorageString(storage, profileId, proofDomain);
        ProfileThrottleRecordPolicy.Record mainRecord;
        long credentialEpoch;
        if (mainJson == null) {
            credentialEpoch = bundle.getOperation() == Operation.CREATE
                    ? bundle.getTargetCredentialEpoch() : bundle.getSourceCredentialEpoch();
            mainRecord = null;
        } else {
            // The envelope is decoded only to read its credential epoch and is wiped at once;
            // decryptMain decodes it again.
            MainEnvelope envelope = decodeMainEnvelope(mainJson);
            try {
                credentialEpoch = envelope.credentialEpoch;
            } finally {
                envelope.wipe();
            }
            boolean source = bundle.getOperation() != Operation.CREATE
                    && credentialEpoch == bundle.getSourceCredentialEpoch();
            boolean target = bundle.getOperation() != Operation.DELETE
                    && credentialEpoch == bundle.getTargetCredentialEpoch();
            if (!source && !target) throw failure(Error.EPOCH_MISMATCH);
            mainRecord = decryptMain(store, mainJson, profileId, proofDomain, credentialEpoch);
        }
        // Any journal entry found at this credential epoch is treated as in-flight intent that
        // blocks the coordinated paths.
        ProfileThrottleJournalRepository.JournalEntry historical = loadJournal(
                lease, store, profileId, proofDomain, credentialEpoch);
        ComponentState state = proofDomain == ProofDomain.PIN
                ? bundle.classifyPinThrottle(mainRecord == null ? null : mainRecord.toJson())
                : bundle.classifyRecoveryThrottle(mainRecord == null ? null : mainRecord.toJson());
        return new CoordinatedComponent(mainRecord, state, aliases, historical);
    }

    /**
     * Fails unless the journal lookup ran, found nothing, and no pending alias exists.
     */
    private static void requireNoHistoricalIntent(CoordinatedComponent component)
            throws RepositoryException {
        if (component == null || component.historical == null
                || component.historical.found || !component.aliases.pending.isEmpty()) {
            throw failure(Error.CONFLICT);
        }
    }

    /**
     * Stable means a record, both keys, and exactly one high-water alias equal to the record's
     * throttle epoch.
     */
    private static void requireExactStableComponent(CoordinatedComponent component)
            throws RepositoryException {
        if (component.record == null
                || !component.aliases.dataKey || !component.aliases.journalKey
                || !hasExactHighWaterSet(
                component.aliases, component.record.getThrottleEpoch())) {
            throw failure(Error.CONFLICT);
        }
    }

    /**
     * Accepts only the partial states that applyCoordinatedTargetExact can leave. For CREATE in
     * SOURCE there is no record yet, and any high-water alias implies both keys plus exactly the
     * target epoch. For ROTATE, source is target - 1 and high-water is {source} or {source,
     * target}. Example with target 3: SOURCE at record epoch 2 with aliases [2, 3] passes, because
     * the target alias was created before main was written. TARGET with aliases [3] or [2, 3] also
     * passes.
     */
    private static void requireReachableCoordinatedPrefix(
            Bundle bundle, CoordinatedComponent component,
            ProfileThrottleRecordPolicy.Record target) throws RepositoryException {
        if (component.state == ComponentState.INVALID) throw failure(Error.CONFLICT);
        if (!component.aliases.pending.isEmpty() || component.historical.found) {
            throw failure(Error.CONFLICT);
        }
        if (bundle.getOperation() == Operation.CREATE) {
            if (component.state == ComponentState.SOURCE) {
                // A journal key without a data key cannot occur, because the data key is always
                // created first.
                if (component.record != null
                        || (component.aliases.journalKey && !component.aliases.dataKey)) {
                    throw failure(Error.CONFLICT);
                }
                if (!component.aliases.highWaterEpochs.isEmpty()
                        && (!component.aliases.dataKey || !component.aliases.journalKey
                        || !hasExactHighWaterSet(
                        component.aliases, target.getThrottleEpoch()))) {
                    throw failure(Error.CONFLICT);
                }
            } else if (!isExactStableTarget(component, target)) {
                throw failure(Error.CONFLICT);
            }
            return;
        }
        // Only ROTATE reaches this point, because CREATE returned above and DELETE has no
        // reachable prefix here.
        if (bundle.getOperation() != Operation.ROTATE || component.record == null
                || !component.aliases.dataKey || !component.aliases.journalKey) {
            throw failure(Error.CONFLICT);
        }
        long sourceEpoch = target.getThrottleEpoch() - 1L;
        if (sourceEpoch < 1L) throw failure(Error.CONFLICT);
        if (component.state == ComponentState.SOURCE) {
            if (component.record.getThrottleEpoch() != sourceEpoch
                    || (!hasExactHighWaterSet(component.aliases, sourceEpoch)
                    && !hasExactHighWaterSet(
                    component.aliases, sourceEpoch, target.getThrottleEpoch()))) {
                throw failure(Error.CONFLICT);
            }
        } else if (component.state != ComponentState.TARGET
                || !component.record.toJson().equals(target.toJson())
                || (!hasExactHighWaterSet(component.aliases, target.getThrottleEpoch())
                && !hasExactHighWaterSet(
                component.aliases, sourceEpoch, target.getThrottleEpoch()))) {
            throw failure(Error.CONFLICT);
        }
    }

    /**
     * Re-inspects the component and requires the exact stable target with no historical journal
     * entry or pending alias.
     */
    private void requireCoordinatedTargetLocked(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            Bundle bundle, ProofDomain proofDomain,
            ProfileThrottleRecordPolicy.Record target) throws RepositoryException {
        CoordinatedComponent component = inspectCoordinatedComponentLocked(
                lease, store, bundle, proofDomain);
        requireNoHistoricalIntent(component);
        if (!isExactStableTarget(component, target)) throw failure(Error.CONFLICT);
    }

    /**
     * A missing main entry right after a successful write is a storage failure, and differing
     * content is corruption.
     */
    private void requireExactCoordinatedMainLocked(
            KeyStore store, String profileId, ProofDomain proofDomain,
            ProfileThrottleRecordPolicy.Record target) throws RepositoryException {
        String encoded = readExactStorageString(storage, profileId, proofDomain);
        if (encoded == null) throw failure(Error.STORAGE_FAILURE);
        ProfileThrottleRecordPolicy.Record stored = decryptMain(
                store, encoded, profileId, proofDomain, target.getCredentialEpoch());
        if (!target.toJson().equals(stored.toJson())) throw failure(Error.STORAGE_CORRUPT);
    }

    /**
     * True only for TARGET with the target's exact JSON, both keys, no pending alias, and a single
     * high-water alias at the target epoch.
     */
    private static boolean isExactStableTarget(
            CoordinatedComponent component, ProfileThrottleRecordPolicy.Record target) {
        return component != null && component.state == ComponentState.TARGET
                && component.record != null
                && component.record.toJson().equals(target.toJson())
                && component.aliases.dataKey
                && component.aliases.journalKey
                && component.aliases.pending.isEmpty()
                && hasExactHighWaterSet(component.aliases, target.getThrottleEpoch());
    }

    /**
     * Compares the sorted alias epochs with the sorted expected epochs element by element.
     * Example: stored [2, 3] against the arguments (3, 2) sorts to [2, 3] and matches, while
     * stored [2, 3] against (3) fails on size.
     */
    private static boolean hasExactHighWaterSet(
            AliasState aliases, long... epochs) {
        if (aliases == null || epochs == null
                || aliases.highWaterEpochs.size() != epochs.length) return false;
        // The array is copied so the caller's varargs array is not reordered by the sort.
        long[] expected = Arrays.copyOf(epochs, epochs.length);
        Arrays.sort(expected);
        for (int index = 0; index < expected.length; index++) {
            if (aliases.highWaterEpochs.get(index) == null
                    || aliases.highWaterEpochs.get(index) != expected[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the PIN or recovery target JSON from the bundle. It is parsed against the bundle's
     * profile and target credential epoch and must re-serialize to the identical text.
     */
    private static ProfileThrottleRecordPolicy.Record coordinatedTarget(
            Bundle bundle, ProofDomain proofDomain) throws RepositoryException {
        String targetJson = proofDomain == ProofDomain.PIN
                ? bundle.getPinTargetRecord() : bundle.getRecoveryTargetRecord();
        if (targetJson == null) throw failure(Error.INVALID_ARGUMENT);
        try {
            ProfileThrottleRecordPolicy.Record target =
                    ProfileThrottleRecordPolicy.canonicalRecord(targetJson,
                            bundle.getProfileId(), proofDomain, bundle.getTargetCredentialEpoch());
            if (!targetJson.equals(target.toJson())) throw failure(Error.INVALID_ARGUMENT);
            return target;
        } catch (JSONException | IllegalArgumentException error) {
            throw failure(Error.INVALID_ARGUMENT, error);
        }
    }

    /**
     * Returns the stored record only while it is still the source; otherwise null, and the caller
     * derives the source epoch from the target.
     */
    private static ProfileThrottleRecordPolicy.Record coordinatedSource(
            CoordinatedComponent component, Bundle bundle, ProofDomain proofDomain) {
        return component != null && component.state == ComponentState.SOURCE
                ? component.record : null;
    }

    /**
     * A tombstone alias is reported as CREDENTIAL_DELETED. Failures deriving the alias name or
     * querying the keystore become KEY_UNAVAILABLE.
     */
    private static void requireCredentialNotDeletedLocked(
            KeyStore store, String profileId) throws RepositoryException {
        String alias;
        try {
            alias = ProfileCredentialRepository.tombstoneAliasFor(profileId);
        } catch (ProfileCredentialRepository.RepositoryException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
        try {
            // The CREDENTIAL_DELETED failure thrown inside the try is rethrown unchanged by the
            // first catch rather than remapped.
            if (store.containsAlias(alias)) throw failure(Error.CREDENTIAL_DELETED);
        } catch (RepositoryException error) {
            throw error;
        } catch (GeneralSecurityException | RuntimeException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * The type string is compared, so a keystore of any other provider is refused before any alias
     * is read or created.
     */
    private static void requireAndroidKeyStore(KeyStore store)
            throws RepositoryException {
        if (store == null || !"AndroidKeyStore".equals(store.getType())) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Lets a caller that holds the lease mark this domain's fences uncertain. Bad arguments or a
     * lease that is not held throw unchecked exceptions.
     */
    void markCoordinatedReceiptUncertain(
            ProfileAccessTransactionAuthority.Lease lease, String profileId,
            ProofDomain proofDomain) {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId) || proofDomain == null) {
            throw new IllegalArgumentException("coordinated receipt target");
        }
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        markCoordinatedUncertain(lease, profileId, proofDomain);
    }

    /**
     * Brings the pair to a committed state before any read or write. With a journal entry: main
     * absent means only an INITIALIZE at throttle epoch 1 can be replayed; journal epoch = main +
     * 1 is an interrupted commit that is replayed; equal epochs mean main was written and only
     * cleanup remains; an older journal entry is stale and is cleared. Example: main at 4 with
     * journal 5 replays, main at 4 with journal 7 is REPLAY_DETECTED. Without a journal entry, a
     * lone journal key is deleted and other leftovers are corruption.
     */
    private Reconciliation reconcileLocked(ProfileAccessTransactionAuthority.Lease lease,
                                           KeyStore store, String profileId, ProofDomain proofDomain,
                                           long credentialEpoch) throws RepositoryException {
        AliasState aliases = inspectAliases(store, profileId, proofDomain);
        String mainJson = readExactStorageString(storage, profileId, proofDomain);
        ProfileThrottleJournalRepository.JournalEntry journalEntry =
                loadJournal(lease, store, profileId, proofDomain, credentialEpoch);
        // decryptMain requires the envelope's credential epoch to equal the caller's epoch;
        // otherwise it fails with EPOCH_MISMATCH.
        ProfileThrottleRecordPolicy.Record main = mainJson == null ? null
                : decryptMain(store, mainJson, profileId, proofDomain, credentialEpoch);
        if (journalEntry.found) {
            ProfileThrottleRecordPolicy.Record journalRecord = journalEntry.record;
            // Holds the pending alias that committing this journal entry creates, not the journal
            // key itself.
            String journalKey = ProfileThrottleStoragePolicy.pendingAlias(
                    journalEntry.operation, profileId, proofDomain,
                    journalRecord.getCredentialEpoch(), journalRecord.getThrottleEpoch(),
                    journalEntry.digest);
            if (main == null) {
                if (journalEntry.operation != ProfileThrottleStoragePolicy.Operation.INITIALIZE
                        || journalRecord.getThrottleEpoch() != 1L) {
                    throw failure(Error.REPLAY_DETECTED);
                }
                requireExactTransition(journalEntry.operation, null,
                        journalRecord, Error.REPLAY_DETECTED);
                requireReachableInitializePrefix(aliases, journalKey);
                // Replays the whole commit from the pending-alias step onward; every step there
                // skips work that already exists.
                return Reconciliation.committed(commitJournalTargetLocked(lease, store, journalEntry, null));
            }
            long mainEpoch = main.getThrottleEpoch();
            long journalEpoch = journalRecord.getThrottleEpoch();
            if (journalEpoch > mainEpoch) {
                // Only a step of exactly one epoch can be an interrupted commit; a larger gap is
                // treated as replay.
                if (mainEpoch == 9007199254740991L
                        || journalEpoch != mainEpoch + 1L) {
                    throw failure(Error.REPLAY_DETECTED);
                }
                requireExactTransition(journalEntry.operation, main,
                        journalRecord, Error.REPLAY_DETECTED);
                requireReachableMutationPrefix(aliases, journalKey, mainEpoch, journalEpoch);
                // journalEpoch is the ceiling, so the high-water alias of the interrupted commit
                // is allowed to exist already.
                requireCommittedAuthority(aliases, main, journalEpoch);
                return Reconciliation.committed(commitJournalTargetLocked(lease, store, journalEntry, main));
            }
            if (journalEpoch == mainEpoch) {
                // Same epoch but different content means two different records claim that epoch.
                if (!journalRecord.toJson().equals(main.toJson())) throw failure(Error.CONFLICT);
                requirePlausibleCommittedOperation(journalEntry.operation, journalRecord);
                requireOnlyExpectedPending(aliases.pending, journalKey);
                requireCommittedAuthority(aliases, main, journalEpoch);
                finalizeJournalAndPending(lease, store, journalEntry, journalKey);
                // Only the high-water alias at the journal epoch survives.
                cleanupOldHighWater(lease, store, profileId, proofDomain, journalEpoch);
                return Reconciliation.committed(main);
            }
            // The stale journal entry's epoch is ignored; aliases must agree with main's epoch
            // alone.
            requireCommittedAuthority(aliases, main, mainEpoch);
            requirePlausibleCommittedOperation(journalEntry.operation, journalRecord);
            finalizeStaleJournal(lease, store, journalEntry, journalKey, aliases.pending, main);
            cleanupOldHighWater(lease, store, profileId, proofDomain, mainEpoch);
            return Reconciliation.committed(main);
        }
        if (main == null) {
            // Only a journal key remains when an INITIALIZE stopped before anything else was
            // created, so it is removed and the pair reads as empty.
            if (aliases.onlyJournalKey()) {
                deleteAliasConfirmed(lease, store, ProfileThrottleStoragePolicy.journalKeyAlias(
                        profileId, proofDomain), profileId, proofDomain);
                return Reconciliation.empty();
            }
            if (aliases.hasAny() || mainJson != null) throw failure(Error.STORAGE_CORRUPT);
            return Reconciliation.empty();
        }
        // ceiling equals main's own epoch, so any higher alias is REPLAY_DETECTED.
        requireCommittedAuthority(aliases, main, main.getThrottleEpoch());
        if (!aliases.pending.isEmpty()) {
            // A pending alias left after the journal was cleared must be the one the committed
            // main would produce, and must be the only one.
            String pending = matchingCommittedPending(main, aliases.pending);
            if (pending == null || aliases.pending.size() != 1) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            deleteAliasConfirmed(lease, store, pending, profileId, proofDomain);
        }
        cleanupOldHighWater(lease, store, profileId, proofDomain, main.getThrottleEpoch());
        return Reconciliation.committed(main);
    }

    /**
     * Replays a staged journal entry. The transition is checked again against current main before
     * any key or storage write.
     */
    private ProfileThrottleRecordPolicy.Record commitJournalTargetLocked(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store, ProfileThrottleJournalRepository.JournalEntry entry,
            ProfileThrottleRecordPolicy.Record main) throws RepositoryException {
        requireExactTransition(entry.operation, main, entry.record, Error.REPLAY_DETECTED);
        return commitPreparedTargetLocked(
                lease, store, entry.operation, entry.record, entry.digest, true);
    }

    /**
     * Begins a new commit: validate the transition, stage the journal entry, then run the shared
     * commit steps. The journal is written first, so a stop at any later step leaves intent that
     * reconcileLocked can replay.
     */
    private ProfileThrottleRecordPolicy.Record commitTargetLocked(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            ProfileThrottleStoragePolicy.Operation operation, ProfileThrottleRecordPolicy.Record main,
            ProfileThrottleRecordPolicy.Record target) throws RepositoryException {
        requireExactTransition(operation, main, target, Error.CONFLICT);
        ProfileThrottleJournalRepository.JournalEntry entry =
                stageJournal(lease, store, operation, target);
        checkpoint(Checkpoint.AFTER_THROTTLE_JOURNAL_COMMIT);
        return commitPreparedTargetLocked(
                lease, store, operation, target, entry.digest, false);
    }

    /**
     * Shared commit sequence: pending alias, data key (created only for INITIALIZE), target
     * high-water alias, main write, readback, journal clear, pending delete, and removal of older
     * high-water aliases. Each creation step skips aliases that already exist, so a replay resumes
     * where an earlier run stopped. The record decoded from storage is returned, not the in-memory
     * target.
     */
    private ProfileThrottleRecordPolicy.Record commitPreparedTargetLocked(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            ProfileThrottleStoragePolicy.Operation operation, ProfileThrottleRecordPolicy.Record target,
            String digest, boolean transactionArmed) throws RepositoryException {
        String profileId = target.getProfileId();
        ProofDomain proofDomain = target.getProofDomain();
        String pendingAlias = ProfileThrottleStoragePolicy.pendingAlias(operation, profileId, proofDomain,
                target.getCredentialEpoch(), target.getThrottleEpoch(), digest);
        // Any pending alias other than this one means another commit's marker is present, which is
        // a CONFLICT.
        requireOnlyExpectedPending(inspectAliases(store, profileId, proofDomain).pending, pendingAlias);
        if (!storeContainsAlias(store, pendingAlias)) {
            createSecretKey(lease, store, pendingAlias, profileId, proofDomain);
        }
        checkpoint(Checkpoint.AFTER_THROTTLE_PENDING_CONFIRM);
        String dataKeyAlias = ProfileThrottleStoragePolicy.dataKeyAlias(profileId, proofDomain);
        // INITIALIZE reuses or creates the data key; every other operation requires that it
        // already exist.
        SecretKey dataKey = operation == ProfileThrottleStoragePolicy.Operation.INITIALIZE
                ? storeContainsAlias(store, dataKeyAlias)
                ? requireSecretKey(store, dataKeyAlias)
                : createSecretKey(lease, store, dataKeyAlias, profileId, proofDomain)
                : requireSecretKey(store, dataKeyAlias);
        AliasState movedState = inspectAliases(store, profileId, proofDomain);
        // A high-water alias above the target means a later epoch was already committed, so
        // writing this one would move backwards.
        if (movedState.maxHighWater() > target.getThrottleEpoch()) {
            throw failure(Error.REPLAY_DETECTED);
        }
        String highWaterAlias = ProfileThrottleStoragePolicy.highWaterAlias(profileId, proofDomain,
                target.getThrottleEpoch());
        if (!storeContainsAlias(store, highWaterAlias)) {
            createSecretKey(lease, store, highWaterAlias, profileId, proofDomain);
        }
        checkpoint(Checkpoint.AFTER_THROTTLE_HIGH_WATER_CONFIRM);
        String recordJson = target.toJson();
        // The journal digest must match the target's canonical JSON, since it is bound into the
        // envelope AAD.
        if (!ProfileThrottleStoragePolicy.canonicalDigest(recordJson).equals(digest)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        // commitMain marks fences uncertain itself if the write fails or throws.
        commitMain(lease, profileId, proofDomain, encryptMain(dataKey, target, digest));
        checkpoint(Checkpoint.AFTER_THROTTLE_MAIN_COMMIT);
        ProfileThrottleRecordPolicy.Record readBack;
        // From here on main may already hold the new record, so any failure marks fences uncertain
        // before rethrowing.
        try {
            String encoded = readExactStorageString(storage, profileId, proofDomain);
            if (encoded == null) throw failure(Error.STORAGE_FAILURE);
            readBack = decryptMain(
                    store, encoded, profileId, proofDomain, target.getCredentialEpoch());
            if (!recordJson.equals(readBack.toJson())) throw failure(Error.STORAGE_CORRUPT);
        } catch (RepositoryException | RuntimeException error) {
            markCoordinatedUncertain(lease, profileId, proofDomain);
            throw error instanceof RepositoryException
                    ? (RepositoryException) error
                    : failure(Error.STORAGE_FAILURE, error);
        }
        checkpoint(Checkpoint.AFTER_THROTTLE_MAIN_READBACK);
        ProfileThrottleJournalRepository.JournalEntry entry;
        try {
            entry = loadJournal(lease, store, profileId, proofDomain, target.getCredentialEpoch());
            // The journal must still hold exactly this operation, record and digest; anything else
            // means it changed during the commit.
            if (!entry.found || !entry.matches(operation, target, digest)) {
                throw failure(Error.CONFLICT);
            }
            clearJournalExact(lease, store, entry);
        } catch (RepositoryException | RuntimeException error) {
            markCoordinatedUncertain(lease, profileId, proofDomain);
            throw error instanceof RepositoryException
                    ? (RepositoryException) error
                    : failure(Error.STORAGE_FAILURE, error);
        }
        checkpoint(Checkpoint.AFTER_THROTTLE_JOURNAL_CLEAR);
        // The pending alias is removed only after the journal is cleared, so a stop between the
        // two leaves the state handled by reconcileLocked's no-journal branch.
        deleteAliasConfirmed(lease, store, pendingAlias, profileId, proofDomain);
        checkpoint(Checkpoint.AFTER_THROTTLE_PENDING_CLEAR);
        cleanupOldHighWater(lease, store, profileId, proofDomain, target.getThrottleEpoch());
        checkpoint(Checkpoint.AFTER_THROTTLE_OLD_HIGH_WATER_CLEAR);
        return readBack;
    }

    /**
     * Same-epoch cleanup: the journal is cleared before the pending alias, matching the order used
     * by a full commit.
     */
    private void finalizeJournalAndPending(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            ProfileThrottleJournalRepository.JournalEntry entry, String pendingAlias)
            throws RepositoryException {
        clearJournalExact(lease, store, entry);
        checkpoint(Checkpoint.AFTER_THROTTLE_JOURNAL_CLEAR);
        deleteAliasConfirmed(lease, store, pendingAlias, entry.record.getProfileId(),
                entry.record.getProofDomain());
        checkpoint(Checkpoint.AFTER_THROTTLE_PENDING_CLEAR);
    }

    /**
     * Clears a journal entry older than main. With no pending alias, only the journal is cleared.
     * A pending alias made for the stale entry is deleted before the journal. A pending alias that
     * matches the committed main is kept until after the journal is cleared. Any other pending
     * alias, or more than one, is a CONFLICT.
     */
    private void finalizeStaleJournal(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            ProfileThrottleJournalRepository.JournalEntry entry, String journalKeyAlias,
            List<String> pending, ProfileThrottleRecordPolicy.Record main)
            throws RepositoryException {
        if (pending.size() > 1) throw failure(Error.CONFLICT);
        String pendingAlias = pending.isEmpty() ? null : pending.get(0);
        if (pendingAlias == null) {
            clearJournalExact(lease, store, entry);
            checkpoint(Checkpoint.AFTER_THROTTLE_JOURNAL_CLEAR);
        } else if (pendingAlias.equals(journalKeyAlias)) {
            deleteAliasConfirmed(lease, store, pendingAlias, entry.record.getProfileId(),
                    entry.record.getProofDomain());
            checkpoint(Checkpoint.AFTER_THROTTLE_STALE_PENDING_CLEAR);
            clearJournalExact(lease, store, entry);
            checkpoint(Checkpoint.AFTER_THROTTLE_JOURNAL_CLEAR);
        } else {
            String matchingPending = matchingCommittedPending(main, pending);
            if (matchingPending == null || !pendingAlias.equals(matchingPending)) {
                throw failure(Error.CONFLICT);
            }
            clearJournalExact(lease, store, entry);
            checkpoint(Checkpoint.AFTER_THROTTLE_JOURNAL_CLEAR);
            deleteAliasConfirmed(lease, store, matchingPending, main.getProfileId(),
                    main.getProofDomain());
            checkpoint(Checkpoint.AFTER_THROTTLE_PENDING_CLEAR);
        }
    }

    /**
     * Valid partial states of an interrupted INITIALIZE at throttle epoch 1. The journal key must
     * exist, and at most the expected pending alias may. With no pending alias, neither a data key
     * nor a high-water alias may exist. A high-water alias requires the pending alias, the data
     * key, and exactly [1]. Example: journal key plus pending plus data key plus [1] passes, while
     * journal key plus data key with no pending alias is REPLAY_DETECTED.
     */
    private static void requireReachableInitializePrefix(
            AliasState aliases, String journalKeyAlias)
            throws RepositoryException {
        if (!aliases.journalKey || aliases.pending.size() > 1
                || (!aliases.pending.isEmpty()
                && !aliases.pending.get(0).equals(journalKeyAlias))) {
            throw failure(Error.CONFLICT);
        }
        boolean noPending = aliases.pending.isEmpty();
        if (noPending && (aliases.dataKey || !aliases.highWaterEpochs.isEmpty())) {
            throw failure(Error.REPLAY_DETECTED);
        }
        if (aliases.dataKey && noPending) throw failure(Error.REPLAY_DETECTED);
        if (!aliases.highWaterEpochs.isEmpty()
                && (noPending || !aliases.dataKey || aliases.highWaterEpochs.size() != 1
                || aliases.highWaterEpochs.get(0) != 1L)) {
            throw failure(Error.REPLAY_DETECTED);
        }
    }

    /**
     * Valid partial states of a mutation from mainEpoch to journalEpoch. Both keys and main's
     * alias must exist, and the highest alias must lie between the two epochs. Without the pending
     * alias, only main's alias may be highest. Example with 4 -> 5: [4] with or without pending
     * passes, [4, 5] requires pending, and [4, 5] without pending fails.
     */
    private static void requireReachableMutationPrefix(
            AliasState aliases, String journalKeyAlias,
            long mainEpoch, long journalEpoch) throws RepositoryException {
        requireOnlyExpectedPending(aliases.pending, journalKeyAlias);
        boolean noPending = aliases.pending.isEmpty();
        long maxHighWater = aliases.maxHighWater();
        if (!aliases.dataKey || !aliases.journalKey
                || !aliases.highWaterEpochs.contains(mainEpoch)
                || maxHighWater < mainEpoch || maxHighWater > journalEpoch
                || (noPending && maxHighWater != mainEpoch)
                || (maxHighWater == journalEpoch && noPending)) {
            // Aliases above main suggest replay; anything else is reported as corruption.
            throw failure(maxHighWater > mainEpoch
                    ? Error.REPLAY_DETECTED : Error.STORAGE_CORRUPT);
        }
    }

    /**
     * Main's epoch must have its own high-water alias, and the highest alias must lie between that
     * epoch and ceiling. Both keys must be present. The high-water check runs first, so alias
     * problems are reported before missing keys.
     */
    private void requireCommittedAuthority(
            AliasState aliases, ProfileThrottleRecordPolicy.Record main,
            long ceiling) throws RepositoryException {
        long highWater = aliases.maxHighWater();
        long epoch = main.getThrottleEpoch();
        if (!aliases.highWaterEpochs.contains(epoch)
                || highWater < epoch || highWater > ceiling) {
            throw failure(highWater > epoch ? Error.REPLAY_DETECTED : Error.STORAGE_CORRUPT);
        }
        if (!aliases.dataKey || !aliases.journalKey) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
    }

    /**
     * Rebuilds the pending alias each plausible operation would have produced for main, using
     * main's canonical digest, and returns the first that is present. Operations are tried in enum
     * order.
     */
    private String matchingCommittedPending(ProfileThrottleRecordPolicy.Record main,
                                            List<String> pending) {
        String mainDigest = ProfileThrottleStoragePolicy.canonicalDigest(main.toJson());
        for (ProfileThrottleStoragePolicy.Operation operation
                : ProfileThrottleStoragePolicy.Operation.values()) {
            if (!ProfileThrottleRecordPolicy.isPlausibleCommittedOperation(operation, main)) {
                continue;
            }
            String alias = ProfileThrottleStoragePolicy.pendingAlias(operation, main.getProfileId(),
                    main.getProofDomain(), main.getCredentialEpoch(),
                    main.getThrottleEpoch(), mainDigest);
            if (pending.contains(alias)) return alias;
        }
        return null;
    }

    /**
     * The failure category is chosen by the caller: CONFLICT for new commits, REPLAY_DETECTED for
     * journal replays.
     */
    private static void requireExactTransition(ProfileThrottleStoragePolicy.Operation operation,
                                               ProfileThrottleRecordPolicy.Record current,
                                               ProfileThrottleRecordPolicy.Record target,
                                               Error error) throws RepositoryException {
        if (!ProfileThrottleRecordPolicy.isExactTransition(operation, current, target)) {
            throw failure(error);
        }
    }

    private static void requirePlausibleCommittedOperation(
            ProfileThrottleStoragePolicy.Operation operation, ProfileThrottleRecordPolicy.Record record)
            throws RepositoryException {
        if (!ProfileThrottleRecordPolicy.isPlausibleCommittedOperation(operation, record)) {
            throw failure(Error.REPLAY_DETECTED);
        }
    }

    /**
     * An empty list passes; otherwise it must hold exactly expectedAlias.
     */
    private static void requireOnlyExpectedPending(List<String> pending, String expectedAlias)
            throws RepositoryException {
        if (!pending.isEmpty()
                && (pending.size() != 1 || !pending.get(0).equals(expectedAlias))) {
            throw failure(Error.CONFLICT);
        }
    }

    /**
     * Decodes and decrypts a stored envelope. The credential epoch is checked before any key is
     * fetched. The AAD binds profile, domain, both epochs and the digest, so an envelope moved to
     * another key or epoch fails authentication. The decrypted record must then agree with the
     * envelope's throttle epoch and digest. Plaintext, AAD and envelope buffers are zeroed in
     * every outcome.
     */
    private ProfileThrottleRecordPolicy.Record decryptMain(KeyStore store, String encoded,
                                                           String profileId, ProofDomain proofDomain,
                                                           long requestedEpoch) throws RepositoryException {
        MainEnvelope envelope = decodeMainEnvelope(encoded);
        if (envelope.credentialEpoch != requestedEpoch) throw failure(Error.EPOCH_MISMATCH);
        SecretKey key = requireSecretKey(store, ProfileThrottleStoragePolicy.dataKeyAlias(
                profileId, proofDomain));
        byte[] aad = ProfileThrottleStoragePolicy.mainAad(profileId, proofDomain,
                envelope.credentialEpoch, envelope.throttleEpoch, envelope.digest);
        byte[] plaintext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag with the IV taken from the envelope, which decoding already limited to
            // 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, envelope.iv));
            cipher.updateAAD(aad);
            plaintext = cipher.doFinal(envelope.ciphertext);
            String json = new String(plaintext, StandardCharsets.UTF_8);
            ProfileThrottleRecordPolicy.Record record = ProfileThrottleRecordPolicy.canonicalRecord(
                    json, profileId, proofDomain, requestedEpoch);
            if (record.getThrottleEpoch() != envelope.throttleEpoch
                    || !ProfileThrottleStoragePolicy.canonicalDigest(json).equals(envelope.digest)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return record;
        } catch (RepositoryException error) {
            throw error;
        } catch (GeneralSecurityException error) {
            throw failure(Error.CRYPTO_FAILURE, error);
        } catch (JSONException error) {
            throw failure(Error.STORAGE_CORRUPT, error);
        } finally {
            wipe(aad);
            wipe(plaintext);
            envelope.wipe();
        }
    }

    /**
     * Encrypts a record under the data key and wraps it in a versioned JSON envelope. The keystore
     * chooses the IV because the key requires randomized encryption. The 16384-byte cap matches
     * the limit decodeMainEnvelope enforces, so anything written can be read back.
     */
    private static String encryptMain(SecretKey key,
                                      ProfileThrottleRecordPolicy.Record record,
                                      String digest) throws RepositoryException {
        byte[] plaintext = record.toJson().getBytes(StandardCharsets.UTF_8);
        byte[] aad = ProfileThrottleStoragePolicy.mainAad(record.getProfileId(), record.getProofDomain(),
                record.getCredentialEpoch(), record.getThrottleEpoch(), digest);
        byte[] iv = null;
        byte[] ciphertext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // A null or non-12-byte IV is refused, because decodeMainEnvelope accepts only 12-byte
            // IVs.
            iv = cipher.getIV();
            if (iv == null || iv.length != 12) {
                throw failure(Error.CRYPTO_FAILURE);
            }
            cipher.updateAAD(aad);
            ciphertext = cipher.doFinal(plaintext);
            JSONObject envelope = new JSONObject();
            envelope.put("v", 1);
            envelope.put("credential_epoch", record.getCredentialEpoch());
            envelope.put("throttle_epoch", record.getThrottleEpoch());
            envelope.put("digest", digest);
            envelope.put("iv", encodeBase64(iv));
            envelope.put("ct", encodeBase64(ciphertext));
            String encoded = envelope.toString();
            if (encoded.getBytes(StandardCharsets.UTF_8).length > 16384) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            return encoded;
        } catch (RepositoryException error) {
            throw error;
        } catch (GeneralSecurityException error) {
            throw failure(Error.CRYPTO_FAILURE, error);
        } catch (JSONException error) {
            throw failure(Error.STORAGE_CORRUPT, error);
        } finally {
            wipe(plaintext);
            wipe(aad);
            wipe(iv);
            wipe(ciphertext);
        }
    }

    /**
     * Parses an envelope strictly: exactly the six expected keys, v equal to 1, positive integer
     * epochs, a valid digest, canonical Base64, a 12-byte IV, and ciphertext of at least 16 bytes,
     * which is the tag length. Failures are STORAGE_CORRUPT, and the caller must wipe the returned
     * envelope.
     */
    private static MainEnvelope decodeMainEnvelope(String encoded) throws RepositoryException {
        if (encoded == null) throw failure(Error.STORAGE_CORRUPT);
        byte[] utf8 = encoded.getBytes(StandardCharsets.UTF_8);
        try {
            if (utf8.length == 0 || utf8.length > 16384) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            JSONObject root = new JSONObject(encoded);
            requireExactEnvelopeKeys(root, "v", "credential_epoch", "throttle_epoch",
                    "digest", "iv", "ct");
            if (exactPositiveInteger(root.get("v"), "v") != 1L) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            long credentialEpoch = exactPositiveInteger(root.get("credential_epoch"), "credential_epoch");
            long throttleEpoch = exactPositiveInteger(root.get("throttle_epoch"), "throttle_epoch");
            Object digestValue = root.get("digest");
            Object ivValue = root.get("iv");
            Object ciphertextValue = root.get("ct");
            if (!(digestValue instanceof String) || !(ivValue instanceof String)
                    || !(ciphertextValue instanceof String)) {
                throw failure(Error.STORAGE_CORRUPT);
            }
            String digest = (String) digestValue;
            ProfileThrottleStoragePolicy.requireDigest(digest);
            byte[] iv = decodeCanonicalBase64((String) ivValue);
            byte[] ciphertext = decodeCanonicalBase64((String) ciphertextValue);
            if (iv.length != 12 || ciphertext.length < 16) {
                wipe(iv); wipe(ciphertext);
                throw failure(Error.STORAGE_CORRUPT);
            }
            // Re-encoding must reproduce the stored text exactly.
            JSONObject canonical = new JSONObject();
            canonical.put("v", 1);
            canonical.put("credential_epoch", credentialEpoch);
            canonical.put("throttle_epoch", throttleEpoch);
            canonical.put("digest", digest);
            canonical.put("iv", encodeBase64(iv));
            canonical.put("ct", encodeBase64(ciphertext));
            if (!canonical.toString().equals(encoded)) {
                wipe(iv); wipe(ciphertext);
                throw failure(Error.STORAGE_CORRUPT);
            }
            return new MainEnvelope(credentialEpoch, throttleEpoch, digest, iv, ciphertext);
        } catch (RepositoryException error) {
            throw error;
        } catch (JSONException | IllegalArgumentException error) {
            throw failure(Error.STORAGE_CORRUPT, error);
        } finally {
            wipe(utf8);
        }
    }

    /**
     * Writes the envelope under the pair's main key. A false result or an exception marks fences
     * uncertain, since the stored value may or may not have changed.
     */
    private void commitMain(ProfileAccessTransactionAuthority.Lease lease,
                            String profileId, ProofDomain proofDomain,
                            String encoded) throws RepositoryException {
        String key = ProfileThrottleStoragePolicy.mainStorageKey(profileId, proofDomain);
        boolean committed;
        try {
            committed = storage.putString(key, encoded);
        } catch (RuntimeException error) {
            markCoordinatedUncertain(lease, profileId, proofDomain); throw failure(Error.STORAGE_FAILURE, error);
        }
        if (!committed) {
            markCoordinatedUncertain(lease, profileId, proofDomain); throw failure(Error.STORAGE_FAILURE);
        }
    }

    /**
     * Without a receipt, a tombstone alias that appears after access began fails with
     * KEY_UNAVAILABLE. With a receipt, the tombstone is verified, fences for every domain are
     * required, and every domain is purged. The call then always throws CREDENTIAL_DELETED, so an
     * ordinary call never returns once a tombstone exists.
     */
    private void rejectOrPurgeCredentialTombstoneLocked(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            ProfileAccessCredentialTombstoneAuthority.Receipt receipt,
            String profileId, ProofDomain proofDomain) throws RepositoryException {
        if (receipt == null) {
            String alias;
            try {
                alias = ProfileCredentialRepository.tombstoneAliasFor(profileId);
            } catch (ProfileCredentialRepository.RepositoryException error) {
                throw failure(Error.KEY_UNAVAILABLE, error);
            }
            try {
                if (store.containsAlias(alias)) throw failure(Error.KEY_UNAVAILABLE);
            } catch (GeneralSecurityException | RuntimeException error) {
                throw failure(Error.KEY_UNAVAILABLE, error);
            }
            return;
        }
        requireExactCredentialTombstone(lease, store, profileId, receipt);
        checkpoint(Checkpoint.AFTER_THROTTLE_TOMBSTONE_AUTHORITY);
        for (ProofDomain fenceDomain : ProofDomain.values()) {
            requireFences(lease, profileId, fenceDomain);
        }
        // A confirmed tombstone purges every proof domain before the credential is reported deleted.
        PurgeProgress progress = new PurgeProgress();
        try {
            for (ProofDomain oppositeDomain : ProofDomain.values()) {
                requireExactCredentialTombstone(
                        lease, store, profileId, receipt);
                purgeAfterConfirmedCredentialTombstoneLocked(
                        lease, store, profileId, oppositeDomain, receipt,
                        progress);
            }
            requireExactCredentialTombstone(lease, store, profileId, receipt);
        } catch (RepositoryException | RuntimeException error) {
            // A purge interrupted mid-way may leave any domain partly cleared, so every fence in
            // the profile is marked.
            if (progress.mutationStarted
                    || isTransactionFenceUncertain(lease, profileId)) {
                markWholeProfilePurgeUncertain(lease, profileId);
            }
            throw error;
        }
        throw failure(Error.CREDENTIAL_DELETED);
    }

    /**
     * Purges one domain. Aliases are listed first, the journal is cleared, the main entry is
     * removed and checked, and each listed alias is deleted. The tombstone is re-verified between
     * steps, so the purge stops if it no longer matches the receipt. A final listing must find
     * nothing left.
     */
    private void purgeAfterConfirmedCredentialTombstoneLocked(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            String profileId, ProofDomain proofDomain,
            ProfileAccessCredentialTombstoneAuthority.Receipt receipt,
            PurgeProgress progress)
            throws RepositoryException {
        requireExactCredentialTombstone(lease, store, profileId, receipt);
        List<String> aliases = throttleAliasesForPairOpaque(
                store, profileId, proofDomain);
        requireExactCredentialTombstone(lease, store, profileId, receipt);
        if (clearJournalOpaque(
                lease, store, profileId, proofDomain, receipt)) {
            // Set only when the journal reports that it removed something.
            progress.mutationStarted = true;
        }
        requireExactCredentialTombstone(lease, store, profileId, receipt);
        String mainKey = ProfileThrottleStoragePolicy.mainStorageKey(
                profileId, proofDomain);
        boolean mainExists;
        try {
            mainExists = storage.contains(mainKey);
        } catch (RuntimeException error) {
            markCoordinatedUncertain(lease, profileId, proofDomain);
            throw failure(Error.STORAGE_FAILURE, error);
        }
        if (mainExists) {
            requireExactCredentialTombstone(
                    lease, store, profileId, receipt);
            boolean removed;
            try {
                // The flag is set before the removal call, so an exception from remove still
                // counts as a started mutation.
                progress.mutationStarted = true;
                removed = storage.remove(mainKey);
            } catch (RuntimeException error) {
                markCoordinatedUncertain(lease, profileId, proofDomain);
                throw failure(Error.STORAGE_FAILURE, error);
            }
            boolean stillExists;
            try {
                stillExists = storage.contains(mainKey);
            } catch (RuntimeException error) {
                markCoordinatedUncertain(lease, profileId, proofDomain);
                throw failure(Error.STORAGE_FAILURE, error);
            }
            // A false result or a key still present both count as failure.
            if (!removed || stillExists) {
                markCoordinatedUncertain(lease, profileId, proofDomain);
                throw failure(Error.STORAGE_FAILURE);
            }
            requireExactCredentialTombstone(
                    lease, store, profileId, receipt);
            checkpoint(Checkpoint.AFTER_THROTTLE_RECORD_REMOVE);
        }
        requireExactCredentialTombstone(lease, store, profileId, receipt);
        // Set before the first deletion for the same reason as the main removal.
        if (!aliases.isEmpty()) progress.mutationStarted = true;
        for (String alias : aliases) {
            requireExactCredentialTombstone(
                    lease, store, profileId, receipt);
            deleteAliasConfirmed(
                    lease, store, alias, profileId, proofDomain);
        }
        if (!throttleAliasesForPairOpaque(
                store, profileId, proofDomain).isEmpty()) {
            throw failure(Error.KEY_UNAVAILABLE);
        }
        requireExactCredentialTombstone(lease, store, profileId, receipt);
    }

    /**
     * Collects every alias that starts with one of this pair's names or prefixes, without parsing
     * or validating keys, so malformed aliases are included for purging. Returned sorted.
     */
    private static List<String> throttleAliasesForPairOpaque(
            KeyStore store, String profileId, ProofDomain proofDomain)
            throws RepositoryException {
        String dataAlias = ProfileThrottleStoragePolicy.dataKeyAlias(profileId, proofDomain);
        String journalAlias = ProfileThrottleStoragePolicy.journalKeyAlias(profileId, proofDomain);
        String highWaterPrefix = ProfileThrottleStoragePolicy.highWaterAliasPrefix(profileId, proofDomain);
        String pendingPrefix = ProfileThrottleStoragePolicy.pendingAliasPrefix(profileId, proofDomain);
        List<String> aliases = new ArrayList<>();
        try {
            Enumeration<String> enumerator = store.aliases();
            while (enumerator.hasMoreElements()) {
                String alias = enumerator.nextElement();
                if (alias.startsWith(dataAlias) || alias.startsWith(journalAlias)
                        || alias.startsWith(highWaterPrefix) || alias.startsWith(pendingPrefix)) {
                    aliases.add(alias);
                }
            }
        } catch (GeneralSecurityException | RuntimeException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
        Collections.sort(aliases);
        return aliases;
    }

    /**
     * Classifies this pair's aliases. Exact data and journal aliases are flags, and other names
     * that start with them are corruption. High-water aliases give parsed epochs. Pending aliases
     * must end in a valid digest after the prefix. Every matched alias must also pass
     * requireSecretKey. Lists are sorted ascending, which maxHighWater and hasExactHighWaterSet
     * rely on.
     */
    private AliasState inspectAliases(KeyStore store, String profileId, ProofDomain proofDomain)
            throws RepositoryException {
        String dataAlias = ProfileThrottleStoragePolicy.dataKeyAlias(profileId, proofDomain);
        String journalAlias = ProfileThrottleStoragePolicy.journalKeyAlias(profileId, proofDomain);
        String highWaterPrefix = ProfileThrottleStoragePolicy.highWaterAliasPrefix(profileId, proofDomain);
        String pendingPrefix = ProfileThrottleStoragePolicy.pendingAliasPrefix(profileId, proofDomain);
        boolean dataKey = false;
        boolean journalKey = false;
        List<Long> highWaterEpochs = new ArrayList<>();
        List<String> highWaterAliases = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        try {
            Enumeration<String> enumerator = store.aliases();
            while (enumerator.hasMoreElements()) {
                String alias = enumerator.nextElement();
                if (alias.equals(dataAlias)) {
                    requireSecretKey(store, alias);
                    dataKey = true;
                } else if (alias.equals(journalAlias)) {
                    requireSecretKey(store, alias);
                    journalKey = true;
                } else if (alias.startsWith(dataAlias) || alias.startsWith(journalAlias)) {
                    throw failure(Error.STORAGE_CORRUPT);
                } else if (alias.startsWith(highWaterPrefix)) {
                    requireSecretKey(store, alias);
                    highWaterEpochs.add(ProfileThrottleStoragePolicy.parseHighWaterEpoch(
                            alias, profileId, proofDomain));
                    highWaterAliases.add(alias);
                } else if (alias.startsWith(pendingPrefix)) {
                    String digest = alias.substring(pendingPrefix.length());
                    if (!ProfileThrottleStoragePolicy.isDigest(digest)) {
                        throw failure(Error.STORAGE_CORRUPT);
                    }
                    requireSecretKey(store, alias);
                    pending.add(alias);
                }
            }
        } catch (RepositoryException error) {
            throw error;
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            // Parse errors in alias names and keystore errors become KEY_UNAVAILABLE;
            // RepositoryExceptions from requireSecretKey pass through unchanged.
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
        Collections.sort(highWaterEpochs);
        Collections.sort(highWaterAliases);
        Collections.sort(pending);
        return new AliasState(dataKey, journalKey, highWaterEpochs, highWaterAliases, pending);
    }

    /**
     * Keeps only currentEpoch's high-water alias. currentEpoch must exist and be the highest,
     * otherwise REPLAY_DETECTED. Example: [3, 4] with current 4 deletes 3, while [4, 5] with
     * current 4 fails with nothing deleted.
     */
    private void cleanupOldHighWater(ProfileAccessTransactionAuthority.Lease lease,
                                     KeyStore store, String profileId,
                                     ProofDomain proofDomain, long currentEpoch)
            throws RepositoryException {
        AliasState aliases = inspectAliases(store, profileId, proofDomain);
        if (!aliases.highWaterEpochs.contains(currentEpoch)
                || aliases.maxHighWater() != currentEpoch) {
            throw failure(Error.REPLAY_DETECTED);
        }
        for (int index = 0; index < aliases.highWaterEpochs.size(); index++) {
            long epoch = aliases.highWaterEpochs.get(index);
            if (epoch != currentEpoch) {
                deleteAliasConfirmed(lease, store, ProfileThrottleStoragePolicy.highWaterAlias(
                        profileId, proofDomain, epoch), profileId, proofDomain);
            }
        }
    }

    /**
     * Returns null when the main key is absent. A key that exists but yields no string, or a value
     * of another type (ClassCastException), is STORAGE_CORRUPT. Other runtime errors are
     * STORAGE_FAILURE.
     */
    static String readExactStorageString(Storage storage, String profileId, ProofDomain proofDomain)
            throws RepositoryException {
        String key = ProfileThrottleStoragePolicy.mainStorageKey(profileId, proofDomain);
        try {
            String string = storage.getString(key);
            if (string == null && storage.contains(key)) throw failure(Error.STORAGE_CORRUPT);
            return string;
        } catch (ClassCastException error) {
            throw failure(Error.STORAGE_CORRUPT, error);
        } catch (RepositoryException error) {
            throw error;
        } catch (RuntimeException error) {
            throw failure(Error.STORAGE_FAILURE, error);
        }
    }

    /**
     * Audit check over the whole store: every key must be "t." followed by 64 lowercase hex
     * characters, and every value must be a String. An empty store passes.
     */
    static void verifyAllStorageEntriesForAudit(Storage storage) throws RepositoryException {
        if (storage == null) throw failure(Error.INVALID_ARGUMENT);
        try {
            Map<String, ?> snapshot = storage.all();
            for (Map.Entry<String, ?> entry : snapshot.entrySet()) {
                if (!entry.getKey().matches("t\\.[a-f0-9]{64}") || !(entry.getValue() instanceof String)) {
                    throw failure(Error.STORAGE_CORRUPT);
                }
            }
        } catch (RepositoryException error) {
            throw error;
        } catch (RuntimeException error) {
            throw failure(Error.STORAGE_FAILURE, error);
        }
    }

    /**
     * Opens an ordinary call. The profile lease is acquired, which may block; on interrupt the
     * interrupt flag is restored. Then the deletion gate is checked and the Android keystore is
     * loaded. If a tombstone exists, its receipt is returned and the transaction checks are
     * skipped, because the caller will purge and then fail. Otherwise no unfinished transaction
     * may exist and the credential high-water epochs must fit. The lease is closed on any
     * throwable, so the caller owns it only on a successful return.
     */
    private OrdinaryAccess beginOrdinaryAccess(String profileId, long credentialEpoch,
                                               boolean initialize) throws RepositoryException {
        ProfileAccessTransactionAuthority.Lease lease;
        try {
            lease = ProfileAccessTransactionAuthority.acquire(profileId);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw failure(Error.STORAGE_FAILURE, error);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException error) {
            throw failure(Error.STORAGE_FAILURE, error);
        }
        try {
            try {
                requireDeletionMutationGate(lease, profileId);
                KeyStore store = loadKeyStore();
                ProfileAccessCredentialTombstoneAuthority.Receipt receipt =
                        authenticateTombstoneIfPresent(lease, store, profileId);
                if (receipt != null) {
                    return new OrdinaryAccess(lease, store, receipt);
                }
                transactions.requireNoUnfinished(lease, profileId);
                List<Long> journalHighWaterEpochs =
                        transactions.inspectHighWaterEpochs(lease, store, profileId);
                requireOrdinaryHighWater(
                        journalHighWaterEpochs, credentialEpoch, initialize);
                return new OrdinaryAccess(lease, store, null);
            } catch (ProfileAccessTransactionJournalRepository.JournalException error) {
                throw mapTransactionFailure(error);
            }
        } catch (Throwable error) {
            lease.close();
            throw error;
        }
    }

    private void requireDeletionMutationGate(
            ProfileAccessTransactionAuthority.Lease lease, String profileId)
            throws RepositoryException {
        try {
            deletionMutationGate.requireOrdinaryMutationAllowed(lease, profileId);
        } catch (ProfileDeletionMutationGate.GateException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * Returns null when no tombstone alias exists. Otherwise it returns an authenticated receipt,
     * and an alias that fails authentication becomes KEY_UNAVAILABLE.
     */
    private static ProfileAccessCredentialTombstoneAuthority.Receipt
    authenticateTombstoneIfPresent(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            String profileId) throws RepositoryException {
        String alias;
        try {
            alias = ProfileCredentialRepository.tombstoneAliasFor(profileId);
        } catch (ProfileCredentialRepository.RepositoryException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
        boolean exists;
        try {
            exists = store.containsAlias(alias);
        } catch (GeneralSecurityException | RuntimeException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
        if (!exists) return null;
        try {
            return ProfileAccessCredentialTombstoneAuthority.authenticate(
                    lease, store, profileId);
        } catch (ProfileAccessCredentialTombstoneAuthority.TombstoneException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * Checks credential high-water epochs from the transaction journal. initialize requires an
     * empty list. Otherwise an empty list passes, and a non-empty one must hold exactly one value
     * in range that equals expectedEpoch. Example: [3] with expected 3 passes, [3] with expected 2
     * is EPOCH_MISMATCH, and [2, 3] is REPLAY_DETECTED.
     */
    static void requireOrdinaryHighWater(List<Long> epochs, long expectedEpoch,
                                         boolean initialize)
            throws RepositoryException {
        requireEpoch("expectedCredentialEpoch", expectedEpoch);
        if (epochs == null) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        if (initialize) {
            if (!epochs.isEmpty()) {
                throw failure(Error.REPLAY_DETECTED);
            }
            return;
        }
        if (epochs.isEmpty()) return;
        if (epochs.size() != 1 || epochs.get(0) == null) {
            throw failure(Error.REPLAY_DETECTED);
        }
        long highWater = epochs.get(0);
        if (highWater < 1L || highWater > 9007199254740991L) {
            throw failure(Error.REPLAY_DETECTED);
        }
        if (highWater != expectedEpoch) {
            throw failure(Error.EPOCH_MISMATCH);
        }
    }

    /**
     * UNFINISHED_TRANSACTION becomes CONFLICT and both record errors become STORAGE_CORRUPT.
     * Crypto and key errors keep their category, and everything else is STORAGE_FAILURE.
     */
    private static RepositoryException mapTransactionFailure(
            ProfileAccessTransactionJournalRepository.JournalException error) {
        ProfileAccessTransactionJournalRepository.Error transactionError = error.getError();
        Error mapped = transactionError == ProfileAccessTransactionJournalRepository.Error.UNFINISHED_TRANSACTION
                ? Error.CONFLICT
                : transactionError == ProfileAccessTransactionJournalRepository.Error.INVALID_RECORD
                || transactionError == ProfileAccessTransactionJournalRepository.Error.STORAGE_CORRUPT
                ? Error.STORAGE_CORRUPT
                : transactionError == ProfileAccessTransactionJournalRepository.Error.CRYPTO_FAILURE
                ? Error.CRYPTO_FAILURE
                : transactionError == ProfileAccessTransactionJournalRepository.Error.KEY_UNAVAILABLE
                ? Error.KEY_UNAVAILABLE : Error.STORAGE_FAILURE;
        return failure(mapped, error);
    }

    /**
     * All three fences must be clear: the transaction fence for the lease, the throttle fence for
     * this domain, and the credential fence. Any uncertainty is reported as STORAGE_FAILURE.
     */
    private void requireFences(ProfileAccessTransactionAuthority.Lease lease,
                               String profileId, ProofDomain proofDomain) throws RepositoryException {
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(lease, profileId);
            ProfileThrottleDurabilityFence.requireClear(profileId, proofDomain.wireValue());
            ProfileCredentialDurabilityFence.requireClear(profileId);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException
                 | ProfileThrottleDurabilityFence.DurabilityUncertainException
                 | ProfileCredentialRepository.RepositoryException error) {
            throw failure(Error.STORAGE_FAILURE, error);
        }
    }

    /**
     * Marks the throttle fence for this domain, the credential fence and the transaction fence, so
     * requireFences fails on later calls for this profile.
     */
    private static void markCoordinatedUncertain(
            ProfileAccessTransactionAuthority.Lease lease, String profileId,
            ProofDomain proofDomain) {
        ProfileThrottleDurabilityFence.markUncertain(profileId, proofDomain.wireValue());
        ProfileCredentialDurabilityFence.markUncertain(profileId);
        ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
    }

    /**
     * Same as markCoordinatedUncertain but covers the throttle fence of every proof domain.
     */
    private static void markWholeProfilePurgeUncertain(
            ProfileAccessTransactionAuthority.Lease lease, String profileId) {
        ProfileCredentialDurabilityFence.markUncertain(profileId);
        for (ProofDomain proofDomain : ProofDomain.values()) {
            ProfileThrottleDurabilityFence.markUncertain(profileId, proofDomain.wireValue());
        }
        ProfileAccessTransactionDurabilityFence.markUncertain(lease, profileId);
    }

    /**
     * Probes the transaction fence without throwing; true means it is already uncertain.
     */
    private static boolean isTransactionFenceUncertain(
            ProfileAccessTransactionAuthority.Lease lease,
            String profileId
    ) {
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(lease, profileId);
            return false;
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException ignored) {
            return true;
        }
    }


    /**
     * Any tombstone mismatch or argument error is KEY_UNAVAILABLE.
     */
    private static void requireExactCredentialTombstone(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore store,
            String profileId,
            ProfileAccessCredentialTombstoneAuthority.Receipt receipt)
            throws RepositoryException {
        try {
            ProfileAccessCredentialTombstoneAuthority.requireExact(
                    lease, store, profileId, receipt);
        } catch (ProfileAccessCredentialTombstoneAuthority.TombstoneException
                 | IllegalArgumentException
                 | IllegalStateException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * When the transaction fence is already uncertain, the same uncertainty is copied to this
     * domain's throttle fence and the credential fence; otherwise nothing changes.
     */
    private static void extendCoordinatedFenceIfUncertain(
            ProfileAccessTransactionAuthority.Lease lease, String profileId,
            ProofDomain proofDomain) {
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(lease, profileId);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException ignored) {
            ProfileThrottleDurabilityFence.markUncertain(profileId, proofDomain.wireValue());
            ProfileCredentialDurabilityFence.markUncertain(profileId);
        }
    }

    /**
     * A null snapshot, an out-of-range component, or any runtime error from the source becomes
     * CLOCK_UNAVAILABLE.
     */
    private ClockSnapshot snapshotClock() throws RepositoryException {
        try {
            ClockSnapshot value = clockSource.snapshot();
            if (value == null) throw new IllegalArgumentException("clock");
            value.validate();
            return value;
        } catch (RuntimeException error) {
            throw failure(Error.CLOCK_UNAVAILABLE, error);
        }
    }

    private static ClockSnapshot requireClockSnapshot(ClockSnapshot value) throws RepositoryException {
        if (value == null) throw failure(Error.CLOCK_UNAVAILABLE);
        return value;
    }

    /**
     * Builds the successor record at throttle epoch + 1 with the new state. The ceiling epoch has
     * no successor and fails with EPOCH_EXHAUSTED.
     */
    private static ProfileThrottleRecordPolicy.Record nextRecord(
            ProfileThrottleRecordPolicy.Record current,
            ProfileThrottlePolicy.State state) throws RepositoryException {
        if (current.getThrottleEpoch() == 9007199254740991L) {
            throw failure(Error.EPOCH_EXHAUSTED);
        }
        return ProfileThrottleRecordPolicy.create(
                current.getProfileId(), current.getProofDomain(),
                current.getCredentialEpoch(), current.getThrottleEpoch() + 1L, state);
    }

    private static ProfileThrottleRecordPolicy.Record requireRecord(Reconciliation value)
            throws RepositoryException {
        if (value.record == null) throw failure(Error.NOT_INITIALIZED);
        return value.record;
    }

    private static void requireExpectedThrottleEpoch(
            ProfileThrottleRecordPolicy.Record record, long expectedThrottleEpoch)
            throws RepositoryException {
        if (record.getThrottleEpoch() != expectedThrottleEpoch) {
            throw failure(Error.EPOCH_MISMATCH);
        }
    }

    private static ThrottleDecision decision(ProfileThrottlePolicy.Evaluation evaluation,
                                             ProfileThrottleRecordPolicy.Record record) {
        return new ThrottleDecision(evaluation.isAllowed(), evaluation.isRearmed(),
                evaluation.getRemainingMs(), toEntry(record));
    }

    private static ThrottleEntry toEntry(ProfileThrottleRecordPolicy.Record record) {
        return new ThrottleEntry(record.getProfileId(), record.getProofDomain(), record.getCredentialEpoch(),
                record.getThrottleEpoch(), record.getState());
    }

    /**
     * Journal failures from staging pass through mapJournalFailure, which may also widen fence
     * uncertainty.
     */
    private ProfileThrottleJournalRepository.JournalEntry stageJournal(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            ProfileThrottleStoragePolicy.Operation operation, ProfileThrottleRecordPolicy.Record target)
            throws RepositoryException {
        try {
            return journal.stage(lease, store, operation, target);
        } catch (ProfileThrottleJournalRepository.JournalException error) {
            throw mapJournalFailure(
                    lease, target.getProfileId(), target.getProofDomain(), error);
        }
    }

    /**
     * Loads the journal entry for a credential epoch; entry.found tells whether one is staged.
     */
    private ProfileThrottleJournalRepository.JournalEntry loadJournal(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            String profileId, ProofDomain proofDomain, long credentialEpoch)
            throws RepositoryException {
        try {
            return journal.load(lease, store, profileId, proofDomain, credentialEpoch);
        } catch (ProfileThrottleJournalRepository.JournalException error) {
            throw mapJournalFailure(lease, profileId, proofDomain, error);
        }
    }

    private void clearJournalExact(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            ProfileThrottleJournalRepository.JournalEntry entry)
            throws RepositoryException {
        try {
            journal.clearExact(lease, store, entry.operation, entry.record);
        } catch (ProfileThrottleJournalRepository.JournalException error) {
            throw mapJournalFailure(
                    lease, entry.record.getProfileId(),
                    entry.record.getProofDomain(), error);
        }
    }

    /**
     * Returns whether the journal removed anything, which drives PurgeProgress.mutationStarted.
     */
    private boolean clearJournalOpaque(
            ProfileAccessTransactionAuthority.Lease lease, KeyStore store,
            String profileId, ProofDomain proofDomain,
            ProfileAccessCredentialTombstoneAuthority.Receipt receipt)
            throws RepositoryException {
        try {
            return journal.clearOpaqueAfterConfirmedCredentialTombstone(
                lease, store, profileId, proofDomain, receipt);
        } catch (ProfileThrottleJournalRepository.JournalException error) {
            throw mapJournalFailure(lease, profileId, proofDomain, error);
        }
    }

    /**
     * Maps journal errors by substring of the enum name, checked in order. A name containing both
     * CORRUPT and KEY becomes STORAGE_CORRUPT, because CORRUPT is tested first. Unmatched names
     * become STORAGE_FAILURE. Transaction-fence uncertainty is copied to this domain first.
     */
    private static RepositoryException mapJournalFailure(
            ProfileAccessTransactionAuthority.Lease lease, String profileId,
            ProofDomain proofDomain,
            ProfileThrottleJournalRepository.JournalException error) {
        extendCoordinatedFenceIfUncertain(lease, profileId, proofDomain);
        String name = error.getError().name();
        Error mapped = name.contains("CORRUPT") ? Error.STORAGE_CORRUPT
                : name.contains("KEY") ? Error.KEY_UNAVAILABLE
                : name.contains("CRYPTO") ? Error.CRYPTO_FAILURE
                : name.contains("CONFLICT") ? Error.CONFLICT
                : name.contains("ARGUMENT") ? Error.INVALID_ARGUMENT
                : Error.STORAGE_FAILURE;
        return failure(mapped, error);
    }

    private static KeyStore loadKeyStore() throws RepositoryException {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            return store;
        } catch (GeneralSecurityException | IOException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * Idempotent: an existing alias is validated and returned. Otherwise a non-exportable AES-256
     * GCM key with no padding and randomized encryption is generated, and its alias must then be
     * present. Because these keys also act as progress markers, any failure marks fences
     * uncertain.
     */
    private static SecretKey createSecretKey(ProfileAccessTransactionAuthority.Lease lease,
                                             KeyStore store, String alias, String profileId,
                                             ProofDomain proofDomain)
            throws RepositoryException {
        try {
            if (store.containsAlias(alias)) return requireSecretKey(store, alias);
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).build());
            generator.generateKey();
            if (!store.containsAlias(alias)) {
                throw new GeneralSecurityException("missing alias");
            }
            return requireSecretKey(store, alias);
        } catch (GeneralSecurityException | RuntimeException error) {
            markCoordinatedUncertain(lease, profileId, proofDomain);
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * Accepts only an Android Keystore AES key that is non-exportable (getEncoded returns null)
     * and was generated inside the keystore. It must also be bound to this alias, be 256-bit,
     * allow encrypt and decrypt only, use only GCM without padding, and refuse a caller-chosen IV.
     * Anything else is KEY_UNAVAILABLE.
     */
    private static SecretKey requireSecretKey(KeyStore store, String alias)
            throws RepositoryException {
        try {
            Key key = store.getKey(alias, null);
            if (!(key instanceof SecretKey)
                    || !KeyProperties.KEY_ALGORITHM_AES.equalsIgnoreCase(key.getAlgorithm())
                    || key.getEncoded() != null) {
                throw new GeneralSecurityException("invalid key");
            }
            SecretKey secretKey = (SecretKey) key;
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyInfo info = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
            if (info == null || !alias.equals(info.getKeystoreAlias())
                    || info.getOrigin() != KeyProperties.ORIGIN_GENERATED
                    || info.getKeySize() != 256
                    || info.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT)
                    || !hasOnlyValue(info.getBlockModes(), KeyProperties.BLOCK_MODE_GCM)
                    || !hasOnlyValue(info.getEncryptionPaddings(),
                    KeyProperties.ENCRYPTION_PADDING_NONE)
                    || !rejectsCallerProvidedIv(secretKey)) {
                throw new GeneralSecurityException("invalid key authorization");
            }
            return secretKey;
        } catch (GeneralSecurityException | RuntimeException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * True only for a one-element array holding value.
     */
    private static boolean hasOnlyValue(String[] values, String value) {
        return values != null && values.length == 1 && value.equals(values[0]);
    }

    // A key that requires randomized encryption refuses an IV supplied by the caller.
    private static boolean rejectsCallerProvidedIv(SecretKey key)
            throws GeneralSecurityException {
        // Encryption is never run with this zero IV: init either fails, which is the expected
        // outcome, or succeeds and the method returns false without calling doFinal.
        byte[] probeIv = new byte[12];
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, probeIv));
                return false;
            } catch (InvalidAlgorithmParameterException ignored) {
                return true;
            }
        } finally {
            wipe(probeIv);
        }
    }

    /**
     * Keystore errors become KEY_UNAVAILABLE; an absent alias returns false.
     */
    private static boolean storeContainsAlias(KeyStore store, String alias) throws RepositoryException {
        try {
            return store.containsAlias(alias);
        } catch (GeneralSecurityException error) {
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * Absent aliases are a no-op. After deleting, the alias must be gone. A failure marks fences
     * uncertain, since the alias may or may not still exist.
     */
    private static void deleteAliasConfirmed(ProfileAccessTransactionAuthority.Lease lease,
                                             KeyStore store, String alias, String profileId,
                                             ProofDomain proofDomain) throws RepositoryException {
        try {
            if (store.containsAlias(alias)) {
                store.deleteEntry(alias);
                if (store.containsAlias(alias)) {
                    throw new GeneralSecurityException("alias retained");
                }
            }
        } catch (GeneralSecurityException | RuntimeException error) {
            markCoordinatedUncertain(lease, profileId, proofDomain);
            throw failure(Error.KEY_UNAVAILABLE, error);
        }
    }

    /**
     * Rejects empty input and line breaks, then requires the decoded bytes to re-encode to the
     * same text. This rejects alternative paddings and non-zero trailing bits that the lenient
     * decoder would accept.
     */
    private static byte[] decodeCanonicalBase64(String value) throws RepositoryException {
        if (value == null || value.isEmpty() || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        try {
            byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
            if (!encodeBase64(bytes).equals(value)) {
                wipe(bytes);
                throw failure(Error.STORAGE_CORRUPT);
            }
            return bytes;
        } catch (IllegalArgumentException error) {
            throw failure(Error.STORAGE_CORRUPT, error);
        }
    }

    private static String encodeBase64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Accepts only Integer or Long JSON values, so doubles and numeric strings fail. The value
     * must also lie in 1 through the epoch ceiling.
     */
    private static long exactPositiveInteger(Object value, String name) throws RepositoryException {
        if (!(value instanceof Integer || value instanceof Long)) {
            throw failure(Error.STORAGE_CORRUPT);
        }
        long result = ((Number) value).longValue();
        requireEpoch(name, result);
        return result;
    }

    /**
     * The count check plus removal from a set proves the object has exactly the expected keys,
     * with no extras and none missing.
     */
    private static void requireExactEnvelopeKeys(JSONObject root, String... expected)
            throws RepositoryException {
        if (root.length() != expected.length) throw failure(Error.STORAGE_CORRUPT);
        Set<String> remaining = new HashSet<>(Arrays.asList(expected));
        for (Iterator<String> iterator = root.keys(); iterator.hasNext(); ) {
            if (!remaining.remove(iterator.next())) throw failure(Error.STORAGE_CORRUPT);
        }
        if (!remaining.isEmpty()) throw failure(Error.STORAGE_CORRUPT);
    }

    private static RepositoryException failure(Error error) {
        return new RepositoryException(error, null);
    }

    private static RepositoryException failure(Error error, Throwable cause) {
        return new RepositoryException(error, cause);
    }

    /**
     * Runs the configured hook at a named step.
     */
    private void checkpoint(Checkpoint checkpoint) {
        checkpointHook.hit(checkpoint);
    }

    /**
     * Validates the profile id format, a non-null domain, and a credential epoch in range.
     */
    private static void requireBindings(String profileId, ProofDomain proofDomain,
                                        long credentialEpoch) throws RepositoryException {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId) || proofDomain == null) {
            throw failure(Error.INVALID_ARGUMENT);
        }
        requireEpoch("credentialEpoch", credentialEpoch);
    }

    /**
     * Valid epochs run from 1 up to the same ceiling used for the boot count; 0 and negatives are
     * refused.
     */
    private static void requireEpoch(String name, long epoch) throws RepositoryException {
        if (epoch < 1L || epoch > 9007199254740991L) {
            throw failure(Error.INVALID_ARGUMENT, new IllegalArgumentException(name));
        }
    }

    /**
     * Zeroes sensitive buffers; null is ignored.
     */
    static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    /**
     * SharedPreferences-backed Storage. commit() writes synchronously and returns whether the
     * write succeeded, which commitMain and the purge rely on.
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

        @Override public boolean contains(String key) { return preferences.contains(key); }

        @Override
        public boolean putString(String key, String value) {
            return preferences.edit().putString(key, value).commit();
        }

        @Override
        public boolean remove(String key) { return preferences.edit().remove(key).commit(); }

        @Override public Map<String, ?> all() { return preferences.getAll(); }
    }

    /**
     * Reads BOOT_COUNT from global settings, defaulting to 0 when the setting is absent, together
     * with the current wall time and elapsed realtime.
     */
    private static final class AndroidClockSource implements ClockSource {
        private final Context context;
        private AndroidClockSource(Context context) { this.context = context.getApplicationContext(); }

        @Override
        public ClockSnapshot snapshot() {
            long bootCount = Settings.Global.getLong(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT, 0L);
            return new ClockSnapshot(bootCount, System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
        }
    }

    /**
     * Result of reconcileLocked: empty() when no record exists, committed() with a record.
     * hasArtifacts is true only in the committed case.
     */
    private static final class Reconciliation {
        final ProfileThrottleRecordPolicy.Record record;
        final boolean hasArtifacts;

        private Reconciliation(ProfileThrottleRecordPolicy.Record record, boolean hasArtifacts) {
            this.record = record;
            this.hasArtifacts = hasArtifacts;
        }

        static Reconciliation empty() { return new Reconciliation(null, false); }

        static Reconciliation committed(ProfileThrottleRecordPolicy.Record record) {
            return new Reconciliation(record, true);
        }
    }

    /**
     * Lease, keystore and optional tombstone receipt for one ordinary call. close() releases the
     * lease and must run in a finally block.
     */
    private static final class OrdinaryAccess {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final KeyStore store;
        private final ProfileAccessCredentialTombstoneAuthority.Receipt
                tombstoneReceipt;

        private OrdinaryAccess(
                ProfileAccessTransactionAuthority.Lease lease,
                KeyStore store,
                ProfileAccessCredentialTombstoneAuthority.Receipt
                        tombstoneReceipt) {
            this.lease = lease;
            this.store = store;
            this.tombstoneReceipt = tombstoneReceipt;
        }

        private void close() {
            lease.close();
        }
    }

    /**
     * Mutable flag shared across the per-domain purge calls, so one catch block can tell whether
     * any domain was modified.
     */
    private static final class PurgeProgress {
        private boolean mutationStarted;
    }

    /**
     * Decoded envelope fields. iv and ciphertext are owned by the holder, which must call wipe()
     * when done.
     */
    private static final class MainEnvelope {
        final long credentialEpoch;
        final long throttleEpoch;
        final String digest;
        final byte[] iv;
        final byte[] ciphertext;

        private MainEnvelope(long credentialEpoch, long throttleEpoch, String digest,
                             byte[] iv, byte[] ciphertext) {
            this.credentialEpoch = credentialEpoch;
            this.throttleEpoch = throttleEpoch;
            this.digest = digest;
            this.iv = iv;
            this.ciphertext = ciphertext;
        }

        private void wipe() {
            ProfileThrottleRepository.wipe(iv);
            ProfileThrottleRepository.wipe(ciphertext);
        }
    }

    /**
     * Snapshot of one domain's record, its classification against the bundle, its aliases, and any
     * journal entry at the chosen credential epoch.
     */
    private static final class CoordinatedComponent {
        private final ProfileThrottleRecordPolicy.Record record;
        private final ComponentState state;
        private final AliasState aliases;
        private final ProfileThrottleJournalRepository.JournalEntry historical;

        private CoordinatedComponent(
                ProfileThrottleRecordPolicy.Record record,
                ComponentState state, AliasState aliases,
                ProfileThrottleJournalRepository.JournalEntry historical) {
            this.record = record;
            this.state = state;
            this.aliases = aliases;
            this.historical = historical;
        }
    }

    /**
     * Parsed alias inventory for one pair, with highWaterEpochs and pending sorted ascending.
     */
    private static final class AliasState {
        final boolean dataKey;
        final boolean journalKey;
        final List<Long> highWaterEpochs;
        final List<String> highWaterAliases;
        final List<String> pending;

        private AliasState(boolean dataKey, boolean journalKey, List<Long> highWaterEpochs,
                           List<String> highWaterAliases, List<String> pending) {
            this.dataKey = dataKey;
            this.journalKey = journalKey;
            this.highWaterEpochs = highWaterEpochs;
            this.highWaterAliases = highWaterAliases;
            this.pending = pending;
        }

        /**
         * Highest high-water epoch, taken from the last element of the sorted list; 0 when there
         * is none, which is below every valid epoch.
         */
        long maxHighWater() {
            return highWaterEpochs.isEmpty() ? 0L : highWaterEpochs.get(highWaterEpochs.size() - 1);
        }

        /**
         * True when any throttle alias exists for the pair.
         */
        boolean hasAny() {
            return dataKey || journalKey || !highWaterEpochs.isEmpty() || !pending.isEmpty();
        }

        /**
         * The state left when an INITIALIZE stopped after creating only the journal key.
         */
        boolean onlyJournalKey() {
            return journalKey && !dataKey && highWaterEpochs.isEmpty() && pending.isEmpty();
        }
    }

    /**
     * Opaque token from inspectCoordinatedTerminalTargetExact. Its fields are private, but the
     * outer class reads them directly when cleanup checks that the lease, keystore and target
     * digest still match.
     */
    static final class StableTargetSnapshot {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final KeyStore store;
        private final String profileId;
        private final ProofDomain domain;
        private final Operation operation;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final long targetThrottleEpoch;
        private final String targetTripletDigest;
        private final String targetDigest;

        private StableTargetSnapshot(
                ProfileAccessTransactionAuthority.Lease lease,
                KeyStore store,
                String profileId,
                ProofDomain domain,
                Operation operation,
                long sourceCredentialEpoch,
                long targetCredentialEpoch,
                long targetThrottleEpoch,
                String targetTripletDigest,
                String targetDigest
        ) {
            this.lease = lease;
            this.store = store;
            this.profileId = profileId;
            this.domain = domain;
            this.operation = operation;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.targetThrottleEpoch = targetThrottleEpoch;
            this.targetTripletDigest = targetTripletDigest;
            this.targetDigest = targetDigest;
        }
    }
}
