/*
 * Allows an ordinary profile change only when the caller holds the profile's lease and a probe
 * reports no pending deletion block; by default the probe is the deletion journal's check.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;

final class ProfileDeletionMutationGate {

    interface BlockProbe {
        boolean hasOrdinaryMutationBlock(
                ProfileAccessTransactionAuthority.Lease lease,
                String rawProfileId
        ) throws Exception;
    }

    static final class GateException extends Exception {
        private static final long serialVersionUID = 1L;

        private GateException() {
            super("profile mutation unavailable");
        }
    }

    private final BlockProbe probe;

    ProfileDeletionMutationGate(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        ProfileDeletionJournalRepository repository =
                new ProfileDeletionJournalRepository(context);
        probe = repository::hasOrdinaryMutationBlock;
    }

    ProfileDeletionMutationGate(BlockProbe probe) {
        if (probe == null) throw new IllegalArgumentException("probe");
        this.probe = probe;
    }

    void requireOrdinaryMutationAllowed(
            ProfileAccessTransactionAuthority.Lease lease,
            String rawProfileId
    ) throws GateException {
        ProfileAccessTransactionAuthority.requireHeld(lease, rawProfileId);
        boolean blocked;
        try {
            // Any probe exception, such as a journal or fence failure, becomes the same
            // GateException as a block, so the change is refused whenever the journal cannot be
            // read.
            blocked = probe.hasOrdinaryMutationBlock(lease, rawProfileId);
        } catch (Exception error) {
            throw failure();
        }
        if (blocked) throw failure();
    }

    private static GateException failure() {
        return new GateException();
    }
}
