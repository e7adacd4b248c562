package com.obvilio.muslim.nativereader.content;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

final class NativeMushafPackV2ReplayState {

    static final int FORMAT_VERSION = 2;
    static final String REASON_ALLOWED = "REPLAY_CANDIDATE_ALLOWED";
    static final String REASON_STATE_INVALID = "REPLAY_STATE_INVALID";
    static final String REASON_CANDIDATE_INVALID = "REPLAY_CANDIDATE_INVALID";
    static final String REASON_SCOPE_MISMATCH = "REPLAY_SCOPE_MISMATCH";
    static final String REASON_TRUST_EPOCH_REPLAY = "REPLAY_TRUST_EPOCH_REPLAY";
    static final String REASON_TRUST_SNAPSHOT_COLLISION = "REPLAY_TRUST_SNAPSHOT_COLLISION";
    static final String REASON_REVOCATION_SNAPSHOT_REPLAY = "REPLAY_REVOCATION_SNAPSHOT_REPLAY";
    static final String REASON_REVOCATION_SNAPSHOT_COLLISION = "REPLAY_REVOCATION_SNAPSHOT_COLLISION";
    static final String REASON_RELEASE_SEQUENCE_REPLAY = "RELEASE_SEQUENCE_REPLAY";
    static final String REASON_RELEASE_SEQUENCE_COLLISION = "RELEASE_SEQUENCE_COLLISION";
    static final String REASON_MANIFEST_REVOCATION_EPOCH_REPLAY = "REVOCATION_EPOCH_REPLAY";
    static final String REASON_GENERATION_EXHAUSTED = "REPLAY_GENERATION_EXHAUSTED";

    // Domain separator prefixed to every snapshot token hash input.
    private static final byte[] TOKEN_DOMAIN =
            "WAQTUNA-MUSHAF-V2-REPLAY-SNAPSHOT\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private NativeMushafPackV2ReplayState() {}

    static Snapshot initial(NativeMushafPackV2Scope scope) {
        if (scope == null) throw new IllegalArgumentException("scope");
        return create(scope, 0L, 0L, "", 0L, "", 0L, 0L, "");
    }

    static Decision assess(Snapshot current, Candidate candidate) {
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        if (!validSnapshot(current)) reasons.add(REASON_STATE_INVALID);
        if (!validCandidate(candidate)) reasons.add(REASON_CANDIDATE_INVALID);
        if (!reasons.isEmpty()) return Decision.from(reasons);
        if (!current.scope.equals(candidate.scope)) reasons.add(REASON_SCOPE_MISMATCH);
        if (candidate.trustEpoch < current.lastTrustEpoch) reasons.add(REASON_TRUST_EPOCH_REPLAY);
        else if (candidate.trustEpoch == current.lastTrustEpoch
                && current.lastTrustEpoch > 0
                && !candidate.trustSnapshotSha256.equals(current.lastTrustSnapshotSha256)) {
            reasons.add(REASON_TRUST_SNAPSHOT_COLLISION);
        }
        if (candidate.revocationSnapshotSequence < current.lastRevocationSnapshotSequence) {
            reasons.add(REASON_REVOCATION_SNAPSHOT_REPLAY);
        } else if (candidate.revocationSnapshotSequence == current.lastRevocationSnapshotSequence
                && current.lastRevocationSnapshotSequence > 0
                && !candidate.revocationSnapshotSha256.equals(current.lastRevocationSnapshotSha256)) {
            reasons.add(REASON_REVOCATION_SNAPSHOT_COLLISION);
        }
        if (candidate.releaseSequence < current.lastReleaseSequence) {
            reasons.add(REASON_RELEASE_SEQUENCE_REPLAY);
        } else if (candidate.releaseSequence == current.lastReleaseSequence
                && current.lastReleaseSequence > 0
                && !candidate.manifestSha256.equals(current.lastManifestSha256)) {
            reasons.add(REASON_RELEASE_SEQUENCE_COLLISION);
        }
        if (candidate.manifestRevocationEpoch < current.lastManifestRevocationEpoch) {
            reasons.add(REASON_MANIFEST_REVOCATION_EPOCH_REPLAY);
        }
        return Decision.from(reasons);
    }

    static CommitPlan plan(Snapshot current, Candidate candidate) {
        Decision decision = assess(current, candidate);
        if (!decision.isAllowed()) return CommitPlan.rejected(decision);
        // Re-applying exactly the stored state is a no-op.
        if (current.lastTrustEpoch == candidate.trustEpoch
                && current.lastTrustSnapshotSha256.equals(candidate.trustSnapshotSha256)
                && current.lastRevocationSnapshotSequence == candidate.revocationSnapshotSequence
                && current.lastRevocationSnapshotSha256.equals(candidate.revocationSnapshotSha256)
                && current.lastReleaseSequence == candidate.releaseSequence
                && current.lastManifestRevocationEpoch == candidate.manifestRevocationEpoch
                && current.lastManifestSha256.equals(candidate.manifestSha256)) {
            return CommitPlan.idempotent(current);
        }
        if (current.storeGeneration >= NativeMushafPackV2Policy.MAX_SAFE_INTEGER) {
            LinkedHashSet<String> reasons = new LinkedHashSet<>();
            reasons.add(REASON_GENERATION_EXHAUSTED);
            return CommitPlan.rejected(Decision.from(reasons));
        }
        return CommitPlan.changed(create(
                current.scope,
                current.storeGeneration + 1,
                candidate.trustEpoch,
                candidate.trustSnapshotSha256,
                candidate.revocationSnapshotSequence,
                candidate.revocationSnapshotSha256,
                candidate.releaseSequence,
                candidate.manifestRevocationEpoch,
                candidate.manifestSha256));
    }

    static boolean validSnapshot(Snapshot snapshot) {
        if (snapshot == null || snapshot.scope == null
                || !safeNonNegative(snapshot.storeGeneration)
                || !safeNonNegative(snapshot.lastTrustEpoch)
                || !safeNonNegative(snapshot.lastRevocationSnapshotSequence)
                || !safeNonNegative(snapshot.lastReleaseSequence)
                || !safeNonNegative(snapshot.lastManifestRevocationEpoch)
                || !SHA256.matcher(nullToEmpty(snapshot.snapshotToken)).matches()) return false;
        // Generation 0 must carry an empty state, any later generation a fully populated one.
        boolean genesis = snapshot.storeGeneration == 0
                && snapshot.lastTrustEpoch == 0
                && "".equals(snapshot.lastTrustSnapshotSha256)
                && snapshot.lastRevocationSnapshotSequence == 0
                && "".equals(snapshot.lastRevocationSnapshotSha256)
                && snapshot.lastReleaseSequence == 0
                && snapshot.lastManifestRevocationEpoch == 0
                && "".equals(snapshot.lastManifestSha256);
        if (genesis != (snapshot.storeGeneration == 0)) return false;
        if (!genesis && (!safePositive(snapshot.lastTrustEpoch)
                || !SHA256.matcher(nullToEmpty(snapshot.lastTrustSnapshotSha256)).matches()
                || !safePositive(snapshot.lastRevocationSnapshotSequence)
                || !SHA256.matcher(nullToEmpty(snapshot.lastRevocationSnapshotSha256)).matches()
                || !safePositive(snapshot.lastReleaseSequence)
                || !safePositive(snapshot.lastManifestRevocationEpoch)
                || !SHA256.matcher(nullToEmpty(snapshot.lastManifestSha256)).matches())) return false;
        return constantTimeHexEquals(snapshotToken(snapshot), snapshot.snapshotToken);
    }

    static String snapshotToken(Snapshot snapshot) {
        if (snapshot == null || snapshot.scope == null) return "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.write(TOKEN_DOMAIN);
            data.writeInt(FORMAT_VERSION);
            writeString(data, snapshot.scope.getScopeDigest());
            data.writeLong(snapshot.storeGeneration);
            data.writeLong(snapshot.lastTrustEpoch);
            writeString(data, snapshot.lastTrustSnapshotSha256);
            data.writeLong(snapshot.lastRevocationSnapshotSequence);
            writeString(data, snapshot.lastRevocationSnapshotSha256);
            data.writeLong(snapshot.lastReleaseSequence);
            data.writeLong(snapshot.lastManifestRevocationEpoch);
            writeString(data, snapshot.lastManifestSha256);
            data.flush();
            return sha256(bytes.toByteArray());
        } catch (IOException failure) {
            throw new IllegalStateException("in-memory encoding failed", failure);
        }
    }

    private static Snapshot create(NativeMushafPackV2Scope scope, long generation, long trustEpoch,
                                   String trustHash, long revocationSequence, String revocationHash,
                                   long releaseSequence, long revocationEpoch, String manifestHash) {
        Snapshot draft = new Snapshot(scope, generation, trustEpoch, trustHash, revocationSequence,
                revocationHash, releaseSequence, revocationEpoch, manifestHash, "");
        return new Snapshot(scope, generation, trustEpoch, trustHash, revocationSequence,
                revocationHash, releaseSequence, revocationEpoch, manifestHash, snapshotToken(draft));
    }

    private static boolean validCandidate(Candidate candidate) {
        return candidate != null && candidate.scope != null
                && safePositive(candidate.trustEpoch)
                && SHA256.matcher(nullToEmpty(candidate.trustSnapshotSha256)).matches()
                && safePositive(candidate.revocationSnapshotSequence)
                && SHA256.matcher(nullToEmpty(candidate.revocationSnapshotSha256)).matches()
                && safePositive(candidate.releaseSequence)
                && safePositive(candidate.manifestRevocationEpoch)
                && SHA256.matcher(nullToEmpty(candidate.manifestSha256)).matches();
    }

    private static void writeString(DataOutputStream stream, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }

    private static String sha256(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            char[] chars = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                int value = hash[i] & 0xff;
                chars[i * 2] = HEX[value >>> 4];
                chars[i * 2 + 1] = HEX[value & 0x0f];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("SHA-256 unavailable", failure);
        }
    }

    private static boolean constantTimeHexEquals(String left, String right) {
        if (!SHA256.matcher(nullToEmpty(left)).matches()
                || !SHA256.matcher(nullToEmpty(right)).matches()) return false;
        return MessageDigest.isEqual(decodeHex(left), decodeHex(right));
    }

    private static byte[] decodeHex(String value) {
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int offset = i * 2;
            out[i] = (byte) ((Character.digit(value.charAt(offset), 16) << 4)
                    | Character.digit(value.charAt(offset + 1), 16));
        }
        return out;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    // Upper bound is the largest integer exactly representable as a double.
    private static boolean safeNonNegative(long value) {
        return value >= 0 && value <= NativeMushafPackV2Policy.MAX_SAFE_INTEGER;
    }

    private static boolean safePositive(long value) {
        return value >= 1 && value <= NativeMushafPackV2Policy.MAX_SAFE_INTEGER;
    }

    static final class Snapshot {
        private final NativeMushafPackV2Scope scope;
        private final long storeGeneration;
        private final long lastTrustEpoch;
        private final String lastTrustSnapshotSha256;
        private final long lastRevocationSnapshotSequence;
        private final String lastRevocationSnapshotSha256;
        private final long lastReleaseSequence;
        private final long lastManifestRevocationEpoch;
        private final String lastManifestSha256;
        private final String snapshotToken;

        Snapshot(NativeMushafPackV2Scope scope, long storeGeneration, long lastTrustEpoch,
                 String lastTrustSnapshotSha256, long lastRevocationSnapshotSequence,
                 String lastRevocationSnapshotSha256, long lastReleaseSequence,
                 long lastManifestRevocationEpoch, String lastManifestSha256, String snapshotToken) {
            this.scope = scope;
            this.storeGeneration = storeGeneration;
            this.lastTrustEpoch = lastTrustEpoch;
            this.lastTrustSnapshotSha256 = lastTrustSnapshotSha256;
            this.lastRevocationSnapshotSequence = lastRevocationSnapshotSequence;
            this.lastRevocationSnapshotSha256 = lastRevocationSnapshotSha256;
            this.lastReleaseSequence = lastReleaseSequence;
            this.lastManifestRevocationEpoch = lastManifestRevocationEpoch;
            this.lastManifestSha256 = lastManifestSha256;
            this.snapshotToken = snapshotToken;
        }

        NativeMushafPackV2Scope getScope() { return scope; }
        long getStoreGeneration() { return storeGeneration; }
        long getLastTrustEpoch() { return lastTrustEpoch; }
        String getLastTrustSnapshotSha256() { return lastTrustSnapshotSha256; }
        long getLastRevocationSnapshotSequence() { return lastRevocationSnapshotSequence; }
        String getLastRevocationSnapshotSha256() { return lastRevocationSnapshotSha256; }
        long getLastReleaseSequence() { return lastReleaseSequence; }
        long getLastManifestRevocationEpoch() { return lastManifestRevocationEpoch; }
        String getLastManifestSha256() { return lastManifestSha256; }
        String getSnapshotToken() { return snapshotToken; }
    }

    static final class Candidate {
        private final NativeMushafPackV2Scope scope;
        private final long trustEpoch;
        private final String trustSnapshotSha256;
        private final long revocationSnapshotSequence;
        private final String revocationSnapshotSha256;
        private final long releaseSequence;
        private final long manifestRevocationEpoch;
        private final String manifestSha256;

        Candidate(NativeMushafPackV2Scope scope, long trustEpoch, String trustSnapshotSha256,
                  long revocationSnapshotSequence, String revocationSnapshotSha256,
                  long releaseSequence, long manifestRevocationEpoch, String manifestSha256) {
            this.scope = scope;
            this.trustEpoch = trustEpoch;
            this.trustSnapshotSha256 = trustSnapshotSha256;
            this.revocationSnapshotSequence = revocationSnapshotSequence;
            this.revocationSnapshotSha256 = revocationSnapshotSha256;
            this.releaseSequence = releaseSequence;
            this.manifestRevocationEpoch = manifestRevocationEpoch;
            this.manifestSha256 = manifestSha256;
        }
    }

    static final class Decision {
        private final List<String> reasons;

        private Decision(List<String> reasons) {
            this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
        }

        private static Decision from(Set<String> reasons) {
            return new Decision(new ArrayList<>(reasons));
        }

        boolean isAllowed() { return reasons.isEmpty(); }

        String getPrimaryReason() {
            return reasons.isEmpty() ? REASON_ALLOWED : reasons.get(0);
        }

        List<String> getReasons() { return reasons; }
    }

    static final class CommitPlan {
        private final boolean allowed;
        private final boolean changed;
        private final Snapshot snapshot;
        private final Decision decision;

        private CommitPlan(boolean allowed, boolean changed, Snapshot snapshot, Decision decision) {
            this.allowed = allowed;
            this.changed = changed;
            this.snapshot = snapshot;
            this.decision = decision;
        }

        private static CommitPlan rejected(Decision decision) {
            return new CommitPlan(false, false, null, decision);
        }

        private static CommitPlan idempotent(Snapshot snapshot) {
            return new CommitPlan(true, false, snapshot, Decision.from(Collections.emptySet()));
        }

        private static CommitPlan changed(Snapshot snapshot) {
            return new CommitPlan(true, true, snapshot, Decision.from(Collections.emptySet()));
        }

        boolean isAllowed() { return allowed; }
        boolean isChanged() { return changed; }
        Snapshot getSnapshot() { return snapshot; }
        Decision getDecision() { return decision; }
    }
}
