/*
 * Decides whether a revocation snapshot lets a candidate signed release through, and computes the
 * digest that binds a snapshot's fields together. evaluate first checks that both inputs are well
 * formed; isValidSnapshot also recomputes snapshotDigest and compares it with the stored
 * snapshotSha256. Only when both inputs pass does evaluate compare scope, clock, time window,
 * version floors and revocation lists. Every failed check adds a reason code to an ordered set,
 * and the resulting Decision allows the candidate only when that set is empty.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Deterministically enforces revocation snapshot state before trusting a signer,
 * a manifest digest, or a version floor. The decision is fail-closed.
 */
final class NativeMushafPackV2Revocation {
    /**
     * Reason codes reported by Decision; REASON_ALLOWED is never added to a reason list and is
     * only returned by getPrimaryReason when the list is empty.
     */
    static final String REASON_ALLOWED = "REVOCATION_SNAPSHOT_ALLOWED";
    static final String REASON_CANDIDATE_INVALID = "REVOCATION_CANDIDATE_INVALID";
    static final String REASON_CLOCK_UNRELIABLE = "CLOCK_UNRELIABLE";
    static final String REASON_EXPIRED = "REVOCATION_SNAPSHOT_EXPIRED";
    static final String REASON_MANIFEST_REVOKED = "MANIFEST_REVOKED";
    static final String REASON_MANIFEST_REVOCATION_EPOCH_BELOW_FLOOR =
            "MANIFEST_REVOCATION_EPOCH_BELOW_FLOOR";
    static final String REASON_NOT_YET_VALID = "REVOCATION_SNAPSHOT_NOT_YET_VALID";
    static final String REASON_RELEASE_SEQUENCE_BELOW_FLOOR =
            "RELEASE_SEQUENCE_BELOW_FLOOR";
    static final String REASON_SCOPE_MISMATCH = "REVOCATION_SCOPE_MISMATCH";
    static final String REASON_SCOPE_REVOKED = "SCOPE_REVOKED";
    static final String REASON_SIGNER_REVOKED = "SIGNER_REVOKED";
    static final String REASON_SNAPSHOT_INVALID = "REVOCATION_SNAPSHOT_INVALID";
    static final String REASON_TRUST_EPOCH_BELOW_FLOOR = "TRUST_EPOCH_BELOW_FLOOR";
    /**
     * Size caps enforced by sortedUnique, so a snapshot listing 65 revoked keys or 257 revoked
     * manifests is invalid as a whole.
     */
    static final int MAX_REVOKED_KEYS = 64;
    static final int MAX_REVOKED_MANIFESTS = 256;

    /**
     * Written first in the digest encoding, NUL terminator included, so this encoding never starts
     * the same way as a bare field encoding hashed elsewhere.
     */
    private static final byte[] DIGEST_DOMAIN =
            "WAQTUNA-MUSHAF-V2-REVOCATION\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Key ids are 3 to 128 characters: a lowercase letter or digit, then lowercase letters,
     * digits, '.', '_' or '-'. Digests must be exactly 64 lowercase hex characters, so uppercase
     * hex is rejected.
     */
    private static final Pattern KEY_ID = Pattern.compile("^[a-z0-9][a-z0-9._-]{2,127}$");
    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private NativeMushafPackV2Revocation() {}

    static Decision evaluate(Snapshot snapshot, Candidate candidate) {
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        if (!isValidSnapshot(snapshot)) reasons.add(REASON_SNAPSHOT_INVALID);
        validateCandidate(candidate, reasons);
        // Structural failures return before any field comparison, so later checks never touch null
        // fields; when both inputs are malformed the snapshot reason comes first.
        if (!reasons.isEmpty()) return Decision.from(reasons);
        if (!snapshot.scope.equals(candidate.scope)) reasons.add(REASON_SCOPE_MISMATCH);
        if (!candidate.reliableClock) reasons.add(REASON_CLOCK_UNRELIABLE);
        // The window is half-open: with from 1000 and until 2000, now 1000 and 1999 pass and now
        // 2000 is expired.
        if (candidate.nowEpochMs < snapshot.validFromEpochMs) {
            reasons.add(REASON_NOT_YET_VALID);
        }
        if (candidate.nowEpochMs >= snapshot.validUntilEpochMs) reasons.add(REASON_EXPIRED);
        // Each floor is inclusive, so a candidate value equal to the snapshot minimum passes.
        if (candidate.trustEpoch < snapshot.minimumTrustEpoch) {
            reasons.add(REASON_TRUST_EPOCH_BELOW_FLOOR);
        }
        if (candidate.releaseSequence < snapshot.minimumReleaseSequence) {
            reasons.add(REASON_RELEASE_SEQUENCE_BELOW_FLOOR);
        }
        if (candidate.manifestRevocationEpoch
                < snapshot.minimumManifestRevocationEpoch) {
            reasons.add(REASON_MANIFEST_REVOCATION_EPOCH_BELOW_FLOOR);
        }
        if (snapshot.scopeRevoked) reasons.add(REASON_SCOPE_REVOKED);
        // Exact string match, which works because both sides already passed the lowercase-only
        // SHA256 pattern.
        if (snapshot.revokedManifestSha256.contains(candidate.manifestSha256)) {
            reasons.add(REASON_MANIFEST_REVOKED);
        }
        // Adds one reason however many signers are revoked.
        for (String signerKeyId : candidate.signerKeyIds) {
            if (snapshot.revokedKeyIds.contains(signerKeyId)) {
                reasons.add(REASON_SIGNER_REVOKED);
                break;
            }
        }
        // Reasons keep insertion order, so an expired snapshot that also revokes a signer yields
        // primary reason REVOCATION_SNAPSHOT_EXPIRED, then SIGNER_REVOKED.
        return Decision.from(reasons);
    }

    /**
     * Hashes a length-prefixed binary encoding of every snapshot field except snapshotSha256
     * itself, so the digest can be computed on a snapshot that already carries one.
     */
    static String snapshotDigest(Snapshot snapshot) {
        // An empty result can never match the SHA256 pattern, so constantTimeHexEquals rejects it.
        if (snapshot == null || snapshot.scope == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream output = new DataOutputStream(buffer);
            output.write(DIGEST_DOMAIN);
            writeString(output, snapshot.scope.getScopeDigest());
            output.writeLong(snapshot.snapshotSequence);
            output.writeLong(snapshot.validFromEpochMs);
            output.writeLong(snapshot.validUntilEpochMs);
            output.writeLong(snapshot.minimumTrustEpoch);
            output.writeLong(snapshot.minimumReleaseSequence);
            output.writeLong(snapshot.minimumManifestRevocationEpoch);
            // Field order and widths are fixed; changing either changes every digest, and
            // previously stored snapshotSha256 values would stop verifying.
            output.writeBoolean(snapshot.scopeRevoked);
            writeList(output, snapshot.revokedKeyIds);
            writeList(output, snapshot.revokedManifestSha256);
            output.flush();
            return sha256(buffer.toByteArray());
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream is not expected to fail; the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException("in-memory encoding failed", e);
        }
    }

    static boolean isValidSnapshot(Snapshot snapshot) {
        if (snapshot == null || snapshot.scope == null
                || !safePositive(snapshot.snapshotSequence)
                || !safeNonNegative(snapshot.validFromEpochMs)
                || !safePositive(snapshot.validUntilEpochMs)
                || snapshot.validUntilEpochMs <= snapshot.validFromEpochMs
                || !safePositive(snapshot.minimumTrustEpoch)
                || !safePositive(snapshot.minimumReleaseSequence)
                || !safePositive(snapshot.minimumManifestRevocationEpoch)
                || !sortedUnique(
                snapshot.revokedKeyIds, MAX_REVOKED_KEYS, KEY_ID)
                || !sortedUnique(
                snapshot.revokedManifestSha256, MAX_REVOKED_MANIFESTS, SHA256)
                || !SHA256.matcher(nullToEmpty(snapshot.snapshotSha256)).matches()) {
            return false;
        }
        // The digest is recomputed only after all shape checks pass, so writeList and writeString
        // here only see non-null, pattern-checked lists.
        return constantTimeHexEquals(snapshotDigest(snapshot), snapshot.snapshotSha256);
    }

    /**
     * Adds REASON_CANDIDATE_INVALID at most once and stops at the first problem. Exactly five
     * signer key ids are required, each well formed and distinct.
     */
    private static void validateCandidate(Candidate candidate, Set<String> reasons) {
        if (candidate == null || candidate.scope == null
                || !safeNonNegative(candidate.nowEpochMs)
                || !safePositive(candidate.trustEpoch)
                || !safePositive(candidate.releaseSequence)
                || !safePositive(candidate.manifestRevocationEpoch)
                || !SHA256.matcher(nullToEmpty(candidate.manifestSha256)).matches()
                || candidate.signerKeyIds == null
                || candidate.signerKeyIds.size() != 5) {
            reasons.add(REASON_CANDIDATE_INVALID);
            return;
        }
        // seen.add returns false for a repeat, so ["k01", "k01", …] is rejected; unlike snapshot
        // lists, signer ids need not be sorted.
        Set<String> seen = new HashSet<>();
        for (String signerKeyId : candidate.signerKeyIds) {
            if (signerKeyId == null || !KEY_ID.matcher(signerKeyId).matches()
                    || !seen.add(signerKeyId)) {
                reasons.add(REASON_CANDIDATE_INVALID);
                return;
            }
        }
    }

    /**
     * Requires strictly ascending String.compareTo order, which also rules out duplicates: ["a01",
     * "b01"] passes, while ["b01", "a01"] and ["a01", "a01"] fail. Any null list or null element
     * fails.
     */
    private static boolean sortedUnique(
            List<String> values, int maxSize, Pattern pattern) {
        if (values == null || values.size() > maxSize) return false;
        String previous = null;
        for (String value : values) {
            if (value == null || !pattern.matcher(value).matches()
                    || previous != null && previous.compareTo(value) >= 0) {
                return false;
            }
            previous = value;
        }
        return true;
    }

    private static void writeList(DataOutputStream output, List<String> values)
            throws IOException {
        // The -1 count keeps a null list distinct from an empty list, which writes 0.
        if (values == null) {
            output.writeInt(-1);
            return;
        }
        output.writeInt(values.size());
        for (String value : values) writeString(output, value);
    }

    /**
     * The byte-length prefix keeps element boundaries unambiguous: ["ab", "c"] and ["a", "bc"]
     * encode differently.
     */
    private static void writeString(DataOutputStream output, String value)
            throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            char[] value = new char[digest.length * 2];
            for (int index = 0; index < digest.length; index++) {
                // The 0xff mask keeps the index non-negative; byte 0xAB gives 171, so 171 >>> 4 =
                // 10 yields 'a' and 171 & 0x0f = 11 yields 'b'.
                int unsigned = digest[index] & 0xff;
                value[index * 2] = HEX[unsigned >>> 4];
                value[index * 2 + 1] = HEX[unsigned & 0x0f];
            }
            return new String(value);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Both sides must be 64 lowercase hex characters before decoding, so decodeHex never sees an
     * odd length or a non-hex character.
     */
    private static boolean constantTimeHexEquals(String left, String right) {
        if (!SHA256.matcher(nullToEmpty(left)).matches()
                || !SHA256.matcher(nullToEmpty(right)).matches()) {
            return false;
        }
        return MessageDigest.isEqual(decodeHex(left), decodeHex(right));
    }

    /**
     * Reverses sha256's hex encoding: "ab" gives (10 << 4) | 11 = 171. A 64-character input yields
     * 32 bytes.
     */
    private static byte[] decodeHex(String value) {
        byte[] decoded = new byte[value.length() / 2];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] =
                    (byte) ((Character.digit(value.charAt(index * 2), 16) << 4)
                            | Character.digit(value.charAt(index * 2 + 1), 16));
        }
        return decoded;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * A null list stays null instead of becoming empty, so validation can still tell a missing
     * list apart from an empty one.
     */
    private static <T> List<T> immutableCopy(List<T> values) {
        if (values == null) return null;
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    // Upper bound is 2^53 - 1, the largest integer a double holds exactly.
    private static boolean safeNonNegative(long value) {
        return value >= 0L
                && value <= 9007199254740991L;
    }

    private static boolean safePositive(long value) {
        return value >= 1L
                && value <= 9007199254740991L;
    }

    /**
     * Holds unchecked values; nothing is validated on construction, and isValidSnapshot or
     * evaluate must run before the fields are relied on.
     */
    static final class Snapshot {
        private final NativeMushafPackV2Scope scope;
        private final long snapshotSequence;
        private final long validFromEpochMs;
        private final long validUntilEpochMs;
        private final long minimumTrustEpoch;
        private final long minimumReleaseSequence;
        private final long minimumManifestRevocationEpoch;
        private final boolean scopeRevoked;
        private final List<String> revokedKeyIds;
        private final List<String> revokedManifestSha256;
        private final String snapshotSha256;

        Snapshot(NativeMushafPackV2Scope scope, long snapshotSequence,
                 long validFromEpochMs, long validUntilEpochMs,
                 long minimumTrustEpoch, long minimumReleaseSequence,
                 long minimumManifestRevocationEpoch, boolean scopeRevoked,
                 List<String> revokedKeyIds, List<String> revokedManifestSha256,
                 String snapshotSha256) {
            this.scope = scope;
            this.snapshotSequence = snapshotSequence;
            this.validFromEpochMs = validFromEpochMs;
            this.validUntilEpochMs = validUntilEpochMs;
            this.minimumTrustEpoch = minimumTrustEpoch;
            this.minimumReleaseSequence = minimumReleaseSequence;
            this.minimumManifestRevocationEpoch = minimumManifestRevocationEpoch;
            this.scopeRevoked = scopeRevoked;
            this.revokedKeyIds = immutableCopy(revokedKeyIds);
            this.revokedManifestSha256 = immutableCopy(revokedManifestSha256);
            this.snapshotSha256 = snapshotSha256;
        }

        /**
         * Builds a copy whose snapshotSha256 is the digest of its own fields. The intermediate
         * copy's digest field is ignored by snapshotDigest.
         */
        Snapshot withComputedDigest() {
            Snapshot unsigned = new Snapshot(scope, snapshotSequence,
                    validFromEpochMs, validUntilEpochMs, minimumTrustEpoch,
                    minimumReleaseSequence, minimumManifestRevocationEpoch,
                    scopeRevoked, revokedKeyIds, revokedManifestSha256, "");
            return new Snapshot(scope, snapshotSequence, validFromEpochMs,
                    validUntilEpochMs, minimumTrustEpoch, minimumReleaseSequence,
                    minimumManifestRevocationEpoch, scopeRevoked, revokedKeyIds,
                    revokedManifestSha256, snapshotDigest(unsigned));
        }

        NativeMushafPackV2Scope getScope() { return scope; }
        long getSnapshotSequence() { return snapshotSequence; }
        long getValidUntilEpochMs() { return validUntilEpochMs; }
        String getSnapshotSha256() { return snapshotSha256; }
        List<String> getRevokedKeyIds() { return revokedKeyIds; }
        List<String> getRevokedManifestSha256() { return revokedManifestSha256; }
    }

    /**
     * Describes the release being checked; it is validated only inside evaluate.
     */
    static final class Candidate {
        private final NativeMushafPackV2Scope scope;
        private final long nowEpochMs;
        private final boolean reliableClock;
        private final long trustEpoch;
        private final long releaseSequence;
        private final long manifestRevocationEpoch;
        private final String manifestSha256;
        private final List<String> signerKeyIds;

        Candidate(NativeMushafPackV2Scope scope, long nowEpochMs,
                  boolean reliableClock, long trustEpoch, long releaseSequence,
                  long manifestRevocationEpoch, String manifestSha256,
                  List<String> signerKeyIds) {
            this.scope = scope;
            this.nowEpochMs = nowEpochMs;
            this.reliableClock = reliableClock;
            this.trustEpoch = trustEpoch;
            this.releaseSequence = releaseSequence;
            this.manifestRevocationEpoch = manifestRevocationEpoch;
            this.manifestSha256 = manifestSha256;
            this.signerKeyIds = immutableCopy(signerKeyIds);
        }
    }

    /**
     * Copies the reason set into an unmodifiable list in insertion order; duplicates were already
     * collapsed by the set.
     */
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
}
