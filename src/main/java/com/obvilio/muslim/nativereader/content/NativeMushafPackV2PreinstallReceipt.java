package com.obvilio.muslim.nativereader.content;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Metadata-scoped receipt of verified pack metadata and the captured replay predecessor. The receipt
 * is bound by a SHA-256 digest over its fields and neither commits nor activates anything.
 */
final class NativeMushafPackV2PreinstallReceipt {
    static final int RECEIPT_VERSION = 2;
    static final String STATE = "METADATA_RIGHTS_VERIFIED_REPLAY_PREDECESSOR_CAPTURED_NOT_COMMITTED_NOT_ACTIVATED";
    static final String REASON_INVALID = "PREINSTALL_RECEIPT_INPUT_INVALID";
    static final long MAX_RECEIPT_LIFETIME_MS = 600_000L;

    static final class Creation {
        private final NativeMushafPackV2PreinstallReceipt receipt;
        private final String reason;
        private Creation(NativeMushafPackV2PreinstallReceipt receipt, String reason) {
            this.receipt = receipt;
            this.reason = reason;
        }

        private static Creation success(NativeMushafPackV2PreinstallReceipt receipt) {
            return new Creation(receipt, STATE);
        }

        private static Creation failure() {
            return new Creation(null, REASON_INVALID);
        }

        boolean isCreated() {
            return receipt != null;
        }

        NativeMushafPackV2PreinstallReceipt getReceipt() {
            return receipt;
        }

        String getReason() {
            return reason;
        }
    }

    private static final byte[] DIGEST_DOMAIN =
            "WAQTUNA-MUSHAF-V2-PREINSTALL-RECEIPT\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final int receiptVersion;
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
    private final long expectedReplayStoreGeneration;
    private final String expectedReplaySnapshotToken;
    private final long verifiedAtEpochMs;
    private final long expiresAtEpochMs;
    private final String state;
    private final String receiptDigest;

    static Creation create(NativeMushafPackV2PreinstallVerifier.VerifiedMetadataContext context) {
        if (context == null || context.getScope() == null
                || !NativeMushafPackV2ReplayState.validSnapshot(context.getExpectedReplaySnapshot())
                || !context.getScope().equals(context.getExpectedReplaySnapshot().getScope())
                || !NativeMushafPackV2ReplayState.assess(context.getExpectedReplaySnapshot(),
                context.getReplayCandidate()).isAllowed()
                || !sha256(context.getManifestSha256()) || !sha256(context.getEvidenceSha256())
                || !sha256(context.getTrustSnapshotSha256())
                || !sha256(context.getRevocationSnapshotSha256())
                || context.getEvidenceByteLength() < 1L
                || context.getVerifiedAtEpochMs() < 0L
                || context.getVerifiedAtEpochMs() > 9007199254740991L
                || context.getExpiresAtEpochMs() <= context.getVerifiedAtEpochMs()
                || context.getExpiresAtEpochMs() > 9007199254740991L
                || context.getExpiresAtEpochMs() > safeAddLifetime(context.getVerifiedAtEpochMs())) {
            return Creation.failure();
        }
        NativeMushafPackV2PreinstallReceipt unsigned = new NativeMushafPackV2PreinstallReceipt(
                context.getScope(), context.getManifestSha256(), context.getEvidenceSha256(),
                context.getEvidenceByteLength(), context.getReleaseSequence(),
                context.getManifestRevocationEpoch(), context.getTrustEpoch(),
                context.getTrustSnapshotSha256(), context.getRevocationSnapshotSequence(),
                context.getRevocationSnapshotSha256(), context.getExpectedReplaySnapshot().getStoreGeneration(),
                context.getExpectedReplaySnapshot().getSnapshotToken(), context.getVerifiedAtEpochMs(),
                context.getExpiresAtEpochMs(), "");
        String digest = digest(unsigned);
        NativeMushafPackV2PreinstallReceipt receipt = new NativeMushafPackV2PreinstallReceipt(
                unsigned.scope, unsigned.manifestSha256, unsigned.evidenceSha256, unsigned.evidenceByteLength,
                unsigned.releaseSequence, unsigned.manifestRevocationEpoch, unsigned.trustEpoch,
                unsigned.trustSnapshotSha256, unsigned.revocationSnapshotSequence,
                unsigned.revocationSnapshotSha256, unsigned.expectedReplayStoreGeneration,
                unsigned.expectedReplaySnapshotToken, unsigned.verifiedAtEpochMs, unsigned.expiresAtEpochMs,
                digest);
        return Creation.success(receipt);
    }

    private NativeMushafPackV2PreinstallReceipt(NativeMushafPackV2Scope scope, String manifestSha256,
                                                String evidenceSha256, long evidenceByteLength,
                                                long releaseSequence, long manifestRevocationEpoch,
                                                long trustEpoch, String trustSnapshotSha256,
                                                long revocationSnapshotSequence,
                                                String revocationSnapshotSha256,
                                                long expectedReplayStoreGeneration,
                                                String expectedReplaySnapshotToken,
                                                long verifiedAtEpochMs, long expiresAtEpochMs,
                                                String receiptDigest) {
        this.receiptVersion = RECEIPT_VERSION;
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
        this.expectedReplayStoreGeneration = expectedReplayStoreGeneration;
        this.expectedReplaySnapshotToken = expectedReplaySnapshotToken;
        this.verifiedAtEpochMs = verifiedAtEpochMs;
        this.expiresAtEpochMs = expiresAtEpochMs;
        this.state = STATE;
        this.receiptDigest = receiptDigest;
    }

    int getReceiptVersion() { return receiptVersion; }
    NativeMushafPackV2Scope getScope() { return scope; }
    String getManifestSha256() { return manifestSha256; }
    String getEvidenceSha256() { return evidenceSha256; }
    long getEvidenceByteLength() { return evidenceByteLength; }
    long getReleaseSequence() { return releaseSequence; }
    long getManifestRevocationEpoch() { return manifestRevocationEpoch; }
    long getTrustEpoch() { return trustEpoch; }
    String getTrustSnapshotSha256() { return trustSnapshotSha256; }
    long getRevocationSnapshotSequence() { return revocationSnapshotSequence; }
    String getRevocationSnapshotSha256() { return revocationSnapshotSha256; }
    long getExpectedReplayStoreGeneration() { return expectedReplayStoreGeneration; }
    String getExpectedReplaySnapshotToken() { return expectedReplaySnapshotToken; }
    long getVerifiedAtEpochMs() { return verifiedAtEpochMs; }
    long getExpiresAtEpochMs() { return expiresAtEpochMs; }
    String getState() { return state; }
    String getReceiptDigest() { return receiptDigest; }

    private static String digest(NativeMushafPackV2PreinstallReceipt receipt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.write(DIGEST_DOMAIN);
            output.writeInt(receipt.receiptVersion);
            writeString(output, receipt.scope.getScopeDigest());
            writeString(output, receipt.manifestSha256);
            writeString(output, receipt.evidenceSha256);
            output.writeLong(receipt.evidenceByteLength);
            output.writeLong(receipt.releaseSequence);
            output.writeLong(receipt.manifestRevocationEpoch);
            output.writeLong(receipt.trustEpoch);
            writeString(output, receipt.trustSnapshotSha256);
            output.writeLong(receipt.revocationSnapshotSequence);
            writeString(output, receipt.revocationSnapshotSha256);
            output.writeLong(receipt.expectedReplayStoreGeneration);
            writeString(output, receipt.expectedReplaySnapshotToken);
            output.writeLong(receipt.verifiedAtEpochMs);
            output.writeLong(receipt.expiresAtEpochMs);
            writeString(output, receipt.state);
            output.flush();
            return digest(buffer.toByteArray());
        } catch (IOException unsupported) {
            throw new IllegalStateException("in-memory encoding failed", unsupported);
        }
    }

    private static boolean sha256(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String digest(byte[] bytes) {
        try {
            byte[] value = MessageDigest.getInstance("SHA-256").digest(bytes);
            char[] hex = new char[value.length * 2];
            for (int i = 0; i < value.length; i++) {
                int unsigned = value[i] & 0xff;
                hex[i * 2] = HEX[unsigned >>> 4];
                hex[i * 2 + 1] = HEX[unsigned & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 unavailable", unavailable);
        }
    }

    // Adds the maximum lifetime, saturating at the largest JSON-safe integer.
    private static long safeAddLifetime(long start) {
        if (start > 9007199254740991L - MAX_RECEIPT_LIFETIME_MS) {
            return 9007199254740991L;
        }
        return start + MAX_RECEIPT_LIFETIME_MS;
    }
}
