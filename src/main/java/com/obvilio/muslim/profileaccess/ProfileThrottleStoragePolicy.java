package com.obvilio.muslim.profileaccess;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Stateless naming, digest and associated-data policy for encrypted throttle storage.
 */
final class ProfileThrottleStoragePolicy {
  static final String MAIN_PREFS_NAME = "waqtuna_profile_throttle_main_v1";
  static final String JOURNAL_PREFS_NAME = "waqtuna_profile_throttle_journal_v1";
  static final String DATA_ALIAS_PREFIX = "waqtuna_profile_throttle_data_v1_";
  static final String JOURNAL_ALIAS_PREFIX = "waqtuna_profile_throttle_journal_v1_";
  static final String HIGH_WATER_ALIAS_PREFIX = "waqtuna_profile_throttle_hw_v1_";
  static final String PENDING_ALIAS_PREFIX = "waqtuna_profile_throttle_pending_v1_";
  static final int ENVELOPE_VERSION = 1;
  static final int MAX_ENVELOPE_BYTES = 16 * 1024;
  static final int SHA256_BYTES = 32;
  static final int GCM_IV_BYTES = 12;
  static final int GCM_TAG_BITS = 128;

  private static final Pattern SHA256_HEX = Pattern.compile("[a-f0-9]{64}");

  private ProfileThrottleStoragePolicy() {}

  static String mainStorageKey(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    return "t." + pairToken(profileId, proofDomain);
  }

  static String journalStorageKey(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    return "j." + pairToken(profileId, proofDomain);
  }

  static String dataKeyAlias(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    return DATA_ALIAS_PREFIX + pairToken(profileId, proofDomain);
  }

  static String journalKeyAlias(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    return JOURNAL_ALIAS_PREFIX + pairToken(profileId, proofDomain);
  }

  static String highWaterAliasPrefix(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    return HIGH_WATER_ALIAS_PREFIX + pairToken(profileId, proofDomain) + "_e";
  }

  static String highWaterAlias(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain, long throttleEpoch) {
    requireEpoch("throttleEpoch", throttleEpoch);
    return highWaterAliasPrefix(profileId, proofDomain) + throttleEpoch;
  }

  static long parseHighWaterEpoch(
      String alias,
      String profileId,
      ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    if (alias == null) {
      throw new IllegalArgumentException("alias");
    }
    String prefix = highWaterAliasPrefix(profileId, proofDomain);
    if (!alias.startsWith(prefix)) {
      throw new IllegalArgumentException("alias");
    }
    String suffix = alias.substring(prefix.length());
    if (suffix.isEmpty()
        || (suffix.length() > 1 && suffix.charAt(0) == '0')
        || !suffix.matches("[0-9]+")) {
      throw new IllegalArgumentException("alias");
    }
    try {
      long epoch = Long.parseLong(suffix);
      requireEpoch("throttleEpoch", epoch);
      return epoch;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("alias", e);
    }
  }

  static String pendingAliasPrefix(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    return PENDING_ALIAS_PREFIX + pairToken(profileId, proofDomain) + "_p";
  }

  static String pendingAlias(
      Operation operation,
      String profileId,
      ProfileThrottleRecordPolicy.ProofDomain proofDomain,
      long expectedCredentialEpoch,
      long intendedThrottleEpoch,
      String intendedDigest) {
    return pendingAliasPrefix(profileId, proofDomain)
        + pendingDigest(
            operation,
            profileId,
            proofDomain,
            expectedCredentialEpoch,
            intendedThrottleEpoch,
            intendedDigest);
  }

  static String pendingDigest(
      Operation operation,
      String profileId,
      ProfileThrottleRecordPolicy.ProofDomain proofDomain,
      long expectedCredentialEpoch,
      long intendedThrottleEpoch,
      String intendedDigest) {
    requireOperation(operation);
    requirePair(profileId, proofDomain);
    requireEpoch("credentialEpoch", expectedCredentialEpoch);
    requireEpoch("throttleEpoch", intendedThrottleEpoch);
    requireDigest(intendedDigest);
    return sha256Hex(
        "waqtuna-profile-throttle-pending:v1\u0000"
            + operation.wireValue()
            + '\u0000'
            + profileId
            + '\u0000'
            + proofDomain.wireValue()
            + '\u0000'
            + expectedCredentialEpoch
            + '\u0000'
            + intendedThrottleEpoch
            + '\u0000'
            + intendedDigest);
  }

  static String canonicalDigest(String canonicalRecordJson) {
    if (canonicalRecordJson == null || canonicalRecordJson.isEmpty()) {
      throw new IllegalArgumentException("canonicalJson");
    }
    byte[] utf8 = canonicalRecordJson.getBytes(StandardCharsets.UTF_8);
    try {
      if (utf8.length > ProfileThrottleRecordPolicy.MAX_RECORD_BYTES) {
        throw new IllegalArgumentException("canonicalJson");
      }
      return sha256Hex(utf8);
    } finally {
      Arrays.fill(utf8, (byte) 0);
    }
  }

  static byte[] mainAad(
      String profileId,
      ProfileThrottleRecordPolicy.ProofDomain proofDomain,
      long credentialEpoch,
      long throttleEpoch,
      String digest) {
    requirePair(profileId, proofDomain);
    requireEpoch("credentialEpoch", credentialEpoch);
    requireEpoch("throttleEpoch", throttleEpoch);
    requireDigest(digest);
    return ("waqtuna-profile-throttle-main:v1\u0000"
            + profileId
            + '\u0000'
            + proofDomain.wireValue()
            + '\u0000'
            + credentialEpoch
            + '\u0000'
            + throttleEpoch
            + '\u0000'
            + digest)
        .getBytes(StandardCharsets.UTF_8);
  }

  static byte[] journalAad(
      Operation operation,
      String profileId,
      ProfileThrottleRecordPolicy.ProofDomain proofDomain,
      long credentialEpoch,
      long previousThrottleEpoch,
      String previousMainDigest) {
    requireOperation(operation);
    requirePair(profileId, proofDomain);
    requireEpoch("credentialEpoch", credentialEpoch);
    requireEpoch("throttleEpoch", previousThrottleEpoch);
    requireDigest(previousMainDigest);
    return ("waqtuna-profile-throttle-journal:v1\u0000"
            + operation.wireValue()
            + '\u0000'
            + profileId
            + '\u0000'
            + proofDomain.wireValue()
            + '\u0000'
            + credentialEpoch
            + '\u0000'
            + previousThrottleEpoch
            + '\u0000'
            + previousMainDigest)
        .getBytes(StandardCharsets.UTF_8);
  }

  static boolean isDigest(String digest) {
    return digest != null && SHA256_HEX.matcher(digest).matches();
  }

  static void requireDigest(String digest) {
    if (!isDigest(digest)) {
      throw new IllegalArgumentException("digest");
    }
  }

  static void requireEpoch(String fieldName, long epoch) {
    if (epoch < 1L || epoch > 9007199254740991L) {
      throw new IllegalArgumentException(fieldName);
    }
  }

  private static String pairToken(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    requirePair(profileId, proofDomain);
    return sha256Hex(
        "waqtuna-profile-throttle-pair:v1\u0000"
            + profileId
            + '\u0000'
            + proofDomain.wireValue());
  }

  private static void requirePair(
      String profileId, ProfileThrottleRecordPolicy.ProofDomain proofDomain) {
    if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
      throw new IllegalArgumentException("profileId");
    }
    if (proofDomain == null) {
      throw new IllegalArgumentException("domain");
    }
  }

  private static void requireOperation(Operation operation) {
    if (operation == null) {
      throw new IllegalArgumentException("operation");
    }
  }

  private static String sha256Hex(String value) {
    return sha256Hex(value.getBytes(StandardCharsets.UTF_8));
  }

  private static String sha256Hex(byte[] input) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
      try {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
          int unsigned = value & 0xff;
          if (unsigned < 16) {
            hex.append('0');
          }
          hex.append(Integer.toHexString(unsigned));
        }
        return hex.toString();
      } finally {
        Arrays.fill(digest, (byte) 0);
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 unavailable", e);
    }
  }

  enum Operation {
    INITIALIZE("INITIALIZE"),
    RECORD_FAILURE("RECORD_FAILURE"),
    REARM("REARM");

    private final String wireValue;

    Operation(String wireValue) {
      this.wireValue = wireValue;
    }

    String wireValue() {
      return wireValue;
    }

    static Operation parse(String value) {
      for (Operation operation : values()) {
        if (operation.wireValue.equals(value)) {
          return operation;
        }
      }
      throw new IllegalArgumentException("operation");
    }
  }
}
