/*
 * Lets credential inspection run only while the caller holds the lease for the bundle's profile
 * and, for source inspection, while the prepared journal entry stays unchanged. inspectExact
 * checks the arguments and passes straight to the repository. inspectSourceExact checks the
 * prepared entry, inspects the source, calls the hook, checks the entry again and returns a
 * SourceReceipt holding that lease, entry, bundle, profile id and digest.
 * requireSourceReceiptExact later requires that same receipt and repeats the same steps, so it
 * only makes sense after inspectSourceExact.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;

import java.security.KeyStore;

final class ProfileCredentialCoordinatedAdapter {
    /**
     * Called once per source inspection, after the repository inspection and before the second
     * journal check, so a supplied hook can change state and the re-check can be exercised.
     */
    interface ValidationHook {
        void hit(ValidationCheckpoint checkpoint);
    }

    enum ValidationCheckpoint {
        AFTER_SOURCE_INSPECTION,
        AFTER_SOURCE_REVALIDATION
    }

    private final ProfileCredentialRepository repository;
    private final ProfileAccessTransactionJournalRepository transactions;
    private final ValidationHook validationHook;

    /**
     * Builds its own repository and journal from the application context rather than the given
     * one; a null context throws IllegalArgumentException, and the hook does nothing.
     */
    ProfileCredentialCoordinatedAdapter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        Context applicationContext = context.getApplicationContext();
        repository = new ProfileCredentialRepository(applicationContext);
        transactions = new ProfileAccessTransactionJournalRepository(applicationContext);
        validationHook = checkpoint -> {
        };
    }

    ProfileCredentialCoordinatedAdapter(ProfileCredentialRepository repository,
                                        ProfileAccessTransactionJournalRepository transactions) {
        this(repository, transactions, checkpoint -> {
        });
    }

    /**
     * Rejecting nulls here means no later method has to check these fields.
     */
    ProfileCredentialCoordinatedAdapter(ProfileCredentialRepository repository,
                                        ProfileAccessTransactionJournalRepository transactions,
                                        ValidationHook validationHook) {
        if (repository == null) {
            throw new IllegalArgumentException("repository");
        }
        if (transactions == null) {
            throw new IllegalArgumentException("transactions");
        }
        if (validationHook == null) {
            throw new IllegalArgumentException("validationHook");
        }
        this.repository = repository;
        this.transactions = transactions;
        this.validationHook = validationHook;
    }

    /**
     * Unlike source inspection, this needs no prepared entry: only a non-null bundle and a lease
     * held for its profile id; the key store is passed through unchecked.
     */
    ProfileAccessTransactionPolicy.ComponentState inspectExact(
        ProfileAccessTransactionAuthority.Lease lease,
        KeyStore journalKeyStore,
        ProfileAccessTransactionPolicy.Bundle bundle
    ) throws ProfileCredentialRepository.RepositoryException {
        requireInspectionArguments(lease, bundle);
        return repository.inspectCoordinatedStateExact(lease, journalKeyStore, bundle);
    }

    SourceReceipt inspectSourceExact(
        ProfileAccessTransactionAuthority.Lease lease,
        KeyStore journalKeyStore,
        ProfileAccessTransactionPolicy.Bundle bundle,
        ProfileAccessTransactionJournalRepository.PreparedEntry prepared
    ) throws ProfileAccessTransactionJournalRepository.JournalException,
        ProfileCredentialRepository.RepositoryException {
        requireArguments(lease, bundle, prepared);
        transactions.requirePreparedExact(lease, journalKeyStore, bundle, prepared);
        repository.inspectCoordinatedSourceExact(lease, journalKeyStore, bundle);
        validationHook.hit(ValidationCheckpoint.AFTER_SOURCE_INSPECTION);
        // Checking the prepared entry both before and after the inspection and hook means a
        // receipt is issued only if the entry still matched once the repository had finished.
        transactions.requirePreparedExact(lease, journalKeyStore, bundle, prepared);
        // Profile id and digest are copied now, so requireSourceIdentity can detect a bundle whose
        // values differ later.
        return new SourceReceipt(
            lease,
            prepared,
            bundle,
            bundle.getProfileId(),
            bundle.getSourceCredentialDigest()
        );
    }

    /**
     * The receipt is checked before any journal or repository call, so a wrong or null receipt
     * throws IllegalStateException without touching storage.
     */
    void requireSourceReceiptExact(
        ProfileAccessTransactionAuthority.Lease lease,
        KeyStore journalKeyStore,
        ProfileAccessTransactionPolicy.Bundle bundle,
        ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
        SourceReceipt sourceReceipt
    ) throws ProfileAccessTransactionJournalRepository.JournalException,
        ProfileCredentialRepository.RepositoryException {
        requireArguments(lease, bundle, prepared);
        requireSourceIdentity(lease, prepared, bundle, sourceReceipt);
        transactions.requirePreparedExact(lease, journalKeyStore, bundle, prepared);
        repository.inspectCoordinatedSourceExact(lease, journalKeyStore, bundle);
        validationHook.hit(ValidationCheckpoint.AFTER_SOURCE_REVALIDATION);
        transactions.requirePreparedExact(lease, journalKeyStore, bundle, prepared);
    }

    private static void requireArguments(
        ProfileAccessTransactionAuthority.Lease lease,
        ProfileAccessTransactionPolicy.Bundle bundle,
        ProfileAccessTransactionJournalRepository.PreparedEntry prepared
    ) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle");
        }
        if (prepared == null) {
            throw new IllegalArgumentException("prepared");
        }
        // The bundle null check must come first because the profile id for the lease check is read
        // from the bundle.
        ProfileAccessTransactionAuthority.requireHeld(lease, bundle.getProfileId());
    }

    private static void requireInspectionArguments(
        ProfileAccessTransactionAuthority.Lease lease,
        ProfileAccessTransactionPolicy.Bundle bundle
    ) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle");
        }
        ProfileAccessTransactionAuthority.requireHeld(lease, bundle.getProfileId());
    }

    private static void requireSourceIdentity(
        ProfileAccessTransactionAuthority.Lease lease,
        ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
        ProfileAccessTransactionPolicy.Bundle bundle,
        SourceReceipt sourceReceipt
    ) {
        String expectedDigest = bundle.getSourceCredentialDigest();
        // Lease, entry and bundle must be the very same instances as at inspection; an equal but
        // different object fails, while profile id and digest are compared by value.
        if (sourceReceipt == null
            || sourceReceipt.lease != lease
            || sourceReceipt.prepared != prepared
            || sourceReceipt.bundle != bundle
            || !bundle.getProfileId().equals(sourceReceipt.profileId)
            || !equalNullable(expectedDigest, sourceReceipt.digest)) {
            throw new IllegalStateException("exact coordinated credential source receipt required");
        }
    }

    /**
     * Null matches only null: expected null with actual "ab" gives false, as does expected "ab"
     * with actual null.
     */
    private static boolean equalNullable(String expected, String actual) {
        if (expected == null) {
            return actual == null;
        }
        return expected.equals(actual);
    }

    /**
     * The private constructor lets only this adapter create receipts, so a receipt can come only
     * from a successful inspectSourceExact.
     */
    static final class SourceReceipt {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final ProfileAccessTransactionJournalRepository.PreparedEntry prepared;
        private final ProfileAccessTransactionPolicy.Bundle bundle;
        private final String profileId;
        private final String digest;

        private SourceReceipt(
            ProfileAccessTransactionAuthority.Lease lease,
            ProfileAccessTransactionJournalRepository.PreparedEntry prepared,
            ProfileAccessTransactionPolicy.Bundle bundle,
            String profileId,
            String digest
        ) {
            this.lease = lease;
            this.prepared = prepared;
            this.bundle = bundle;
            this.profileId = profileId;
            this.digest = digest;
        }
    }
}
