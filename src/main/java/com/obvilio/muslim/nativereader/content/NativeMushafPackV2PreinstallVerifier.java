/*
 * Runs a two-pass check of a pack archive, its five detached signatures and its rights evidence,
 * and issues a time-limited receipt. The first pass snapshots the caller's inputs, captures trust,
 * revocation, runtime facts and the stored replay predecessor through an Environment, and runs
 * metadata admission, a replay assessment and rights-evidence verification. The second pass
 * captures every environment fact again and requires each to match the first. It then reruns
 * admission and the replay assessment on the fresh captures, so the receipt is built only from
 * values that held across both passes. Failures found by any check come back as a Result carrying
 * a stage and a reason.
 */
package com.obvilio.muslim.nativereader.content;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Verifies pack metadata and rights evidence before install and returns a
 * preinstall receipt. Replay state is captured but not committed, and the pack
 * is not activated.
 */
final class NativeMushafPackV2PreinstallVerifier {

    /**
     * Stage names reported by Result.getStage(); an admission failure instead passes through
     * whatever stage string the admission result carries.
     */
    static final String STAGE_INPUT = "INPUT";
    static final String STAGE_TRUST = "TRUST";
    static final String STAGE_REVOCATION = "REVOCATION";
    static final String STAGE_RUNTIME = "RUNTIME";
    static final String STAGE_REPLAY = "REPLAY";
    static final String STAGE_REVALIDATION = "REVALIDATION";
    static final String STAGE_RIGHTS_EVIDENCE = "RIGHTS_EVIDENCE";
    static final String STAGE_PREINSTALL_CHECKPOINT = "PREINSTALL_CHECKPOINT";

    /**
     * Input failures cover a null context, a failed copy of the inputs, a missing or malformed
     * signature list and a null environment; all report this same code as both reason and sole
     * detail.
     */
    static final String REASON_INPUT_SNAPSHOT_FAILED =
            "PREINSTALL_INPUT_SNAPSHOT_FAILED";
    static final String REASON_RUNTIME_INVALID =
            "PREINSTALL_RUNTIME_FACTS_INVALID";
    static final String REASON_REPLAY_INVALID =
            "PREINSTALL_REPLAY_SNAPSHOT_INVALID";
    static final String REASON_TRUST_CHANGED =
            "PREINSTALL_TRUST_SNAPSHOT_CHANGED";
    static final String REASON_REVOCATION_CHANGED =
            "PREINSTALL_REVOCATION_SNAPSHOT_CHANGED";
    static final String REASON_RUNTIME_CHANGED =
            "PREINSTALL_RUNTIME_FACTS_CHANGED";
    static final String REASON_REPLAY_CHANGED =
            "PREINSTALL_REPLAY_PREDECESSOR_CHANGED";
    static final String REASON_METADATA_CHANGED =
            "PREINSTALL_METADATA_RESULT_CHANGED";
    /**
     * The only reason a successful Result carries; Result.success always pairs it with
     * STAGE_PREINSTALL_CHECKPOINT.
     */
    static final String REASON_VERIFIED_NOT_COMMITTED_NOT_ACTIVATED =
            "METADATA_RIGHTS_VERIFIED_REPLAY_PREDECESSOR_CAPTURED_NOT_COMMITTED_NOT_ACTIVATED";

    /**
     * Supplies each external fact the verifier compares across passes; verifyCore reaches it only
     * through the static capture wrappers, which turn a RuntimeException into a null snapshot or a
     * failed ReplayRead.
     */
    private interface Environment {
        @Nullable NativeMushafPackV2TrustSnapshot captureTrust();

        @Nullable NativeMushafPackV2Revocation.Snapshot captureRevocation(
                @NonNull NativeMushafPackV2Scope scope);

        @Nullable NativeMushafPackV2RuntimeFacts.Snapshot captureRuntime();

        /**
         * Declared non-null, yet verifyCore still treats a null ReplayRead as a replay failure.
         */
        @NonNull ReplayRead captureReplay(@NonNull NativeMushafPackV2Scope scope);
    }

    /**
     * Outcome of one verification: the receipt is non-null exactly for a success, and a failure
     * keeps the stage, reason and details of the first check that stopped the run.
     */
    static final class Result {
        private final NativeMushafPackV2PreinstallReceipt receipt;
        private final String stage;
        private final String reason;
        private final List<String> details;

        private Result(NativeMushafPackV2PreinstallReceipt receipt, String stage, String reason,
                List<String> details) {
            this.receipt = receipt;
            this.stage = stage;
            this.reason = reason;
            // Copying before wrapping means later changes to the caller's list cannot alter
            // details already stored in this Result.
            this.details = Collections.unmodifiableList(new ArrayList<>(details));
        }

        private static Result success(NativeMushafPackV2PreinstallReceipt receipt) {
            return new Result(receipt, STAGE_PREINSTALL_CHECKPOINT,
                    REASON_VERIFIED_NOT_COMMITTED_NOT_ACTIVATED,
                    Collections.<String>emptyList());
        }

        private static Result failure(String stage, String reason, List<String> details) {
            return new Result(null, stage, reason, details);
        }

        /**
         * True only for results built by success, because failure always stores a null receipt.
         */
        boolean hasMetadataRightsCheckpoint() {
            return receipt != null;
        }

        String getStage() {
            return stage;
        }

        String getReason() {
            return reason;
        }

        List<String> getDetails() {
            return details;
        }

        @Nullable
        NativeMushafPackV2PreinstallReceipt getReceipt() {
            return receipt;
        }
    }

    /**
     * Values handed to receipt creation; verifyCore fills every field from the second-pass
     * captures and the final admission result, after they have matched the first pass.
     */
    static final class VerifiedMetadataContext {
        private final NativeMushafPackV2Scope scope;
        private final String manifestSha256;
        private final String evidenceSha256;
        private final long evidenceByteLength;
        private final long releaseSequence;
        private final long manifestRevocationEpoch;
        private final long trustEpoch;
        private final String trustSnapshotSha256;
        private final long revocationSnapshotSequence;
        private final String revocationSnapshotSha256;
        /**
         * The replay snapshot read in the second pass, which had to match the first read by store
         * generation and token.
         */
        private final NativeMushafPackV2ReplayState.Snapshot expectedReplaySnapshot;
        private final NativeMushafPackV2ReplayState.Candidate replayCandidate;
        /**
         * Taken from the final runtime capture's clock, the same value used as the start of the
         * receipt lifetime.
         */
        private final long verifiedAtEpochMs;
        /**
         * Smallest of now plus ten minutes, the manifest rights expiry and the revocation snapshot
         * expiry.
         */
        private final long expiresAtEpochMs;

        private VerifiedMetadataContext(NativeMushafPackV2Scope scope, String manifestSha256,
                String evidenceSha256, long evidenceByteLength, long releaseSequence,
                long manifestRevocationEpoch, long trustEpoch, String trustSnapshotSha256,
                long revocationSnapshotSequence, String revocationSnapshotSha256,
                NativeMushafPackV2ReplayState.Snapshot expectedReplaySnapshot,
                NativeMushafPackV2ReplayState.Candidate replayCandidate,
                long verifiedAtEpochMs, long expiresAtEpochMs) {
            this.scope = scope;
            this.manifestSha256 = manifestSha256;
            this.evidenceSha256 = evidenceSha256;
            this.evidenceByteLength = evidenceByteLength;
            this.releaseSequence = releaseSequence;
            this.manifestRevocationEpoch = manifestRevocationEpoch;
            this.trustEpoch = trustEpoch;
            this.trustSnapshotSha256 = trustSnapshotSha256;
            this.revocationSnapshotSequence = revocationSnapshotSequence;
            this.revocationSnapshotSha256 = revocationSnapshotSha256;
            this.expectedReplaySnapshot = expectedReplaySnapshot;
            this.replayCandidate = replayCandidate;
            this.verifiedAtEpochMs = verifiedAtEpochMs;
            this.expiresAtEpochMs = expiresAtEpochMs;
        }

        NativeMushafPackV2Scope getScope() {
            return scope;
        }

        String getManifestSha256() {
            return manifestSha256;
        }

        String getEvidenceSha256() {
            return evidenceSha256;
        }

        long getEvidenceByteLength() {
            return evidenceByteLength;
        }

        long getReleaseSequence() {
            return releaseSequence;
        }

        long getManifestRevocationEpoch() {
            return manifestRevocationEpoch;
        }

        long getTrustEpoch() {
            return trustEpoch;
        }

        String getTrustSnapshotSha256() {
            return trustSnapshotSha256;
        }

        long getRevocationSnapshotSequence() {
            return revocationSnapshotSequence;
        }

        String getRevocationSnapshotSha256() {
            return revocationSnapshotSha256;
        }

        NativeMushafPackV2ReplayState.Snapshot getExpectedReplaySnapshot() {
            return expectedReplaySnapshot;
        }

        NativeMushafPackV2ReplayState.Candidate getReplayCandidate() {
            return replayCandidate;
        }

        long getVerifiedAtEpochMs() {
            return verifiedAtEpochMs;
        }

        long getExpiresAtEpochMs() {
            return expiresAtEpochMs;
        }
    }

    /**
     * Result of one replay-store read: a success holds a snapshot and an empty reason, a failure
     * holds no snapshot and a reason code.
     */
    private static final class ReplayRead {
        private final NativeMushafPackV2ReplayState.Snapshot snapshot;
        private final String reason;

        private ReplayRead(NativeMushafPackV2ReplayState.Snapshot snapshot, String reason) {
            this.snapshot = snapshot;
            this.reason = reason;
        }

        private static ReplayRead success(NativeMushafPackV2ReplayState.Snapshot snapshot) {
            return new ReplayRead(snapshot, "");
        }

        private static ReplayRead failure(String reason) {
            // A null reason falls back to REASON_REPLAY_INVALID so every failure reports some
            // code.
            return new ReplayRead(null,
                    reason == null ? REASON_REPLAY_INVALID : reason);
        }

        /**
         * Both checks are needed: a success built from a store read that returned null still
         * counts as a failure.
         */
        private boolean isSuccess() {
            return snapshot != null && reason.isEmpty();
        }

        private NativeMushafPackV2ReplayState.Snapshot getSnapshot() {
            return snapshot;
        }

        private String getReason() {
            return reason;
        }
    }

    /**
     * Trust and revocation come from compiled-in policy lookups, runtime facts from a fail-closed
     * source made once per environment, and replay state from the app's replay store for the given
     * scope.
     */
    private static final class ProductionEnvironment implements Environment {
        private final Context application;
        private final NativeMushafPackV2RuntimeFacts.Source runtimeSource;

        ProductionEnvironment(@NonNull Context context) {
            Context applicationContext = context.getApplicationContext();
            // Falls back to the context that was passed in when getApplicationContext returns
            // null.
            application = applicationContext == null ? context : applicationContext;
            // Built once, so both passes of one verification capture runtime facts from the same
            // source object.
            runtimeSource =
                    NativeMushafPackV2RuntimeFacts.failClosedProductionSource(application);
        }

        @Nullable
        @Override
        public NativeMushafPackV2TrustSnapshot captureTrust() {
            return NativeMushafPackV2TrustPolicy.getCompiledSnapshot();
        }

        @Nullable
        @Override
        public NativeMushafPackV2Revocation.Snapshot captureRevocation(
                @NonNull NativeMushafPackV2Scope scope) {
            return NativeMushafPackV2CompiledRevocations.find(scope);
        }

        @Nullable
        @Override
        public NativeMushafPackV2RuntimeFacts.Snapshot captureRuntime() {
            return runtimeSource.capture();
        }

        @NonNull
        @Override
        public ReplayRead captureReplay(@NonNull NativeMushafPackV2Scope scope) {
            // A new store object is made for each capture, so the second pass reads the store
            // again rather than reusing the first read.
            try {
                return ReplayRead.success(
                        new NativeMushafPackV2ReplayStore(application, scope).read());
            } catch (NativeMushafPackV2ReplayStore.StoreException | RuntimeException e) {
                // Only the store's stable failure code is reported.
                return ReplayRead.failure(e instanceof NativeMushafPackV2ReplayStore
                        .StoreException
                        ? ((NativeMushafPackV2ReplayStore.StoreException) e).getCode()
                        : REASON_REPLAY_INVALID);
            }
        }
    }

    private NativeMushafPackV2PreinstallVerifier() {
    }

    @NonNull
    static Result verifyForPreinstall(@NonNull Context context,
            @Nullable byte[] archiveBytes,
            @Nullable List<NativeMushafPackV2Crypto.DetachedSignature> signatures,
            @NonNull NativeMushafPackV2RightsEvidence.Source evidenceSource) {
        // The @NonNull annotation is not enforced at run time, so a null context is turned into an
        // input failure here.
        if (context == null) {
            return Result.failure(STAGE_INPUT, REASON_INPUT_SNAPSHOT_FAILED,
                    Collections.singletonList(REASON_INPUT_SNAPSHOT_FAILED));
        }
        // Each call gets its own ProductionEnvironment, so no capture state is shared between
        // verifications.
        return verifyCore(archiveBytes, signatures, evidenceSource,
                new ProductionEnvironment(context));
    }

    /**
     * Order matters: each first-pass capture is validated before it feeds admission, the replay
     * candidate depends on the admitted manifest, and the second pass must follow rights-evidence
     * verification so the receipt reflects facts still true after the slowest step.
     */
    @NonNull
    private static Result verifyCore(@Nullable byte[] archiveBytes,
            @Nullable List<NativeMushafPackV2Crypto.DetachedSignature> signatures,
            @NonNull NativeMushafPackV2RightsEvidence.Source evidenceSource,
            @NonNull Environment environment) {
        final byte[] immutableArchive;
        final List<NativeMushafPackV2Crypto.DetachedSignature> immutableSignatures;
        // Cloning the archive and rebuilding the signature list means that changes the caller
        // makes to its own array or list cannot make the two admission passes see different
        // inputs.
        try {
            immutableArchive = archiveBytes == null ? null : archiveBytes.clone();
            immutableSignatures = snapshotSignatures(signatures);
        } catch (RuntimeException ignored) {
            return Result.failure(STAGE_INPUT, REASON_INPUT_SNAPSHOT_FAILED,
                    Collections.singletonList(REASON_INPUT_SNAPSHOT_FAILED));
        }
        // A null archive is passed through to admission; only a null environment or a rejected
        // signature list stops the run here.
        if (environment == null || immutableSignatures == null) {
            return Result.failure(STAGE_INPUT, REASON_INPUT_SNAPSHOT_FAILED,
                    Collections.singletonList(REASON_INPUT_SNAPSHOT_FAILED));
        }

        // Trust, revocation and runtime facts are captured before replay. All of
        // them and the replay token are captured again and compared before a
        // checkpoint is returned.
        NativeMushafPackV2TrustSnapshot trustSnapshot = captureTrust(environment);
        // captureTrust returns null both when no policy is configured and when the lookup throws,
        // and both report TRUST_POLICY_NOT_CONFIGURED.
        if (trustSnapshot == null) {
            return Result.failure(STAGE_TRUST,
                    "TRUST_POLICY_NOT_CONFIGURED",
                    Collections.singletonList(
                            "TRUST_POLICY_NOT_CONFIGURED"));
        }
        // Every later revocation and replay capture in both passes is keyed to this scope from the
        // first trust snapshot.
        NativeMushafPackV2Scope scope = trustSnapshot.getScope();
        NativeMushafPackV2Revocation.Snapshot revocationSnapshot =
                captureRevocation(environment, scope);
        // When revocations are configured as a whole, a missing snapshot means only this scope has
        // no entry, so the configuration reason is replaced with a scope-specific one.
        if (revocationSnapshot == null) {
            String reason = NativeMushafPackV2CompiledRevocations.getConfigurationReason();
            if (NativeMushafPackV2CompiledRevocations.isConfigured()) {
                reason = "REVOCATION_POLICY_SCOPE_NOT_CONFIGURED";
            }
            return Result.failure(STAGE_REVOCATION, reason,
                    Collections.singletonList(reason));
        }

        NativeMushafPackV2RuntimeFacts.Snapshot runtimeSnapshot =
                captureRuntime(environment);
        if (!NativeMushafPackV2RuntimeFacts.valid(runtimeSnapshot)) {
            return Result.failure(STAGE_RUNTIME, REASON_RUNTIME_INVALID,
                    Collections.singletonList(REASON_RUNTIME_INVALID));
        }
        ReplayRead replayRead = captureReplay(environment, scope);
        // The reason comes from the store read itself, so a store failure code reaches the caller
        // unchanged.
        if (replayRead == null || !replayRead.isSuccess()) {
            String reason = replayRead == null
                    ? REASON_REPLAY_INVALID : replayRead.getReason();
            return Result.failure(STAGE_REPLAY, reason,
                    Collections.singletonList(reason));
        }
        NativeMushafPackV2ReplayState.Snapshot expectedReplay =
                replayRead.getSnapshot();
        // A stored snapshot that is invalid or belongs to another scope cannot serve as the
        // predecessor for this pack.
        if (!validReplayForScope(expectedReplay, scope)) {
            return Result.failure(STAGE_REPLAY, REASON_REPLAY_INVALID,
                    Collections.singletonList(REASON_REPLAY_INVALID));
        }

        // First admission binds the archive and signatures to the first trust and revocation
        // snapshots, with clock, app version, territory and the stored predecessor's values
        // supplied through the policy context.
        NativeMushafPackV2Admission.AdmissionResult metadata =
                NativeMushafPackV2Admission.verifyBoundSnapshots(immutableArchive,
                        trustSnapshot, immutableSignatures, revocationSnapshot,
                        policyContext(runtimeSnapshot, expectedReplay));
        // Admission failures keep admission's own stage, reason and details rather than one of
        // this class's stage names.
        if (!metadata.isMetadataVerifiedNotActivated()) {
            return Result.failure(metadata.getStage(), metadata.getReason(),
                    metadata.getDetails());
        }

        // The candidate pairs the current trust and revocation snapshot identities with the
        // manifest's release sequence, revocation epoch and hash, and assess decides whether it
        // may follow the stored predecessor.
        NativeMushafPackV2ReplayState.Candidate candidate =
                replayCandidate(scope, trustSnapshot, revocationSnapshot, metadata);
        NativeMushafPackV2ReplayState.Decision replayDecision =
                NativeMushafPackV2ReplayState.assess(expectedReplay, candidate);
        if (!replayDecision.isAllowed()) {
            return Result.failure(STAGE_REPLAY, replayDecision.getPrimaryReason(),
                    replayDecision.getReasons());
        }
        // The evidence must match the hash the admitted manifest declares under its rights
        // section.
        NativeMushafPackV2RightsEvidence.Verification evidence =
                NativeMushafPackV2RightsEvidence.verify(evidenceSource,
                        metadata.getManifest().getRights().getEvidenceSha256());
        if (!evidence.isVerified()) {
            return Result.failure(STAGE_RIGHTS_EVIDENCE, evidence.getReason(),
                    Collections.singletonList(evidence.getReason()));
        }

        // Second pass: each fact is captured again, and a null capture from a throwing environment
        // fails the matching comparison below.
        NativeMushafPackV2TrustSnapshot finalTrust = captureTrust(environment);
        if (!sameTrust(trustSnapshot, finalTrust)) {
            return Result.failure(STAGE_REVALIDATION, REASON_TRUST_CHANGED,
                    Collections.singletonList(REASON_TRUST_CHANGED));
        }
        NativeMushafPackV2Revocation.Snapshot finalRevocation =
                captureRevocation(environment, scope);
        if (!sameRevocation(revocationSnapshot, finalRevocation)) {
            return Result.failure(STAGE_REVALIDATION, REASON_REVOCATION_CHANGED,
                    Collections.singletonList(REASON_REVOCATION_CHANGED));
        }
        NativeMushafPackV2RuntimeFacts.Snapshot finalRuntime =
                captureRuntime(environment);
        if (!sameRuntime(runtimeSnapshot, finalRuntime)) {
            return Result.failure(STAGE_REVALIDATION, REASON_RUNTIME_CHANGED,
                    Collections.singletonList(REASON_RUNTIME_CHANGED));
        }
        ReplayRead finalReplayRead = captureReplay(environment, scope);
        NativeMushafPackV2ReplayState.Snapshot finalReplay =
                finalReplayRead == null ? null : finalReplayRead.getSnapshot();
        // If the second read failed, its own reason is reported; if it succeeded but the snapshot
        // is invalid, from another scope, or has a different generation or token,
        // REASON_REPLAY_CHANGED is reported.
        if (!replayAfterReadSuccess(finalReplayRead)
                || !sameReplay(expectedReplay, finalReplay)) {
            String reason = finalReplayRead == null || finalReplayRead.isSuccess()
                    ? REASON_REPLAY_CHANGED : finalReplayRead.getReason();
            return Result.failure(STAGE_REVALIDATION, reason,
                    Collections.singletonList(reason));
        }
        // Admission is rerun on the final captures rather than trusting the first result, so the
        // receipt's manifest values come from a check made with the facts that were just compared.
        NativeMushafPackV2Admission.AdmissionResult finalMetadata =
                NativeMushafPackV2Admission.verifyBoundSnapshots(immutableArchive,
                        finalTrust, immutableSignatures, finalRevocation,
                        policyContext(finalRuntime, finalReplay));
        if (!finalMetadata.isMetadataVerifiedNotActivated()) {
            return Result.failure(finalMetadata.getStage(), finalMetadata.getReason(),
                    finalMetadata.getDetails());
        }
        // Even with matching environment facts, both admission passes must produce the same
        // manifest hash.
        if (!metadata.getManifestSha256().equals(finalMetadata.getManifestSha256())) {
            return Result.failure(STAGE_REVALIDATION, REASON_METADATA_CHANGED,
                    Collections.singletonList(REASON_METADATA_CHANGED));
        }
        // The replay decision is repeated against the final snapshot and a candidate built from
        // the final trust, revocation and manifest values.
        NativeMushafPackV2ReplayState.Candidate finalCandidate =
                replayCandidate(scope, finalTrust, finalRevocation, finalMetadata);
        NativeMushafPackV2ReplayState.Decision finalReplayDecision =
                NativeMushafPackV2ReplayState.assess(finalReplay, finalCandidate);
        if (!finalReplayDecision.isAllowed()) {
            return Result.failure(STAGE_REPLAY, finalReplayDecision.getPrimaryReason(),
                    finalReplayDecision.getReasons());
        }

        NativeMushafPackV2Manifest manifest = finalMetadata.getManifest();
        // Receipt times use the final runtime capture, which sameRuntime guaranteed is not earlier
        // than the first capture.
        long now = finalRuntime.getNowEpochMs();
        // For example, now 1,000,000 gives 1,600,000; with a rights expiry of 1,200,000 and a
        // revocation expiry of 5,000,000, the receipt expires at 1,200,000.
        long expiresAt = minimum(safeAddReceiptLifetime(now),
                manifest.getRights().getValidUntilEpochMs(),
                finalRevocation.getValidUntilEpochMs());
        NativeMushafPackV2PreinstallReceipt.Creation checkpoint =
                NativeMushafPackV2PreinstallReceipt.create(
                        new VerifiedMetadataContext(scope,
                                finalMetadata.getManifestSha256(),
                                evidence.getEvidenceSha256(),
                                evidence.getByteLength(),
                                manifest.getReleaseSequence(),
                                manifest.getRevocationEpoch(),
                                finalTrust.getTrustEpoch(),
                                finalTrust.getSnapshotSha256(),
                                finalRevocation.getSnapshotSequence(),
                                finalRevocation.getSnapshotSha256(),
                                finalReplay,
                                finalCandidate,
                                now,
                                expiresAt));
        // Receipt creation can still refuse the context, and its reason is reported under the
        // checkpoint stage.
        if (!checkpoint.isCreated()) {
            return Result.failure(STAGE_PREINSTALL_CHECKPOINT, checkpoint.getReason(),
                    Collections.singletonList(checkpoint.getReason()));
        }
        return Result.success(checkpoint.getReceipt());
    }

    /**
     * Accepts only a list of exactly five non-null signatures; any other list yields null, which
     * verifyCore reports as an input failure.
     */
    @Nullable
    private static List<NativeMushafPackV2Crypto.DetachedSignature> snapshotSignatures(
            @Nullable List<NativeMushafPackV2Crypto.DetachedSignature> source) {
        if (source == null
                || source.size() != 5) {
            return null;
        }
        ArrayList<NativeMushafPackV2Crypto.DetachedSignature> copy
                = new ArrayList<>(source.size());
        for (NativeMushafPackV2Crypto.DetachedSignature item : source) {
            if (item == null) {
                return null;
            }
            // Each signature is rebuilt from its key id and DER value, so the returned list holds
            // none of the caller's signature objects.
            copy.add(new NativeMushafPackV2Crypto.DetachedSignature(
                    item.getKeyId(), item.getDer()));
        }
        // Read-only, so neither admission pass can change the list the other pass uses.
        return Collections.unmodifiableList(copy);
    }

    /**
     * The capture wrappers catch only RuntimeException; a null return then fails the null check in
     * the first pass or the comparison in the second.
     */
    @Nullable
    private static NativeMushafPackV2TrustSnapshot captureTrust(
            @NonNull Environment environment) {
        try {
            return environment.captureTrust();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Nullable
    private static NativeMushafPackV2Revocation.Snapshot captureRevocation(
            @NonNull Environment environment, @NonNull NativeMushafPackV2Scope scope) {
        try {
            return environment.captureRevocation(scope);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Nullable
    private static NativeMushafPackV2RuntimeFacts.Snapshot captureRuntime(
            @NonNull Environment environment) {
        try {
            return environment.captureRuntime();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A throwing environment yields a failed read with REASON_REPLAY_INVALID, keeping the declared
     * non-null result.
     */
    @NonNull
    private static ReplayRead captureReplay(@NonNull Environment environment,
            @NonNull NativeMushafPackV2Scope scope) {
        try {
            return environment.captureReplay(scope);
        } catch (RuntimeException ignored) {
            return ReplayRead.failure(REASON_REPLAY_INVALID);
        }
    }

    /**
     * Combines the runtime facts (clock, clock reliability, app version code, territory and its
     * reliability) with the stored predecessor's last release sequence, revocation epoch and
     * manifest hash.
     */
    @NonNull
    private static NativeMushafPackV2Policy.PolicyContext policyContext(
            @NonNull NativeMushafPackV2RuntimeFacts.Snapshot runtime,
            @NonNull NativeMushafPackV2ReplayState.Snapshot replay) {
        return new NativeMushafPackV2Policy.PolicyContext(runtime.getNowEpochMs(),
                runtime.hasReliableClock(), runtime.getCurrentAppVersionCode(),
                runtime.getCurrentTerritory(), runtime.hasReliableTerritory(),
                replay.getLastReleaseSequence(), replay.getLastManifestRevocationEpoch(),
                replay.getLastManifestSha256());
    }

    @NonNull
    private static NativeMushafPackV2ReplayState.Candidate replayCandidate(
            @NonNull NativeMushafPackV2Scope scope,
            @NonNull NativeMushafPackV2TrustSnapshot trust,
            @NonNull NativeMushafPackV2Revocation.Snapshot revocation,
            @NonNull NativeMushafPackV2Admission.AdmissionResult result) {
        NativeMushafPackV2Manifest manifest = result.getManifest();
        return new NativeMushafPackV2ReplayState.Candidate(scope,
                trust.getTrustEpoch(), trust.getSnapshotSha256(),
                revocation.getSnapshotSequence(), revocation.getSnapshotSha256(),
                manifest.getReleaseSequence(), manifest.getRevocationEpoch(),
                result.getManifestSha256());
    }

    /**
     * False for a null scope, an invalid snapshot, or a snapshot whose scope differs from the
     * given one.
     */
    private static boolean validReplayForScope(
            @Nullable NativeMushafPackV2ReplayState.Snapshot replay,
            @Nullable NativeMushafPackV2Scope scope) {
        return NativeMushafPackV2ReplayState.validSnapshot(replay)
                && scope != null && scope.equals(replay.getScope());
    }

    /**
     * Requires a successful read whose snapshot also passes validSnapshot, so a success holding an
     * invalid snapshot is rejected.
     */
    private static boolean replayAfterReadSuccess(@Nullable ReplayRead replayRead) {
        return replayRead != null && replayRead.isSuccess()
                && NativeMushafPackV2ReplayState.validSnapshot(replayRead.getSnapshot());
    }

    /**
     * Matches on scope, trust epoch and snapshot hash; a null on either side counts as changed.
     */
    private static boolean sameTrust(@Nullable NativeMushafPackV2TrustSnapshot left,
            @Nullable NativeMushafPackV2TrustSnapshot right) {
        return left != null && right != null && left.getScope().equals(right.getScope())
                && left.getTrustEpoch() == right.getTrustEpoch()
                && left.getSnapshotSha256().equals(right.getSnapshotSha256());
    }

    /**
     * Matches on scope, snapshot sequence and snapshot hash; a null on either side counts as
     * changed.
     */
    private static boolean sameRevocation(
            @Nullable NativeMushafPackV2Revocation.Snapshot left,
            @Nullable NativeMushafPackV2Revocation.Snapshot right) {
        return left != null && right != null && left.getScope().equals(right.getScope())
                && left.getSnapshotSequence() == right.getSnapshotSequence()
                && left.getSnapshotSha256().equals(right.getSnapshotSha256());
    }

    /**
     * Both captures must be valid and agree on every fact except the clock; for example a first
     * time of 1,000 and a second of 1,005 passes, while 1,005 then 1,000 fails.
     */
    private static boolean sameRuntime(
            @Nullable NativeMushafPackV2RuntimeFacts.Snapshot left,
            @Nullable NativeMushafPackV2RuntimeFacts.Snapshot right) {
        return NativeMushafPackV2RuntimeFacts.valid(left)
                && NativeMushafPackV2RuntimeFacts.valid(right)
                && left.hasReliableClock() == right.hasReliableClock()
                && left.hasReliableTerritory() == right.hasReliableTerritory()
                && left.getCurrentAppVersionCode() == right.getCurrentAppVersionCode()
                && left.getCurrentTerritory().equals(right.getCurrentTerritory())
                // The clock may advance between captures but must not go back.
                && right.getNowEpochMs() >= left.getNowEpochMs();
    }

    /**
     * The first check guards the later left.getScope() calls; the right snapshot must then belong
     * to the left's scope and match its store generation and snapshot token.
     */
    private static boolean sameReplay(
            @Nullable NativeMushafPackV2ReplayState.Snapshot left,
            @Nullable NativeMushafPackV2ReplayState.Snapshot right) {
        return validReplayForScope(left, left == null ? null : left.getScope())
                && validReplayForScope(right, left.getScope())
                && left.getStoreGeneration() == right.getStoreGeneration()
                && left.getSnapshotToken().equals(right.getSnapshotToken());
    }

    /**
     * Earliest of three epoch-millisecond times.
     */
    private static long minimum(long first, long second, long third) {
        return Math.min(first, Math.min(second, third));
    }

    /**
     * Adds ten minutes (600,000 ms) without passing 2^53 − 1: for a time of exactly 2^53 − 1 −
     * 600,000 the sum reaches the cap, and any later time returns the cap itself.
     */
    private static long safeAddReceiptLifetime(long now) {
        long maximumTime = (1L << 53) - 1L - 600_000L;
        return now > maximumTime ? (1L << 53) - 1L : now + 600_000L;
    }
}
