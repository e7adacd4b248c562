/*
 * Coordinates throttle-record changes for a profile credential transaction by keeping two stores
 * in step: a throttle repository that reads and writes PIN and recovery throttle records, and a
 * transaction journal that holds prepared, WAL and pending entries. Most operations share one
 * sequence: verify the journal entry, act on the throttle repository, fire a validation hook, then
 * verify the journal entry again. If a failure happens after the repository step, the adapter
 * marks the coordinated receipt uncertain for that profile and domain, then rethrows. Inspect and
 * apply calls return receipts or snapshots. The matching require or cleanup call checks these by
 * reference identity before it does anything.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;

import java.security.KeyStore;

/**
 * Holds no mutable state of its own; every call passes in the lease, key store and journal entries
 * it needs, and the three fields are fixed at construction.
 */
final class ProfileThrottleCoordinatedAdapter {
    /**
     * Callback fired at fixed points between a throttle repository step and the journal check that
     * follows it, so a supplied hook runs while the repository change is already made but not yet
     * re-verified.
     */
    interface ValidationHook {
        void hit(ValidationCheckpoint checkpoint);
    }

    /**
     * Each constant marks one point where the hook fires; each is used by exactly one kind of
     * operation below.
     */
    enum ValidationCheckpoint {
        AFTER_SOURCE_INSPECTION,
        AFTER_TARGET_APPLY,
        AFTER_TERMINAL_TARGET_INSPECTION,
        AFTER_TERMINAL_TARGET_CLEANUP
    }

    /**
     * Throttle-record store; every inspect, apply, cleanup, purge and uncertainty mark goes
     * through it.
     */
    private final ProfileThrottleRepository repository;
    /**
     * Journal whose entries are verified before and after each repository step that touches a
     * prepared, WAL or pending entry.
     */
    private final ProfileAccessTransactionJournalRepository transactions;
    /**
     * Never null; the constructors install a no-op hook when none is given.
     */
    private final ValidationHook validationHook;

    /**
     * Production constructor: builds both repositories from the application context and installs a
     * hook that does nothing.
     */
    ProfileThrottleCoordinatedAdapter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        // Both repositories receive the application context rather than the caller's context, so
        // they do not depend on the lifetime of whatever context was passed in.
        Context appContext = context.getApplicationContext();
        this.repository = new ProfileThrottleRepository(appContext);
        this.transactions = new ProfileAccessTransactionJournalRepository(appContext);
        this.validationHook = ignored -> {
            // no-op
        };
    }

    /**
     * Uses the given repositories and delegates to the three-argument constructor with a no-op
     * hook.
     */
    ProfileThrottleCoordinatedAdapter(
            ProfileThrottleRepository throttleRepository,
            ProfileAccessTransactionJournalRepository journalRepository) {
        this(throttleRepository, journalRepository, ignored -> {
            // default no-op
        });
    }

    /**
     * Fully injectable constructor; all three arguments are required and a null one throws
     * IllegalArgumentException naming the field.
     */
    ProfileThrottleCoordinatedAdapter(
            ProfileThrottleRepository throttleRepository,
            ProfileAccessTransactionJournalRepository journalRepository,
            ValidationHook hook) {
        if (throttleRepository == null) {
            throw new IllegalArgumentException("repository");
        }
        if (journalRepository == null) {
            throw new IllegalArgumentException("transactions");
        }
        if (hook == null) {
            throw new IllegalArgumentException("validationHook");
        }
        this.repository = throttleRepository;
        this.transactions = journalRepository;
        this.validationHook = hook;
    }

    /**
     * Reads the coordinated throttle state for a bundle and domain without consulting the journal
     * and without firing the hook; it only checks the arguments and that the lease is held for the
     * bundle's profile.
     */
    ProfileAccessTransactionPolicy.ComponentState inspectExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileThrottleRecordPolicy.ProofDomain domain)
            throws ProfileThrottleRepository.RepositoryException {
        requireInspectionArguments(lease, bundle, domain);
        return repository.inspectCoordinatedStateExact(lease, keyStore, bundle, domain);
    }

    /**
     * Captured result of inspecting a terminal throttle target that is recorded only in a WAL
     * entry. cleanupWalOnlyTargetExact accepts it only when every field still matches its own
     * arguments. Because the constructor is private, only inspectWalOnlyTargetExact can create
     * one.
     */
    static final class WalOnlyTargetSnapshot {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final KeyStore store;
        private final ProfileAccessTransactionJournalRepository.WalEntry entry;
        private final ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt;
        private final ProfileThrottleRepository.StableTargetSnapshot stable;
        private final String profileId;
        private final ProfileThrottleRecordPolicy.ProofDomain domain;
        private final ProfileAccessTransactionPolicy.Operation operation;
        /**
         * The two epochs and the triplet digest are copied from the WAL entry's bundle, and
         * cleanup compares them with the values read from the entry again at that time.
         */
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String targetTripletDigest;
        /**
         * Canonical digest of the target record string that was inspected; cleanup recomputes it
         * from the record it is given, so passing a different record string is rejected.
         */
        private final String targetDigest;

        private WalOnlyTargetSnapshot(
                ProfileAccessTransactionAuthority.Lease lease,
                KeyStore store,
                ProfileAccessTransactionJournalRepository.WalEntry entry,
                ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
                ProfileThrottleRepository.StableTargetSnapshot stable,
                String profileId,
                ProfileThrottleRecordPolicy.ProofDomain domain,
                ProfileAccessTransactionPolicy.Operation operation,
                long sourceCredentialEpoch,
                long targetCredentialEpoch,
                String targetTripletDigest,
                String targetDigest) {
            this.lease = lease;
            this.store = store;
            this.entry = entry;
            this.tripletReceipt = tripletReceipt;
            this.stable = stable;
            this.profileId = profileId;
            this.domain = domain;
            this.operation = operation;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.targetTripletDigest = targetTripletDigest;
            this.targetDigest = targetDigest;
        }
    }

    /**
     * Counterpart of WalOnlyTargetSnapshot for a target recorded only in a pending journal record;
     * it is created by inspectPendingOnlyTargetExact and consumed by
     * cleanupPendingOnlyTargetExact.
     */
    static final class PendingOnlyTargetSnapshot {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final KeyStore store;
        private final ProfileAccessTransactionJournalRepository.PendingEntry entry;
        private final ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt;
        private final ProfileThrottleRepository.StableTargetSnapshot stable;
        private final String profileId;
        private final ProfileThrottleRecordPolicy.ProofDomain domain;
        private final ProfileAccessTransactionPolicy.Operation operation;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String targetTripletDigest;
        private final String targetDigest;

        private PendingOnlyTargetSnapshot(
                ProfileAccessTransactionAuthority.Lease lease,
                KeyStore store,
                ProfileAccessTransactionJournalRepository.PendingEntry entry,
                ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
                ProfileThrottleRepository.StableTargetSnapshot stable,
                String profileId,
                ProfileThrottleRecordPolicy.ProofDomain domain,
                ProfileAccessTransactionPolicy.Operation operation,
                long sourceCredentialEpoch,
                long targetCredentialEpoch,
                String targetTripletDigest,
                String targetDigest) {
            this.lease = lease;
            this.store = store;
            this.entry = entry;
            this.tripletReceipt = tripletReceipt;
            this.stable = stable;
            this.profileId = profileId;
            this.domain = domain;
            this.operation = operation;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.targetTripletDigest = targetTripletDigest;
            this.targetDigest = targetDigest;
        }
    }

    /**
     * Checks that the journal's WAL entry names this exact target record for the domain's
     * component. It then has the throttle repository inspect that terminal target using metadata
     * taken from the WAL bundle, and verifies the journal a second time. Only failures after the
     * repository inspection mark the receipt uncertain; a rejected argument, a failed first
     * journal check or bad metadata simply propagate.
     */
    WalOnlyTargetSnapshot inspectWalOnlyTargetExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionJournalRepository.WalEntry walEntry,
            ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            String targetRecord)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        // A null domain or record would otherwise fail later inside targetComponent or
        // canonicalDigest; checking here fails before any store is touched.
        if (domain == null || targetRecord == null) {
            throw new IllegalArgumentException("terminal throttle target");
        }
        // The first journal check runs before anything is read from the throttle store, so a WAL
        // entry that does not name this record stops the call without any repository access.
        transactions.requireWalOnlyTargetComponentExact(
                lease,
                keyStore,
                walEntry,
                tripletReceipt,
                targetComponent(domain),
                targetRecord);
        // Throws IllegalStateException unless the entry was found, has a profile id and bundle, is
        // a CREATE or ROTATE, and carries a valid profile id and triplet digest.
        TerminalEntryMetadata metadata = walMetadata(walEntry);
        // Sits outside the try block, so a RepositoryException from this inspection propagates
        // without marking the receipt uncertain.
        ProfileThrottleRepository.StableTargetSnapshot stable =
                repository.inspectCoordinatedTerminalTargetExact(
                        lease,
                        keyStore,
                        metadata.profileId,
                        domain,
                        metadata.operation,
                        metadata.sourceCredentialEpoch,
                        metadata.targetCredentialEpoch,
                        metadata.targetTripletDigest,
                        targetRecord);
        // From this point the repository has been read, so any journal failure or runtime failure
        // marks the profile's receipt for this domain uncertain before it is rethrown.
        try {
            validationHook.hit(
                    ValidationCheckpoint.AFTER_TERMINAL_TARGET_INSPECTION);
            // Re-verifies the same WAL component after the hook, so a journal change made between
            // the two checks is detected before a snapshot is handed out.
            transactions.requireWalOnlyTargetComponentExact(
                    lease,
                    keyStore,
                    walEntry,
                    tripletReceipt,
                    targetComponent(domain),
                    targetRecord);
            // The snapshot stores the same lease, store and entry references that were passed in;
            // cleanup later compares them with != so only those exact objects will pass.
            return new WalOnlyTargetSnapshot(
                    lease,
                    keyStore,
                    walEntry,
                    tripletReceipt,
                    stable,
                    metadata.profileId,
                    domain,
                    metadata.operation,
                    metadata.sourceCredentialEpoch,
                    metadata.targetCredentialEpoch,
                    metadata.targetTripletDigest,
                    ProfileThrottleStoragePolicy
                            .canonicalDigest(targetRecord));
        } catch (
                ProfileAccessTransactionJournalRepository.JournalException
                | RuntimeException fault) {
            // Records that the coordinated state for this profile and domain can no longer be
            // relied on; the original exception is then rethrown unchanged.
            repository.markCoordinatedReceiptUncertain(
                    lease,
                    metadata.profileId,
                    domain);
            throw fault;
        }
    }

    /**
     * Same sequence as inspectWalOnlyTargetExact, but it verifies a pending journal record instead
     * of a WAL entry and takes its metadata from that pending record.
     */
    PendingOnlyTargetSnapshot inspectPendingOnlyTargetExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionJournalRepository.PendingEntry pendingEntry,
            ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            String targetRecord)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        if (domain == null || targetRecord == null) {
            throw new IllegalArgumentException("terminal throttle target");
        }
        // The first pending-component check runs before any throttle repository access; a failure
        // here is not marked uncertain.
        transactions.requirePendingOnlyTargetComponentExact(
                lease,
                keyStore,
                pendingEntry,
                tripletReceipt,
                targetComponent(domain),
                targetRecord);
        // Throws unless the pending entry was found, has a profile id and a record, and the record
        // describes a CREATE or ROTATE with a valid profile id and triplet digest.
        TerminalEntryMetadata metadata = pendingMetadata(pendingEntry);
        ProfileThrottleRepository.StableTargetSnapshot stable =
                repository.inspectCoordinatedTerminalTargetExact(
                        lease,
                        keyStore,
                        metadata.profileId,
                        domain,
                        metadata.operation,
                        metadata.sourceCredentialEpoch,
                        metadata.targetCredentialEpoch,
                        metadata.targetTripletDigest,
                        targetRecord);
        // Only journal and runtime exceptions are caught; a RepositoryException thrown by the
        // inspection above has already escaped without an uncertainty mark.
        try {
            validationHook.hit(
                    ValidationCheckpoint.AFTER_TERMINAL_TARGET_INSPECTION);
            transactions.requirePendingOnlyTargetComponentExact(
                    lease,
                    keyStore,
                    pendingEntry,
                    tripletReceipt,
                    targetComponent(domain),
                    targetRecord);
            return new PendingOnlyTargetSnapshot(
                    lease,
                    keyStore,
                    pendingEntry,
                    tripletReceipt,
                    stable,
                    metadata.profileId,
                    domain,
                    metadata.operation,
                    metadata.sourceCredentialEpoch,
                    metadata.targetCredentialEpoch,
                    metadata.targetTripletDigest,
                    ProfileThrottleStoragePolicy
                            .canonicalDigest(targetRecord));
        } catch (
                ProfileAccessTransactionJournalRepository.JournalException
                | RuntimeException fault) {
            // Marks the receipt uncertain using the profile id from the pending record's metadata,
            // then rethrows the original exception.
            repository.markCoordinatedReceiptUncertain(
                    lease,
                    metadata.profileId,
                    domain);
            throw fault;
        }
    }

    /**
     * Removes the terminal high-water throttle state captured by a WAL-only snapshot. It must
     * follow inspectWalOnlyTargetExact called with the same lease, key store, WAL entry, triplet
     * receipt, domain and record. Any failure once the identity check has passed marks the receipt
     * uncertain.
     */
    void cleanupWalOnlyTargetExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionJournalRepository.WalEntry walEntry,
            ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            String targetRecord,
            WalOnlyTargetSnapshot snapshot)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        // Metadata is read again from the WAL entry rather than taken from the snapshot, so the
        // identity check compares the snapshot against the entry's current bundle values.
        TerminalEntryMetadata metadata = walMetadata(walEntry);
        // Runs outside the try block: a missing or mismatched snapshot throws
        // IllegalStateException without marking anything uncertain, because no store has been
        // touched yet.
        requireWalOnlyTargetIdentity(
                lease,
                keyStore,
                walEntry,
                tripletReceipt,
                metadata,
                domain,
                targetRecord,
                snapshot);
        // The catch below also covers RepositoryException, because the cleanup call inside this
        // block writes to the throttle store.
        try {
            transactions.requireWalOnlyTargetComponentExact(
                    lease,
                    keyStore,
                    walEntry,
                    tripletReceipt,
                    targetComponent(domain),
                    targetRecord);
            // Passes the stable snapshot captured at inspection time, so the cleanup acts on the
            // state that was inspected and not on a fresh read.
            repository.cleanupCoordinatedTerminalHighWaterExact(
                    lease,
                    keyStore,
                    snapshot.stable,
                    targetRecord);
            // Fires after the throttle store has changed but before the journal is checked again.
            validationHook.hit(
                    ValidationCheckpoint.AFTER_TERMINAL_TARGET_CLEANUP);
            // A journal entry that no longer names this target after cleanup turns into an
            // uncertainty mark and an exception, even though the cleanup itself succeeded.
            transactions.requireWalOnlyTargetComponentExact(
                    lease,
                    keyStore,
                    walEntry,
                    tripletReceipt,
                    targetComponent(domain),
                    targetRecord);
        } catch (
                ProfileAccessTransactionJournalRepository.JournalException
                | ProfileThrottleRepository.RepositoryException
                | RuntimeException fault) {
            // Every failure inside the try block, whether from the journal, the repository or at
            // runtime, marks the receipt uncertain before it is rethrown.
            repository.markCoordinatedReceiptUncertain(
                    lease,
                    metadata.profileId,
                    domain);
            throw fault;
        }
    }

    /**
     * Pending-record counterpart of cleanupWalOnlyTargetExact; it requires a snapshot produced by
     * inspectPendingOnlyTargetExact with the same arguments.
     */
    void cleanupPendingOnlyTargetExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionJournalRepository.PendingEntry pendingEntry,
            ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            String targetRecord,
            PendingOnlyTargetSnapshot snapshot)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        // Re-derives metadata from the pending record so the snapshot is checked against the
        // record's current epochs, operation and triplet digest.
        TerminalEntryMetadata metadata = pendingMetadata(pendingEntry);
        requirePendingOnlyTargetIdentity(
                lease,
                keyStore,
                pendingEntry,
                tripletReceipt,
                metadata,
                domain,
                targetRecord,
                snapshot);
        // Journal, repository and runtime failures inside this block all lead to
        // markCoordinatedReceiptUncertain before being rethrown.
        try {
            transactions.requirePendingOnlyTargetComponentExact(
                    lease,
                    keyStore,
                    pendingEntry,
                    tripletReceipt,
                    targetComponent(domain),
                    targetRecord);
            repository.cleanupCoordinatedTerminalHighWaterExact(
                    lease,
                    keyStore,
                    snapshot.stable,
                    targetRecord);
            validationHook.hit(
                    ValidationCheckpoint.AFTER_TERMINAL_TARGET_CLEANUP);
            transactions.requirePendingOnlyTargetComponentExact(
                    lease,
                    keyStore,
                    pendingEntry,
                    tripletReceipt,
                    targetComponent(domain),
                    targetRecord);
        } catch (
                ProfileAccessTransactionJournalRepository.JournalException
                | ProfileThrottleRepository.RepositoryException
                | RuntimeException fault) {
            repository.markCoordinatedReceiptUncertain(
                    lease,
                    metadata.profileId,
                    domain);
            throw fault;
        }
    }

    /**
     * Proof that the source throttle state was inspected for a given lease, prepared entry, bundle
     * and domain. requireSourceReceiptExact accepts it only for those same object references. Only
     * inspectSourceExact can create one.
     */
    static final class SourceReceipt {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final ProfileAccessTransactionJournalRepository.PreparedEntry prepared;
        private final ProfileAccessTransactionPolicy.Bundle bundle;
        private final String profileId;
        private final ProfileThrottleRecordPolicy.ProofDomain domain;
        /**
         * The PIN or recovery source digest taken from the bundle; it can be null, which is why
         * the identity check compares it with equalNullable.
         */
        private final String digest;

        private SourceReceipt(
                ProfileAccessTransactionAuthority.Lease lease,
                ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
                ProfileAccessTransactionPolicy.Bundle bundle,
                String profileId,
                ProfileThrottleRecordPolicy.ProofDomain domain,
                String digest) {
            this.lease = lease;
            this.prepared = prepared;
            this.bundle = bundle;
            this.profileId = profileId;
            this.domain = domain;
            this.digest = digest;
        }
    }

    /**
     * Proof that the target throttle record was applied for a given lease, prepared entry, bundle
     * and domain; it is created only by applyTargetExact and checked by requireTargetReceiptExact.
     */
    static final class TargetReceipt {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final ProfileAccessTransactionJournalRepository.PreparedEntry prepared;
        private final ProfileAccessTransactionPolicy.Bundle bundle;
        private final String profileId;
        private final ProfileThrottleRecordPolicy.ProofDomain domain;
        /**
         * Canonical digest of the bundle's target record for this domain, recomputed and compared
         * on every check.
         */
        private final String digest;

        private TargetReceipt(
                ProfileAccessTransactionAuthority.Lease lease,
                ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
                ProfileAccessTransactionPolicy.Bundle bundle,
                String profileId,
                ProfileThrottleRecordPolicy.ProofDomain domain,
                String digest) {
            this.lease = lease;
            this.prepared = prepared;
            this.bundle = bundle;
            this.profileId = profileId;
            this.domain = domain;
            this.digest = digest;
        }
    }

    /**
     * Inspects the source throttle state while the prepared journal entry is verified before and
     * after. It then returns a receipt bound to these exact arguments. No step is wrapped, so a
     * failure at any point propagates without an uncertainty mark.
     */
    SourceReceipt inspectSourceExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileThrottleRecordPolicy.ProofDomain domain)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        // Rejects a null bundle, prepared entry or domain, and requires the lease to be held for
        // the bundle's profile id.
        requireArguments(lease, bundle, prepared, domain);
        transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
        repository.inspectCoordinatedSourceExact(lease, keyStore, bundle, domain);
        // Fires between the source inspection and the second journal check.
        validationHook.hit(ValidationCheckpoint.AFTER_SOURCE_INSPECTION);
        // A prepared entry that changed during inspection fails here, so no receipt is returned
        // for state that was only valid before the change.
        transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
        return new SourceReceipt(
                lease,
                prepared,
                bundle,
                bundle.getProfileId(),
                domain,
                sourceDigest(bundle, domain));
    }

    /**
     * Writes the bundle's target throttle record for the domain and returns a receipt for it.
     * DELETE is rejected before any store is touched. After the write, the hook fires, the
     * prepared entry is re-verified and the written record must equal the bundle's expected
     * record. A failure in any of these marks the receipt uncertain.
     */
    TargetReceipt applyTargetExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileThrottleRecordPolicy.ProofDomain domain)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        requireArguments(lease, bundle, prepared, domain);
        // DELETE bundles have no target record to write, so they are refused before the journal or
        // throttle store is touched.
        if (bundle.getOperation()
                == ProfileAccessTransactionPolicy.Operation.DELETE) {
            throw new IllegalArgumentException("delete has no throttle target");
        }
        transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
        // Sits outside the try block: a RepositoryException from the apply propagates without an
        // uncertainty mark.
        String appliedRecord = repository.applyCoordinatedTargetExact(
                lease,
                keyStore,
                bundle,
                domain);
        // From here on the throttle store may already hold the new record, so journal and runtime
        // failures mark the receipt uncertain.
        try {
            validationHook.hit(ValidationCheckpoint.AFTER_TARGET_APPLY);
            transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
            // Throws IllegalArgumentException if the bundle has no target record for this domain;
            // that is a RuntimeException, so it also marks the receipt uncertain.
            String expectedRecord = targetRecord(bundle, domain);
            // The repository must report exactly the record the bundle describes; any other
            // string, for example a record normalised differently, counts as a failed apply.
            if (!expectedRecord.equals(appliedRecord)) {
                throw new IllegalStateException(
                        "exact coordinated throttle target required");
            }
            return new TargetReceipt(
                    lease,
                    prepared,
                    bundle,
                    bundle.getProfileId(),
                    domain,
                    ProfileThrottleStoragePolicy
                            .canonicalDigest(expectedRecord));
        } catch (
                ProfileAccessTransactionJournalRepository.JournalException
                | RuntimeException fault) {
            // Uses the bundle's profile id to mark the receipt uncertain, then rethrows the
            // original exception.
            repository.markCoordinatedReceiptUncertain(
                    lease,
                    bundle.getProfileId(),
                    domain);
            throw fault;
        }
    }

    /**
     * Re-validates a source receipt. The receipt must match the arguments by reference and by
     * digest, and the source state is then inspected again with the prepared entry verified on
     * both sides. Failures are not marked uncertain.
     */
    void requireSourceReceiptExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            SourceReceipt receipt)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        requireArguments(lease, bundle, prepared, domain);
        // Runs before any store access, so a wrong or missing receipt throws IllegalStateException
        // without a journal or repository read.
        requireSourceIdentity(lease, prepared, bundle, domain, receipt);
        transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
        repository.inspectCoordinatedSourceExact(lease, keyStore, bundle, domain);
        transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
    }

    /**
     * Re-validates a target receipt: identity first, then the journal check, the repository check
     * and the journal check again. A failure in the last three marks the receipt uncertain; no
     * hook is fired.
     */
    void requireTargetReceiptExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            TargetReceipt receipt)
            throws ProfileAccessTransactionJournalRepository.JournalException,
            ProfileThrottleRepository.RepositoryException {
        requireArguments(lease, bundle, prepared, domain);
        requireTargetIdentity(lease, prepared, bundle, domain, receipt);
        // The identity check above stays outside this block, so a mismatched receipt does not mark
        // anything uncertain.
        try {
            transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
            repository.requireCoordinatedTargetExact(
                    lease,
                    keyStore,
                    bundle,
                    domain);
            transactions.requirePreparedExact(lease, keyStore, bundle, prepared);
        } catch (
                ProfileAccessTransactionJournalRepository.JournalException
                | ProfileThrottleRepository.RepositoryException
                | RuntimeException fault) {
            repository.markCoordinatedReceiptUncertain(
                    lease,
                    bundle.getProfileId(),
                    domain);
            throw fault;
        }
    }

    /**
     * Asks the throttle repository to purge this profile's coordinated state for the domain after
     * a credential tombstone; only the domain is checked here, and the lease, profile id and
     * tombstone receipt are passed through unchecked.
     */
    void purgeAfterTombstone(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            String profileId,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            ProfileAccessCredentialTombstoneAuthority.Receipt receipt)
            throws ProfileThrottleRepository.RepositoryException {
        if (domain == null) {
            throw new IllegalArgumentException("domain");
        }
        repository.purgeCoordinatedAfterTombstone(
                lease,
                keyStore,
                profileId,
                domain,
                receipt);
    }

    /**
     * Shared precondition for operations on a prepared entry. The first null among bundle,
     * prepared and domain throws IllegalArgumentException naming it, and then the lease must be
     * held for the bundle's profile id.
     */
    private static void requireArguments(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileThrottleRecordPolicy.ProofDomain domain) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle");
        }
        if (prepared == null) {
            throw new IllegalArgumentException("prepared");
        }
        if (domain == null) {
            throw new IllegalArgumentException("domain");
        }
        // Runs only after the bundle is known to be non-null, because the profile id is read from
        // it.
        ProfileAccessTransactionAuthority.requireHeld(
                lease,
                bundle.getProfileId());
    }

    /**
     * Same as requireArguments but without a prepared entry, for inspectExact, which does not
     * consult the journal.
     */
    private static void requireInspectionArguments(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileThrottleRecordPolicy.ProofDomain domain) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle");
        }
        if (domain == null) {
            throw new IllegalArgumentException("domain");
        }
        ProfileAccessTransactionAuthority.requireHeld(
                lease,
                bundle.getProfileId());
    }

    /**
     * Accepts a source receipt only when it was made for these very objects (compared by
     * reference), the same profile id and the same nullable source digest; otherwise it throws
     * IllegalStateException.
     */
    private static void requireSourceIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            SourceReceipt receipt) {
        String digest = sourceDigest(bundle, domain);
        // Reference comparison means an equal but separately built bundle or prepared entry is
        // rejected; callers must keep passing the instances used when the receipt was created.
        if (receipt == null
                || receipt.lease != lease
                || receipt.prepared != prepared
                || receipt.bundle != bundle
                || receipt.domain != domain
                || !bundle.getProfileId().equals(receipt.profileId)
                || !equalNullable(digest, receipt.digest)) {
            throw new IllegalStateException(
                    "exact coordinated throttle source receipt required");
        }
    }

    /**
     * Accepts a target receipt only for the same lease, prepared entry, bundle and domain
     * references, the same profile id, and a digest equal to the canonical digest of the bundle's
     * current target record.
     */
    private static void requireTargetIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            TargetReceipt receipt) {
        // Recomputed from the bundle on each call; a bundle without a target record for the domain
        // throws IllegalArgumentException here.
        String digest = ProfileThrottleStoragePolicy
                .canonicalDigest(targetRecord(bundle, domain));
        if (receipt == null
                || receipt.lease != lease
                || receipt.prepared != prepared
                || receipt.bundle != bundle
                || receipt.domain != domain
                || !bundle.getProfileId().equals(receipt.profileId)
                || !digest.equals(receipt.digest)) {
            throw new IllegalStateException(
                    "exact coordinated throttle target receipt required");
        }
    }

    /**
     * Checks that a WAL-only snapshot still describes this call. The lease must be held for the
     * entry's profile, and every captured reference must be the same object. The operation, both
     * epochs, the profile id and the triplet digest must equal the re-read metadata, and the
     * record's canonical digest must equal the stored one.
     */
    private static void requireWalOnlyTargetIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionJournalRepository.WalEntry walEntry,
            ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
            TerminalEntryMetadata metadata,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            String targetRecord,
            WalOnlyTargetSnapshot snapshot) {
        // The lease check uses the profile id from freshly read metadata, not the one stored in
        // the snapshot.
        ProfileAccessTransactionAuthority.requireHeld(
                lease,
                metadata.profileId);
        String expectedDigest =
                ProfileThrottleStoragePolicy.canonicalDigest(targetRecord);
        // A snapshot without a stable target snapshot is rejected, since cleanup needs it to know
        // which state to remove.
        if (snapshot == null
                || snapshot.lease != lease
                || snapshot.store != keyStore
                || snapshot.entry != walEntry
                || snapshot.tripletReceipt != tripletReceipt
                || snapshot.stable == null
                || snapshot.domain != domain
                || snapshot.operation != metadata.operation
                || snapshot.sourceCredentialEpoch
                != metadata.sourceCredentialEpoch
                || snapshot.targetCredentialEpoch
                != metadata.targetCredentialEpoch
                || !metadata.profileId.equals(snapshot.profileId)
                || !metadata.targetTripletDigest
                .equals(snapshot.targetTripletDigest)
                || !expectedDigest.equals(snapshot.targetDigest)) {
            throw new IllegalStateException(
                    "exact WAL-only throttle target required");
        }
    }

    /**
     * Pending-record counterpart of requireWalOnlyTargetIdentity, with the same checks against a
     * PendingOnlyTargetSnapshot and a pending entry.
     */
    private static void requirePendingOnlyTargetIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            ProfileAccessTransactionJournalRepository.PendingEntry pendingEntry,
            ProfileAccessTransactionJournalRepository.TargetTripletReceipt tripletReceipt,
            TerminalEntryMetadata metadata,
            ProfileThrottleRecordPolicy.ProofDomain domain,
            String targetRecord,
            PendingOnlyTargetSnapshot snapshot) {
        ProfileAccessTransactionAuthority.requireHeld(
                lease,
                metadata.profileId);
        String expectedDigest =
                ProfileThrottleStoragePolicy.canonicalDigest(targetRecord);
        // Epochs are compared as primitive longs, and the profile id and the two digests are
        // compared with equals, so the snapshot must match on value as well as on reference.
        if (snapshot == null
                || snapshot.lease != lease
                || snapshot.store != keyStore
                || snapshot.entry != pendingEntry
                || snapshot.tripletReceipt != tripletReceipt
                || snapshot.stable == null
                || snapshot.domain != domain
                || snapshot.operation != metadata.operation
                || snapshot.sourceCredentialEpoch
                != metadata.sourceCredentialEpoch
                || snapshot.targetCredentialEpoch
                != metadata.targetCredentialEpoch
                || !metadata.profileId.equals(snapshot.profileId)
                || !metadata.targetTripletDigest
                .equals(snapshot.targetTripletDigest)
                || !expectedDigest.equals(snapshot.targetDigest)) {
            throw new IllegalStateException(
                    "exact pending-only throttle target required");
        }
    }

    /**
     * Turns a WAL entry into validated terminal metadata. Missing, not-found and incomplete
     * entries throw IllegalStateException before any field of the bundle is read.
     */
    private static TerminalEntryMetadata walMetadata(
            ProfileAccessTransactionJournalRepository.WalEntry walEntry) {
        if (walEntry == null
                || !walEntry.found
                || walEntry.profileId == null
                || walEntry.bundle == null) {
            throw new IllegalStateException("exact WAL-only entry required");
        }
        // Operation, profile id, epochs and triplet digest all come from the entry's bundle; the
        // entry's own profileId field is only checked for null.
        ProfileAccessTransactionPolicy.Bundle bundle = walEntry.bundle;
        return terminalMetadata(
                bundle.getOperation(),
                bundle.getProfileId(),
                bundle.getSourceCredentialEpoch(),
                bundle.getTargetCredentialEpoch(),
                bundle.getTargetTripletDigest());
    }

    /**
     * Turns a pending journal entry into validated terminal metadata, rejecting missing, not-found
     * or incomplete entries in the same way as walMetadata.
     */
    private static TerminalEntryMetadata pendingMetadata(
            ProfileAccessTransactionJournalRepository.PendingEntry pendingEntry) {
        if (pendingEntry == null
                || !pendingEntry.found
                || pendingEntry.profileId == null
                || pendingEntry.record == null) {
            throw new IllegalStateException("exact pending-only entry required");
        }
        ProfileAccessTransactionJournalStoragePolicy.PendingRecord record =
                pendingEntry.record;
        return terminalMetadata(
                record.getOperation(),
                record.getProfileId(),
                record.getSourceCredentialEpoch(),
                record.getTargetCredentialEpoch(),
                record.getTargetTripletDigest());
    }

    /**
     * Validates and packages the fields shared by WAL and pending entries. Only CREATE and ROTATE
     * pass; for example, a DELETE operation throws IllegalStateException. The profile id must pass
     * isCredentialProfileId and the triplet digest must pass isDigest, while the epochs are
     * accepted as given.
     */
    private static TerminalEntryMetadata terminalMetadata(
            ProfileAccessTransactionPolicy.Operation operation,
            String profileId,
            long sourceCredentialEpoch,
            long targetCredentialEpoch,
            String targetTripletDigest) {
        if ((operation != ProfileAccessTransactionPolicy.Operation.CREATE
                && operation != ProfileAccessTransactionPolicy.Operation.ROTATE)
                || !ProfileCredentialPolicy.isCredentialProfileId(profileId)
                || !ProfileThrottleStoragePolicy.isDigest(targetTripletDigest)) {
            throw new IllegalStateException(
                    "exact terminal transaction metadata required");
        }
        return new TerminalEntryMetadata(operation, profileId,
                sourceCredentialEpoch, targetCredentialEpoch, targetTripletDigest);
    }

    /**
     * Maps the throttle proof domain to the journal's target component: PIN to PIN and RECOVERY to
     * RECOVERY; any other value, including null, throws IllegalArgumentException.
     */
    private static ProfileAccessTransactionJournalRepository.TargetComponent
    targetComponent(ProfileThrottleRecordPolicy.ProofDomain domain) {
        if (domain == ProfileThrottleRecordPolicy.ProofDomain.PIN) {
            return ProfileAccessTransactionJournalRepository.TargetComponent.PIN;
        }
        if (domain == ProfileThrottleRecordPolicy.ProofDomain.RECOVERY) {
            return ProfileAccessTransactionJournalRepository.TargetComponent.RECOVERY;
        }
        throw new IllegalArgumentException("domain");
    }

    /**
     * Picks the bundle's source digest for the domain.
     */
    private static String sourceDigest(
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileThrottleRecordPolicy.ProofDomain domain) {
        // Any domain other than PIN falls through to the recovery digest, for example RECOVERY
        // gives getRecoverySourceDigest().
        return domain == ProfileThrottleRecordPolicy.ProofDomain.PIN
                ? bundle.getPinSourceDigest()
                : bundle.getRecoverySourceDigest();
    }

    /**
     * Picks the bundle's target record for the domain (PIN uses the PIN record, any other domain
     * the recovery record) and refuses a null record with IllegalArgumentException.
     */
    private static String targetRecord(
            ProfileAccessTransactionPolicy.Bundle bundle,
            ProfileThrottleRecordPolicy.ProofDomain domain) {
        String record = domain == ProfileThrottleRecordPolicy.ProofDomain.PIN
                ? bundle.getPinTargetRecord()
                : bundle.getRecoveryTargetRecord();
        if (record == null) {
            throw new IllegalArgumentException("target throttle record");
        }
        return record;
    }

    /**
     * Null-aware string equality: two nulls are equal, null and "x" are not, and otherwise
     * String.equals decides.
     */
    private static boolean equalNullable(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Validated operation, profile id, epochs and triplet digest taken from a WAL or pending
     * journal entry; it is built only by terminalMetadata, so every instance has passed those
     * checks.
     */
    private static final class TerminalEntryMetadata {
        private final ProfileAccessTransactionPolicy.Operation operation;
        private final String profileId;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String targetTripletDigest;

        private TerminalEntryMetadata(
                ProfileAccessTransactionPolicy.Operation operation,
                String profileId,
                long sourceCredentialEpoch,
                long targetCredentialEpoch,
                String targetTripletDigest) {
            this.operation = operation;
            this.profileId = profileId;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.targetTripletDigest = targetTripletDigest;
        }
    }
}
