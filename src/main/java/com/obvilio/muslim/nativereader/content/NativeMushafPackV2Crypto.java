package com.obvilio.muslim.nativereader.content;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Strict verifier for Native Mushaf-Pack V2 manifests, which must carry one
 * valid P-256 signature from each of the required trust-root roles.
 */
public final class NativeMushafPackV2Crypto {
    public static final String REASON_VERIFIED = "VERIFIED";
    public static final String REASON_INVALID_ARGUMENT = "INVALID_ARGUMENT";
    public static final String REASON_CRYPTO_UNAVAILABLE = "CRYPTO_UNAVAILABLE";
    public static final String REASON_WRONG_ROOT_COUNT = "WRONG_ROOT_COUNT";
    public static final String REASON_WRONG_SIGNATURE_COUNT =
        "WRONG_SIGNATURE_COUNT";
    public static final String REASON_ROOT_NOT_TRUSTED = "ROOT_NOT_TRUSTED";
    public static final String REASON_TRUST_EPOCH_MISMATCH =
        "TRUST_EPOCH_MISMATCH";
    public static final String REASON_DUPLICATE_ROLE = "DUPLICATE_ROLE";
    public static final String REASON_DUPLICATE_KEY_ID = "DUPLICATE_KEY_ID";
    public static final String REASON_UNEXPECTED_ROLE = "UNEXPECTED_ROLE";
    public static final String REASON_INVALID_KEY_ID = "INVALID_KEY_ID";
    public static final String REASON_INVALID_PUBLIC_KEY = "INVALID_PUBLIC_KEY";
    public static final String REASON_PUBLIC_KEY_NOT_P256 =
        "PUBLIC_KEY_NOT_P256";
    public static final String REASON_DUPLICATE_PUBLIC_KEY =
        "DUPLICATE_PUBLIC_KEY";
    public static final String REASON_UNKNOWN_SIGNER = "UNKNOWN_SIGNER";
    public static final String REASON_INVALID_DER_SIGNATURE =
        "INVALID_DER_SIGNATURE";
    public static final String REASON_SIGNATURE_OUT_OF_RANGE =
        "SIGNATURE_OUT_OF_RANGE";
    public static final String REASON_SIGNATURE_HIGH_S = "SIGNATURE_HIGH_S";
    public static final String REASON_SIGNATURE_INVALID = "SIGNATURE_INVALID";
    public static final String REASON_SIGNER_SET_MISMATCH =
        "SIGNER_SET_MISMATCH";
    public static final String ROLE_QURAN_TEXT_SPECIALIST = "quran-text-specialist";
    public static final String ROLE_SECOND_QURAN_REVIEWER = "second-independent-quran-reviewer";
    public static final String ROLE_TAJWEED_SPECIALIST = "tajweed-specialist";
    public static final String ROLE_RIGHTS_SPECIALIST = "rights-specialist";
    public static final String ROLE_FIXED_MUSHAF_RELEASE = "fixed-mushaf-release";
    public static final String STATUS_TRUSTED = "TRUSTED";
    public static final long MAX_SAFE_INTEGER = 9007199254740991L;
    public static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    private static final byte[] DOMAIN_PREFIX =
        "WAQTUNA-MUSHAF-PACK-V2\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern KEY_ID =
        Pattern.compile("^[a-z0-9][a-z0-9._-]{2,127}$");
    private static final BigInteger P256_P = hex(
        "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF"
    );
    private static final BigInteger P256_A = hex(
        "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC"
    );
    private static final BigInteger P256_B = hex(
        "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B"
    );
    private static final BigInteger P256_GX = hex(
        "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296"
    );
    private static final BigInteger P256_GY = hex(
        "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5"
    );
    private static final BigInteger P256_N = hex(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551"
    );
    private static final BigInteger P256_HALF_N = P256_N.shiftRight(1);
    private static final Set<String> REQUIRED_ROLES = Collections.unmodifiableSet(
        new LinkedHashSet<String>(Arrays.asList(
            ROLE_QURAN_TEXT_SPECIALIST,
            ROLE_SECOND_QURAN_REVIEWER,
            ROLE_TAJWEED_SPECIALIST,
            ROLE_RIGHTS_SPECIALIST,
            ROLE_FIXED_MUSHAF_RELEASE
        ))
    );

    private NativeMushafPackV2Crypto() {
    }

    public static VerifyResult verify(byte[] manifestBytes, long activeTrustEpoch,
                                      List<TrustRoot> roots,
                                      List<DetachedSignature> signatures) {
        if (manifestBytes == null || manifestBytes.length == 0
            || manifestBytes.length > MAX_MANIFEST_BYTES
            || activeTrustEpoch < 1 || activeTrustEpoch > MAX_SAFE_INTEGER
            || roots == null || signatures == null) {
            return failure(REASON_INVALID_ARGUMENT);
        }
        final byte[] manifest = manifestBytes.clone();
        final List<TrustRoot> suppliedRoots;
        final List<DetachedSignature> suppliedSignatures;
        try {
            suppliedRoots = new ArrayList<TrustRoot>(roots);
            suppliedSignatures = new ArrayList<DetachedSignature>(signatures);
        } catch (RuntimeException ex) {
            return failure(REASON_INVALID_ARGUMENT);
        }
        if (suppliedRoots.size() != REQUIRED_ROLES.size()) {
            return failure(REASON_WRONG_ROOT_COUNT);
        }
        if (suppliedSignatures.size() != REQUIRED_ROLES.size()) {
            return failure(REASON_WRONG_SIGNATURE_COUNT);
        }

        final KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("EC");
        } catch (GeneralSecurityException ex) {
            return failure(REASON_CRYPTO_UNAVAILABLE);
        }

        final Map<String, ParsedRoot> parsedRoots = new HashMap<String, ParsedRoot>();
        final Set<String> roles = new HashSet<String>();
        final Set<EcPointIdentity> keysByValue = new HashSet<EcPointIdentity>();
        for (TrustRoot root : suppliedRoots) {
            if (root == null || !keyIdValid(root.keyId)) {
                return failure(REASON_INVALID_KEY_ID);
            }
            if (!REQUIRED_ROLES.contains(root.role)) {
                return failure(REASON_UNEXPECTED_ROLE);
            }
            if (!roles.add(root.role)) {
                return failure(REASON_DUPLICATE_ROLE);
            }
            if (!STATUS_TRUSTED.equals(root.status)) {
                return failure(REASON_ROOT_NOT_TRUSTED);
            }
            if (root.trustEpoch != activeTrustEpoch) {
                return failure(REASON_TRUST_EPOCH_MISMATCH);
            }
            if (parsedRoots.containsKey(root.keyId)) {
                return failure(REASON_DUPLICATE_KEY_ID);
            }
            if (root.spkiDer == null || root.spkiDer.length == 0
                || root.spkiDer.length > 512) {
                return failure(REASON_INVALID_PUBLIC_KEY);
            }
            final PublicKey parsed;
            try {
                parsed = keyFactory.generatePublic(new X509EncodedKeySpec(root.spkiDer));
            } catch (GeneralSecurityException ex) {
                return failure(REASON_INVALID_PUBLIC_KEY);
            }
            if (!(parsed instanceof ECPublicKey)) {
                return failure(REASON_INVALID_PUBLIC_KEY);
            }
            final ECPublicKey publicKey = (ECPublicKey) parsed;
            if (!isP256Key(publicKey)) {
                return failure(REASON_PUBLIC_KEY_NOT_P256);
            }
            if (!keysByValue.add(new EcPointIdentity(publicKey.getW()))) {
                return failure(REASON_DUPLICATE_PUBLIC_KEY);
            }
            parsedRoots.put(root.keyId, new ParsedRoot(publicKey));
        }
        if (!roles.equals(REQUIRED_ROLES)) {
            return failure(REASON_UNEXPECTED_ROLE);
        }

        final Set<String> signerKeyIds = new HashSet<String>();
        for (DetachedSignature signature : suppliedSignatures) {
            if (signature == null || !keyIdValid(signature.keyId)) {
                return failure(REASON_INVALID_KEY_ID);
            }
            if (!signerKeyIds.add(signature.keyId)) {
                return failure(REASON_DUPLICATE_KEY_ID);
            }
            final ParsedRoot root = parsedRoots.get(signature.keyId);
            if (root == null) {
                return failure(REASON_UNKNOWN_SIGNER);
            }
            final DerSignature parsed = parseStrictDer(signature.der);
            if (parsed == null) {
                return failure(REASON_INVALID_DER_SIGNATURE);
            }
            if (!inScalarRange(parsed.r) || !inScalarRange(parsed.s)) {
                return failure(REASON_SIGNATURE_OUT_OF_RANGE);
            }
            if (parsed.s.compareTo(P256_HALF_N) > 0) {
                return failure(REASON_SIGNATURE_HIGH_S);
            }
            final boolean valid;
            try {
                final Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(root.publicKey);
                verifier.update(DOMAIN_PREFIX);
                verifier.update(manifest);
                valid = verifier.verify(signature.der);
            } catch (GeneralSecurityException ex) {
                return failure(REASON_CRYPTO_UNAVAILABLE);
            }
            if (!valid) {
                return failure(REASON_SIGNATURE_INVALID);
            }
        }
        if (!signerKeyIds.equals(parsedRoots.keySet())) {
            return failure(REASON_SIGNER_SET_MISMATCH);
        }
        return new VerifyResult(true, REASON_VERIFIED);
    }

    private static boolean isP256Key(ECPublicKey publicKey) {
        final ECParameterSpec params = publicKey.getParams();
        if (params == null || params.getCofactor() != 1
            || !P256_N.equals(params.getOrder())) {
            return false;
        }
        final EllipticCurve curve = params.getCurve();
        if (curve == null || !P256_A.equals(curve.getA())
            || !P256_B.equals(curve.getB())) {
            return false;
        }
        final ECField field = curve.getField();
        if (!(field instanceof ECFieldFp)
            || !P256_P.equals(((ECFieldFp) field).getP())) {
            return false;
        }
        if (!samePoint(params.getGenerator(), P256_GX, P256_GY)) {
            return false;
        }

        final ECPoint point = publicKey.getW();
        if (point == null || ECPoint.POINT_INFINITY.equals(point)
            || point.getAffineX() == null || point.getAffineY() == null) {
            return false;
        }
        final BigInteger x = point.getAffineX();
        final BigInteger y = point.getAffineY();
        if (x.signum() < 0 || y.signum() < 0
            || x.compareTo(P256_P) >= 0 || y.compareTo(P256_P) >= 0) {
            return false;
        }
        final BigInteger left = y.multiply(y).mod(P256_P);
        final BigInteger right = x.multiply(x).multiply(x)
            .add(P256_A.multiply(x)).add(P256_B).mod(P256_P);
        return left.equals(right);
    }

    static boolean isValidP256Spki(byte[] spkiDer) {
        if (spkiDer == null || spkiDer.length == 0 || spkiDer.length > 512) {
            return false;
        }
        try {
            final PublicKey parsed = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(spkiDer));
            return parsed instanceof ECPublicKey
                && isP256Key((ECPublicKey) parsed);
        } catch (GeneralSecurityException | RuntimeException ex) {
            return false;
        }
    }

    private static boolean samePoint(ECPoint point, BigInteger x, BigInteger y) {
        return point != null && x.equals(point.getAffineX())
            && y.equals(point.getAffineY());
    }

    private static DerSignature parseStrictDer(byte[] der) {
        if (der == null || der.length < 8 || der.length > 72) {
            return null;
        }
        final DerCursor cursor = new DerCursor(der);
        if (!cursor.consumeTag(0x30)) {
            return null;
        }
        final int sequenceLength = cursor.readShortLength();
        if (sequenceLength < 0 || sequenceLength != cursor.remaining()) {
            return null;
        }
        final BigInteger r = cursor.readPositiveMinimalInteger();
        final BigInteger s = cursor.readPositiveMinimalInteger();
        if (r == null || s == null || cursor.remaining() != 0) {
            return null;
        }
        return new DerSignature(r, s);
    }

    private static boolean inScalarRange(BigInteger value) {
        return value.signum() > 0 && value.compareTo(P256_N) < 0;
    }

    private static boolean keyIdValid(String keyId) {
        return keyId != null && KEY_ID.matcher(keyId).matches();
    }

    private static VerifyResult failure(String reason) {
        return new VerifyResult(false, reason);
    }

    private static BigInteger hex(String value) {
        return new BigInteger(value, 16);
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }

    public static final class TrustRoot {
        private final String keyId;
        private final String role;
        private final long trustEpoch;
        private final String status;
        private final byte[] spkiDer;

        public TrustRoot(String keyId, String role, long trustEpoch, String status,
                         byte[] spkiDer) {
            this.keyId = keyId;
            this.role = role;
            this.trustEpoch = trustEpoch;
            this.status = status;
            this.spkiDer = copy(spkiDer);
        }

        public String getKeyId() {
            return keyId;
        }

        public String getRole() {
            return role;
        }

        public long getTrustEpoch() {
            return trustEpoch;
        }

        public String getStatus() {
            return status;
        }

        public byte[] getSpkiDer() {
            return copy(spkiDer);
        }
    }

    public static final class DetachedSignature {
        private final String keyId;
        private final byte[] der;

        public DetachedSignature(String keyId, byte[] der) {
            this.keyId = keyId;
            this.der = copy(der);
        }

        public String getKeyId() {
            return keyId;
        }

        public byte[] getDer() {
            return copy(der);
        }
    }

    public static final class VerifyResult {
        private final boolean verified;
        private final String reason;

        private VerifyResult(boolean verified, String reason) {
            this.verified = verified;
            this.reason = reason;
        }

        public boolean isVerified() {
            return verified;
        }

        public String getReason() {
            return reason;
        }
    }

    private static final class ParsedRoot {
        final ECPublicKey publicKey;

        ParsedRoot(ECPublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }

    private static final class EcPointIdentity {
        final BigInteger x;
        final BigInteger y;

        EcPointIdentity(ECPoint point) {
            this.x = point.getAffineX();
            this.y = point.getAffineY();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof EcPointIdentity)) {
                return false;
            }
            EcPointIdentity identity = (EcPointIdentity) other;
            return x.equals(identity.x) && y.equals(identity.y);
        }

        @Override
        public int hashCode() {
            return x.hashCode() * 31 + y.hashCode();
        }
    }

    private static final class DerSignature {
        final BigInteger r;
        final BigInteger s;

        DerSignature(BigInteger r, BigInteger s) {
            this.r = r;
            this.s = s;
        }
    }

    private static final class DerCursor {
        private final byte[] data;
        private int offset;

        DerCursor(byte[] data) {
            this.data = data;
        }

        boolean consumeTag(int tag) {
            if (offset >= data.length || (data[offset] & 0xff) != tag) {
                return false;
            }
            offset++;
            return true;
        }

        int readShortLength() {
            if (offset >= data.length) {
                return -1;
            }
            final int value = data[offset++] & 0xff;
            return value < 0x80 ? value : -1;
        }

        BigInteger readPositiveMinimalInteger() {
            if (!consumeTag(0x02)) {
                return null;
            }
            final int length = readShortLength();
            if (length < 1 || length > 33 || length > remaining()) {
                return null;
            }
            final int first = data[offset] & 0xff;
            if ((first & 0x80) != 0) {
                return null;
            }
            if (length > 1 && first == 0
                && (data[offset + 1] & 0x80) == 0) {
                return null;
            }
            final byte[] value = Arrays.copyOfRange(data, offset,
                offset + length);
            offset += length;
            return new BigInteger(1, value);
        }

        int remaining() {
            return data.length - offset;
        }
    }
}
