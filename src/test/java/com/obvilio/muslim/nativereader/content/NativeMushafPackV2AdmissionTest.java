package com.obvilio.muslim.nativereader.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeMushafPackV2AdmissionTest {

    private static final String[] ROLES = {
            NativeMushafPackV2Crypto.ROLE_QURAN_TEXT_SPECIALIST,
            NativeMushafPackV2Crypto.ROLE_SECOND_QURAN_REVIEWER,
            NativeMushafPackV2Crypto.ROLE_TAJWEED_SPECIALIST,
            NativeMushafPackV2Crypto.ROLE_RIGHTS_SPECIALIST,
            NativeMushafPackV2Crypto.ROLE_FIXED_MUSHAF_RELEASE};
    private static final BigInteger P256_N = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final long NOW = System.currentTimeMillis();

    private final NativeMushafPackV2Scope scope = new NativeMushafPackV2Scope(
            "pack.test", "edition.test", "hafs", "layout.604", "rights.test");
    private final List<KeyPair> keys = new ArrayList<>();
    private final List<NativeMushafPackV2Crypto.TrustRoot> roots = new ArrayList<>();

    private void makeRoots() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        for (String role : ROLES) {
            KeyPair pair = generator.generateKeyPair();
            keys.add(pair);
            roots.add(new NativeMushafPackV2Crypto.TrustRoot("key." + role, role, 1L,
                    NativeMushafPackV2Crypto.STATUS_TRUSTED, pair.getPublic().getEncoded()));
        }
    }

    /** Signs as each root over the domain prefix and the bytes, with s in the low half. */
    private List<NativeMushafPackV2Crypto.DetachedSignature> sign(byte[] manifest) throws Exception {
        List<NativeMushafPackV2Crypto.DetachedSignature> signatures = new ArrayList<>();
        for (int i = 0; i < ROLES.length; i++) {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keys.get(i).getPrivate());
            signer.update("WAQTUNA-MUSHAF-PACK-V2\u0000".getBytes(StandardCharsets.US_ASCII));
            signer.update(manifest);
            signatures.add(new NativeMushafPackV2Crypto.DetachedSignature(
                    "key." + ROLES[i], lowS(signer.sign())));
        }
        return signatures;
    }

    private static byte[] lowS(byte[] der) {
        int rLength = der[3];
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(der, 4, 4 + rLength));
        int sOffset = 4 + rLength;
        BigInteger s = new BigInteger(1,
                java.util.Arrays.copyOfRange(der, sOffset + 2, sOffset + 2 + der[sOffset + 1]));
        if (s.compareTo(P256_N.shiftRight(1)) > 0) s = P256_N.subtract(s);
        byte[] rBytes = r.toByteArray();
        byte[] sBytes = s.toByteArray();
        byte[] out = new byte[6 + rBytes.length + sBytes.length];
        out[0] = 0x30;
        out[1] = (byte) (4 + rBytes.length + sBytes.length);
        out[2] = 0x02;
        out[3] = (byte) rBytes.length;
        System.arraycopy(rBytes, 0, out, 4, rBytes.length);
        out[4 + rBytes.length] = 0x02;
        out[5 + rBytes.length] = (byte) sBytes.length;
        System.arraycopy(sBytes, 0, out, 6 + rBytes.length, sBytes.length);
        return out;
    }

    private static JSONObject manifest() throws Exception {
        JSONArray pages = new JSONArray();
        for (int page = 1; page <= 604; page++) {
            pages.put(new JSONObject()
                    .put("pageNumber", page)
                    .put("path", String.format(Locale.ROOT, "pages/p%03d.png", page))
                    .put("format", "image/png")
                    .put("sha256", String.format(Locale.ROOT, "%064x", page))
                    .put("byteLength", 250_000)
                    .put("pixelWidth", 1024)
                    .put("pixelHeight", 1536)
                    .put("sourcePageId", "source-" + page)
                    .put("editionId", "edition.test")
                    .put("pageLayoutId", "layout.604"));
        }
        return new JSONObject()
                .put("schemaVersion", "2.0.0")
                .put("packId", "pack.test")
                .put("contentVersion", "v001")
                .put("editionId", "edition.test")
                .put("riwayaId", "hafs")
                .put("pageLayoutId", "layout.604")
                .put("releaseSequence", 3)
                .put("revocationEpoch", 2)
                .put("minimumAppVersionCode", 50)
                .put("pageCount", 604)
                .put("physicalLayout", new JSONObject().put("binding", "RTL")
                        .put("pageOneSide", "RIGHT").put("textureOrigin", "TOP_LEFT")
                        .put("spreadStep", 2))
                .put("rights", new JSONObject()
                        .put("rightsId", "rights.test")
                        .put("holder", "Test Rights Holder")
                        .put("status", "approved")
                        .put("allowsDigitalRedistribution", true)
                        .put("allowedUses", new JSONArray().put("offline-display").put("page-rendering"))
                        .put("territories", new JSONArray().put("WORLDWIDE"))
                        .put("evidenceSha256", String.format(Locale.ROOT, "%064x", 9999))
                        .put("rightsRevocationEpoch", 2)
                        .put("validFromEpochMs", 0)
                        .put("validUntilEpochMs", NOW + 86_400_000L))
                .put("pages", pages);
    }

    private NativeMushafPackV2Admission.AdmissionResult admit(byte[] bytes) throws Exception {
        NativeMushafPackV2TrustSnapshot trust =
                NativeMushafPackV2TrustSnapshot.create(scope, 1L, roots).getSnapshot();
        NativeMushafPackV2Revocation.Snapshot revocation = new NativeMushafPackV2Revocation.Snapshot(
                scope, 1L, 0L, NOW + 86_400_000L, 1L, 1L, 1L, false,
                Collections.<String>emptyList(), Collections.<String>emptyList(), "")
                .withComputedDigest();
        NativeMushafPackV2Policy.PolicyContext context = new NativeMushafPackV2Policy.PolicyContext(
                NOW, true, 56L, "", false, 0L, 0L, null);
        return NativeMushafPackV2Admission.verifyBoundSnapshots(
                bytes, trust, sign(bytes), revocation, context);
    }

    private static byte[] bytes(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void preinstallOnThisBuildFailsClosedAtTheTrustStage() throws Exception {
        makeRoots();
        byte[] bytes = bytes(manifest());
        NativeMushafPackV2PreinstallVerifier.Result result =
                NativeMushafPackV2PreinstallVerifier.verifyForPreinstall(
                        RuntimeEnvironment.getApplication(), bytes, sign(bytes),
                        new NativeMushafPackV2RightsEvidence.Source() {
                            @Override public long declaredLength() { return 1; }
                            @Override public java.io.InputStream openStream() {
                                return new ByteArrayInputStream(new byte[1]);
                            }
                        });
        assertFalse(result.hasMetadataRightsCheckpoint());
        assertEquals(NativeMushafPackV2Admission.STAGE_TRUST, result.getStage());
        assertEquals("TRUST_POLICY_NOT_CONFIGURED", result.getReason());
    }

    @Test
    public void signedWellFormedManifestIsAdmittedWithItsValuesReadable() throws Exception {
        makeRoots();
        NativeMushafPackV2Admission.AdmissionResult result = admit(bytes(manifest()));
        assertTrue(result.getDetails().toString(), result.isMetadataVerifiedNotActivated());
        assertEquals("METADATA_VERIFIED_NOT_ACTIVATED", result.getStage());
        NativeMushafPackV2Manifest manifest = result.getManifest();
        assertEquals(3L, manifest.getReleaseSequence());
        assertEquals("rights.test", manifest.getRights().getRightsId());
        assertEquals(604, manifest.getPages().size());
        assertEquals("pages/p604.png", manifest.getPages().get(603).getPath());
        assertEquals(2, manifest.getPhysicalLayout().getSpreadStep());
        assertEquals(64, result.getManifestSha256().length());
    }

    @Test
    public void brokenManifestsFailAtTheirStage() throws Exception {
        makeRoots();
        NativeMushafPackV2Admission.AdmissionResult typed =
                admit(bytes(manifest().put("pageCount", "604")));
        assertEquals(NativeMushafPackV2Admission.STAGE_PARSE, typed.getStage());
        assertEquals(NativeMushafPackV2Json.REASON_TYPE_INVALID, typed.getReason());

        NativeMushafPackV2Admission.AdmissionResult huge =
                admit(bytes(manifest().put("releaseSequence", 9_007_199_254_740_993L)));
        assertEquals(NativeMushafPackV2Json.REASON_NUMBER_OUT_OF_RANGE, huge.getReason());

        JSONObject unsupported = manifest();
        unsupported.getJSONObject("physicalLayout").put("binding", "LTR");
        unsupported.remove("minimumAppVersionCode");
        NativeMushafPackV2Admission.AdmissionResult policy = admit(bytes(unsupported));
        assertEquals(NativeMushafPackV2Admission.STAGE_POLICY, policy.getStage());
        assertTrue(policy.getDetails().contains(NativeMushafPackV2Policy.MINIMUM_APP_VERSION_INVALID));
        assertTrue(policy.getDetails().contains(NativeMushafPackV2Policy.PHYSICAL_LAYOUT_UNSUPPORTED));

        JSONObject noRights = manifest();
        noRights.remove("rights");
        NativeMushafPackV2Admission.AdmissionResult scopeFailure = admit(bytes(noRights));
        assertEquals(NativeMushafPackV2Admission.STAGE_SCOPE, scopeFailure.getStage());
        assertEquals(NativeMushafPackV2Admission.REASON_RIGHTS_ID_MISMATCH, scopeFailure.getReason());

        NativeMushafPackV2Admission.AdmissionResult malformed =
                admit("{\"schemaVersion\":\"2.0.0\",".getBytes(StandardCharsets.UTF_8));
        assertEquals(NativeMushafPackV2Admission.STAGE_PARSE, malformed.getStage());
        assertEquals(NativeMushafPackV2Json.REASON_MALFORMED, malformed.getReason());

        NativeMushafPackV2Admission.AdmissionResult notUtf8 = admit(new byte[] {'{', (byte) 0xC3, '}'});
        assertEquals(NativeMushafPackV2Json.REASON_ENCODING_INVALID, notUtf8.getReason());
    }
}
