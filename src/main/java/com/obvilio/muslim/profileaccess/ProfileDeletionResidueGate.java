/*
 * Checks that deleting a profile left nothing behind. It reads each listed shared-preferences file
 * and every alias in the Android keystore, and throws a ResidueException if any file still has
 * entries or any alias starts with one of the listed prefixes. Credential aliases that match the
 * tombstone pattern are exempt from the prefix check, but each must still hold a non-exportable
 * secret key. RESIDUE means something was left over; INSPECTION_UNAVAILABLE means the check itself
 * could not finish. A static lock serializes checks across all instances.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

final class ProfileDeletionResidueGate {
    /**
     * The two outcomes a check can fail with; the code string also becomes the exception message.
     */
    enum Error {
        RESIDUE("PROFILE_DELETION_RESIDUE"),
        INSPECTION_UNAVAILABLE("PROFILE_DELETION_RESIDUE_CHECK_UNAVAILABLE");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        String getCode() {
            return code;
        }
    }

    /**
     * The message is the error code, so callers can read the outcome from getError, getCode or
     * getMessage.
     */
    static final class ResidueException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Error error;

        ResidueException(Error error, Throwable cause) {
            super(error.getCode(), cause);
            this.error = error;
        }

        Error getError() {
            return error;
        }

        String getCode() {
            return error.getCode();
        }
    }

    /**
     * Static, so one check at a time runs in the process, even across separate gate instances.
     */
    private static final Object LOCK = new Object();
    /**
     * Must match the whole alias: the credential prefix, exactly 64 lowercase hex characters, then
     * "_deleted". An alias with uppercase hex or 63 characters fails here and is then caught as
     * residue by the credential prefix.
     */
    private static final Pattern CREDENTIAL_TOMBSTONE = Pattern.compile(
            Pattern.quote("waqtuna_profile_credential_aes_v2_") + "[a-f0-9]{64}_deleted"
    );
    /**
     * One map per name is gathered, in this order; requireCleanInventory rejects any other count.
     */
    private static final List<String> OPERATIONAL_PREFERENCE_NAMES = Arrays.asList(
            "waqtuna_profile_credentials_v1",
            "waqtuna_profile_credential_journal_v1",
            "waqtuna_profile_access_transaction_wal_v1",
            "waqtuna_profile_access_transaction_pending_v1",
            "waqtuna_profile_throttle_main_v1",
            "waqtuna_profile_throttle_journal_v1"
    );
    /**
     * An alias starting with any of these is residue unless it is a credential tombstone.
     */
    private static final List<String> OPERATIONAL_ALIAS_PREFIXES = Arrays.asList(
            "waqtuna_profile_credential_aes_v2_",
            "waqtuna_profile_credential_journal_v1_",
            "waqtuna_profile_access_transaction_wal_v1_",
            "waqtuna_profile_access_transaction_pending_v1_",
            "waqtuna_profile_access_transaction_hw_v1_",
            "waqtuna_profile_throttle_data_v1_",
            "waqtuna_profile_throttle_journal_v1_",
            "waqtuna_profile_throttle_hw_v1_",
            "waqtuna_profile_throttle_pending_v1_"
    );

    private final Context context;

    ProfileDeletionResidueGate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        // Keeps the application context, so the gate does not hold on to whichever component
        // context was passed in.
        this.context = context.getApplicationContext();
    }

    void requireNoOperationalResidues(KeyStore keyStore) throws ResidueException {
        // Only a keystore of type "AndroidKeyStore" is inspected; null or any other type fails
        // before any preference is read.
        if (keyStore == null
                || !"AndroidKeyStore".equals(keyStore.getType())) {
            throw failure(Error.INSPECTION_UNAVAILABLE, null);
        }
        synchronized (LOCK) {
            try {
                List<Map<String, ?>> preferences = new ArrayList<Map<String, ?>>();
                for (String preferenceName : OPERATIONAL_PREFERENCE_NAMES) {
                    preferences.add(context
                            .getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                            .getAll());
                }
                // Copies the enumeration once, so the inventory check and the tombstone key check
                // see the same set of aliases.
                List<String> aliases = new ArrayList<String>();
                Enumeration<String> enumeratedAliases = keyStore.aliases();
                while (enumeratedAliases.hasMoreElements()) {
                    aliases.add(enumeratedAliases.nextElement());
                }
                // Leftover preferences or aliases are reported before any key is loaded.
                requireCleanInventory(preferences, aliases);
                // Tombstoned credential keys must still be non-exportable secret keys.
                for (String alias : aliases) {
                    if (!isCredentialTombstone(alias)) {
                        continue;
                    }
                    // A null password is passed. A missing entry (null), a non-secret key, or a
                    // key whose encoded bytes are returned all count as residue.
                    Key key = keyStore.getKey(alias, null);
                    if (!(key instanceof SecretKey) || key.getEncoded() != null) {
                        throw failure(Error.RESIDUE, null);
                    }
                }
            } catch (ResidueException exception) {
                throw exception;
            } catch (GeneralSecurityException exception) {
                throw failure(Error.INSPECTION_UNAVAILABLE, exception);
            } catch (RuntimeException exception) {
                throw failure(Error.INSPECTION_UNAVAILABLE, exception);
            }
        }
    }

    /**
     * Static and given plain collections, so it runs without a Context or keystore. Preferences
     * must hold exactly six non-null maps, all empty.
     */
    static void requireCleanInventory(
            List<Map<String, ?>> preferences,
            Iterable<String> aliases
    ) throws ResidueException {
        if (preferences == null || aliases == null
                || preferences.size() != OPERATIONAL_PREFERENCE_NAMES.size()) {
            throw failure(Error.INSPECTION_UNAVAILABLE, null);
        }
        for (Map<String, ?> preference : preferences) {
            // A null map means the preferences could not be read, which is not the same as
            // residue.
            if (preference == null) {
                throw failure(Error.INSPECTION_UNAVAILABLE, null);
            }
            // A single entry in any file is enough to fail.
            if (!preference.isEmpty()) {
                throw failure(Error.RESIDUE, null);
            }
        }
        // Iteration runs inside the try, so a runtime failure from the supplied iterable becomes
        // INSPECTION_UNAVAILABLE rather than escaping.
        try {
            for (String alias : aliases) {
                if (alias == null) {
                    throw failure(Error.INSPECTION_UNAVAILABLE, null);
                }
                // For example, the AES prefix followed by 64 hex digits and "_deleted" is skipped
                // here, while the AES prefix followed by "abc" matches the first prefix and is
                // RESIDUE.
                if (isCredentialTombstone(alias)) {
                    continue;
                }
                for (String prefix : OPERATIONAL_ALIAS_PREFIXES) {
                    if (alias.startsWith(prefix)) {
                        throw failure(Error.RESIDUE, null);
                    }
                }
            }
        } catch (ResidueException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw failure(Error.INSPECTION_UNAVAILABLE, exception);
        }
    }

    static boolean isCredentialTombstone(String alias) {
        return alias != null && CREDENTIAL_TOMBSTONE.matcher(alias).matches();
    }

    private static ResidueException failure(Error error, Throwable cause) {
        return new ResidueException(error, cause);
    }
}
