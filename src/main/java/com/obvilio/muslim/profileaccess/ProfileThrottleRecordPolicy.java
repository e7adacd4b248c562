/*
 * Turns stored throttle JSON into validated records and decides which record changes are legal.
 * canonicalRecord accepts a string only if it has exactly the twelve expected keys and matches the
 * caller's profile, proof domain and credential epoch. Its state fields must also pass
 * ProfileThrottlePolicy.canonicalState, and the record must re-encode through Record.toJson to the
 * identical text. create builds records from typed values. isExactTransition,
 * isExactCredentialRebind and isPlausibleCommittedOperation compare epochs and, for transitions,
 * replay ProfileThrottlePolicy on the previous state so that the next record must be exactly what
 * the policy produces.
 */
package com.obvilio.muslim.profileaccess;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Canonical logical records and transition legality for durable throttle storage. */
public final class ProfileThrottleRecordPolicy {
  /**
   * The only accepted schema_version (used as both minimum and maximum below), and the value
   * toJson writes.
   */
  static final int SCHEMA_VERSION = 1;
  /**
   * Cap on the UTF-8 size of one record; canonicalDigest in the storage policy applies the same
   * limit.
   */
  static final int MAX_RECORD_BYTES = 4096;

  private ProfileThrottleRecordPolicy() {}

  /**
   * Every rejection of input or of the expected bindings surfaces as JSONException, so callers
   * handle one failure type.
   */
  static Record canonicalRecord(
      String json,
      String expectedProfileId,
      ProofDomain expectedProofDomain,
      long expectedCredentialEpoch)
      throws JSONException {
    // Caller-supplied expectations are checked before the input is touched, so a bad argument
    // fails even for valid JSON.
    requireExpectedBindings(expectedProfileId, expectedProofDomain, expectedCredentialEpoch);
    if (json == null) {
      throw invalid("throttle record required");
    }
    byte[] utf8 = json.getBytes(StandardCharsets.UTF_8);
    try {
      // Size is counted in UTF-8 bytes, not chars: 4096 ASCII characters pass, while 2049 two-byte
      // characters (4098 bytes) fail; an empty string fails too.
      if (utf8.length == 0 || utf8.length > MAX_RECORD_BYTES) {
        throw invalid("throttle record size");
      }
      String canonicalJson = new String(utf8, StandardCharsets.UTF_8);
      JSONObject object = new JSONObject(canonicalJson);
      // Both a missing key and an extra key reject the record.
      requireExactKeys(
          object,
          "schema_version",
          "profile_id",
          "proof_domain",
          "credential_epoch",
          "throttle_epoch",
          "failure_count",
          "penalty_ms",
          "boot_count",
          "last_wall_ms",
          "last_elapsed_ms",
          "not_before_wall_ms",
          "not_before_elapsed_ms");
      requireExactInteger(object.get("schema_version"), SCHEMA_VERSION, SCHEMA_VERSION, "schema_version");
      String profileId = requireString(object.get("profile_id"), "profile_id");
      // The id must equal the expected one and also be a valid credential profile id on its own.
      if (!expectedProfileId.equals(profileId) || !ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
        throw invalid("profile_id mismatch");
      }
      ProofDomain proofDomain = ProofDomain.parse(object.get("proof_domain"));
      if (proofDomain != expectedProofDomain) {
        throw invalid("proof_domain mismatch");
      }
      // Epochs must lie in 1..9007199254740991 and the credential epoch must match the expected
      // value exactly.
      long credentialEpoch =
          requireExactInteger(
              object.get("credential_epoch"),
              1L,
              9007199254740991L,
              "credential_epoch");
      if (credentialEpoch != expectedCredentialEpoch) {
        throw invalid("credential_epoch mismatch");
      }
      // Only range-checked here; its relation to earlier records is judged by the transition
      // methods.
      long throttleEpoch =
          requireExactInteger(
              object.get("throttle_epoch"),
              1L,
              9007199254740991L,
              "throttle_epoch");
      // The seven state fields are copied raw into a separate object, so canonicalState sees only
      // state keys and does its own type checks.
      JSONObject stateShape = new JSONObject();
      stateShape.put("failure_count", object.get("failure_count"));
      stateShape.put("penalty_ms", object.get("penalty_ms"));
      stateShape.put("boot_count", object.get("boot_count"));
      stateShape.put("last_wall_ms", object.get("last_wall_ms"));
      stateShape.put("last_elapsed_ms", object.get("last_elapsed_ms"));
      stateShape.put("not_before_wall_ms", object.get("not_before_wall_ms"));
      stateShape.put("not_before_elapsed_ms", object.get("not_before_elapsed_ms"));
      ProfileThrottlePolicy.State state = ProfileThrottlePolicy.canonicalState(stateShape);
      Record record =
          new Record(profileId, proofDomain, credentialEpoch, throttleEpoch, state);
      // Rejects any valid but differently written encoding, for example spaces after colons,
      // another key order or different string escaping, because toJson has one fixed form.
      if (!record.toJson().equals(canonicalJson)) {
        throw invalid("non-canonical throttle record encoding");
      }
      return record;
    } finally {
      // The byte copy is cleared in finally, so this runs on success and on every thrown
      // rejection.
      java.util.Arrays.fill(utf8, (byte) 0);
    }
  }

  /**
   * Throws IllegalArgumentException, not JSONException, and checks no relation between the epochs
   * or the state's contents beyond non-null.
   */
  static Record create(
      String profileId,
      ProofDomain proofDomain,
      long credentialEpoch,
      long throttleEpoch,
      ProfileThrottlePolicy.State state) {
    requireCreateBindings(profileId, proofDomain, credentialEpoch, throttleEpoch, state);
    return new Record(profileId, proofDomain, credentialEpoch, throttleEpoch, state);
  }

  /**
   * Never throws: every illegal or failing case yields false.
   */
  static boolean isExactTransition(
      ProfileThrottleStoragePolicy.Operation operation, Record previous, Record next) {
    if (operation == null || next == null) {
      return false;
    }
    // Without a previous record only INITIALIZE to a clean epoch-1 record is legal; INITIALIZE
    // with a previous record falls through to the final false.
    if (previous == null) {
      return operation == ProfileThrottleStoragePolicy.Operation.INITIALIZE
          && isCleanInitialization(next);
    }
    // Credential epoch must stay unchanged while the throttle epoch advances by exactly one, e.g.
    // 7 to 8; a previous epoch at the upper bound cannot advance, which keeps the +1 in range.
    if (!sameAuthority(previous, next)
        || previous.throttleEpoch == 9007199254740991L
        || next.throttleEpoch != previous.throttleEpoch + 1L) {
      return false;
    }
    // The next state's boot count and clock readings serve as the replay's current readings, so
    // next must be exactly what the policy would produce at those readings.
    ProfileThrottlePolicy.State expected = next.state;
    try {
      if (operation == ProfileThrottleStoragePolicy.Operation.RECORD_FAILURE) {
        return sameState(
            ProfileThrottlePolicy.recordFailure(
                previous.state,
                expected.getBootCount(),
                expected.getLastWallMs(),
                expected.getLastElapsedMs()),
            expected);
      }
      if (operation == ProfileThrottleStoragePolicy.Operation.REARM) {
        ProfileThrottlePolicy.Evaluation evaluation =
            ProfileThrottlePolicy.evaluate(
                previous.state,
                expected.getBootCount(),
                expected.getLastWallMs(),
                expected.getLastElapsedMs());
        // A rearm must leave access still blocked and yield the identical state.
        return evaluation.isRearmed()
            && !evaluation.isAllowed()
            && sameState(evaluation.getState(), expected);
      }
      return false;
    } catch (IllegalArgumentException | IllegalStateException e) {
      return false;
    }
  }

  /**
   * A credential rebind advances both epochs by exactly one and keeps the throttle state
   * unchanged.
   */
  static boolean isExactCredentialRebind(Record previous, Record next) {
    // Both epochs advance by one with state untouched, e.g. credential 3 and throttle 10 become 4
    // and 11; bound checks keep both increments in range.
    return previous != null
        && next != null
        && previous.profileId.equals(next.profileId)
        && previous.proofDomain == next.proofDomain
        && previous.credentialEpoch
            != 9007199254740991L
        && previous.throttleEpoch
            != 9007199254740991L
        && next.credentialEpoch == previous.credentialEpoch + 1L
        && next.throttleEpoch == previous.throttleEpoch + 1L
        && sameState(previous.state, next.state);
  }

  /**
   * Judges a committed record alone, without its predecessor, so it only checks shape: INITIALIZE
   * needs a clean record, and other operations need throttleEpoch above 1. RECORD_FAILURE needs at
   * least one failure, and REARM needs at least 5 failures and a positive penalty.
   */
  static boolean isPlausibleCommittedOperation(
      ProfileThrottleStoragePolicy.Operation operation, Record committed) {
    if (operation == null || committed == null) {
      return false;
    }
    if (operation == ProfileThrottleStoragePolicy.Operation.INITIALIZE) {
      return isCleanInitialization(committed);
    }
    if (committed.throttleEpoch <= 1L) {
      return false;
    }
    if (operation == ProfileThrottleStoragePolicy.Operation.RECORD_FAILURE) {
      return committed.state.getFailureCount() > 0L;
    }
    return operation == ProfileThrottleStoragePolicy.Operation.REARM
        && committed.state.getFailureCount() >= 5L
        && committed.state.getPenaltyMs() > 0L;
  }

  /**
   * Boot count and last clock readings may hold any value; only the epoch, counters and not-before
   * times must be at their initial values.
   */
  private static boolean isCleanInitialization(Record record) {
    ProfileThrottlePolicy.State state = record.state;
    return record.throttleEpoch == 1L
        && state.getFailureCount() == 0L
        && state.getPenaltyMs() == 0L
        && state.getNotBeforeWallMs() == 0L
        && state.getNotBeforeElapsedMs() == 0L;
  }

  /**
   * Throttle epoch is left out because every transition changes it.
   */
  private static boolean sameAuthority(Record left, Record right) {
    return left.profileId.equals(right.profileId)
        && left.proofDomain == right.proofDomain
        && left.credentialEpoch == right.credentialEpoch;
  }

  /**
   * Compares all seven state getters that toJson writes, so equal states here serialize to the
   * same state fields.
   */
  private static boolean sameState(
      ProfileThrottlePolicy.State left, ProfileThrottlePolicy.State right) {
    return left.getFailureCount() == right.getFailureCount()
        && left.getPenaltyMs() == right.getPenaltyMs()
        && left.getBootCount() == right.getBootCount()
        && left.getLastWallMs() == right.getLastWallMs()
        && left.getLastElapsedMs() == right.getLastElapsedMs()
        && left.getNotBeforeWallMs() == right.getNotBeforeWallMs()
        && left.getNotBeforeElapsedMs() == right.getNotBeforeElapsedMs();
  }

  /**
   * Uses JSONException so canonicalRecord reports bad expectations the same way as bad input.
   */
  private static void requireExpectedBindings(
      String profileId, ProofDomain proofDomain, long credentialEpoch) throws JSONException {
    if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
      throw invalid("invalid expected profile_id");
    }
    if (proofDomain == null) {
      throw invalid("expected proof_domain required");
    }
    if (!ProfileCredentialPolicy.isSafePositiveEpoch(credentialEpoch)) {
      throw invalid("invalid expected credential_epoch");
    }
  }

  private static void requireCreateBindings(
      String profileId,
      ProofDomain proofDomain,
      long credentialEpoch,
      long throttleEpoch,
      ProfileThrottlePolicy.State state) {
    if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
      throw new IllegalArgumentException("profileId");
    }
    if (proofDomain == null) {
      throw new IllegalArgumentException("proofDomain");
    }
    if (!ProfileCredentialPolicy.isSafePositiveEpoch(credentialEpoch)) {
      throw new IllegalArgumentException("credentialEpoch");
    }
    if (!ProfileCredentialPolicy.isSafePositiveEpoch(throttleEpoch)) {
      throw new IllegalArgumentException("throttleEpoch");
    }
    if (state == null) {
      throw new IllegalArgumentException("state");
    }
  }

  /**
   * No coercion: a numeric or null profile_id is rejected.
   */
  private static String requireString(Object value, String fieldName) throws JSONException {
    if (!(value instanceof String)) {
      throw invalid(fieldName + " string required");
    }
    return (String) value;
  }

  /**
   * Only Integer or Long pass; any other Number type, such as Double or BigDecimal, is rejected
   * even when its value is whole.
   */
  private static long requireExactInteger(
      Object value, long minimum, long maximum, String fieldName) throws JSONException {
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw invalid(fieldName + " integer required");
    }
    long number = ((Number) value).longValue();
    if (number < minimum || number > maximum) {
      throw invalid(fieldName + " out of range");
    }
    return number;
  }

  /**
   * The count check catches missing or extra keys early, and the removal loop rejects any key not
   * in the list.
   */
  private static void requireExactKeys(JSONObject object, String... keys)
      throws JSONException {
    if (object.length() != keys.length) {
      throw invalid("unexpected throttle record schema");
    }
    HashSet<String> remaining = new HashSet<>(Arrays.asList(keys));
    for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
      if (!remaining.remove(iterator.next())) {
        throw invalid("unexpected throttle record schema");
      }
    }
    if (!remaining.isEmpty()) {
      throw invalid("unexpected throttle record schema");
    }
  }

  /**
   * Returns rather than throws so call sites read throw invalid(...), letting the compiler see the
   * branch ends.
   */
  private static JSONException invalid(String message) {
    return new JSONException(message);
  }

  /**
   * Wire values are matched exactly when parsing and written by toJson and by the storage policy's
   * keys and associated data.
   */
  enum ProofDomain {
    PIN("PIN"),
    RECOVERY("RECOVERY");

    private final String wireValue;

    ProofDomain(String wireValue) {
      this.wireValue = wireValue;
    }

    String wireValue() {
      return wireValue;
    }

    /**
     * Matching is exact and case-sensitive, so "pin" or a non-string value is rejected.
     */
    static ProofDomain parse(Object value) throws JSONException {
      if (!(value instanceof String)) {
        throw invalid("proof_domain string required");
      }
      String wire = (String) value;
      for (ProofDomain candidate : values()) {
        if (candidate.wireValue.equals(wire)) {
          return candidate;
        }
      }
      throw invalid("unsupported proof_domain");
    }
  }

  /**
   * The constructor is private, and the shown code calls it only from canonicalRecord and create,
   * after their checks.
   */
  static final class Record {
    private final String profileId;
    private final ProofDomain proofDomain;
    private final long credentialEpoch;
    private final long throttleEpoch;
    private final ProfileThrottlePolicy.State state;

    private Record(
        String profileId,
        ProofDomain proofDomain,
        long credentialEpoch,
        long throttleEpoch,
        ProfileThrottlePolicy.State state) {
      this.profileId = profileId;
      this.proofDomain = proofDomain;
      this.credentialEpoch = credentialEpoch;
      this.throttleEpoch = throttleEpoch;
      this.state = state;
    }

    String getProfileId() {
      return profileId;
    }

    ProofDomain getProofDomain() {
      return proofDomain;
    }

    long getCredentialEpoch() {
      return credentialEpoch;
    }

    long getThrottleEpoch() {
      return throttleEpoch;
    }

    ProfileThrottlePolicy.State getState() {
      return state;
    }

    /**
     * Fixed key order, no whitespace and no schema changes: canonicalRecord compares stored text
     * against this output. Any change here makes every previously stored record fail as
     * non-canonical.
     */
    String toJson() {
      StringBuilder builder = new StringBuilder(384);
      builder.append('{')
          .append("\"schema_version\":").append(SCHEMA_VERSION)
          .append(",\"profile_id\":").append(JSONObject.quote(profileId))
          .append(",\"proof_domain\":").append(JSONObject.quote(proofDomain.wireValue()))
          .append(",\"credential_epoch\":").append(credentialEpoch)
          .append(",\"throttle_epoch\":").append(throttleEpoch)
          .append(",\"failure_count\":").append(state.getFailureCount())
          .append(",\"penalty_ms\":").append(state.getPenaltyMs())
          .append(",\"boot_count\":").append(state.getBootCount())
          .append(",\"last_wall_ms\":").append(state.getLastWallMs())
          .append(",\"last_elapsed_ms\":").append(state.getLastElapsedMs())
          .append(",\"not_before_wall_ms\":").append(state.getNotBeforeWallMs())
          .append(",\"not_before_elapsed_ms\":").append(state.getNotBeforeElapsedMs())
          .append('}');
      return builder.toString();
    }
  }
}
