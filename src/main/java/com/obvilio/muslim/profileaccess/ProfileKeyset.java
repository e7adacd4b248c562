/*
 * Holds one keyset: a 16-byte non-zero id, two 32-byte keys and an epoch between 1 and 2^53-1. The
 * constructor validates and clones all of them, and destroy or close zeroes them. A keyset is
 * built either fresh by generate or from raw parts by fromEncoded. Material leaves only through
 * writeMaterialTo, which copies it into a caller buffer and fails once the keyset is destroyed.
 * All synchronized methods guard the shared destroyed flag.
 */
package com.obvilio.muslim.profileaccess;

import java.security.SecureRandom;
import java.util.Arrays;

final class ProfileKeyset implements AutoCloseable {
    static final int KEYSET_ID_LENGTH = 16;
    static final int KEY_LENGTH = 32;
    /**
     * 2^53-1 = 9007199254740991, the largest value for which every integer up to it is exactly
     * representable as a double.
     */
    static final long MAX_EPOCH = (1L << 53) - 1L;
    /**
     * An all-zero id is rejected, so generate draws at most this many ids before giving up.
     */
    private static final int MAX_ID_GENERATION_ATTEMPTS = 8;

    private final byte[] keysetId;
    private final byte[] profileKey;
    private final byte[] readerKey;
    private final long epoch;
    private boolean destroyed;

    private ProfileKeyset(byte[] keysetId, long epoch, byte[] profileKey, byte[] readerKey) {
        requireKeysetId(keysetId);
        requireEpoch(epoch);
        requireLength(profileKey, KEY_LENGTH, "profile key");
        requireLength(readerKey, KEY_LENGTH, "reader key");
        // Clones, so callers may wipe their own arrays afterwards; generate and
        // ProfileKeysetCodec.decode both do.
        this.keysetId = keysetId.clone();
        this.profileKey = profileKey.clone();
        this.readerKey = readerKey.clone();
        this.epoch = epoch;
    }

    static ProfileKeyset generate(long epoch) {
        return generate(epoch, new SecureRandom());
    }

    static ProfileKeyset generate(long epoch, SecureRandom secureRandom) {
        requireEpoch(epoch);
        if (secureRandom == null) {
            throw new IllegalArgumentException("secure random");
        }
        byte[] id = new byte[KEYSET_ID_LENGTH];
        byte[] profile = new byte[KEY_LENGTH];
        byte[] reader = new byte[KEY_LENGTH];
        try {
            // Keys are drawn only after a valid id. If all eight draws give an all-zero id,
            // generate throws IllegalStateException.
            for (int attempt = 0; attempt < MAX_ID_GENERATION_ATTEMPTS; attempt++) {
                secureRandom.nextBytes(id);
                if (isValidKeysetId(id)) {
                    secureRandom.nextBytes(profile);
                    secureRandom.nextBytes(reader);
                    return new ProfileKeyset(id, epoch, profile, reader);
                }
            }
            throw new IllegalStateException("secure random produced invalid keyset id");
        } finally {
            wipe(id);
            wipe(profile);
            wipe(reader);
        }
    }

    static ProfileKeyset fromEncoded(byte[] keysetId, long epoch, byte[] profileKey, byte[] readerKey) {
        return new ProfileKeyset(keysetId, epoch, profileKey, readerKey);
    }

    static boolean isValidKeysetId(byte[] keysetId) {
        if (keysetId == null || keysetId.length != KEYSET_ID_LENGTH) {
            return false;
        }
        // ORs every byte without stopping early. The result is non-zero exactly when at least one
        // byte is non-zero.
        int any = 0;
        for (byte value : keysetId) {
            any |= value & 0xff;
        }
        return any != 0;
    }

    static boolean isValidEpoch(long epoch) {
        return epoch >= 1L && epoch <= MAX_EPOCH;
    }

    /**
     * Synchronized, so destroy cannot zero the arrays partway through a copy. Returns the epoch
     * and leaves it to the caller to encode.
     */
    synchronized long writeMaterialTo(
            byte[] target,
            int keysetIdOffset,
            int profileKeyOffset,
            int readerKeyOffset
    ) {
        requireActive();
        requireRange(target, keysetIdOffset, KEYSET_ID_LENGTH);
        requireRange(target, profileKeyOffset, KEY_LENGTH);
        requireRange(target, readerKeyOffset, KEY_LENGTH);
        System.arraycopy(keysetId, 0, target, keysetIdOffset, KEYSET_ID_LENGTH);
        System.arraycopy(profileKey, 0, target, profileKeyOffset, KEY_LENGTH);
        System.arraycopy(readerKey, 0, target, readerKeyOffset, KEY_LENGTH);
        return epoch;
    }

    synchronized boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Idempotent. Afterwards all three arrays are zero and writeMaterialTo throws
     * IllegalStateException.
     */
    synchronized void destroy() {
        if (destroyed) {
            return;
        }
        wipe(keysetId);
        wipe(profileKey);
        wipe(readerKey);
        destroyed = true;
    }

    @Override
    public void close() {
        destroy();
    }

    private void requireActive() {
        if (destroyed) {
            throw new IllegalStateException("keyset destroyed");
        }
    }

    private static void requireKeysetId(byte[] value) {
        if (!isValidKeysetId(value)) {
            throw new IllegalArgumentException("keyset id");
        }
    }

    private static void requireEpoch(long value) {
        if (!isValidEpoch(value)) {
            throw new IllegalArgumentException("epoch");
        }
    }

    private static void requireLength(byte[] value, int length, String label) {
        if (value == null || value.length != length) {
            throw new IllegalArgumentException(label);
        }
    }

    private static void requireRange(byte[] target, int offset, int length) {
        // Compares against target.length - length to avoid overflow in offset + length. For a
        // 125-byte target and 32-byte key, offsets 0 to 93 pass and 94 fails.
        if (target == null || offset < 0 || offset > target.length - length) {
            throw new IllegalArgumentException("destination");
        }
    }

    private static void wipe(byte[] value) {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
        }
    }
}
