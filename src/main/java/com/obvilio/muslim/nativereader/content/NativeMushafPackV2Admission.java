/*
 * Runs a signed manifest payload through ordered checks and returns an AdmissionResult naming the
 * first failing stage and reason, or a success marking the metadata verified but not activated.
 * verifyBoundSnapshots first requires a trust snapshot and a revocation snapshot with equal
 * scopes. admitCore then runs signature verification, SHA-256 hashing, JSON parsing, scope
 * matching, revocation and policy in that order, stopping at the first failure. The hash is
 * carried into revocation, policy and every failure from parsing onward, so those results identify
 * the rejected payload.
 */
package com.obvilio.muslim.nativereader.content;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Verifies manifest metadata through crypto, hash, parse, scope, revocation and policy stages
 * without activating it.
 */
final class NativeMushafPackV2Admission {
  /**
   * Values reported by AdmissionResult.getStage; the declaration order here is not the order in
   * which checks run.
   */
  public static final String STAGE_TRUST = "TRUST";
  public static final String STAGE_CRYPTO = "CRYPTO";
  public static final String STAGE_PARSE = "PARSE";
  public static final String STAGE_SCOPE = "SCOPE";
  public static final String STAGE_HASH = "HASH";
  public static final String STAGE_REVOCATION = "REVOCATION";
  public static final String STAGE_POLICY = "POLICY";
  static final String STAGE_METADATA_VERIFIED_NOT_ACTIVATED =
      "METADATA_VERIFIED_NOT_ACTIVATED";

  /**
   * Reasons produced in this class by scopeFailure and the hash step; all other reasons are taken
   * from the crypto, parse, revocation and policy results.
   */
  public static final String REASON_SCOPE_REQUIRED = "SCOPE_REQUIRED";
  public static final String REASON_PACK_ID_MISMATCH = "PACK_ID_MISMATCH";
  public static final String REASON_EDITION_ID_MISMATCH = "EDITION_ID_MISMATCH";
  public static final String REASON_RIWAYA_ID_MISMATCH = "RIWAYA_ID_MISMATCH";
  public static final String REASON_PAGE_LAYOUT_ID_MISMATCH = "PAGE_LAYOUT_ID_MISMATCH";
  public static final String REASON_RIGHTS_ID_MISMATCH = "RIGHTS_ID_MISMATCH";
  public static final String REASON_HASH_UNAVAILABLE = "HASH_UNAVAILABLE";
  static final String REASON_VERIFIED_METADATA_NOT_ACTIVATED =
      "VERIFIED_METADATA_NOT_ACTIVATED";

  /**
   * Lowercase hex digits indexed by a 4-bit value in sha256.
   */
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private NativeMushafPackV2Admission() {}

  /**
   * Both snapshots must be present and share one scope before any signature work. A null trust
   * snapshot fails at TRUST. A missing revocation snapshot, a null trust scope, or unequal scopes
   * fail at REVOCATION with an empty hash.
   */
  static AdmissionResult verifyBoundSnapshots(
      byte[] payload,
      NativeMushafPackV2TrustSnapshot trustSnapshot,
      List<NativeMushafPackV2Crypto.DetachedSignature> signatures,
      NativeMushafPackV2Revocation.Snapshot revocationSnapshot,
      NativeMushafPackV2Policy.PolicyContext context) {
    if (trustSnapshot == null)
      return AdmissionResult.failure(
          STAGE_TRUST,
          "TRUST_POLICY_NOT_CONFIGURED",
          "",
          Collections.singletonList("TRUST_POLICY_NOT_CONFIGURED"));
    // If the revocation snapshot exists but the trust scope is null, the reported reason is
    // REVOCATION_SCOPE_MISMATCH.
    if (revocationSnapshot == null
        || trustSnapshot.getScope() == null
        || !trustSnapshot.getScope().equals(revocationSnapshot.getScope()))
      return AdmissionResult.failure(
          STAGE_REVOCATION,
          revocationSnapshot == null
              ? "REVOCATION_POLICY_NOT_CONFIGURED"
              : "REVOCATION_SCOPE_MISMATCH",
          "",
          Collections.singletonList(
              revocationSnapshot == null
                  ? "REVOCATION_POLICY_NOT_CONFIGURED"
                  : "REVOCATION_SCOPE_MISMATCH"));
    // Trust epoch, roots and scope all come from the one trust snapshot, so the scope later
    // matched against the manifest is the one checked against the revocation snapshot.
    return admitCore(
        payload,
        trustSnapshot.getTrustEpoch(),
        trustSnapshot.getRoots(),
        signatures,
        trustSnapshot.getScope(),
        context,
        revocationSnapshot);
  }

  private static AdmissionResult admitCore(
      byte[] payload,
      long recordedTrustEpoch,
      List<NativeMushafPackV2Crypto.TrustRoot> trustRoots,
      List<NativeMushafPackV2Crypto.DetachedSignature> signatures,
      NativeMushafPackV2Scope declaredScope,
      NativeMushafPackV2Policy.PolicyContext context,
      NativeMushafPackV2Revocation.Snapshot revocationSnapshot) {
    // Cloning means crypto, hashing and parsing all see the same bytes even if the caller changes
    // its array. A null payload stays null and is passed on to verify.
    byte[] bytes = payload == null ? null : payload.clone();
    NativeMushafPackV2Crypto.VerifyResult crypto =
        NativeMushafPackV2Crypto.verify(
            bytes, recordedTrustEpoch, trustRoots, signatures);
    // Crypto failures carry an empty hash because hashing has not run yet.
    if (!crypto.isVerified())
      return AdmissionResult.failure(
          STAGE_CRYPTO, crypto.getReason(), "", Collections.singletonList(crypto.getReason()));

    String hash;
    try {
      // The hash covers the exact bytes that passed signature verification, before any parsing.
      hash = sha256(bytes);
    } catch (NoSuchAlgorithmException e) {
      return AdmissionResult.failure(
          STAGE_HASH, REASON_HASH_UNAVAILABLE, "", Collections.singletonList(REASON_HASH_UNAVAILABLE));
    }

    NativeMushafPackV2Json.ParseResult parsed = NativeMushafPackV2Json.parse(bytes);
    if (!parsed.isParsed())
      return AdmissionResult.failure(
          STAGE_PARSE, parsed.getReason(), hash, Collections.singletonList(parsed.getReason()));

    String scopeReason = scopeFailure(parsed.getManifest(), declaredScope);
    if (scopeReason != null)
      return AdmissionResult.failure(
          STAGE_SCOPE, scopeReason, hash, Collections.singletonList(scopeReason));

    // A null context gives a time of -1 and an unreliable-clock flag. Signer key ids are taken
    // from every supplied signature, in the order given.
    NativeMushafPackV2Revocation.Decision revocation =
        NativeMushafPackV2Revocation.evaluate(
            revocationSnapshot,
            new NativeMushafPackV2Revocation.Candidate(
                declaredScope,
                context == null ? -1L : context.getNowEpochMs(),
                context != null && context.hasReliableClock(),
                recordedTrustEpoch,
                parsed.getManifest().getReleaseSequence(),
                parsed.getManifest().getRevocationEpoch(),
                hash,
                signerKeyIds(signatures)));
    // Revocation and policy supply their own reason lists, while earlier stages report a
    // one-element list holding the reason.
    if (!revocation.isAllowed())
      return AdmissionResult.failure(
          STAGE_REVOCATION, revocation.getPrimaryReason(), hash, revocation.getReasons());

    NativeMushafPackV2Policy.Decision policy =
        NativeMushafPackV2Policy.evaluate(parsed.getManifest(), hash, context);
    if (!policy.isAllowed())
      return AdmissionResult.failure(
          STAGE_POLICY, policy.getPrimaryReason(), hash, policy.getReasons());

    // Only this path attaches the parsed manifest to the result.
    return AdmissionResult.success(parsed.getManifest(), hash);
  }

  private static List<String> signerKeyIds(
      List<NativeMushafPackV2Crypto.DetachedSignature> signatures) {
    List<String> out = new ArrayList<>(signatures.size());
    for (NativeMushafPackV2Crypto.DetachedSignature signature : signatures)
      out.add(signature.getKeyId());
    return out;
  }

  private static String scopeFailure(
      NativeMushafPackV2Manifest manifest, NativeMushafPackV2Scope scope) {
    // Fields are compared in a fixed order and only the first mismatch is reported. For example,
    // if both pack id and edition id differ, the reason is PACK_ID_MISMATCH.
    if (scope == null) return REASON_SCOPE_REQUIRED;
    if (!safeEquals(scope.getPackId(), manifest.getPackId())) return REASON_PACK_ID_MISMATCH;
    if (!safeEquals(scope.getEditionId(), manifest.getEditionId())) return REASON_EDITION_ID_MISMATCH;
    if (!safeEquals(scope.getRiwayaId(), manifest.getRiwayaId())) return REASON_RIWAYA_ID_MISMATCH;
    if (!safeEquals(scope.getPageLayoutId(), manifest.getPageLayoutId()))
      return REASON_PAGE_LAYOUT_ID_MISMATCH;
    // A manifest with no rights block counts as a rights id mismatch.
    if (manifest.getRights() == null
        || !safeEquals(scope.getRightsId(), manifest.getRights().getRightsId()))
      return REASON_RIGHTS_ID_MISMATCH;
    return null;
  }

  private static boolean safeEquals(String left, String right) {
    // A null on the scope side never matches, even when the manifest value is also null.
    return left != null && left.equals(right);
  }

  private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(bytes);
    char[] chars = new char[hash.length * 2];
    for (int i = 0; i < hash.length; i++) {
      // Each byte becomes two hex digits, high nibble first. For example, byte -1 masks to 255 and
      // gives "ff", and 0x0a gives "0a"; a 32-byte digest yields 64 characters.
      int unsigned = hash[i] & 0xff;
      chars[i * 2] = HEX[unsigned >>> 4];
      chars[i * 2 + 1] = HEX[unsigned & 0x0f];
    }
    return new String(chars);
  }

  /**
   * Immutable outcome of one admission attempt; on success, stage and reason hold the
   * not-activated markers rather than null.
   */
  static final class AdmissionResult {
    private final boolean admitted;
    private final String stage;
    private final String reason;
    private final String manifestSha256;
    private final NativeMushafPackV2Manifest manifest;
    private final List<String> details;

    private AdmissionResult(
        boolean admitted,
        String stage,
        String reason,
        String manifestSha256,
        NativeMushafPackV2Manifest manifest,
        List<String> details) {
      this.admitted = admitted;
      this.stage = stage;
      this.reason = reason;
      this.manifestSha256 = manifestSha256;
      this.manifest = manifest;
      // Copied and wrapped, so later changes to the revocation or policy reason lists do not alter
      // this result.
      this.details = Collections.unmodifiableList(new ArrayList<String>(details));
    }

    private static AdmissionResult success(
        NativeMushafPackV2Manifest manifest, String hash) {
      return new AdmissionResult(
          true,
          STAGE_METADATA_VERIFIED_NOT_ACTIVATED,
          REASON_VERIFIED_METADATA_NOT_ACTIVATED,
          hash,
          manifest,
          Collections.<String>emptyList());
    }

    private static AdmissionResult failure(
        String stage, String reason, String hash, List<String> details) {
      // Failures never carry a manifest; the hash is empty for failures before the hash stage.
      return new AdmissionResult(false, stage, reason, hash, null, details);
    }

    boolean isMetadataVerifiedNotActivated() {
      return admitted;
    }

    String getStage() {
      return stage;
    }

    String getReason() {
      return reason;
    }

    String getManifestSha256() {
      return manifestSha256;
    }

    NativeMushafPackV2Manifest getManifest() {
      return manifest;
    }

    List<String> getDetails() {
      return details;
    }
  }
}
