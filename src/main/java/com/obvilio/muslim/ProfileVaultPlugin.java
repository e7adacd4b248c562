/*
 * Exposes a profile store to the web layer as a Capacitor plugin named ProfileVault, with list,
 * load, save, switch and delete calls. Each call first checks that its argument object has exactly
 * the expected keys and that any profile id matches the bridge id pattern. It then hands the work
 * to a fresh ProfileVaultRepository built on the plugin context and resolves a JSON result that
 * carries a fixed security block. Save, switch and delete lock the shared ProfileSessionManager
 * before touching storage. Repository errors are rejected with their own code, and other runtime
 * failures become PROFILE_VAULT_CRYPTO_FAILURE.
 */
package com.obvilio.muslim;

import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.obvilio.muslim.profileaccess.ProfileAccessPolicy;
import com.obvilio.muslim.profileaccess.ProfileSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "ProfileVault")
public final class ProfileVaultPlugin extends Plugin {
    @PluginMethod
    public void listProfiles(PluginCall call) {
        // Takes no arguments: exactCallKeys with no keys accepts only an empty data object, so any
        // extra field rejects with PROFILE_VAULT_INVALID_REQUEST.
        if (!requireSupportedApi(call) || !exactCallKeys(call)) return;
        try {
            final var descriptors = repository().listProfiles();
            var profiles = new JSArray();
            for (var descriptor : descriptors) {
                var item = new JSObject();
                item.put("profile_id", descriptor.profileId);
                item.put("active", descriptor.active);
                item.put("profile_revision", descriptor.profileRevision);
                profiles.put(item);
            }
            var result = new JSObject();
            result.put("profiles", profiles);
            result.put("security", securityMetadata());
            call.resolve(result);
        } catch (ProfileVaultRepository.RepositoryException exception) {
            reject(call, exception.getCode());
        } catch (RuntimeException exception) {
            reject(call, "PROFILE_VAULT_CRYPTO_FAILURE");
        }
    }

    @PluginMethod
    public void loadProfile(PluginCall call) {
        if (!requireSupportedApi(call) || !exactCallKeys(call, "profile_id")) return;
        final var profileId = call.getString("profile_id");
        if (!ProfileVaultPolicy.isValidBridgeProfileId(profileId)) {
            reject(call, "PROFILE_VAULT_INVALID_PROFILE_ID");
            return;
        }
        try {
            final var loaded = repository().loadProfile(profileId);
            var result = new JSObject();
            result.put("found", loaded.found);
            result.put("profile_id", profileId);
            if (loaded.found) {
                // The returned profile is copied into a new JSObject, then profile_id and active
                // are overwritten from the descriptor, so the descriptor's values win over
                // whatever the profile JSON holds.
                var profile = new JSObject(loaded.profile.toString());
                profile.put("profile_id", loaded.descriptor.profileId);
                profile.put("active", loaded.descriptor.active);
                result.put("profile", profile);
                result.put("profile_revision", loaded.descriptor.profileRevision);
            } else {
                // A missing profile still resolves, with found false and a null profile and
                // revision, rather than rejecting.
                result.put("profile", JSONObject.NULL);
                result.put("profile_revision", JSONObject.NULL);
            }
            result.put("security", securityMetadata());
            call.resolve(result);
        } catch (ProfileVaultRepository.RepositoryException exception) {
            reject(call, exception.getCode());
        } catch (JSONException | RuntimeException exception) {
            reject(call, "PROFILE_VAULT_CRYPTO_FAILURE");
        }
    }

    @PluginMethod
    public void saveProfile(PluginCall call) {
        if (!requireSupportedApi(call) || !exactCallKeys(call, "profile")) return;
        final var payload = call.getObject("profile");
        // A missing profile object leaves both profileId and active null; because the id check
        // runs first, that case rejects as PROFILE_VAULT_INVALID_PROFILE_ID, not
        // PROFILE_VAULT_INVALID_PAYLOAD.
        final var profileId = payload == null ? null : payload.getString("profile_id");
        final var active = payload == null ? null : payload.getBool("active");
        if (!ProfileVaultPolicy.isValidBridgeProfileId(profileId)) {
            reject(call, "PROFILE_VAULT_INVALID_PROFILE_ID");
            return;
        }
        if (payload == null || active == null) {
            reject(call, "PROFILE_VAULT_INVALID_PAYLOAD");
            return;
        }
        try {
            // The session is locked before the write, so it stays locked even if the save then
            // fails.
            invalidateReaderSession();
            // The whole payload, including its own profile_id and active, is passed as a string
            // together with the id and flag extracted above.
            final var descriptor = repository().saveProfile(payload.toString(), profileId, active);
            var result = new JSObject();
            result.put("saved", true);
            result.put("profile_id", descriptor.profileId);
            result.put("profile_revision", descriptor.profileRevision);
            result.put("security", securityMetadata());
            call.resolve(result);
        } catch (IllegalArgumentException exception) {
            reject(call, "PROFILE_VAULT_PAYLOAD_TOO_LARGE");
        } catch (ProfileVaultRepository.RepositoryException exception) {
            reject(call, exception.getCode());
        } catch (RuntimeException exception) {
            reject(call, "PROFILE_VAULT_CRYPTO_FAILURE");
        }
    }

    @PluginMethod
    public void switchActiveProfile(PluginCall call) {
        if (!requireSupportedApi(call) || !exactCallKeys(call, "profile_id")) return;
        final var profileId = call.getString("profile_id");
        if (!ProfileVaultPolicy.isValidBridgeProfileId(profileId)) {
            reject(call, "PROFILE_VAULT_INVALID_PROFILE_ID");
            return;
        }
        try {
            invalidateReaderSession();
            final var descriptor = repository().switchActiveProfile(profileId);
            var result = new JSObject();
            result.put("selected", true);
            result.put("profile_id", descriptor.profileId);
            result.put("active", descriptor.active);
            result.put("profile_revision", descriptor.profileRevision);
            result.put("security", securityMetadata());
            call.resolve(result);
        } catch (ProfileVaultRepository.RepositoryException exception) {
            reject(call, exception.getCode());
        } catch (RuntimeException exception) {
            reject(call, "PROFILE_VAULT_CRYPTO_FAILURE");
        }
    }

    @PluginMethod
    public void deleteProfile(PluginCall call) {
        if (!requireSupportedApi(call) || !exactCallKeys(call, "profile_id")) return;
        final var profileId = call.getString("profile_id");
        if (!ProfileVaultPolicy.isValidBridgeProfileId(profileId)) {
            reject(call, "PROFILE_VAULT_INVALID_PROFILE_ID");
            return;
        }
        // Set only once the profile delete returns, so a later runtime failure while building the
        // response does not undo the reader purge.
        boolean vaultCommitted = false;
        final ReaderVaultRepository readerVault = new ReaderVaultRepository(getContext());
        ReaderVaultRepository.ClearReceipt readerReceipt = null;
        try {
            invalidateReaderSession();
            // Reader data is purged first and its receipt kept; if the profile delete then fails,
            // the receipt is what rollbackReaderPurge uses to restore it.
            readerReceipt = readerVault.purgeProfile(profileId);
            final var deleted = repository().deleteProfile(profileId);
            vaultCommitted = true;
            var result = new JSObject();
            result.put("deleted", true);
            result.put("existed", deleted.existed);
            result.put("profile_id", deleted.profileId);
            result.put("security", securityMetadata());
            call.resolve(result);
        } catch (ProfileVaultRepository.RepositoryException exception) {
            // The profile delete failed after the purge: restore the reader data, and report the
            // rollback failure code instead if restoring also fails.
            reject(call, rollbackReaderPurge(readerVault, readerReceipt)
                ? exception.getCode()
                : "PROFILE_VAULT_READER_ROLLBACK_FAILURE");
        } catch (ReaderVaultRepository.RepositoryException exception) {
            // The purge itself failed before the profile delete ran, so no rollback is attempted.
            reject(call, exception.getCode());
        } catch (RuntimeException exception) {
            // After commit only the generic code is reported; before commit the reader purge is
            // rolled back first, with readerReceipt still null if the purge itself threw.
            reject(call, vaultCommitted || rollbackReaderPurge(readerVault, readerReceipt)
                ? "PROFILE_VAULT_CRYPTO_FAILURE"
                : "PROFILE_VAULT_READER_ROLLBACK_FAILURE");
        }
    }

    /**
     * A new repository for each call; this plugin keeps no repository between calls.
     */
    private ProfileVaultRepository repository() {
        return new ProfileVaultRepository(getContext());
    }

    private boolean requireSupportedApi(PluginCall call) {
        return true;
    }

    /**
     * Compares the call's whole data object with the listed keys and rejects on any missing or
     * extra key; callers return at once on false because the call is already rejected.
     */
    private static boolean exactCallKeys(PluginCall call, String... keys) {
        if (ProfileVaultPolicy.exactKeys(call.getData(), keys)) {
            return true;
        }
        reject(call, "PROFILE_VAULT_INVALID_REQUEST");
        return false;
    }

    private static JSObject securityMetadata() {
        var metadata = new JSObject();
        // Built fresh for every successful response; only api_level varies, read from the running
        // device's SDK level, while the other three entries are constants.
        metadata.put("api_level", Build.VERSION.SDK_INT);
        metadata.put("encrypted", true);
        metadata.put("provider", "ANDROID_KEYSTORE");
        metadata.put("profile_session", "LEGACY_OPEN");
        return metadata;
    }

    private static void invalidateReaderSession() {
        ProfileSessionManager.getInstance().lock(ProfileAccessPolicy.LockReason.AUTHORITY_CHANGED);
    }

    private static void reject(PluginCall call, String code) {
        // The code is used as the message too, so the web side sees the same string in both
        // fields.
        call.reject(code, code);
    }

    private static boolean rollbackReaderPurge(
        ReaderVaultRepository repository,
        ReaderVaultRepository.ClearReceipt receipt
    ) {
        // Returns false only when rollback throws the reader repository's RepositoryException; any
        // other exception passes through to the caller.
        try {
            repository.rollback(receipt);
            return true;
        } catch (ReaderVaultRepository.RepositoryException ignored) {
            return false;
        }
    }

}
