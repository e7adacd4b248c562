package com.obvilio.muslim.profileaccess;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

final class ProfileCredentialJournalPolicy {
    static final int SCHEMA_VERSION = 1;
    static final int MAX_ENVELOPE_BYTES = 64 * 1024;
    static final String AAD_DOMAIN = "waqtuna-profile-credential-journal:v1";
    static final String KEY_ALIAS_PREFIX = "waqtuna_profile_credential_journal_v1_";

    static final String KEY_ALIAS_DOMAIN = "waqtuna-profile-credential-journal-keystore-alias:v1";
    static final String STORAGE_KEY_DOMAIN = "waqtuna-profile-credential-journal-key:v1";
    static final Pattern DIGEST = Pattern.compile("[a-f0-9]{64}");
    static final Pattern STORAGE_KEY = Pattern.compile("j\\.[a-f0-9]{64}");

    private ProfileCredentialJournalPolicy() {
    }

    static String storageKeyFor(String profileId) {
        requireProfileId(profileId);
        return "j." + sha256Hex(STORAGE_KEY_DOMAIN + '\u0000' + profileId);
    }

    static String keyAliasFor(String profileId) {
        requireProfileId(profileId);
        return KEY_ALIAS_PREFIX + sha256Hex(KEY_ALIAS_DOMAIN + '\u0000' + profileId);
    }

    static byte[] aad(
        ProfileCredentialRepository.PendingOperation operation,
        String profileId,
        long operationEpoch,
        String targetDigest
    ) {
        requireOperation(operation);
        requireProfileId(profileId);
        requireEpoch(operationEpoch);
        requireDigest(targetDigest);
        byte[][] parts = {
            AAD_DOMAIN.getBytes(StandardCharsets.UTF_8),
            operation.token.getBytes(StandardCharsets.UTF_8),
            profileId.getBytes(StandardCharsets.UTF_8),
            Long.toString(operationEpoch).getBytes(StandardCharsets.UTF_8),
            targetDigest.getBytes(StandardCharsets.UTF_8)
        };
        int length = 5;
        for (byte[] part : parts) {
            length = Math.addExact(length, part.length);
        }
        byte[] output = new byte[length];
        int offset = 0;
        try {
            for (byte[] part : parts) {
                System.arraycopy(part, 0, output, offset, part.length);
                offset += part.length;
                output[offset] = 0;
                offset++;
            }
            return output;
        } finally {
            for (byte[] part : parts) {
                Arrays.fill(part, (byte) 0);
            }
        }
    }

    static void requireOperation(ProfileCredentialRepository.PendingOperation operation) {
        if (operation != ProfileCredentialRepository.PendingOperation.SAVE_NEW
            && operation != ProfileCredentialRepository.PendingOperation.REPLACE) {
            throw new IllegalArgumentException("operation");
        }
    }

    static void requireProfileId(String profileId) {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
    }

    static void requireEpoch(long operationEpoch) {
        if (!ProfileCredentialPolicy.isSafePositiveEpoch(operationEpoch)) {
            throw new IllegalArgumentException("credentialEpoch");
        }
    }

    static void requireOperationEpoch(
        ProfileCredentialRepository.PendingOperation operation,
        long operationEpoch
    ) {
        requireOperation(operation);
        requireEpoch(operationEpoch);
        if (operation == ProfileCredentialRepository.PendingOperation.SAVE_NEW && operationEpoch != 1L
            || operation == ProfileCredentialRepository.PendingOperation.REPLACE && operationEpoch < 2L) {
            throw new IllegalArgumentException("operationEpoch");
        }
    }

    static void requireDigest(String digest) {
        if (digest == null || !DIGEST.matcher(digest).matches()) {
            throw new IllegalArgumentException("digest");
        }
    }

    private static String sha256Hex(String value) {
        byte[] input = value.getBytes(StandardCharsets.UTF_8);
        byte[] digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(input);
            char[] alphabet = "0123456789abcdef".toCharArray();
            char[] output = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                int octet = digest[i] & 0xff;
                output[i * 2] = alphabet[octet >>> 4];
                output[i * 2 + 1] = alphabet[octet & 0x0f];
            }
            return new String(output);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        } finally {
            Arrays.fill(input, (byte) 0);
            if (digest != null) {
                Arrays.fill(digest, (byte) 0);
            }
        }
    }
}
