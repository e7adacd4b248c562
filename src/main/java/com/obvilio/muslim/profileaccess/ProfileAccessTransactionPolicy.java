/*
 * Describes a change to one profile's stored access triplet (a credential record plus PIN and
 * recovery throttle records) as a bundle that is built, serialized, parsed back and used to
 * classify what is currently stored. The create, rotate and delete factories canonicalize their
 * inputs and keep digests of the source records and the full canonical text of the target records.
 * They then pass through build, which adds a target digest and a bundle digest once validateShape
 * accepts the result. canonicalBundle reverses toJson and accepts text only when the shape, the
 * recomputed bundle digest and a byte-exact re-encoding all agree. Bundle's classify methods then
 * tell whether each stored component still matches the source, already matches the target, or
 * matches neither.
 */
package com.obvilio.muslim.profileaccess;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds and validates canonical profile access transaction bundles. */
final class ProfileAccessTransactionPolicy {
    /**
     * Only version 1 is accepted by canonicalBundle. It is also the first value hashed by
     * computeBundleDigest, so changing it changes every bundle digest.
     */
    static final int SCHEMA_VERSION = 1;
    /**
     * Upper bound on the UTF-8 length of bundle text, 131072 bytes; canonicalBundle rejects longer
     * or empty input before parsing.
     */
    static final int MAX_BUNDLE_BYTES = 128 * 1024;
    /**
     * Each kind of digest hashes its own domain string as its first field, so the same values
     * hashed as a record, a target triplet or a bundle never feed SHA-256 the same input.
     */
    static final String BUNDLE_DIGEST_DOMAIN = "waqtuna-profile-access-transaction-bundle:v1";
    static final String TARGET_DIGEST_DOMAIN = "waqtuna-profile-access-transaction-target:v1";
    private static final String RECORD_DIGEST_DOMAIN = "waqtuna-profile-access-transaction-record:v1";
    /**
     * Lowercase hex form of a SHA-256 digest as hex() produces it; uppercase letters or any other
     * length fail the match.
     */
    private static final Pattern DIGEST = Pattern.compile("[a-f0-9]{64}");

    /**
     * Wire names are the exact strings written to and read from the operation field, and parse
     * compares them case-sensitively.
     */
    enum Operation {
        CREATE("CREATE"), ROTATE("ROTATE"), DELETE("DELETE");

        private final String wireValue;
        Operation(String wireValue) { this.wireValue = wireValue; }
        String wireValue() { return wireValue; }
        /**
         * Non-string JSON values are rejected first, so a number or JSONObject.NULL gives
         * "operation string required" rather than "unsupported operation".
         */
        static Operation parse(Object value) throws JSONException {
            if (!(value instanceof String)) throw invalid("operation string required");
            for (Operation operation : values()) if (operation.wireValue.equals(value)) return operation;
            throw invalid("unsupported operation");
        }
    }

    /**
     * Result of classifying one stored component against a bundle: it matches the pre-change
     * state, the post-change state, or neither.
     */
    enum ComponentState { SOURCE, TARGET, INVALID }

    /**
     * Immutable view of one transaction. Source fields hold digests of the records before the
     * change, while target fields hold the full canonical text the records should have afterwards.
     * CREATE leaves the source fields null; DELETE leaves the target fields and target digest
     * null.
     */
    static final class Bundle {
        private final Operation operation;
        private final String profileId;
        private final long sourceCredentialEpoch;
        private final long targetCredentialEpoch;
        private final String sourceCredentialDigest;
        private final String targetCredentialRecord;
        private final String pinSourceDigest;
        private final String pinTargetRecord;
        private final String recoverySourceDigest;
        private final String recoveryTargetRecord;
        /**
         * Null only for DELETE bundles. Otherwise it is the target-domain digest of operation,
         * profile id, target epoch and the three target records.
         */
        private final String targetTripletDigest;
        /**
         * Covers every other field. It is set only by build, or taken from parsed text that
         * canonicalBundle checks against a recomputation.
         */
        private final String bundleDigest;

        private Bundle(Operation operation, String profileId, long sourceCredentialEpoch,
                long targetCredentialEpoch, String sourceCredentialDigest, String targetCredentialRecord,
                String pinSourceDigest, String pinTargetRecord, String recoverySourceDigest,
                String recoveryTargetRecord, String targetTripletDigest, String bundleDigest) {
            this.operation = operation;
            this.profileId = profileId;
            this.sourceCredentialEpoch = sourceCredentialEpoch;
            this.targetCredentialEpoch = targetCredentialEpoch;
            this.sourceCredentialDigest = sourceCredentialDigest;
            this.targetCredentialRecord = targetCredentialRecord;
            this.pinSourceDigest = pinSourceDigest;
            this.pinTargetRecord = pinTargetRecord;
            this.recoverySourceDigest = recoverySourceDigest;
            this.recoveryTargetRecord = recoveryTargetRecord;
            this.targetTripletDigest = targetTripletDigest;
            this.bundleDigest = bundleDigest;
        }

        Operation getOperation() { return operation; }
        String getProfileId() { return profileId; }
        long getSourceCredentialEpoch() { return sourceCredentialEpoch; }
        long getTargetCredentialEpoch() { return targetCredentialEpoch; }
        String getSourceCredentialDigest() { return sourceCredentialDigest; }
        String getTargetCredentialRecord() { return targetCredentialRecord; }
        String getPinSourceDigest() { return pinSourceDigest; }
        String getPinTargetRecord() { return pinTargetRecord; }
        String getRecoverySourceDigest() { return recoverySourceDigest; }
        String getRecoveryTargetRecord() { return recoveryTargetRecord; }
        String getTargetTripletDigest() { return targetTripletDigest; }
        String getBundleDigest() { return bundleDigest; }
        String targetTripletDigest() { return targetTripletDigest; }

        /**
         * True only when all three stored records classify as TARGET. DELETE is refused up front
         * because, for DELETE, a missing record classifies as TARGET, and three nulls would
         * otherwise pass.
         */
        boolean matchesTargetTriplet(String credentialRecord, String pinRecord, String recoveryRecord) {
            if (operation == Operation.DELETE) return false;
            return classifyCredential(credentialRecord) == ComponentState.TARGET
                    && classifyPinThrottle(pinRecord) == ComponentState.TARGET
                    && classifyRecoveryThrottle(recoveryRecord) == ComponentState.TARGET;
        }

        /**
         * For CREATE, three null records all classify as SOURCE, since nothing existed before the
         * profile was created.
         */
        boolean matchesSourceTriplet(String credentialRecord, String pinRecord, String recoveryRecord) {
            return classifyCredential(credentialRecord) == ComponentState.SOURCE
                    && classifyPinThrottle(pinRecord) == ComponentState.SOURCE
                    && classifyRecoveryThrottle(recoveryRecord) == ComponentState.SOURCE;
        }

        /**
         * A ROTATE record can match either side, and the epoch separates them: the target epoch is
         * the source epoch plus one, and each check also requires its own epoch. The source side
         * is compared by digest and the target side by exact canonical text.
         */
        ComponentState classifyCredential(String credentialRecord) {
            // A null record means the component is absent, which is a valid state only on one side
            // of CREATE or DELETE.
            if (credentialRecord == null) {
                return absentComponentState();
            }
            // Any parse or policy failure yields INVALID instead of an exception.
            try {
                JSONObject canonical = canonicalCredentialObject(credentialRecord, profileId);
                long epoch = ProfileCredentialPolicy.credentialEpoch(canonical);
                String stable = stableCredentialText(canonical);
                // CREATE has no source credential, so its null source digest is never consulted.
                if (operation != Operation.CREATE && epoch == sourceCredentialEpoch
                        && sourceCredentialDigest.equals(recordDigest("credential", stable))) return ComponentState.SOURCE;
                // DELETE has no target record, so a present record under DELETE can only be SOURCE
                // or INVALID.
                if (operation != Operation.DELETE && epoch == targetCredentialEpoch
                        && targetCredentialRecord.equals(stable)) return ComponentState.TARGET;
            } catch (JSONException | RuntimeException ignored) {
                return ComponentState.INVALID;
            }
            return ComponentState.INVALID;
        }

        ComponentState classifyPinThrottle(String throttleRecord) {
            return classifyThrottle(throttleRecord, ProfileThrottleRecordPolicy.ProofDomain.PIN,
                    "pin", pinSourceDigest, pinTargetRecord);
        }

        ComponentState classifyRecoveryThrottle(String throttleRecord) {
            return classifyThrottle(throttleRecord, ProfileThrottleRecordPolicy.ProofDomain.RECOVERY,
                    "recovery", recoverySourceDigest, recoveryTargetRecord);
        }

        /**
         * Throttle records are compared against both sides. For ROTATE, a record that matches the
         * source digest counts as SOURCE only if the bundle's target throttle is an exact
         * credential rebind of it; otherwise the record is tried against the target. DELETE
         * returns SOURCE on a digest match alone, and CREATE skips the source test entirely.
         */
        private ComponentState classifyThrottle(String throttleRecord,
                ProfileThrottleRecordPolicy.ProofDomain domain, String digestLabel,
                String sourceDigest, String targetRecord) {
            if (throttleRecord == null) return absentComponentState();
            if (operation != Operation.CREATE) {
                // Failures here are swallowed so that a record which does not parse at the source
                // epoch still gets the target check below.
                try {
                    ProfileThrottleRecordPolicy.Record source = canonicalThrottle(
                            throttleRecord, profileId, domain, sourceCredentialEpoch);
                    // The record is canonicalized at the source epoch before hashing, so the
                    // digest compared is that of its canonical JSON, not of the raw stored text.
                    if (sourceDigest.equals(recordDigest(digestLabel, source.toJson()))) {
                        if (operation == Operation.DELETE) return ComponentState.SOURCE;
                        ProfileThrottleRecordPolicy.Record target = canonicalThrottle(
                                targetRecord, profileId, domain, targetCredentialEpoch);
                        if (ProfileThrottleRecordPolicy.isExactCredentialRebind(source, target))
                            return ComponentState.SOURCE;
                    }
                } catch (JSONException | RuntimeException ignored) {}
            }
            // Example with source epoch 4 under ROTATE: a record that did not come back as SOURCE
            // above is canonicalized at epoch 5. It counts as TARGET only if that text equals the
            // bundle's target throttle text exactly.
            if (operation != Operation.DELETE) {
                try {
                    ProfileThrottleRecordPolicy.Record target = canonicalThrottle(
                            throttleRecord, profileId, domain, targetCredentialEpoch);
                    if (targetRecord.equals(target.toJson())) return ComponentState.TARGET;
                } catch (JSONException | RuntimeException ignored) {
                    return ComponentState.INVALID;
                }
            }
            return ComponentState.INVALID;
        }

        /**
         * Absence is SOURCE for CREATE, where nothing existed yet, and TARGET for DELETE, where
         * nothing should remain. A ROTATE triplet must be present on both sides.
         */
        private ComponentState absentComponentState() {
            if (operation == Operation.CREATE) return ComponentState.SOURCE;
            if (operation == Operation.DELETE) return ComponentState.TARGET;
            return ComponentState.INVALID;
        }

        /**
         * Writes keys in a fixed order with stable string escaping. canonicalBundle compares this
         * output byte for byte with the text it parsed, so reordering keys or changing the
         * escaping here makes every stored bundle fail to load.
         */
        String toJson() {
            StringBuilder out = new StringBuilder(8 * 1024);
            out.append("{\"version\":").append(SCHEMA_VERSION).append(",\"operation\":");
            appendStableJsonString(out, operation.wireValue());
            out.append(",\"profile_id\":");
            appendStableJsonString(out, profileId);
            out.append(",\"source_credential_epoch\":").append(sourceCredentialEpoch)
                    .append(",\"target_credential_epoch\":").append(targetCredentialEpoch)
                    .append(",\"source_credential_digest\":");
            appendNullableString(out, sourceCredentialDigest);
            out.append(",\"target_credential_record\":");
            appendNullableString(out, targetCredentialRecord);
            out.append(",\"pin_source_digest\":");
            appendNullableString(out, pinSourceDigest);
            out.append(",\"pin_target_record\":");
            appendNullableString(out, pinTargetRecord);
            out.append(",\"recovery_source_digest\":");
            appendNullableString(out, recoverySourceDigest);
            out.append(",\"recovery_target_record\":");
            appendNullableString(out, recoveryTargetRecord);
            out.append(",\"target_triplet_digest\":");
            appendNullableString(out, targetTripletDigest);
            out.append(",\"bundle_digest\":");
            appendNullableString(out, bundleDigest);
            return out.append('}').toString();
        }

        /**
         * Writes JSON null for absent fields, so every operation produces the same key set that
         * requireExactKeys demands.
         */
        private static void appendNullableString(StringBuilder out, String value) {
            if (value == null) out.append("null");
            else appendStableJsonString(out, value);
        }
    }

    private ProfileAccessTransactionPolicy() {}

    /**
     * Starts a profile's first credential. The source epoch is 0, the target epoch is 1, and all
     * three target records must be canonical at epoch 1.
     */
    static Bundle create(String profileId, String targetCredentialRecord, String targetPinRecord,
            String targetRecoveryRecord) throws JSONException {
        requireProfileId(profileId);
        String credential = canonicalCredential(targetCredentialRecord, profileId, 1L);
        ProfileThrottleRecordPolicy.Record pin = canonicalThrottle(targetPinRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.PIN, 1L);
        ProfileThrottleRecordPolicy.Record recovery = canonicalThrottle(targetRecoveryRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.RECOVERY, 1L);
        // Both throttles must be exact INITIALIZE transitions from no prior record, and they must
        // carry identical state values, field by field.
        if (!isCleanInitialization(pin) || !isCleanInitialization(recovery)
                || !sameThrottleState(pin.getState(), recovery.getState())) {
            throw invalid("CREATE requires two clean epoch-one throttles");
        }
        // No source digests are stored, because no records exist before CREATE.
        return build(Operation.CREATE, profileId, 0L, 1L, null, credential, null,
                pin.toJson(), null, recovery.toJson());
    }

    /**
     * Moves the credential to the next epoch and requires both throttle records to carry over as
     * exact credential rebinds. Example: a source credential at epoch 4 gives target epoch 5; the
     * target credential must declare 5, source throttles are canonicalized at 4 and target
     * throttles at 5.
     */
    static Bundle rotate(String profileId, String sourceCredentialRecord, String targetCredentialRecord,
            String sourcePinRecord, String targetPinRecord, String sourceRecoveryRecord,
            String targetRecoveryRecord) throws JSONException {
        requireProfileId(profileId);
        JSONObject sourceCredential = canonicalCredentialObject(sourceCredentialRecord, profileId);
        // The epoch comes from the source credential itself, not from a caller argument.
        long sourceEpoch = ProfileCredentialPolicy.credentialEpoch(sourceCredential);
        // 2^53 - 1, the largest integer JSON numbers carry exactly
        if (sourceEpoch == 9007199254740991L) throw invalid("credential epoch exhausted");
        long targetEpoch = sourceEpoch + 1L;
        String target = canonicalCredential(targetCredentialRecord, profileId, targetEpoch);
        ProfileThrottleRecordPolicy.Record pinSource = canonicalThrottle(sourcePinRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.PIN, sourceEpoch);
        ProfileThrottleRecordPolicy.Record pinTarget = canonicalThrottle(targetPinRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.PIN, targetEpoch);
        ProfileThrottleRecordPolicy.Record recoverySource = canonicalThrottle(sourceRecoveryRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.RECOVERY, sourceEpoch);
        ProfileThrottleRecordPolicy.Record recoveryTarget = canonicalThrottle(targetRecoveryRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.RECOVERY, targetEpoch);
        if (!ProfileThrottleRecordPolicy.isExactCredentialRebind(pinSource, pinTarget)
                || !ProfileThrottleRecordPolicy.isExactCredentialRebind(recoverySource, recoveryTarget)) {
            throw invalid("ROTATE must preserve both complete throttle states");
        }
        // Sources go in as record-domain digests labelled credential, pin and recovery. Targets go
        // in as full canonical text.
        return build(Operation.ROTATE, profileId, sourceEpoch, targetEpoch,
                recordDigest("credential", stableCredentialText(sourceCredential)), target,
                recordDigest("pin", pinSource.toJson()), pinTarget.toJson(),
                recordDigest("recovery", recoverySource.toJson()), recoveryTarget.toJson());
    }

    /**
     * Captures the three current records by digest only. Nothing is to remain, so every target
     * field is null and both epochs equal the source epoch.
     */
    static Bundle delete(String profileId, String sourceCredentialRecord, String sourcePinRecord,
            String sourceRecoveryRecord) throws JSONException {
        requireProfileId(profileId);
        JSONObject sourceCredential = canonicalCredentialObject(sourceCredentialRecord, profileId);
        long epoch = ProfileCredentialPolicy.credentialEpoch(sourceCredential);
        ProfileThrottleRecordPolicy.Record pin = canonicalThrottle(sourcePinRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.PIN, epoch);
        ProfileThrottleRecordPolicy.Record recovery = canonicalThrottle(sourceRecoveryRecord, profileId,
                ProfileThrottleRecordPolicy.ProofDomain.RECOVERY, epoch);
        return build(Operation.DELETE, profileId, epoch, epoch,
                recordDigest("credential", stableCredentialText(sourceCredential)), null,
                recordDigest("pin", pin.toJson()), null,
                recordDigest("recovery", recovery.toJson()), null);
    }

    /**
     * Parses bundle text and accepts it only if every check passes, in this order: size, JSON
     * syntax, exact key set, version, operation, profile id equal to expectedProfileId, epoch
     * ranges, digest formats, shape, bundle digest, and byte-exact canonical encoding.
     */
    static Bundle canonicalBundle(String json, String expectedProfileId) throws JSONException {
        requireProfileId(expectedProfileId);
        if (json == null) throw invalid("transaction bundle required");
        byte[] utf8 = json.getBytes(StandardCharsets.UTF_8);
        try {
            // The limit applies to UTF-8 bytes, not chars: a string of 50000 three-byte characters
            // is 150000 bytes and is rejected.
            if (utf8.length == 0 || utf8.length > MAX_BUNDLE_BYTES) throw invalid("transaction bundle size");
            // Parsing works on the string rebuilt from those bytes, and the final encoding check
            // compares against this same string.
            String exact = new String(utf8, StandardCharsets.UTF_8);
            JSONObject object = new JSONObject(exact);
            requireExactKeys(object, "version", "operation", "profile_id", "source_credential_epoch",
                    "target_credential_epoch", "source_credential_digest", "target_credential_record",
                    "pin_source_digest", "pin_target_record", "recovery_source_digest",
                    "recovery_target_record", "target_triplet_digest", "bundle_digest");
            // Only an Integer or Long equal to 1 passes; any other Number type fails even with
            // value 1.
            requireExactInteger(object.get("version"), SCHEMA_VERSION, SCHEMA_VERSION, "version");
            Operation operation = Operation.parse(object.get("operation"));
            String profileId = requireString(object.get("profile_id"), "profile_id");
            // A bundle parsed for one profile is refused for any other, even when it is otherwise
            // well-formed.
            if (!expectedProfileId.equals(profileId)) throw invalid("profile_id mismatch");
            // 0 is admitted here for CREATE; validateShape then narrows the allowed epochs for
            // each operation.
            long sourceEpoch = requireExactInteger(object.get("source_credential_epoch"), 0L,
                    9007199254740991L, "source_credential_epoch");
            long targetEpoch = requireExactInteger(object.get("target_credential_epoch"), 1L,
                    9007199254740991L, "target_credential_epoch");
            // Digest fields must be 64 lowercase hex chars or JSON null, and record fields must be
            // strings or null. bundle_digest can never be null.
            Bundle decoded = new Bundle(operation, profileId, sourceEpoch, targetEpoch,
                    nullableDigest(object.get("source_credential_digest"), "source_credential_digest"),
                    nullableString(object.get("target_credential_record"), "target_credential_record"),
                    nullableDigest(object.get("pin_source_digest"), "pin_source_digest"),
                    nullableString(object.get("pin_target_record"), "pin_target_record"),
                    nullableDigest(object.get("recovery_source_digest"), "recovery_source_digest"),
                    nullableString(object.get("recovery_target_record"), "recovery_target_record"),
                    nullableDigest(object.get("target_triplet_digest"), "target_triplet_digest"),
                    requireDigest(object.get("bundle_digest"), "bundle_digest"));
            // Rejects shapes that do not fit the operation and re-parses every target record, so
            // unparseable target text is refused before any digest is checked.
            validateShape(decoded);
            String expectedDigest = computeBundleDigest(decoded);
            // The recomputation covers every field except bundle_digest itself, so changing any
            // other field without recomputing fails here.
            if (!decoded.bundleDigest.equals(expectedDigest)) throw invalid("bundle_digest mismatch");
            // Extra whitespace, a different key order, or alternative escaping such as an
            // unescaped slash all fail here, because toJson always escapes '/' and always uses a
            // fixed order.
            if (!decoded.toJson().equals(exact)) throw invalid("non-canonical transaction bundle encoding");
            return decoded;
        } catch (JSONException e) {
            throw invalid("invalid transaction bundle");
        } finally {
            // The byte copy is zeroed whether the bundle is accepted or rejected.
            Arrays.fill(utf8, (byte) 0);
        }
    }

    /**
     * Builds in three passes. The target digest is computed from a bundle with no digests, the
     * bundle carrying that digest goes through validateShape, and the bundle digest is then
     * computed over that partial bundle. computeBundleDigest never reads bundleDigest, so its
     * value on the partial bundle equals its value on the final one.
     */
    private static Bundle build(Operation operation, String profileId, long sourceEpoch,
            long targetEpoch, String sourceCredentialDigest, String targetCredentialRecord,
            String pinSourceDigest, String pinTargetRecord, String recoverySourceDigest,
            String recoveryTargetRecord) throws JSONException {
        Bundle unsigned = new Bundle(operation, profileId, sourceEpoch, targetEpoch,
                sourceCredentialDigest, targetCredentialRecord, pinSourceDigest, pinTargetRecord,
                recoverySourceDigest, recoveryTargetRecord, null, null);
        // DELETE has no target to digest, and validateShape requires this field to be null for
        // DELETE.
        String target = operation == Operation.DELETE ? null : computeTargetDigest(unsigned);
        Bundle partial = new Bundle(operation, profileId, sourceEpoch, targetEpoch,
                sourceCredentialDigest, targetCredentialRecord, pinSourceDigest, pinTargetRecord,
                recoverySourceDigest, recoveryTargetRecord, target, null);
        // Validating before the bundle digest is computed means a digest is never produced for a
        // shape that canonicalBundle would reject.
        validateShape(partial);
        return new Bundle(operation, profileId, sourceEpoch, targetEpoch, sourceCredentialDigest,
                targetCredentialRecord, pinSourceDigest, pinTargetRecord, recoverySourceDigest,
                recoveryTargetRecord, target, computeBundleDigest(partial));
    }

    /**
     * Checks the field combination each operation allows and re-parses every target record at its
     * target epoch. Both build and canonicalBundle call it, so bundles produced and bundles read
     * meet the same rules.
     */
    private static void validateShape(Bundle bundle) throws JSONException {
        requireProfileId(bundle.profileId);
        if (bundle.operation == Operation.CREATE) {
            if (bundle.sourceCredentialEpoch != 0L || bundle.targetCredentialEpoch != 1L
                    || bundle.sourceCredentialDigest != null || bundle.pinSourceDigest != null
                    || bundle.recoverySourceDigest != null || bundle.targetCredentialRecord == null
                    || bundle.pinTargetRecord == null || bundle.recoveryTargetRecord == null
                    || bundle.targetTripletDigest == null) throw invalid("invalid CREATE bundle shape");
            // The result is not used; the call only throws when the target text does not parse as
            // an epoch-one credential.
            canonicalCredential(bundle.targetCredentialRecord, bundle.profileId, 1L);
            ProfileThrottleRecordPolicy.Record pin = canonicalThrottle(bundle.pinTargetRecord,
                    bundle.profileId, ProfileThrottleRecordPolicy.ProofDomain.PIN, 1L);
            ProfileThrottleRecordPolicy.Record recovery = canonicalThrottle(bundle.recoveryTargetRecord,
                    bundle.profileId, ProfileThrottleRecordPolicy.ProofDomain.RECOVERY, 1L);
            if (!isCleanInitialization(pin) || !isCleanInitialization(recovery)
                    || !sameThrottleState(pin.getState(), recovery.getState())) {
                throw invalid("CREATE throttle target is not a clean initialization");
            }
            requireExactTargetDigest(bundle);
            return;
        }
        // From here on the operation is ROTATE or DELETE, and both need all three source digests.
        requireDigest(bundle.sourceCredentialDigest, "source_credential_digest");
        requireDigest(bundle.pinSourceDigest, "pin_source_digest");
        requireDigest(bundle.recoverySourceDigest, "recovery_source_digest");
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(bundle.sourceCredentialEpoch))
            throw invalid("invalid source credential epoch");
        if (bundle.operation == Operation.ROTATE) {
            // The ceiling check keeps sourceCredentialEpoch + 1 from passing the largest accepted
            // epoch. For example, source epoch 6 requires a target epoch of exactly 7.
            if (bundle.sourceCredentialEpoch == 9007199254740991L
                    || bundle.targetCredentialEpoch != bundle.sourceCredentialEpoch + 1L
                    || bundle.targetCredentialRecord == null || bundle.pinTargetRecord == null
                    || bundle.recoveryTargetRecord == null || bundle.targetTripletDigest == null) {
                throw invalid("invalid ROTATE bundle shape");
            }
            canonicalCredential(bundle.targetCredentialRecord, bundle.profileId, bundle.targetCredentialEpoch);
            ProfileThrottleRecordPolicy.Record pin = canonicalThrottle(bundle.pinTargetRecord,
                    bundle.profileId, ProfileThrottleRecordPolicy.ProofDomain.PIN, bundle.targetCredentialEpoch);
            ProfileThrottleRecordPolicy.Record recovery = canonicalThrottle(bundle.recoveryTargetRecord,
                    bundle.profileId, ProfileThrottleRecordPolicy.ProofDomain.RECOVERY,
                    bundle.targetCredentialEpoch);
            // A target throttle epoch of 1 or less is refused for ROTATE.
            if (pin.getThrottleEpoch() < 2L || recovery.getThrottleEpoch() < 2L)
                throw invalid("ROTATE throttle epoch must advance");
            requireExactTargetDigest(bundle);
            return;
        }
        // Only DELETE reaches this point. Its target fields and target digest must all be null,
        // and its two epochs must be equal.
        if (bundle.operation != Operation.DELETE || bundle.targetCredentialEpoch != bundle.sourceCredentialEpoch
                || bundle.targetCredentialRecord != null || bundle.pinTargetRecord != null
                || bundle.recoveryTargetRecord != null || bundle.targetTripletDigest != null) {
            throw invalid("invalid DELETE bundle shape");
        }
    }

    /**
     * Recomputes the target digest from the bundle's own fields, so a target digest taken from
     * parsed text cannot disagree with the records it names.
     */
    private static void requireExactTargetDigest(Bundle bundle) throws JSONException {
        requireDigest(bundle.targetTripletDigest, "target_triplet_digest");
        if (!bundle.targetTripletDigest.equals(computeTargetDigest(bundle)))
            throw invalid("target_triplet_digest mismatch");
    }

    /**
     * True when the record is exactly what INITIALIZE from no prior record would produce.
     */
    private static boolean isCleanInitialization(ProfileThrottleRecordPolicy.Record record) {
        return ProfileThrottleRecordPolicy.isExactTransition(ProfileThrottleStoragePolicy.Operation.INITIALIZE,
                null, record);
    }

    /**
     * Compares all seven state values; CREATE uses it so that the PIN and recovery throttles start
     * from the same state.
     */
    private static boolean sameThrottleState(ProfileThrottlePolicy.State first,
            ProfileThrottlePolicy.State second) {
        return first.getFailureCount() == second.getFailureCount()
                && first.getPenaltyMs() == second.getPenaltyMs()
                && first.getBootCount() == second.getBootCount()
                && first.getLastWallMs() == second.getLastWallMs()
                && first.getLastElapsedMs() == second.getLastElapsedMs()
                && first.getNotBeforeWallMs() == second.getNotBeforeWallMs()
                && first.getNotBeforeElapsedMs() == second.getNotBeforeElapsedMs();
    }

    /**
     * Returns the stable credential text after checking the declared epoch. For example, a
     * credential declaring epoch 3 passed with expectedEpoch 4 is refused.
     */
    private static String canonicalCredential(String record, String profileId,
            long expectedEpoch) throws JSONException {
        JSONObject canonical = canonicalCredentialObject(record, profileId);
        if (ProfileCredentialPolicy.credentialEpoch(canonical) != expectedEpoch)
            throw invalid("invalid credential record");
        return stableCredentialText(canonical);
    }

    /**
     * Rejects null, empty text and text over 32768 UTF-8 bytes before any parse, then tries the
     * direct canonical parse and falls back to the re-parse check.
     */
    private static JSONObject canonicalCredentialObject(String record, String profileId)
            throws JSONException {
        if (record == null) throw invalid("invalid credential record");
        byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
        try {
            if (bytes.length == 0 || bytes.length > 32768)
                throw invalid("invalid credential record");
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
        try {
            return ProfileCredentialPolicy.canonicalRecord(record, profileId);
        } catch (JSONException | RuntimeException opaqueRejected) {
            try {
                // A record the direct parse rejects is accepted only when its re-parsed
                // form serializes back to exactly the stored text.
                JSONObject semantic = ProfileCredentialPolicy.canonicalRecord(
                        new JSONObject(record).toString(), profileId);
                if (!stableCredentialText(semantic).equals(record))
                    throw invalid("invalid credential record");
                return semantic;
            } catch (JSONException | RuntimeException ignored) {
                // Every fallback failure, including the text mismatch thrown just above, ends in
                // the same message.
                throw invalid("invalid credential record");
            }
        }
    }

    /**
     * Rebuilds the credential from the named fields only, in a fixed order. Any other key in the
     * object is left out of the text, and a missing or wrongly typed field throws.
     */
    private static String stableCredentialText(JSONObject credential) throws JSONException {
        try {
            StringBuilder out = new StringBuilder(32768);
            out.append("{\"version\":").append(credential.getLong("version"))
                    .append(",\"profile_id\":");
            appendStableJsonString(out, credential.getString("profile_id"));
            out.append(",\"access_state\":");
            appendStableJsonString(out, credential.getString("access_state"));
            out.append(",\"credential_epoch\":").append(credential.getLong("credential_epoch"))
                    .append(",\"keyset_id\":");
            appendStableJsonString(out, credential.getString("keyset_id"));
            out.append(",\"keyset_epoch\":").append(credential.getLong("keyset_epoch"))
                    .append(",\"pin\":");
            appendStableWrapper(out, credential.getJSONObject("pin"));
            out.append(",\"recovery\":");
            appendStableWrapper(out, credential.getJSONObject("recovery"));
            String result = out.append('}').toString();
            // The rebuilt text is held to the same 32768-byte limit as stored input.
            byte[] bytes = result.getBytes(StandardCharsets.UTF_8);
            try {
                if (bytes.length == 0 || bytes.length > 32768)
                    throw invalid("invalid credential record");
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
            return result;
        } catch (JSONException e) {
            throw invalid("invalid credential record");
        }
    }

    /**
     * Writes the pin or recovery wrapper, with its nested kdf and envelope objects, in fixed key
     * order and with the same escaping as the rest of the text.
     */
    private static void appendStableWrapper(StringBuilder out, JSONObject wrapper) throws JSONException {
        JSONObject kdf = wrapper.getJSONObject("kdf");
        JSONObject envelope = wrapper.getJSONObject("envelope");
        out.append("{\"wrapper_version\":").append(wrapper.getLong("wrapper_version"))
                .append(",\"wrapper_epoch\":").append(wrapper.getLong("wrapper_epoch"))
                .append(",\"pepper_version\":").append(wrapper.getLong("pepper_version"))
                .append(",\"kdf\":{\"algorithm\":");
        appendStableJsonString(out, kdf.getString("algorithm"));
        out.append(",\"version\":").append(kdf.getLong("version"))
                .append(",\"memory_kib\":").append(kdf.getLong("memory_kib"))
                .append(",\"iterations\":").append(kdf.getLong("iterations"))
                .append(",\"parallelism\":").append(kdf.getLong("parallelism"))
                .append(",\"salt\":");
        appendStableJsonString(out, kdf.getString("salt"));
        out.append("},\"envelope\":{\"v\":").append(envelope.getLong("v"))
                .append(",\"iv\":");
        appendStableJsonString(out, envelope.getString("iv"));
        out.append(",\"ct\":");
        appendStableJsonString(out, envelope.getString("ct"));
        out.append("}}");
    }

    private static void appendStableJsonString(StringBuilder out, String value) {
        out.append('"');
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '/': out.append("\\/"); break;
                default:
                    if (ch <= 0x1f) {
                        out.append("\\u00");
                        out.append(Character.forDigit((ch >>> 4) & 0xf, 16));
                        out.append(Character.forDigit(ch & 0xf, 16));
                    } else {
                        out.append(ch);
                    }
                    break;
            }
        }
        out.append('"');
    }

    /**
     * Turns a parse JSONException into one generic message; other exceptions from the policy call
     * pass through unchanged.
     */
    private static ProfileThrottleRecordPolicy.Record canonicalThrottle(String record,
            String profileId, ProfileThrottleRecordPolicy.ProofDomain domain,
            long credentialEpoch) throws JSONException {
        try {
            return ProfileThrottleRecordPolicy.canonicalRecord(record, profileId, domain,
                    credentialEpoch);
        } catch (JSONException e) {
            throw invalid("invalid throttle record");
        }
    }

    /**
     * The labels credential, pin and recovery keep a digest of one kind of record from matching a
     * digest of another kind with identical text.
     */
    private static String recordDigest(String component, String recordJson) {
        return digest(RECORD_DIGEST_DOMAIN, component, recordJson);
    }

    /**
     * Hashes every field except bundleDigest, in a fixed order. Null fields are hashed as the
     * single marker byte that updateField writes for null.
     */
    private static String computeBundleDigest(Bundle bundle) {
        return digest(BUNDLE_DIGEST_DOMAIN, Integer.toString(SCHEMA_VERSION),
                bundle.operation.wireValue(), bundle.profileId,
                Long.toString(bundle.sourceCredentialEpoch), Long.toString(bundle.targetCredentialEpoch),
                bundle.sourceCredentialDigest, bundle.targetCredentialRecord, bundle.pinSourceDigest,
                bundle.pinTargetRecord, bundle.recoverySourceDigest, bundle.recoveryTargetRecord,
                bundle.targetTripletDigest);
    }

    /**
     * Covers only the post-change side: operation, profile id, target epoch and the three target
     * records. The static matchesTargetTriplet recomputes the same fields in the same order.
     */
    private static String computeTargetDigest(Bundle bundle) {
        return digest(TARGET_DIGEST_DOMAIN, bundle.operation.wireValue(), bundle.profileId,
                Long.toString(bundle.targetCredentialEpoch), bundle.targetCredentialRecord,
                bundle.pinTargetRecord, bundle.recoveryTargetRecord);
    }

    /**
     * Checks stored records against a target digest without needing a Bundle. Bad arguments return
     * false instead of throwing: CREATE requires epoch 1, ROTATE requires epoch 2 or more, DELETE
     * is never accepted, and the expected digest must be 64 lowercase hex chars.
     */
    static boolean matchesTargetTriplet(Operation operation, String profileId, long epoch,
            String expectedDigest, String credentialRecord, String pinRecord,
            String recoveryRecord) {
        if (operation == null || operation == Operation.DELETE || !ProfileCredentialPolicy.isCredentialProfileId(profileId)
                || !ProfileCredentialPolicy.isSafePositiveEpoch(epoch)
                || (operation == Operation.CREATE && epoch != 1L)
                || (operation == Operation.ROTATE && epoch < 2L)
                || expectedDigest == null || !DIGEST.matcher(expectedDigest).matches()) return false;
        try {
            // Each record is canonicalized at the given epoch first, so the digest covers
            // canonical text, the same form that computeTargetDigest sees in a built bundle.
            String credential = canonicalCredential(credentialRecord, profileId, epoch);
            String pin = canonicalThrottle(pinRecord, profileId,
                    ProfileThrottleRecordPolicy.ProofDomain.PIN, epoch).toJson();
            String recovery = canonicalThrottle(recoveryRecord, profileId,
                    ProfileThrottleRecordPolicy.ProofDomain.RECOVERY, epoch).toJson();
            String actual = digest(TARGET_DIGEST_DOMAIN, operation.wireValue(), profileId,
                    Long.toString(epoch), credential, pin, recovery);
            return expectedDigest.equals(actual);
        } catch (JSONException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Hashes the domain and then each value with SHA-256, every one framed by updateField, and
     * returns 64 lowercase hex chars.
     */
    private static String digest(String domain, String... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateField(digest, domain);
            for (String value : values) updateField(digest, value);
            byte[] bytes = digest.digest();
            try { return hex(bytes); } finally { Arrays.fill(bytes, (byte) 0); }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Frames one field. Null is the single byte 0; a string is byte 1, then its UTF-8 length as 8
     * big-endian bytes, then the bytes themselves. For example, "ab" feeds 01, 00 00 00 00 00 00
     * 00 02, 61 62. The length prefix keeps ("ab","c") and ("a","bc") apart.
     */
    private static void updateField(MessageDigest digest, String value) {
        if (value == null) {
            digest.update((byte) 0);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] length = ByteBuffer.allocate(Long.BYTES).putLong(bytes.length).array();
        try {
            digest.update((byte) 1);
            digest.update(length);
            digest.update(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
            Arrays.fill(length, (byte) 0);
        }
    }

    /**
     * Writes two lowercase hex chars per byte, high nibble first. For example, byte 0xA7, stored
     * as -89, is masked to 167 and written as a7.
     */
    private static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            out[i * 2] = digits[b >>> 4];
            out[i * 2 + 1] = digits[b & 0xf];
        }
        return new String(out);
    }

    private static void requireProfileId(String value) throws JSONException {
        if (!ProfileCredentialPolicy.isCredentialProfileId(value)) throw invalid("invalid profile_id");
    }

    /**
     * Only JSONObject.NULL maps to null. A missing key never reaches here, because
     * requireExactKeys has already demanded every key.
     */
    private static String nullableDigest(Object value, String name) throws JSONException {
        if (value == JSONObject.NULL) return null;
        return requireDigest(value, name);
    }

    private static String nullableString(Object value, String name) throws JSONException {
        if (value == JSONObject.NULL) return null;
        return requireString(value, name);
    }

    private static String requireDigest(Object value, String name) throws JSONException {
        if (!(value instanceof String) || !DIGEST.matcher((String) value).matches())
            throw invalid(name + " invalid");
        return (String) value;
    }

    private static String requireString(Object value, String name) throws JSONException {
        if (!(value instanceof String)) throw invalid(name + " string required");
        return (String) value;
    }

    /**
     * Only Integer and Long values are accepted, so a value that org.json parsed as another Number
     * type fails even inside the range. Both bounds are inclusive.
     */
    private static long requireExactInteger(Object value, long min, long max, String name)
            throws JSONException {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid(name + " integer required");
        long result = ((Number) value).longValue();
        if (result < min || result > max) throw invalid(name + " out of range");
        return result;
    }

    /**
     * The size check plus removal from the expected set make the match exact. For example, 13 keys
     * with one misspelled fails on remove, and a missing key fails the size check.
     */
    private static void requireExactKeys(JSONObject object, String... names) throws JSONException {
        if (object.length() != names.length) throw invalid("unexpected bundle schema");
        Set<String> expected = new HashSet<>(Arrays.asList(names));
        Iterator<String> actual = object.keys();
        while (actual.hasNext()) if (!expected.remove(actual.next())) throw invalid("unexpected bundle schema");
        if (!expected.isEmpty()) throw invalid("unexpected bundle schema");
    }

    /**
     * Every validation failure in this class is reported as a JSONException built here.
     */
    private static JSONException invalid(String message) {
        return new JSONException(message);
    }
}
