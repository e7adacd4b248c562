/*
 * Verifies a rights-evidence stream against a declared length and an expected SHA-256 hex digest.
 * verify checks its inputs first, then streams the bytes through a SHA-256 digest in fixed-size
 * chunks, stopping as soon as the byte count goes past the declared length. The result is a
 * Verification carrying one reason code, plus the digest and length only on success. Working
 * buffers are zero-filled before returning.
 */
package com.obvilio.muslim.nativereader.content;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Streams rights evidence bytes and verifies their length and SHA-256 digest.
 * Absent, unreadable, oversized, or mismatched evidence fails verification.
 */
final class NativeMushafPackV2RightsEvidence {
    /**
     * 2 × 1024 × 1024 × 8 = 16,777,216 bytes.
     */
    static final long MAX_RIGHTS_EVIDENCE_BYTES = 2L * 1024L * 1024L * 8L;
    static final int READ_BUFFER_BYTES = 32 * 1024;
    static final String REASON_VERIFIED = "RIGHTS_EVIDENCE_BYTES_VERIFIED";
    static final String REASON_REQUIRED = "RIGHTS_EVIDENCE_REQUIRED";
    static final String REASON_LENGTH_INVALID = "RIGHTS_EVIDENCE_LENGTH_INVALID";
    static final String REASON_HASH_INVALID = "RIGHTS_EVIDENCE_HASH_INVALID";
    static final String REASON_HASH_UNAVAILABLE = "RIGHTS_EVIDENCE_HASH_UNAVAILABLE";
    static final String REASON_READ_FAILED = "RIGHTS_EVIDENCE_READ_FAILED";
    static final String REASON_LENGTH_MISMATCH = "RIGHTS_EVIDENCE_LENGTH_MISMATCH";
    static final String REASON_HASH_MISMATCH = "RIGHTS_EVIDENCE_HASH_MISMATCH";

    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");

    private NativeMushafPackV2RightsEvidence() {}

    static Verification verify(Source source, String expectedSha256) {
        if (source == null) return Verification.failure(REASON_REQUIRED);
        final long declaredLength;
        try {
            declaredLength = source.declaredLength();
        } catch (RuntimeException e) {
            return Verification.failure(REASON_LENGTH_INVALID);
        }
        if (declaredLength < 1L || declaredLength > MAX_RIGHTS_EVIDENCE_BYTES) {
            return Verification.failure(REASON_LENGTH_INVALID);
        }
        // Only 64 lowercase hex characters are accepted, which keeps decodeHex's input well
        // formed.
        if (expectedSha256 == null || !SHA256.matcher(expectedSha256).matches()) {
            return Verification.failure(REASON_HASH_INVALID);
        }
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return Verification.failure(REASON_HASH_UNAVAILABLE);
        }

        byte[] buffer = new byte[READ_BUFFER_BYTES];
        long actualLength = 0L;
        try (InputStream input = source.openStream()) {
            if (input == null) return Verification.failure(REASON_READ_FAILED);
            for (;;) {
                final int read = input.read(buffer, 0, buffer.length);
                if (read < 0) break;
                // Treating 0 as failure, instead of retrying, keeps a stream that keeps returning
                // 0 from looping forever.
                if (read == 0) return Verification.failure(REASON_READ_FAILED);
                // Written as a subtraction so the check runs before the chunk is hashed. With
                // declared length 100 and 64-byte reads, the second read tests 64 > 36 and fails.
                if (actualLength > declaredLength - read) {
                    return Verification.failure(REASON_LENGTH_MISMATCH);
                }
                actualLength += read;
                digest.update(buffer, 0, read);
            }
            // Catches streams that end early; overlong streams were already stopped inside the
            // loop.
            if (actualLength != declaredLength) {
                return Verification.failure(REASON_LENGTH_MISMATCH);
            }
            byte[] actualDigest = digest.digest();
            byte[] expectedDigest = decodeHex(expectedSha256);
            try {
                if (!MessageDigest.isEqual(actualDigest, expectedDigest)) {
                    return Verification.failure(REASON_HASH_MISMATCH);
                }
                // Returning from inside try-with-resources still closes the stream; if close
                // throws, the catch below replaces this success with READ_FAILED.
                return Verification.success(expectedSha256, actualLength);
            } finally {
                Arrays.fill(actualDigest, (byte) 0);
                Arrays.fill(expectedDigest, (byte) 0);
            }
        } catch (IOException | RuntimeException e) {
            return Verification.failure(REASON_READ_FAILED);
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    private static byte[] decodeHex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) ((Character.digit(value.charAt(index * 2), 16) << 4)
                    | Character.digit(value.charAt(index * 2 + 1), 16));
        }
        return result;
    }

    /**
     * declaredLength is read once before openStream, and the stream must yield exactly that many
     * bytes.
     */
    interface Source {
        long declaredLength();
        InputStream openStream() throws IOException;
    }

    /**
     * Failures carry an empty digest and zero length, so callers must check isVerified before
     * using those values.
     */
    static final class Verification {
        private final boolean verified;
        private final String reason;
        private final String evidenceSha256;
        private final long byteLength;

        private Verification(boolean verified, String reason,
                             String evidenceSha256, long byteLength) {
            this.verified = verified;
            this.reason = reason;
            this.evidenceSha256 = evidenceSha256;
            this.byteLength = byteLength;
        }

        private static Verification success(String sha256, long length) {
            return new Verification(true, REASON_VERIFIED, sha256, length);
        }

        private static Verification failure(String reason) {
            return new Verification(false, reason, "", 0L);
        }

        boolean isVerified() { return verified; }
        String getReason() { return reason; }
        String getEvidenceSha256() { return evidenceSha256; }
        long getByteLength() { return byteLength; }
    }
}
