/*
 * Issues and checks lowercase hex HMAC-SHA256 tokens bound to an installation id, an opened time,
 * an id, a marker and a generation. The key is 32 random bytes drawn once when the class loads and
 * never stored, so tokens stop verifying in a new process. issue validates the values, then
 * calculate feeds them through update with length prefixes and encodes the digest. verify rebuilds
 * a token through issue and compares the two byte for byte.
 */
package com.obvilio.muslim;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-scoped HMAC for reader authority. The key is random per process, so
 * a token is only valid for the exact binding values within this process.
 */
final class ReaderVaultAuthorityToken {
    /**
     * Filled by the static initializer below; each class load makes a different key.
     */
    private static final byte[] SESSION_SECRET = new byte[32];
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    static {
        new SecureRandom().nextBytes(SESSION_SECRET);
    }

    private ReaderVaultAuthorityToken() {
    }

    static String issue(String installationId, long openedMs, long id, long marker, long generation) {
        // Accepted ranges are id 0 to 9007199254740991 and marker 1 to 9007199254740991; anything
        // outside them throws, which verify turns into false.
        if (!ReaderVaultPolicy.validBinding(installationId, openedMs)
            || id < 0 || id > 9007199254740991L
            || marker < 1 || marker > 9007199254740991L
            || !ReaderVaultPolicy.validGeneration(generation)) {
            throw new IllegalArgumentException("invalid authority-token binding");
        }
        byte[] raw = calculate(installationId, openedMs, id, marker, generation);
        try {
            // Each digest byte becomes two hex characters, so the 32-byte HMAC gives 64
            // characters. For example, 0xA7 becomes 'a','7'.
            char[] out = new char[raw.length * 2];
            for (int i = 0; i < raw.length; i++) {
                int b = raw[i] & 0xff;
                out[i * 2] = HEX[b >>> 4];
                out[i * 2 + 1] = HEX[b & 0x0f];
            }
            return new String(out);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    static boolean verify(
        String expected,
        String installationId,
        long openedMs,
        long id,
        long marker,
        long generation
    ) {
        // Anything other than exactly 64 lowercase hex characters fails before a MAC is computed,
        // so an uppercase token never matches.
        if (expected == null || !expected.matches("[a-f0-9]{64}")) return false;
        final String actual;
        try {
            actual = issue(installationId, openedMs, id, marker, generation);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        byte[] left = expected.getBytes(StandardCharsets.US_ASCII);
        byte[] right = actual.getBytes(StandardCharsets.US_ASCII);
        try {
            // The arrays are compared without stopping at the first differing byte.
            return MessageDigest.isEqual(left, right);
        } finally {
            Arrays.fill(left, (byte) 0);
            Arrays.fill(right, (byte) 0);
        }
    }

    private static byte[] calculate(
        String installationId,
        long openedMs,
        long id,
        long marker,
        long generation
    ) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SESSION_SECRET, "HmacSHA256"));
            // A fixed label goes in first, so the same values give a different MAC when used for
            // another purpose.
            update(mac, "waqtuna-reader-authority:v2");
            update(mac, installationId);
            // Longs are fed in as decimal text; for example, 42 becomes the two bytes "42" after
            // its length prefix.
            update(mac, Long.toString(openedMs));
            update(mac, Long.toString(id));
            update(mac, Long.toString(marker));
            update(mac, Long.toString(generation));
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            // This is an IllegalStateException, so verify's IllegalArgumentException handler does
            // not catch it and it propagates.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    private static void update(Mac mac, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The 4-byte big-endian length prefix keeps field boundaries distinct. For example,
        // ("ab","c") feeds 00000002 a b 00000001 c, while ("a","bc") feeds 00000001 a 00000002 b
        // c.
        mac.update((byte) (bytes.length >>> 24));
        mac.update((byte) (bytes.length >>> 16));
        mac.update((byte) (bytes.length >>> 8));
        mac.update((byte) bytes.length);
        mac.update(bytes);
        Arrays.fill(bytes, (byte) 0);
    }
}
