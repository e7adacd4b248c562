/*
 * Serializes a ProfileKeyset bound to a profile id into a fixed 125-byte record, and reads it
 * back. The layout is "WQKS" magic, version 1, the SHA-256 of the UTF-8 profile id, keyset id,
 * big-endian epoch, profile key and reader key. decode rejects a wrong length, magic or version, a
 * hash for another profile id, an all-zero id or an out-of-range epoch, all with the same
 * IllegalArgumentException message. Temporary arrays holding the hash or key material are zeroed
 * before returning.
 */
package com.obvilio.muslim.profileaccess;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class ProfileKeysetCodec {
    /**
     * 4 magic + 1 version + 32 hash + 16 id + 8 epoch + 32 + 32 keys = 125.
     */
    static final int ENCODED_LENGTH = 125;

    private static final byte MAGIC_W = 'W';
    private static final byte MAGIC_Q = 'Q';
    private static final byte MAGIC_K = 'K';
    private static final byte MAGIC_S = 'S';
    private static final byte VERSION = 1;
    private static final int MAGIC_OFFSET = 0;
    private static final int VERSION_OFFSET = 4;
    private static final int PROFILE_HASH_OFFSET = 5;
    private static final int PROFILE_HASH_LENGTH = 32;
    /**
     * Each offset is the previous one plus its field length: 5+32=37, 37+16=53, 53+8=61, 61+32=93,
     * 93+32=125.
     */
    private static final int KEYSET_ID_OFFSET = 37;
    private static final int EPOCH_OFFSET = 53;
    private static final int PROFILE_KEY_OFFSET = 61;
    private static final int READER_KEY_OFFSET = 93;

    private ProfileKeysetCodec() {
    }

    static byte[] encode(String profileId, ProfileKeyset keyset) {
        requireProfileId(profileId);
        if (keyset == null) {
            throw invalid();
        }
        byte[] encoded = new byte[ENCODED_LENGTH];
        byte[] profileHash = null;
        try {
            encoded[MAGIC_OFFSET] = MAGIC_W;
            encoded[MAGIC_OFFSET + 1] = MAGIC_Q;
            encoded[MAGIC_OFFSET + 2] = MAGIC_K;
            encoded[MAGIC_OFFSET + 3] = MAGIC_S;
            encoded[VERSION_OFFSET] = VERSION;
            profileHash = profileHash(profileId);
            System.arraycopy(profileHash, 0, encoded, PROFILE_HASH_OFFSET, PROFILE_HASH_LENGTH);
            // The keyset writes its id and keys straight into the record, so no separate copy of
            // the key material is made here.
            long epoch = keyset.writeMaterialTo(
                    encoded,
                    KEYSET_ID_OFFSET,
                    PROFILE_KEY_OFFSET,
                    READER_KEY_OFFSET
            );
            if (!ProfileKeyset.isValidEpoch(epoch)) {
                throw invalid();
            }
            writeLongBigEndian(encoded, EPOCH_OFFSET, epoch);
        } catch (Throwable throwable) {
            wipe(profileHash);
            wipe(encoded);
            throw throwable;
        }
        wipe(profileHash);
        // The caller owns the returned record, which holds both keys in the clear.
        return encoded;
    }

    static ProfileKeyset decode(String profileId, byte[] encoded) {
        requireProfileId(profileId);
        if (encoded == null || encoded.length != ENCODED_LENGTH) {
            throw invalid();
        }
        // Magic and version are checked before any hashing.
        if (encoded[MAGIC_OFFSET] != MAGIC_W
                || encoded[MAGIC_OFFSET + 1] != MAGIC_Q
                || encoded[MAGIC_OFFSET + 2] != MAGIC_K
                || encoded[MAGIC_OFFSET + 3] != MAGIC_S
                || encoded[VERSION_OFFSET] != VERSION) {
            throw invalid();
        }
        byte[] expectedHash = null;
        byte[] keysetId = null;
        byte[] profileKey = null;
        byte[] readerKey = null;
        try {
            expectedHash = profileHash(profileId);
            // Accumulates differences over all 32 bytes rather than stopping at the first
            // mismatch. A record encoded for a different profile id fails here.
            if (!constantTimeEquals(encoded, PROFILE_HASH_OFFSET, expectedHash)) {
                throw invalid();
            }
            keysetId = Arrays.copyOfRange(encoded, KEYSET_ID_OFFSET,
                    KEYSET_ID_OFFSET + ProfileKeyset.KEYSET_ID_LENGTH);
            long epoch = readLongBigEndian(encoded, EPOCH_OFFSET);
            if (!ProfileKeyset.isValidKeysetId(keysetId) || !ProfileKeyset.isValidEpoch(epoch)) {
                throw invalid();
            }
            profileKey = Arrays.copyOfRange(encoded, PROFILE_KEY_OFFSET,
                    PROFILE_KEY_OFFSET + ProfileKeyset.KEY_LENGTH);
            readerKey = Arrays.copyOfRange(encoded, READER_KEY_OFFSET,
                    READER_KEY_OFFSET + ProfileKeyset.KEY_LENGTH);
            // The constructor clones these arrays, so the finally block can zero the local copies.
            return ProfileKeyset.fromEncoded(keysetId, epoch, profileKey, readerKey);
        } finally {
            wipe(expectedHash);
            wipe(keysetId);
            wipe(profileKey);
            wipe(readerKey);
        }
    }

    private static byte[] profileHash(String profileId) {
        byte[] bytes = profileId.getBytes(StandardCharsets.UTF_8);
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        } finally {
            wipe(bytes);
        }
    }

    private static boolean constantTimeEquals(byte[] encoded, int offset, byte[] expected) {
        int difference = 0;
        for (int index = 0; index < expected.length; index++) {
            difference |= (encoded[offset + index] ^ expected[index]) & 0xff;
        }
        return difference == 0;
    }

    private static void writeLongBigEndian(byte[] target, int offset, long value) {
        // Writes the low byte last. For example, epoch 1 leaves encoded[53..59] at zero and sets
        // encoded[60] to 1.
        for (int index = Long.BYTES - 1; index >= 0; index--) {
            target[offset + index] = (byte) (value & 0xffL);
            value >>>= Byte.SIZE;
        }
    }

    private static long readLongBigEndian(byte[] source, int offset) {
        long value = 0L;
        for (int index = 0; index < Long.BYTES; index++) {
            // The & 0xffL stops sign extension, so byte 0x80 adds 128, not -128. A high first byte
            // yields a negative long, which isValidEpoch rejects.
            value = (value << Byte.SIZE) | (source[offset + index] & 0xffL);
        }
        return value;
    }

    private static void requireProfileId(String profileId) {
        // Applied on both encode and decode, so a record can only be bound to an id this policy
        // accepts.
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw invalid();
        }
    }

    /**
     * Every failure gets the same message, so callers cannot tell which check failed.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid encoded profile keyset");
    }

    private static void wipe(byte[] value) {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
        }
    }
}
