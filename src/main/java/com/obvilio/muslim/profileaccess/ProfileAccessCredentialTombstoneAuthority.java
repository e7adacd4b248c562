/*
 * Issues and rechecks a receipt proving that the Android Keystore holds a tombstone key of one
 * exact shape for a profile whose transaction lease the calling thread holds. authenticate and
 * requireExact run the same chain of checks: the profile id, the held lease with a clear
 * durability fence, the key store type, and then the key stored at the alias that
 * ProfileCredentialRepository derives. Each chain runs once without the lock and then again under
 * LOCK, and a receipt is created or accepted only after the locked pass succeeds. requireExact
 * also demands the receipt that was issued for this very lease object and profile id.
 */
package com.obvilio.muslim.profileaccess;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Issues receipts proving that the exact Keystore tombstone key exists for a leased profile.
 * A receipt is bound to the caller's lease and profile and is not serializable.
 */
final class ProfileAccessCredentialTombstoneAuthority {
    private static final int GCM_TAG_BITS = 128;
    private static final int GCM_IV_BYTES = 12;
    /**
     * Serializes the final pass of authenticate and requireExact with each other; it is private to
     * this class and does not guard the lease state.
     */
    private static final Object LOCK = new Object();

    private ProfileAccessCredentialTombstoneAuthority() {
    }

    /**
     * Every failure surfaces with the same message, so callers cannot tell a missing key from a
     * wrong-shaped one; the cause is null when a plain check failed rather than a library call.
     */
    static final class TombstoneException extends Exception {
        private static final long serialVersionUID = 1L;

        private TombstoneException(Throwable cause) {
            super("credential tombstone proof unavailable", cause);
        }
    }

    /**
     * Only authenticate can construct one, because the constructor is private; requireExact
     * compares its lease by reference and its profile id by value.
     */
    static final class Receipt {
        private final ProfileAccessTransactionAuthority.Lease lease;
        private final String profileId;

        private Receipt(ProfileAccessTransactionAuthority.Lease lease, String profileId) {
            this.lease = lease;
            this.profileId = profileId;
        }
    }

    /**
     * The first unlocked pass fails fast without taking LOCK; the second pass repeats every check
     * under LOCK, so the receipt reflects a state observed while no other call into this class was
     * mid-check.
     */
    static Receipt authenticate(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            String profileId
    ) throws TombstoneException {
        requireProfileId(profileId);
        requireLeaseAndFence(lease, profileId);
        requireAndroidKeyStore(keyStore);
        requireExactTombstone(keyStore, tombstoneAlias(profileId));
        synchronized (LOCK) {
            requireLeaseAndFence(lease, profileId);
            requireAndroidKeyStore(keyStore);
            requireExactTombstone(keyStore, tombstoneAlias(profileId));
            return new Receipt(lease, profileId);
        }
    }

    /**
     * Throws when the receipt is null or was issued for another lease object or profile id, even
     * if the key is still valid.
     */
    static void requireExact(
            ProfileAccessTransactionAuthority.Lease lease,
            KeyStore keyStore,
            String profileId,
            Receipt receipt
    ) throws TombstoneException {
        requireProfileId(profileId);
        requireLeaseAndFence(lease, profileId);
        requireReceiptIdentity(lease, profileId, receipt);
        requireAndroidKeyStore(keyStore);
        requireExactTombstone(keyStore, tombstoneAlias(profileId));
        synchronized (LOCK) {
            requireLeaseAndFence(lease, profileId);
            requireReceiptIdentity(lease, profileId, receipt);
            requireAndroidKeyStore(keyStore);
            requireExactTombstone(keyStore, tombstoneAlias(profileId));
        }
    }

    private static void requireProfileId(String profileId) {
        if (!ProfileCredentialPolicy.isCredentialProfileId(profileId)) {
            throw new IllegalArgumentException("profileId");
        }
    }

    /**
     * An unheld lease raises IllegalStateException from requireHeld, while an uncertain durability
     * fence is turned into TombstoneException.
     */
    private static void requireLeaseAndFence(
            ProfileAccessTransactionAuthority.Lease lease,
            String profileId
    ) throws TombstoneException {
        ProfileAccessTransactionAuthority.requireHeld(lease, profileId);
        try {
            ProfileAccessTransactionDurabilityFence.requireClear(lease, profileId);
        } catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException error) {
            throw unavailable(error);
        }
    }

    private static void requireReceiptIdentity(
            ProfileAccessTransactionAuthority.Lease lease,
            String profileId,
            Receipt receipt
    ) {
        if (receipt == null || receipt.lease != lease || !receipt.profileId.equals(profileId)) {
            throw new IllegalStateException("exact credential tombstone receipt required");
        }
    }

    private static void requireAndroidKeyStore(KeyStore keyStore) throws TombstoneException {
        // The type string must match exactly and is case-sensitive, so any other provider's store,
        // or null, is rejected.
        if (keyStore == null || !"AndroidKeyStore".equals(keyStore.getType())) {
            throw unavailable(null);
        }
    }

    private static String tombstoneAlias(String profileId) throws TombstoneException {
        try {
            return ProfileCredentialRepository.tombstoneAliasFor(profileId);
        } catch (ProfileCredentialRepository.RepositoryException error) {
            throw unavailable(error);
        }
    }

    private static void requireExactTombstone(KeyStore keyStore, String expectedAlias)
            throws TombstoneException {
        try {
            // A null password is passed because Android Keystore entries are not
            // password-protected; a missing alias yields null and fails the instanceof check.
            Key key = keyStore.getKey(expectedAlias, null);
            // Android Keystore keys report a null encoding because their material cannot be
            // exported, so a key with readable bytes is rejected.
            if (!(key instanceof SecretKey)
                    || !"AES".equalsIgnoreCase(key.getAlgorithm())
                    || key.getEncoded() != null) {
                throw unavailable(null);
            }
            SecretKey secretKey = (SecretKey) key;
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    "AES",
                    "AndroidKeyStore"
            );
            // A ClassCastException here is a RuntimeException and is wrapped by the catch below
            // like any other failure.
            KeyInfo info = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
            // Every property must match exactly: generated rather than imported, 256 bits,
            // purposes exactly encrypt plus decrypt, so a key that also allows PURPOSE_SIGN fails,
            // GCM as the only block mode, no padding only, no user authentication, and an IV
            // supplied by the caller refused.
            if (info == null
                    || !expectedAlias.equals(info.getKeystoreAlias())
                    || info.getOrigin() != KeyProperties.ORIGIN_GENERATED
                    || info.getKeySize() != 256
                    || info.getPurposes()
                    != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    || !hasOnlyValue(info.getBlockModes(), KeyProperties.BLOCK_MODE_GCM)
                    || !hasOnlyValue(info.getEncryptionPaddings(), KeyProperties.ENCRYPTION_PADDING_NONE)
                    || info.isUserAuthenticationRequired()
                    || !rejectsCallerProvidedIv(secretKey)) {
                throw unavailable(null);
            }
        } catch (TombstoneException error) {
            throw error;
        } catch (GeneralSecurityException | RuntimeException error) {
            throw unavailable(error);
        }
    }

    /**
     * Requires exactly one entry; for example {GCM, CBC} or an empty array returns false, as does
     * null.
     */
    private static boolean hasOnlyValue(String[] values, String expected) {
        return values != null && values.length == 1 && expected.equals(values[0]);
    }

    /**
     * Returns true only when init throws InvalidAlgorithmParameterException, which Android
     * Keystore raises for keys that require randomized encryption and therefore generate their own
     * IV; a successful init returns false and fails the key check.
     */
    private static boolean rejectsCallerProvidedIv(SecretKey secretKey)
            throws GeneralSecurityException {
        byte[] sentinelIv = new byte[GCM_IV_BYTES];
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                cipher.init(
                        Cipher.ENCRYPT_MODE,
                        secretKey,
                        new GCMParameterSpec(GCM_TAG_BITS, sentinelIv)
                );
                return false;
            } catch (InvalidAlgorithmParameterException accepted) {
                return true;
            }
        } finally {
            Arrays.fill(sentinelIv, (byte) 0);
        }
    }

    private static TombstoneException unavailable(Throwable cause) {
        return new TombstoneException(cause);
    }
}
