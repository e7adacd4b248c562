package com.obvilio.muslim.nativereader.content;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable journal for the quarantine and replay reconciliation steps.
 *
 * <p>Phases advance strictly in order. Ratchet policy actions only report readiness;
 * no phase activates the staged content.</p>
 */
final class NativeMushafPackV2QuarantineJournalState {

    static final int FORMAT_VERSION = 2;
    static final int REQUIRED_PAGE_COUNT = 604;
    static final String REASON_CREATED = "QUARANTINE_JOURNAL_INTENT_STAGED";
    static final String REASON_ADVANCED = "QUARANTINE_JOURNAL_ADVANCED";
    static final String REASON_INPUT_INVALID = "QUARANTINE_JOURNAL_INPUT_INVALID";
    static final String REASON_STATE_INVALID = "QUARANTINE_JOURNAL_STATE_INVALID";
    static final String REASON_SEQUENCE_INVALID = "QUARANTINE_JOURNAL_SEQUENCE_INVALID";
    static final String REASON_TRANSITION_EVIDENCE_INVALID =
            "QUARANTINE_JOURNAL_TRANSITION_EVIDENCE_INVALID";
    static final String REASON_TERMINAL = "QUARANTINE_JOURNAL_TERMINAL_NOT_ACTIVATED";

    static final String REASON_RECOVERY_RESTART_REQUIRED =
            "QUARANTINE_JOURNAL_RECOVERY_RESTART_REQUIRED_FAIL_CLOSED";
    static final String REASON_RECOVERY_FULL_REVALIDATION_REQUIRED =
            "QUARANTINE_JOURNAL_RECOVERY_FULL_REVALIDATION_REQUIRED";
    static final String REASON_RECOVERY_FULL_REVALIDATION_INVALID =
            "QUARANTINE_JOURNAL_RECOVERY_FULL_REVALIDATION_INVALID";
    static final String REASON_RECOVERY_PERSIST_REPLAY_INTENT_REQUIRED =
            "QUARANTINE_JOURNAL_RECOVERY_PERSIST_REPLAY_INTENT_REQUIRED";
    static final String REASON_RECOVERY_RATCHET_ACTION_READY =
            "QUARANTINE_JOURNAL_RECOVERY_RATCHET_ACTION_READY_NOT_ACTIVATED";
    static final String REASON_RECOVERY_TARGET_STABLE =
            "QUARANTINE_JOURNAL_RECOVERY_TARGET_STABLE_NOT_ACTIVATED";
    static final String REASON_RECOVERY_EXTERNAL_STATE_INVALID =
            "QUARANTINE_JOURNAL_RECOVERY_EXTERNAL_STATE_INVALID";
    static final String REASON_RECOVERY_EXTERNAL_STATE_INCOHERENT =
            "QUARANTINE_JOURNAL_RECOVERY_EXTERNAL_STATE_INCOHERENT";

    enum Phase {
        INTENT_STAGED,
        QUARANTINE_CREATED,
        MANIFEST_BYTES_VERIFIED,
        RIGHTS_EVIDENCE_BYTES_VERIFIED,
        ALL_604_PAGE_BYTES_VERIFIED,
        QUARANTINE_SEALED_NOT_COMMITTED,
        REPLAY_COMMIT_INTENT_DURABLE,
        REPLAY_COMMITTED_NOT_ACTIVATED
    }

    enum RecoveryDisposition {
        RESTART_REQUIRED_FAIL_CLOSED,
        FULL_REVALIDATION_REQUIRED,
        PERSIST_REPLAY_INTENT_REQUIRED,
        RATCHET_ACTION_READY_NOT_ACTIVATED,
        TARGET_STABLE_NOT_ACTIVATED,
        REJECTED_FAIL_CLOSED
    }

    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");
    private static final Pattern CANONICAL_PAGE =
            Pattern.compile("^pages/p[0-9]{3}\\.(?:png|webp)$");
    private static final byte[] TRANSACTION_DOMAIN =
            "WAQTUNA-MUSHAF-V2-QUARANTINE-TRANSACTION\u0000"
                    .getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SNAPSHOT_DOMAIN =
            "WAQTUNA-MUSHAF-V2-QUARANTINE-JOURNAL-SNAPSHOT\u0000"
                    .getBytes(StandardCharsets.US_ASCII);
    private static final byte[] QUARANTINE_OBSERVATION_DOMAIN =
            "WAQTUNA-MUSHAF-V2-QUARANTINE-OBSERVATION\u0000"
                    .getBytes(StandardCharsets.US_ASCII);
    private static final byte[] REVALIDATION_DOMAIN =
            "WAQTUNA-MUSHAF-V2-QUARANTINE-FULL-REVALIDATION\u0000"
                    .getBytes(StandardCharsets.US_ASCII);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private NativeMushafPackV2QuarantineJournalState() {
    }

    static Creation stageIntent(
            NativeMushafPackV2Scope scope,
            String txId,
            String receiptDigest,
            String lastManifestSha256,
            String evidenceSha256,
            String expectedPageInventorySha256,
            NativeMushafPackV2ReplayRatchetPolicy.Transaction ratchetTransaction) {
        String scopeDigest = scope == null ? "" : scope.getScopeDigest();
        if (!validImmutableFields(scopeDigest, txId, receiptDigest, lastManifestSha256,
                evidenceSha256, expectedPageInventorySha256, ratchetTransaction)) {
            return Creation.failure(REASON_INPUT_INVALID);
        }
        String transactionDigest = transactionDigest(scopeDigest, txId, receiptDigest,
                lastManifestSha256, evidenceSha256, expectedPageInventorySha256,
                ratchetTransaction);
        return Creation.success(createSnapshot(scopeDigest, txId, receiptDigest,
                lastManifestSha256, evidenceSha256, expectedPageInventorySha256,
                ratchetTransaction, transactionDigest, Phase.INTENT_STAGED));
    }

    static Transition quarantineCreated(Snapshot current, QuarantineObservation observation) {
        boolean evidence = current != null
                && exactQuarantineMetadata(current, observation)
                && observation.present
                && !observation.sealed
                && !observation.readbackRevalidatedAfterSeal;
        return advance(current, Phase.INTENT_STAGED, Phase.QUARANTINE_CREATED, evidence);
    }

    static Transition manifestBytesVerified(Snapshot current, String verifiedManifestSha256) {
        boolean evidence = current != null
                && constantTimeHexEquals(current.manifestSha256, verifiedManifestSha256);
        return advance(current, Phase.QUARANTINE_CREATED,
                Phase.MANIFEST_BYTES_VERIFIED, evidence);
    }

    static Transition rightsEvidenceBytesVerified(Snapshot current,
                                                  String verifiedEvidenceSha256) {
        boolean evidence = current != null
                && constantTimeHexEquals(current.evidenceSha256, verifiedEvidenceSha256);
        return advance(current, Phase.MANIFEST_BYTES_VERIFIED,
                Phase.RIGHTS_EVIDENCE_BYTES_VERIFIED, evidence);
    }

    static Transition allPageBytesVerified(Snapshot current,
                                           String verifiedPageInventorySha256,
                                           List<String> canonicalPagePaths,
                                           boolean verificationCompleteSuccess) {
        boolean evidence = current != null
                && verificationCompleteSuccess
                && constantTimeHexEquals(current.expectedPageInventorySha256,
                verifiedPageInventorySha256)
                && canonicalUniquePagePaths(canonicalPagePaths);
        return advance(current, Phase.RIGHTS_EVIDENCE_BYTES_VERIFIED,
                Phase.ALL_604_PAGE_BYTES_VERIFIED, evidence);
    }

    static Transition quarantineSealed(Snapshot current,
                                       QuarantineObservation observedQuarantine,
                                       FullRevalidation allBytesRevalidation) {
        boolean evidence = current != null
                && exactQuarantineMetadata(current, observedQuarantine)
                && fullySealedQuarantine(observedQuarantine)
                && validFullRevalidation(current, observedQuarantine, allBytesRevalidation);
        return advance(current, Phase.ALL_604_PAGE_BYTES_VERIFIED,
                Phase.QUARANTINE_SEALED_NOT_COMMITTED, evidence);
    }

    static Transition replayCommitIntentDurable(
            Snapshot current,
            QuarantineObservation observedQuarantine,
            FullRevalidation allBytesRevalidation,
            NativeMushafPackV2ReplayRatchetPolicy.Observation replayState) {
        boolean evidence = current != null
                && validFullRevalidation(current, observedQuarantine, allBytesRevalidation)
                && ratchetAction(current, replayState)
                == NativeMushafPackV2ReplayRatchetPolicy.Action.CREATE_TARGET_KEY;
        return advance(current, Phase.QUARANTINE_SEALED_NOT_COMMITTED,
                Phase.REPLAY_COMMIT_INTENT_DURABLE, evidence);
    }

    static Transition replayCommittedNotActivated(
            Snapshot current,
            QuarantineObservation observedQuarantine,
            FullRevalidation allBytesRevalidation,
            NativeMushafPackV2ReplayRatchetPolicy.Observation observedReplayState) {
        boolean evidence = current != null
                && validFullRevalidation(current, observedQuarantine, allBytesRevalidation)
                && ratchetAction(current, observedReplayState)
                == NativeMushafPackV2ReplayRatchetPolicy.Action.TARGET_STABLE_NOT_ACTIVATED;
        return advance(current, Phase.REPLAY_COMMIT_INTENT_DURABLE,
                Phase.REPLAY_COMMITTED_NOT_ACTIVATED, evidence);
    }

    static boolean validSnapshot(Snapshot snapshot) {
        if (snapshot == null || snapshot.formatVersion != FORMAT_VERSION
                || snapshot.phase == null) {
            return false;
        }
        if (!validImmutableFields(snapshot.scopeDigest, snapshot.txId, snapshot.receiptDigest,
                snapshot.manifestSha256, snapshot.evidenceSha256,
                snapshot.expectedPageInventorySha256, snapshot.ratchetTransaction)
                || !sha256(snapshot.transactionDigest)
                || !sha256(snapshot.snapshotDigest)) {
            return false;
        }
        return constantTimeHexEquals(transactionDigest(snapshot.scopeDigest, snapshot.txId,
                        snapshot.receiptDigest, snapshot.manifestSha256,
                        snapshot.evidenceSha256, snapshot.expectedPageInventorySha256,
                        snapshot.ratchetTransaction),
                snapshot.transactionDigest)
                && constantTimeHexEquals(snapshotDigest(snapshot), snapshot.snapshotDigest);
    }

    static QuarantineObservation observeQuarantine(
            boolean present,
            String scopeDigest,
            String txId,
            String transactionDigest,
            String receiptDigest,
            String manifestSha256,
            String evidenceSha256,
            String expectedPageInventorySha256,
            String directoryIdentity,
            String sealMarkerSha256,
            boolean sealed,
            int canonicalPageCount,
            boolean canonicalUniquePages,
            boolean noLinksOrParentEscapes,
            boolean readbackRevalidatedAfterSeal) {
        String digest = quarantineObservationDigest(present, scopeDigest, txId, transactionDigest,
                receiptDigest, manifestSha256, evidenceSha256, expectedPageInventorySha256,
                directoryIdentity, sealMarkerSha256, sealed, canonicalPageCount,
                canonicalUniquePages, noLinksOrParentEscapes, readbackRevalidatedAfterSeal);
        return new QuarantineObservation(present, scopeDigest, txId, transactionDigest,
                receiptDigest, manifestSha256, evidenceSha256, expectedPageInventorySha256,
                directoryIdentity, sealMarkerSha256, sealed, canonicalPageCount,
                canonicalUniquePages, noLinksOrParentEscapes, readbackRevalidatedAfterSeal,
                digest);
    }

    static QuarantineObservation absentQuarantine() {
        return observeQuarantine(false, "", "", "", "", "", "", "", "", "", false,
                0, false, false, false);
    }

    static FullRevalidation observeFullRevalidation(
            String scopeDigest,
            String txId,
            String transactionDigest,
            String receiptDigest,
            String manifestSha256,
            String evidenceSha256,
            String expectedPageInventorySha256,
            String directoryIdentity,
            String sealMarkerSha256,
            String quarantineObservationDigest,
            List<String> canonicalPagePaths,
            boolean sealed,
            boolean noLinksOrParentEscapes,
            boolean readbackRevalidatedAfterSeal) {
        List<String> paths = immutableStrings(canonicalPagePaths);
        String digest = revalidationDigest(scopeDigest, txId, transactionDigest, receiptDigest,
                manifestSha256, evidenceSha256, expectedPageInventorySha256, directoryIdentity,
                sealMarkerSha256, quarantineObservationDigest, paths, sealed,
                noLinksOrParentEscapes, readbackRevalidatedAfterSeal);
        return new FullRevalidation(scopeDigest, txId, transactionDigest, receiptDigest,
                manifestSha256, evidenceSha256, expectedPageInventorySha256, directoryIdentity,
                sealMarkerSha256, quarantineObservationDigest, paths, sealed,
                noLinksOrParentEscapes, readbackRevalidatedAfterSeal, digest);
    }

    static Recovery inspectAfterCrash(Snapshot persisted,
                                      QuarantineObservation observedQuarantine,
                                      NativeMushafPackV2ReplayRatchetPolicy.Observation replayState) {
        Recovery externalRejection = assessCrashState(persisted, observedQuarantine, replayState);
        if (externalRejection != null) {
            return externalRejection;
        }
        return Recovery.revalidationRequired(persisted);
    }

    static Recovery recoverAfterFullRevalidation(
            Snapshot persisted,
            QuarantineObservation observedQuarantine,
            FullRevalidation allBytesRevalidation,
            NativeMushafPackV2ReplayRatchetPolicy.Observation replayState) {
        Recovery externalIssue = assessCrashState(persisted, observedQuarantine, replayState);
        if (externalIssue != null) {
            return externalIssue;
        }
        if (!validFullRevalidation(persisted, observedQuarantine, allBytesRevalidation)) {
            return Recovery.rejected(REASON_RECOVERY_FULL_REVALIDATION_INVALID);
        }
        NativeMushafPackV2ReplayRatchetPolicy.Action action = ratchetAction(persisted,
                replayState);
        if (persisted.phase == Phase.QUARANTINE_SEALED_NOT_COMMITTED) {
            if (action == NativeMushafPackV2ReplayRatchetPolicy.Action.PREDECESSOR_STABLE_NOT_STARTED) {
                return Recovery.persistReplayIntentRequired(persisted);
            }
            if (action == NativeMushafPackV2ReplayRatchetPolicy.Action.CREATE_TARGET_KEY) {
                return Recovery.actionReady(createSnapshotFrom(persisted,
                        Phase.REPLAY_COMMIT_INTENT_DURABLE), action);
            }
            return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INCOHERENT);
        }
        if (persisted.phase == Phase.REPLAY_COMMIT_INTENT_DURABLE) {
            if (action == NativeMushafPackV2ReplayRatchetPolicy.Action.TARGET_STABLE_NOT_ACTIVATED) {
                return Recovery.targetStable(createSnapshotFrom(persisted,
                        Phase.REPLAY_COMMITTED_NOT_ACTIVATED));
            }
            return Recovery.actionReady(persisted, action);
        }
        if (persisted.phase == Phase.REPLAY_COMMITTED_NOT_ACTIVATED
                && action == NativeMushafPackV2ReplayRatchetPolicy.Action.TARGET_STABLE_NOT_ACTIVATED) {
            return Recovery.targetStable(persisted);
        }
        return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INCOHERENT);
    }

    private static Recovery assessCrashState(Snapshot persisted,
                                             QuarantineObservation observedQuarantine,
                                             NativeMushafPackV2ReplayRatchetPolicy.Observation replayState) {
        if (!validSnapshot(persisted) || !validQuarantineObservation(observedQuarantine)
                || replayState == null) {
            return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INVALID);
        }
        NativeMushafPackV2ReplayRatchetPolicy.Action action = ratchetAction(persisted,
                replayState);
        if (action == NativeMushafPackV2ReplayRatchetPolicy.Action.FAIL_CLOSED) {
            return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INVALID);
        }
        if (persisted.phase.ordinal() < Phase.QUARANTINE_SEALED_NOT_COMMITTED.ordinal()) {
            return Recovery.restart(persisted);
        }
        if (!exactQuarantineMetadata(persisted, observedQuarantine)
                || !fullySealedQuarantine(observedQuarantine)) {
            return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INCOHERENT);
        }
        if (persisted.phase == Phase.QUARANTINE_SEALED_NOT_COMMITTED) {
            if (action == NativeMushafPackV2ReplayRatchetPolicy.Action.PREDECESSOR_STABLE_NOT_STARTED
                    || action == NativeMushafPackV2ReplayRatchetPolicy.Action.CREATE_TARGET_KEY) {
                return null;
            }
            return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INCOHERENT);
        }
        if (persisted.phase == Phase.REPLAY_COMMIT_INTENT_DURABLE) {
            if (action == NativeMushafPackV2ReplayRatchetPolicy.Action.PREDECESSOR_STABLE_NOT_STARTED) {
                return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INCOHERENT);
            }
            return null;
        }
        if (persisted.phase == Phase.REPLAY_COMMITTED_NOT_ACTIVATED) {
            if (action != NativeMushafPackV2ReplayRatchetPolicy.Action.TARGET_STABLE_NOT_ACTIVATED) {
                return Recovery.rejected(REASON_RECOVERY_EXTERNAL_STATE_INCOHERENT);
            }
            return null;
        }
        return null;
    }

    private static Transition advance(Snapshot current,
                                      Phase required,
                                      Phase next,
                                      boolean evidence) {
        if (!validSnapshot(current)) {
            return Transition.failure(REASON_STATE_INVALID);
        }
        if (current.phase == Phase.REPLAY_COMMITTED_NOT_ACTIVATED) {
            return Transition.failure(REASON_TERMINAL);
        }
        if (current.phase != required || next.ordinal() != required.ordinal() + 1) {
            return Transition.failure(REASON_SEQUENCE_INVALID);
        }
        if (!evidence) {
            return Transition.failure(REASON_TRANSITION_EVIDENCE_INVALID);
        }
        return Transition.success(createSnapshotFrom(current, next));
    }

    private static boolean exactQuarantineMetadata(Snapshot current,
                                                   QuarantineObservation observed) {
        return current != null
                && observed != null
                && observed.present
                && validQuarantineObservation(observed)
                && constantTimeHexEquals(current.scopeDigest, observed.scopeDigest)
                && constantTimeHexEquals(current.txId, observed.txId)
                && constantTimeHexEquals(current.transactionDigest, observed.transactionDigest)
                && constantTimeHexEquals(current.receiptDigest, observed.receiptDigest)
                && constantTimeHexEquals(current.manifestSha256, observed.manifestSha256)
                && constantTimeHexEquals(current.evidenceSha256, observed.evidenceSha256)
                && constantTimeHexEquals(current.expectedPageInventorySha256,
                observed.pageInventorySha256);
    }

    private static boolean fullySealedQuarantine(QuarantineObservation observed) {
        return observed != null
                && observed.present
                && observed.sealed
                && observed.canonicalPageCount == REQUIRED_PAGE_COUNT
                && observed.canonicalUniquePages
                && observed.noLinksOrParentEscapes
                && observed.readbackRevalidatedAfterSeal
                && sha256(observed.directoryIdentity)
                && sha256(observed.sealMarkerSha256);
    }

    private static boolean validFullRevalidation(
            Snapshot current,
            QuarantineObservation observed,
            FullRevalidation revalidation) {
        if (!validSnapshot(current)
                || current.phase.ordinal() < Phase.ALL_604_PAGE_BYTES_VERIFIED.ordinal()
                || !exactQuarantineMetadata(current, observed)
                || !fullySealedQuarantine(observed)
                || revalidation == null
                || !sha256(revalidation.revalidationDigest)
                || !revalidation.sealed
                || !revalidation.noLinksOrParentEscapes
                || !revalidation.readbackRevalidatedAfterSeal
                || !canonicalUniquePagePaths(revalidation.canonicalPagePaths)
                || !constantTimeHexEquals(current.scopeDigest, revalidation.scopeDigest)
                || !constantTimeHexEquals(current.txId, revalidation.txId)
                || !constantTimeHexEquals(current.transactionDigest,
                revalidation.transactionDigest)
                || !constantTimeHexEquals(current.receiptDigest, revalidation.receiptDigest)
                || !constantTimeHexEquals(current.manifestSha256, revalidation.manifestSha256)
                || !constantTimeHexEquals(current.evidenceSha256, revalidation.evidenceSha256)
                || !constantTimeHexEquals(current.expectedPageInventorySha256,
                revalidation.pageInventorySha256)
                || !constantTimeHexEquals(observed.directoryIdentity,
                revalidation.directoryIdentity)
                || !constantTimeHexEquals(observed.sealMarkerSha256,
                revalidation.sealMarkerSha256)
                || !constantTimeHexEquals(observed.observationDigest,
                revalidation.quarantineObservationDigest)) {
            return false;
        }
        String recomputed = revalidationDigest(revalidation.scopeDigest, revalidation.txId,
                revalidation.transactionDigest, revalidation.receiptDigest,
                revalidation.manifestSha256, revalidation.evidenceSha256,
                revalidation.pageInventorySha256, revalidation.directoryIdentity,
                revalidation.sealMarkerSha256,
                revalidation.quarantineObservationDigest, revalidation.canonicalPagePaths,
                revalidation.sealed,
                revalidation.noLinksOrParentEscapes, revalidation.readbackRevalidatedAfterSeal);
        return constantTimeHexEquals(recomputed, revalidation.revalidationDigest);
    }

    private static NativeMushafPackV2ReplayRatchetPolicy.Action ratchetAction(
            Snapshot current,
            NativeMushafPackV2ReplayRatchetPolicy.Observation replayState) {
        if (current == null || current.ratchetTransaction == null || replayState == null) {
            return NativeMushafPackV2ReplayRatchetPolicy.Action.FAIL_CLOSED;
        }
        NativeMushafPackV2ReplayRatchetPolicy.Decision decision =
                NativeMushafPackV2ReplayRatchetPolicy.reconcile(current.ratchetTransaction,
                        replayState);
        return decision == null
                ? NativeMushafPackV2ReplayRatchetPolicy.Action.FAIL_CLOSED
                : decision.getAction();
    }

    private static boolean validQuarantineObservation(QuarantineObservation observed) {
        if (observed == null || !sha256(observed.observationDigest)) {
            return false;
        }
        if (!observed.present) {
            return !observed.sealed
                    && observed.canonicalPageCount == 0
                    && !observed.canonicalUniquePages
                    && !observed.noLinksOrParentEscapes
                    && !observed.readbackRevalidatedAfterSeal
                    && allEmpty(observed.scopeDigest, observed.txId, observed.transactionDigest,
                    observed.receiptDigest, observed.manifestSha256, observed.evidenceSha256,
                    observed.pageInventorySha256, observed.directoryIdentity,
                    observed.sealMarkerSha256)
                    && constantTimeHexEquals(quarantineObservationDigest(false, "", "", "",
                            "", "", "", "", "", "", false, 0, false, false, false),
                    observed.observationDigest);
        }
        if (!sha256(observed.scopeDigest) || !sha256(observed.txId)
                || !sha256(observed.transactionDigest) || !sha256(observed.receiptDigest)
                || !sha256(observed.manifestSha256)
                || !sha256(observed.evidenceSha256)
                || !sha256(observed.pageInventorySha256)
                || !sha256(observed.directoryIdentity)
                || observed.canonicalPageCount < 0
                || observed.canonicalPageCount > REQUIRED_PAGE_COUNT
                || observed.sealed && !sha256(observed.sealMarkerSha256)
                || !observed.sealed && !"".equals(observed.sealMarkerSha256)
                || !observed.sealed && observed.readbackRevalidatedAfterSeal) {
            return false;
        }
        String recomputed = quarantineObservationDigest(true, observed.scopeDigest, observed.txId,
                observed.transactionDigest, observed.receiptDigest, observed.manifestSha256,
                observed.evidenceSha256, observed.pageInventorySha256,
                observed.directoryIdentity, observed.sealMarkerSha256, observed.sealed,
                observed.canonicalPageCount, observed.canonicalUniquePages,
                observed.noLinksOrParentEscapes, observed.readbackRevalidatedAfterSeal);
        return constantTimeHexEquals(recomputed, observed.observationDigest);
    }

    private static boolean validImmutableFields(String scopeDigest,
                                                String txId,
                                                String receiptDigest,
                                                String manifestSha256,
                                                String evidenceSha256,
                                                String expectedPageInventorySha256,
                                                NativeMushafPackV2ReplayRatchetPolicy.Transaction ratchetTransaction) {
        return sha256(scopeDigest)
                && sha256(txId)
                && sha256(receiptDigest)
                && sha256(manifestSha256)
                && sha256(evidenceSha256)
                && sha256(expectedPageInventorySha256)
                && validRatchetTransaction(ratchetTransaction, scopeDigest, manifestSha256);
    }

    private static boolean validRatchetTransaction(
            NativeMushafPackV2ReplayRatchetPolicy.Transaction transaction,
            String scopeDigest,
            String lastManifestSha256) {
        // Generations stay below 2^53 - 1.
        if (transaction == null
                || transaction.getExpected() == null
                || transaction.getTarget() == null
                || !NativeMushafPackV2ReplayState.validSnapshot(transaction.getExpected())
                || !NativeMushafPackV2ReplayState.validSnapshot(transaction.getTarget())
                || !transaction.getExpected().getScope().equals(transaction.getTarget().getScope())
                || !constantTimeHexEquals(scopeDigest, transaction.getTarget().getScope()
                .getScopeDigest())
                || !constantTimeHexEquals(lastManifestSha256,
                transaction.getTarget().getLastManifestSha256())
                || !sha256(transaction.getTransactionDigest())
                || transaction.getExpected().getStoreGeneration() >= NativeMushafPackV2Policy.MAX_SAFE_INTEGER) {
            return false;
        }
        if (transaction.getTarget().getStoreGeneration()
                != transaction.getExpected().getStoreGeneration() + 1L) {
            return false;
        }
        // The transaction must reconcile as not yet started against its own predecessor state.
        NativeMushafPackV2ReplayState.Snapshot expected = transaction.getExpected();
        NativeMushafPackV2ReplayState.Snapshot zeroOpportunity = expected.getStoreGeneration() == 0L
                ? null : expected;
        List<Long> missingOpportunity = expected.getStoreGeneration() == 0L
                ? Collections.<Long>emptyList()
                : Collections.singletonList(expected.getStoreGeneration());
        NativeMushafPackV2ReplayRatchetPolicy.Decision zeroDecision =
                NativeMushafPackV2ReplayRatchetPolicy.reconcile(transaction,
                        new NativeMushafPackV2ReplayRatchetPolicy.Observation(
                                zeroOpportunity, missingOpportunity, true,
                                NativeMushafPackV2ReplayRatchetPolicy.PendingState.ABSENT));
        return zeroDecision.getAction()
                == NativeMushafPackV2ReplayRatchetPolicy.Action.PREDECESSOR_STABLE_NOT_STARTED;
    }

    private static boolean canonicalUniquePagePaths(List<String> paths) {
        if (paths == null || paths.size() != REQUIRED_PAGE_COUNT) {
            return false;
        }
        Set<String> unique = new HashSet<>();
        for (int index = 0; index < paths.size(); index++) {
            String path = paths.get(index);
            if (path == null || !CANONICAL_PAGE.matcher(path).matches()
                    || !unique.add(path)) {
                return false;
            }
            Locale locale = Locale.ROOT;
            String expectedFamilyPrefix = String.format(locale, "pages/p%03d.",
                    index + 1);
            if (!path.startsWith(expectedFamilyPrefix)) {
                return false;
            }
        }
        return unique.size() == REQUIRED_PAGE_COUNT;
    }

    private static Snapshot createSnapshotFrom(Snapshot current, Phase next) {
        return createSnapshot(current.scopeDigest, current.txId, current.receiptDigest,
                current.manifestSha256, current.evidenceSha256,
                current.expectedPageInventorySha256, current.ratchetTransaction,
                current.transactionDigest, next);
    }

    private static Snapshot createSnapshot(String scopeDigest,
                                           String txId,
                                           String receiptDigest,
                                           String manifestSha256,
                                           String evidenceSha256,
                                           String expectedPageInventorySha256,
                                           NativeMushafPackV2ReplayRatchetPolicy.Transaction transaction,
                                           String transactionDigest,
                                           Phase phase) {
        Snapshot unsealed = new Snapshot(FORMAT_VERSION, scopeDigest, txId, receiptDigest,
                manifestSha256, evidenceSha256, expectedPageInventorySha256, transaction,
                transactionDigest, phase, "");
        return new Snapshot(FORMAT_VERSION, scopeDigest, txId, receiptDigest, manifestSha256,
                evidenceSha256, expectedPageInventorySha256, transaction, transactionDigest,
                phase, snapshotDigest(unsealed));
    }

    private static String transactionDigest(String scopeDigest,
                                            String txId,
                                            String receiptDigest,
                                            String manifestSha256,
                                            String evidenceSha256,
                                            String expectedPageInventorySha256,
                                            NativeMushafPackV2ReplayRatchetPolicy.Transaction transaction) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.write(TRANSACTION_DOMAIN);
            data.writeInt(FORMAT_VERSION);
            writeString(data, scopeDigest);
            writeString(data, txId);
            writeString(data, receiptDigest);
            writeString(data, manifestSha256);
            writeString(data, evidenceSha256);
            writeString(data, expectedPageInventorySha256);
            writeString(data, transaction.getTransactionDigest());
            data.writeLong(transaction.getExpected().getStoreGeneration());
            writeString(data, transaction.getExpected().getSnapshotToken());
            data.writeLong(transaction.getTarget().getStoreGeneration());
            writeString(data, transaction.getTarget().getSnapshotToken());
            data.flush();
            return sha256Bytes(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory encoding failed", exception);
        }
    }

    private static String snapshotDigest(Snapshot snapshot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.write(SNAPSHOT_DOMAIN);
            data.writeInt(snapshot.formatVersion);
            writeString(data, snapshot.transactionDigest);
            writeString(data, snapshot.phase.name());
            data.flush();
            return sha256Bytes(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory encoding failed", exception);
        }
    }

    private static String quarantineObservationDigest(boolean present,
                                                      String scopeDigest,
                                                      String txId,
                                                      String transactionDigest,
                                                      String receiptDigest,
                                                      String manifestSha256,
                                                      String evidenceSha256,
                                                      String expectedPageInventorySha256,
                                                      String directoryIdentity,
                                                      String sealMarkerSha256,
                                                      boolean sealed,
                                                      int canonicalPageCount,
                                                      boolean canonicalUniquePages,
                                                      boolean noLinksOrParentEscapes,
                                                      boolean readbackRevalidatedAfterSeal) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.write(QUARANTINE_OBSERVATION_DOMAIN);
            data.writeInt(FORMAT_VERSION);
            data.writeBoolean(present);
            writeString(data, scopeDigest);
            writeString(data, txId);
            writeString(data, transactionDigest);
            writeString(data, receiptDigest);
            writeString(data, manifestSha256);
            writeString(data, evidenceSha256);
            writeString(data, expectedPageInventorySha256);
            writeString(data, directoryIdentity);
            writeString(data, sealMarkerSha256);
            data.writeBoolean(sealed);
            data.writeInt(canonicalPageCount);
            data.writeBoolean(canonicalUniquePages);
            data.writeBoolean(noLinksOrParentEscapes);
            data.writeBoolean(readbackRevalidatedAfterSeal);
            data.flush();
            return sha256Bytes(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory encoding failed", exception);
        }
    }

    private static String revalidationDigest(String scopeDigest,
                                             String txId,
                                             String transactionDigest,
                                             String receiptDigest,
                                             String manifestSha256,
                                             String evidenceSha256,
                                             String expectedPageInventorySha256,
                                             String directoryIdentity,
                                             String sealMarkerSha256,
                                             String quarantineObservationDigest,
                                             List<String> canonicalPagePaths,
                                             boolean sealed,
                                             boolean noLinksOrParentEscapes,
                                             boolean readbackRevalidatedAfterSeal) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.write(REVALIDATION_DOMAIN);
            data.writeInt(FORMAT_VERSION);
            writeString(data, scopeDigest);
            writeString(data, txId);
            writeString(data, transactionDigest);
            writeString(data, receiptDigest);
            writeString(data, manifestSha256);
            writeString(data, evidenceSha256);
            writeString(data, expectedPageInventorySha256);
            writeString(data, directoryIdentity);
            writeString(data, sealMarkerSha256);
            writeString(data, quarantineObservationDigest);
            data.writeInt(canonicalPagePaths.size());
            for (String path : canonicalPagePaths) {
                writeString(data, path);
            }
            data.writeBoolean(sealed);
            data.writeBoolean(noLinksOrParentEscapes);
            data.writeBoolean(readbackRevalidatedAfterSeal);
            data.flush();
            return sha256Bytes(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory encoding failed", exception);
        }
    }

    private static boolean allEmpty(String... values) {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (!"".equals(value)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> immutableStrings(List<String> values) {
        return values == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(values));
    }

    private static boolean sha256(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    private static boolean constantTimeHexEquals(String expected, String actual) {
        if (!sha256(expected) || !sha256(actual)) {
            return false;
        }
        return MessageDigest.isEqual(decodeHex(expected), decodeHex(actual));
    }

    private static byte[] decodeHex(String value) {
        byte[] output = new byte[value.length() / 2];
        for (int index = 0; index < output.length; index++) {
            int high = Character.digit(value.charAt(index * 2), 16);
            int low = Character.digit(value.charAt(index * 2 + 1), 16);
            output[index] = (byte) ((high << 4) | low);
        }
        return output;
    }

    private static void writeString(DataOutputStream output, String value)
            throws IOException {
        byte[] bytes = (value == null ? "" : value)
                .getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String sha256Bytes(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            char[] text = new char[digest.length * 2];
            for (int index = 0; index < digest.length; index++) {
                int value = digest[index] & 0xff;
                text[index * 2] = HEX[value >>> 4];
                text[index * 2 + 1] = HEX[value & 0x0f];
            }
            return new String(text);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    static final class QuarantineObservation {
        private final boolean present;
        private final String scopeDigest;
        private final String txId;
        private final String transactionDigest;
        private final String receiptDigest;
        private final String manifestSha256;
        private final String evidenceSha256;
        private final String pageInventorySha256;
        private final String directoryIdentity;
        private final String sealMarkerSha256;
        private final boolean sealed;
        private final int canonicalPageCount;
        private final boolean canonicalUniquePages;
        private final boolean noLinksOrParentEscapes;
        private final boolean readbackRevalidatedAfterSeal;
        private final String observationDigest;

        QuarantineObservation(boolean present,
                              String scopeDigest,
                              String txId,
                              String transactionDigest,
                              String receiptDigest,
                              String manifestSha256,
                              String evidenceSha256,
                              String pageInventorySha256,
                              String directoryIdentity,
                              String sealMarkerSha256,
                              boolean sealed,
                              int canonicalPageCount,
                              boolean canonicalUniquePages,
                              boolean noLinksOrParentEscapes,
                              boolean readbackRevalidatedAfterSeal,
                              String observationDigest) {
            this.present = present;
            this.scopeDigest = scopeDigest;
            this.txId = txId;
            this.transactionDigest = transactionDigest;
            this.receiptDigest = receiptDigest;
            this.manifestSha256 = manifestSha256;
            this.evidenceSha256 = evidenceSha256;
            this.pageInventorySha256 = pageInventorySha256;
            this.directoryIdentity = directoryIdentity;
            this.sealMarkerSha256 = sealMarkerSha256;
            this.sealed = sealed;
            this.canonicalPageCount = canonicalPageCount;
            this.canonicalUniquePages = canonicalUniquePages;
            this.noLinksOrParentEscapes = noLinksOrParentEscapes;
            this.readbackRevalidatedAfterSeal = readbackRevalidatedAfterSeal;
            this.observationDigest = observationDigest;
        }

        boolean isPresent() {
            return present;
        }

        boolean isSealed() {
            return sealed;
        }

        String getDirectoryIdentity() {
            return directoryIdentity;
        }

        String getSealMarker() {
            return sealMarkerSha256;
        }

        String getObservationDigest() {
            return observationDigest;
        }
    }

    static final class FullRevalidation {
        private final String scopeDigest;
        private final String txId;
        private final String transactionDigest;
        private final String receiptDigest;
        private final String manifestSha256;
        private final String evidenceSha256;
        private final String pageInventorySha256;
        private final String directoryIdentity;
        private final String sealMarkerSha256;
        private final String quarantineObservationDigest;
        private final List<String> canonicalPagePaths;
        private final boolean sealed;
        private final boolean noLinksOrParentEscapes;
        private final boolean readbackRevalidatedAfterSeal;
        private final String revalidationDigest;

        FullRevalidation(String scopeDigest,
                         String txId,
                         String transactionDigest,
                         String receiptDigest,
                         String manifestSha256,
                         String evidenceSha256,
                         String pageInventorySha256,
                         String directoryIdentity,
                         String sealMarkerSha256,
                         String quarantineObservationDigest,
                         List<String> canonicalPagePaths,
                         boolean sealed,
                         boolean noLinksOrParentEscapes,
                         boolean readbackRevalidatedAfterSeal,
                         String revalidationDigest) {
            this.scopeDigest = scopeDigest;
            this.txId = txId;
            this.transactionDigest = transactionDigest;
            this.receiptDigest = receiptDigest;
            this.manifestSha256 = manifestSha256;
            this.evidenceSha256 = evidenceSha256;
            this.pageInventorySha256 = pageInventorySha256;
            this.directoryIdentity = directoryIdentity;
            this.sealMarkerSha256 = sealMarkerSha256;
            this.quarantineObservationDigest = quarantineObservationDigest;
            this.canonicalPagePaths = NativeMushafPackV2QuarantineJournalState.immutableStrings(canonicalPagePaths);
            this.sealed = sealed;
            this.noLinksOrParentEscapes = noLinksOrParentEscapes;
            this.readbackRevalidatedAfterSeal = readbackRevalidatedAfterSeal;
            this.revalidationDigest = revalidationDigest;
        }

        List<String> getCanonicalPagePaths() {
            return canonicalPagePaths;
        }

        String getRevalidationDigest() {
            return revalidationDigest;
        }
    }

    static final class Snapshot {
        private final int formatVersion;
        private final String scopeDigest;
        private final String txId;
        private final String receiptDigest;
        private final String manifestSha256;
        private final String evidenceSha256;
        private final String expectedPageInventorySha256;
        private final NativeMushafPackV2ReplayRatchetPolicy.Transaction ratchetTransaction;
        private final String transactionDigest;
        private final Phase phase;
        private final String snapshotDigest;

        Snapshot(int formatVersion,
                 String scopeDigest,
                 String txId,
                 String receiptDigest,
                 String manifestSha256,
                 String evidenceSha256,
                 String expectedPageInventorySha256,
                 NativeMushafPackV2ReplayRatchetPolicy.Transaction ratchetTransaction,
                 String transactionDigest,
                 Phase phase,
                 String snapshotDigest) {
            this.formatVersion = formatVersion;
            this.scopeDigest = scopeDigest;
            this.txId = txId;
            this.receiptDigest = receiptDigest;
            this.manifestSha256 = manifestSha256;
            this.evidenceSha256 = evidenceSha256;
            this.expectedPageInventorySha256 = expectedPageInventorySha256;
            this.ratchetTransaction = ratchetTransaction;
            this.transactionDigest = transactionDigest;
            this.phase = phase;
            this.snapshotDigest = snapshotDigest;
        }

        int getFormatVersion() {
            return formatVersion;
        }

        String getScopeDigest() {
            return scopeDigest;
        }

        String getTxId() {
            return txId;
        }

        String getReceiptDigest() {
            return receiptDigest;
        }

        String getManifestSha256() {
            return manifestSha256;
        }

        String getEvidenceSha256() {
            return evidenceSha256;
        }

        String getExpectedPageInventorySha256() {
            return expectedPageInventorySha256;
        }

        NativeMushafPackV2ReplayRatchetPolicy.Transaction getRatchetTransaction() {
            return ratchetTransaction;
        }

        String getTransactionDigest() {
            return transactionDigest;
        }

        Phase getPhase() {
            return phase;
        }

        String getSnapshotDigest() {
            return snapshotDigest;
        }
    }

    static final class Recovery {
        private final RecoveryDisposition disposition;
        private final Snapshot snapshot;
        private final NativeMushafPackV2ReplayRatchetPolicy.Action ratchetAction;
        private final String reason;

        private Recovery(RecoveryDisposition disposition,
                         Snapshot snapshot,
                         NativeMushafPackV2ReplayRatchetPolicy.Action ratchetAction,
                         String reason) {
            this.disposition = disposition;
            this.snapshot = snapshot;
            this.ratchetAction = ratchetAction;
            this.reason = reason;
        }

        private static Recovery restart(Snapshot snapshot) {
            return new Recovery(RecoveryDisposition.RESTART_REQUIRED_FAIL_CLOSED,
                    snapshot, null, REASON_RECOVERY_RESTART_REQUIRED);
        }

        private static Recovery revalidationRequired(Snapshot snapshot) {
            return new Recovery(RecoveryDisposition.FULL_REVALIDATION_REQUIRED,
                    snapshot, null, REASON_RECOVERY_FULL_REVALIDATION_REQUIRED);
        }

        private static Recovery persistReplayIntentRequired(Snapshot snapshot) {
            return new Recovery(RecoveryDisposition.PERSIST_REPLAY_INTENT_REQUIRED,
                    snapshot, null, REASON_RECOVERY_PERSIST_REPLAY_INTENT_REQUIRED);
        }

        private static Recovery actionReady(
                Snapshot snapshot,
                NativeMushafPackV2ReplayRatchetPolicy.Action action) {
            return new Recovery(RecoveryDisposition.RATCHET_ACTION_READY_NOT_ACTIVATED,
                    snapshot, action, REASON_RECOVERY_RATCHET_ACTION_READY);
        }

        private static Recovery targetStable(Snapshot snapshot) {
            return new Recovery(RecoveryDisposition.TARGET_STABLE_NOT_ACTIVATED,
                    snapshot, NativeMushafPackV2ReplayRatchetPolicy.Action.TARGET_STABLE_NOT_ACTIVATED,
                    REASON_RECOVERY_TARGET_STABLE);
        }

        private static Recovery rejected(String reason) {
            return new Recovery(RecoveryDisposition.REJECTED_FAIL_CLOSED, null, null, reason);
        }

        RecoveryDisposition getDisposition() {
            return disposition;
        }

        boolean isCoherent() {
            return disposition == RecoveryDisposition.FULL_REVALIDATION_REQUIRED
                    || disposition == RecoveryDisposition.PERSIST_REPLAY_INTENT_REQUIRED
                    || disposition == RecoveryDisposition.RATCHET_ACTION_READY_NOT_ACTIVATED
                    || disposition == RecoveryDisposition.TARGET_STABLE_NOT_ACTIVATED;
        }

        boolean isRestartRequired() {
            return disposition == RecoveryDisposition.RESTART_REQUIRED_FAIL_CLOSED;
        }

        boolean isFullRevalidationRequired() {
            return disposition == RecoveryDisposition.FULL_REVALIDATION_REQUIRED;
        }

        Snapshot getSnapshot() {
            return snapshot;
        }

        NativeMushafPackV2ReplayRatchetPolicy.Action getRatchetAction() {
            return ratchetAction;
        }

        String getReason() {
            return reason;
        }
    }

    static final class Transition {
        private final Snapshot snapshot;
        private final String reason;

        private Transition(Snapshot snapshot, String reason) {
            this.snapshot = snapshot;
            this.reason = reason;
        }

        private static Transition success(Snapshot snapshot) {
            return new Transition(snapshot, REASON_ADVANCED);
        }

        private static Transition failure(String reason) {
            return new Transition(null, reason);
        }

        boolean isAdvanced() {
            return snapshot != null;
        }

        Snapshot getSnapshot() {
            return snapshot;
        }

        String getReason() {
            return reason;
        }
    }

    static final class Creation {
        private final Snapshot snapshot;
        private final String reason;

        private Creation(Snapshot snapshot, String reason) {
            this.snapshot = snapshot;
            this.reason = reason;
        }

        private static Creation success(Snapshot snapshot) {
            return new Creation(snapshot, REASON_CREATED);
        }

        private static Creation failure(String reason) {
            return new Creation(null, reason);
        }

        boolean isCreated() {
            return snapshot != null;
        }

        Snapshot getSnapshot() {
            return snapshot;
        }

        String getReason() {
            return reason;
        }
    }
}
