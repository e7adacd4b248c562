package com.obvilio.muslim.nativereader.content;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Release-scoped trust snapshot. Roots are copied and compared by public SPKI.
 */
final class NativeMushafPackV2TrustSnapshot {
    static final String REASON_VALID = "TRUST_SNAPSHOT_VALID";
    static final String REASON_INVALID = "TRUST_SNAPSHOT_INVALID";

    private static final List<String> ROLE_ORDER = Collections.unmodifiableList(Arrays.asList(
            "quran-text-specialist", "second-independent-quran-reviewer",
            "tajweed-specialist", "rights-specialist", "fixed-mushaf-release"));
    private static final byte[] DIGEST_DOMAIN = "WAQTUNA-MUSHAF-V2-TRUST\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern KEY_ID = Pattern.compile("^[a-z0-9][a-z0-9._-]{2,127}$");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final NativeMushafPackV2Scope scope;
    private final long trustEpoch;
    private final List<NativeMushafPackV2Crypto.TrustRoot> roots;
    private final String snapshotSha256;

    private NativeMushafPackV2TrustSnapshot(NativeMushafPackV2Scope scope, long trustEpoch,
                                            List<NativeMushafPackV2Crypto.TrustRoot> roots,
                                            String snapshotSha256) {
        this.scope = scope;
        this.trustEpoch = trustEpoch;
        this.roots = Collections.unmodifiableList(new ArrayList<>(roots));
        this.snapshotSha256 = snapshotSha256;
    }

    static Creation create(NativeMushafPackV2Scope scope, long trustEpoch,
                           List<NativeMushafPackV2Crypto.TrustRoot> sourceRoots) {
        if (scope == null || trustEpoch < 1L
                || trustEpoch > 9007199254740991L
                || sourceRoots == null || sourceRoots.size() != ROLE_ORDER.size()) {
            return Creation.failure();
        }
        ArrayList<NativeMushafPackV2Crypto.TrustRoot> copies;
        try {
            copies = new ArrayList<>(sourceRoots);
        } catch (RuntimeException malformed) {
            return Creation.failure();
        }
        Set<String> keyIds = new HashSet<>();
        Set<String> roles = new HashSet<>();
        Set<String> spkiDigests = new HashSet<>();
        for (NativeMushafPackV2Crypto.TrustRoot root : copies) {
            if (root == null || root.getKeyId() == null || !KEY_ID.matcher(root.getKeyId()).matches()
                    || !ROLE_ORDER.contains(root.getRole()) || root.getTrustEpoch() != trustEpoch
                    || !"TRUSTED".equals(root.getStatus())
                    || !keyIds.add(root.getKeyId()) || !roles.add(root.getRole())) {
                return Creation.failure();
            }
            byte[] spki = root.getSpkiDer();
            if (!NativeMushafPackV2Crypto.isValidP256Spki(spki)) {
                if (spki != null) Arrays.fill(spki, (byte) 0);
                return Creation.failure();
            }
            String spkiSha = sha256(spki);
            Arrays.fill(spki, (byte) 0);
            // Reject roots that share the same public key.
            if (!spkiDigests.add(spkiSha)) return Creation.failure();
        }
        if (roles.size() != ROLE_ORDER.size()) return Creation.failure();
        Collections.sort(copies, new Comparator<NativeMushafPackV2Crypto.TrustRoot>() {
            @Override
            public int compare(NativeMushafPackV2Crypto.TrustRoot left,
                               NativeMushafPackV2Crypto.TrustRoot right) {
                return Integer.compare(ROLE_ORDER.indexOf(left.getRole()), ROLE_ORDER.indexOf(right.getRole()));
            }
        });
        String digest = snapshotDigest(scope, trustEpoch, copies);
        return Creation.success(new NativeMushafPackV2TrustSnapshot(
                scope, trustEpoch, copies, digest));
    }

    NativeMushafPackV2Scope getScope() {
        return scope;
    }

    long getTrustEpoch() {
        return trustEpoch;
    }

    List<NativeMushafPackV2Crypto.TrustRoot> getRoots() {
        return Collections.unmodifiableList(new ArrayList<>(roots));
    }

    String getSnapshotSha256() {
        return snapshotSha256;
    }

    private static String snapshotDigest(NativeMushafPackV2Scope scope, long trustEpoch,
                                         List<NativeMushafPackV2Crypto.TrustRoot> roots) {
        try {
            ByteArrayOutputStream memory = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(memory);
            out.write(DIGEST_DOMAIN);
            writeString(out, scope.getScopeDigest());
            out.writeLong(trustEpoch);
            out.writeInt(roots.size());
            for (NativeMushafPackV2Crypto.TrustRoot root : roots) {
                writeString(out, root.getRole());
                writeString(out, root.getKeyId());
                out.writeLong(root.getTrustEpoch());
                writeString(out, root.getStatus());
                byte[] spki = root.getSpkiDer();
                try {
                    writeString(out, sha256(spki));
                } finally {
                    Arrays.fill(spki, (byte) 0);
                }
            }
            out.flush();
            return sha256(memory.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("in-memory encoding failed", e);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(encoded.length);
        out.write(encoded);
    }

    private static String sha256(byte[] value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                int b = digest[i] & 0xff;
                out[i * 2] = HEX[b >>> 4];
                out[i * 2 + 1] = HEX[b & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    static final class Creation {
        private final NativeMushafPackV2TrustSnapshot snapshot;
        private final String reason;

        private Creation(NativeMushafPackV2TrustSnapshot snapshot, String reason) {
            this.snapshot = snapshot;
            this.reason = reason;
        }

        private static Creation success(NativeMushafPackV2TrustSnapshot snapshot) {
            return new Creation(snapshot, REASON_VALID);
        }

        private static Creation failure() {
            return new Creation(null, REASON_INVALID);
        }

        boolean isValid() {
            return snapshot != null;
        }

        NativeMushafPackV2TrustSnapshot getSnapshot() {
            return snapshot;
        }

        String getReason() {
            return reason;
        }
    }
}
