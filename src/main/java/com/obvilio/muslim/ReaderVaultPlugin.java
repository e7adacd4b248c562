/*
 * Serves as the native side of three bridge calls that read, write and clear one reader state
 * record bound to the single active profile. Each call checks the request keys, requires exactly
 * one active profile authority, and binds to a legacy-open session before touching the repository.
 * After the repository step it reads the authority again, both before and after the legacy-import
 * check. If the profile or session moved in the meantime, a mutation passes its receipt to
 * rollback and the call is rejected. Every success carries a freshly issued authority token bound
 * to the profile, its revision, both session epochs and the new generation. The next save or clear
 * must present that token.
 */
package com.obvilio.muslim;

import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.obvilio.muslim.profileaccess.ProfileAccessPolicy;
import com.obvilio.muslim.profileaccess.ProfileSessionManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "ReaderVault")
public final class ReaderVaultPlugin extends Plugin {
    /**
     * Opens or reuses a legacy session, then reads state for the profile captured first. The
     * result is released only if the authority and session still match after the read. Nothing is
     * written here, so a change only rejects and needs no rollback.
     */
    @PluginMethod
    public void loadState(PluginCall call) {
        if (!requireSupportedApi(call)) return;
        if (!exactCallKeys(call)) return;
        try {
            ProfileVaultRepository.AuthoritySnapshot initial = requireActiveAuthority(call);
            if (initial == null) return;
            ProfileSessionManager.Snapshot session = openLegacySession(call, initial);
            if (session == null) return;
            // The read is keyed by the initial snapshot's id and revision, so the following checks
            // prove the data still belongs to the profile that is active now.
            ReaderVaultRepository.LoadResult result = repository().load(initial.getProfileId(), initial.getProfileRevision());
            ProfileVaultRepository.AuthoritySnapshot current = currentAuthority();
            if (!sameAuthority(initial, current) || !sameSession(session, current)) {
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            // The legacy check lists profiles separately, so the authority is read a second time
            // to make sure the answer was computed against an unchanged profile.
            boolean legacyAllowed = legacyImportAllowed(current);
            ProfileVaultRepository.AuthoritySnapshot currentAfterLegacy = currentAuthority();
            if (!sameAuthority(current, currentAfterLegacy)
                    || !sameSession(session, currentAfterLegacy)) {
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            // The token is issued for the loaded generation, so a later save must send this same
            // generation as expected_generation.
            JSObject response = baseResult(currentAfterLegacy, session, result.generation,
                    legacyAllowed);
            response.put("found", result.found);
            response.put("generation", result.generation);
            // The stored state is parsed from its string form into a JSObject. A parse error is
            // caught below and reported as READER_VAULT_CRYPTO_FAILURE.
            response.put("state", result.found ? new JSObject(result.state.toString()) : JSONObject.NULL);
            response.put("state_digest", result.found ? result.digest : JSONObject.NULL);
            call.resolve(response);
        } catch (ProfileVaultRepository.RepositoryException error) {
            reject(call, "READER_VAULT_PROFILE_AUTHORITY_FAILURE");
        } catch (ReaderVaultRepository.RepositoryException error) {
            reject(call, error.getCode());
        } catch (JSONException | RuntimeException error) {
            reject(call, "READER_VAULT_CRYPTO_FAILURE");
        }
    }

    /**
     * Writes state under optimistic concurrency. The caller sends the generation and session epoch
     * from its last response plus the token issued with them. An expired, locked session may be
     * renewed here when the token still matches.
     */
    @PluginMethod
    public void saveState(PluginCall call) {
        if (!requireSupportedApi(call)) return;
        if (!exactCallKeys(call, "expected_generation", "expected_session_epoch",
                "authority_token", "state")) return;
        // Fields are validated in a fixed order: generation, then session epoch, then state. Only
        // the first bad field's code is reported.
        Long expectedGeneration = strictGeneration(call.getData().opt("expected_generation"));
        Long expectedSessionEpoch = strictSessionEpoch(call.getData().opt("expected_session_epoch"));
        String authorityToken = call.getString("authority_token");
        JSObject state = call.getObject("state");
        if (expectedGeneration == null) {
            reject(call, "READER_VAULT_INVALID_EXPECTED_GENERATION");
            return;
        }
        if (expectedSessionEpoch == null) {
            reject(call, "READER_VAULT_INVALID_EXPECTED_SESSION_EPOCH");
            return;
        }
        if (state == null) {
            reject(call, "READER_VAULT_INVALID_STATE");
            return;
        }
        // These live outside the try so the catch blocks can roll back a save that already
        // returned a receipt. If the failure happened before save returned, the receipt is still
        // null.
        ProfileSessionManager.Snapshot session = null;
        ReaderVaultRepository repository = repository();
        ReaderVaultRepository.SaveReceipt receipt = null;
        try {
            ProfileVaultRepository.AuthoritySnapshot initial = requireActiveAuthority(call);
            if (initial == null) return;
            MutationSession mutation = requireMutationSession(call, initial, authorityToken,
                    expectedGeneration, expectedSessionEpoch);
            if (mutation == null) return;
            session = mutation.session;
            receipt = repository.save(initial.getProfileId(), initial.getProfileRevision(),
                    expectedGeneration, state);
            ProfileVaultRepository.AuthoritySnapshot current = currentAuthority();
            // The save has already been applied at this point, so any mismatch found from here on
            // must hand the receipt back to rollback before rejecting.
            if (!sameAuthority(initial, current) || !sameSession(session, current)) {
                compensate(repository, receipt);
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            boolean legacyAllowed = legacyImportAllowed(current);
            ProfileVaultRepository.AuthoritySnapshot currentAfterLegacy = currentAuthority();
            if (!sameAuthority(current, currentAfterLegacy)
                    || !sameSession(session, currentAfterLegacy)) {
                compensate(repository, receipt);
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            // A false result from touch is treated like an authority change, and the write is
            // rolled back.
            if (!ProfileSessionManager.getInstance().touch(
                    currentAfterLegacy.getProfileId(), currentAfterLegacy.getProfileRevision())) {
                compensate(repository, receipt);
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            // The response token uses the renewed session's epoch when renewal happened. This lets
            // the client continue without another load.
            JSObject response = baseResult(currentAfterLegacy, session, receipt.result.generation,
                    legacyAllowed);
            response.put("saved", true);
            response.put("generation", receipt.result.generation);
            response.put("state_digest", receipt.result.digest);
            response.put("idempotent", receipt.result.idempotent);
            response.put("session_renewed", mutation.renewed);
            call.resolve(response);
        } catch (ProfileVaultRepository.RepositoryException error) {
            // A rollback failure here is swallowed so the caller still sees the authority failure
            // code.
            compensateQuietly(repository, receipt);
            reject(call, "READER_VAULT_PROFILE_AUTHORITY_FAILURE");
        } catch (ReaderVaultRepository.RepositoryException error) {
            reject(call, error.getCode());
        } catch (RuntimeException error) {
            compensateQuietly(repository, receipt);
            reject(call, "READER_VAULT_CRYPTO_FAILURE");
        }
    }

    /**
     * Clears the active profile's record and resets the generation to 0. Unlike saveState, it
     * never renews the session: it needs an open, current legacy session.
     */
    @PluginMethod
    public void clearActiveProfileData(PluginCall call) {
        if (!requireSupportedApi(call)) return;
        if (!exactCallKeys(call, "expected_generation", "authority_token")) return;
        Long expectedGeneration = strictGeneration(call.getData().opt("expected_generation"));
        String authorityToken = call.getString("authority_token");
        if (expectedGeneration == null) {
            reject(call, "READER_VAULT_INVALID_EXPECTED_GENERATION");
            return;
        }
        ProfileSessionManager.Snapshot session = null;
        ReaderVaultRepository repository = repository();
        ReaderVaultRepository.ClearReceipt receipt = null;
        try {
            ProfileVaultRepository.AuthoritySnapshot initial = requireActiveAuthority(call);
            if (initial == null) return;
            session = requireCurrentSession(call, initial);
            if (session == null) return;
            // The token is checked against the live session's credential and session epochs, so it
            // must come from a response issued in this session.
            if (!ReaderVaultAuthorityToken.verify(authorityToken, initial.getProfileId(),
                    initial.getProfileRevision(), session.getCredentialEpoch(),
                    session.getSessionEpoch(), expectedGeneration)) {
                reject(call, "READER_VAULT_AUTHORITY_TOKEN_INVALID");
                return;
            }
            receipt = repository.clear(initial.getProfileId(), initial.getProfileRevision(),
                    expectedGeneration);
            ProfileVaultRepository.AuthoritySnapshot current = currentAuthority();
            if (!sameAuthority(initial, current) || !sameSession(session, current)) {
                compensate(repository, receipt);
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            boolean legacyAllowed = legacyImportAllowed(current);
            ProfileVaultRepository.AuthoritySnapshot currentAfterLegacy = currentAuthority();
            if (!sameAuthority(current, currentAfterLegacy)
                    || !sameSession(session, currentAfterLegacy)) {
                compensate(repository, receipt);
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            if (!ProfileSessionManager.getInstance().touch(
                    currentAfterLegacy.getProfileId(), currentAfterLegacy.getProfileRevision())) {
                compensate(repository, receipt);
                reject(call, "READER_VAULT_AUTHORITY_CHANGED");
                return;
            }
            // A fresh token for generation 0 is issued, so the next save must send
            // expected_generation 0.
            JSObject response = baseResult(currentAfterLegacy, session, 0L, legacyAllowed);
            response.put("cleared", true);
            response.put("existed", receipt.existed);
            response.put("generation", 0L);
            response.put("state_digest", JSONObject.NULL);
            call.resolve(response);
        } catch (ProfileVaultRepository.RepositoryException error) {
            compensateQuietly(repository, receipt);
            reject(call, "READER_VAULT_PROFILE_AUTHORITY_FAILURE");
        } catch (ReaderVaultRepository.RepositoryException error) {
            reject(call, error.getCode());
        } catch (RuntimeException error) {
            compensateQuietly(repository, receipt);
            reject(call, "READER_VAULT_CRYPTO_FAILURE");
        }
    }

    /**
     * Returns null after rejecting the call; callers must return immediately when null comes back.
     */
    private ProfileVaultRepository.AuthoritySnapshot requireActiveAuthority(PluginCall call)
            throws ProfileVaultRepository.RepositoryException {
        ProfileVaultRepository.AuthoritySnapshot authority = currentAuthority();
        if (!isActiveAuthority(authority)) {
            reject(call, "READER_VAULT_ACTIVE_PROFILE_REQUIRED");
            return null;
        }
        return authority;
    }

    /**
     * A new repository is built on each call, so each read reflects the stored authority at that
     * moment. This is what makes the before/after comparisons meaningful.
     */
    private ProfileVaultRepository.AuthoritySnapshot currentAuthority()
            throws ProfileVaultRepository.RepositoryException {
        return new ProfileVaultRepository(getContext()).getActiveAuthority();
    }

    /**
     * Any policy or runtime failure from openLegacy becomes READER_VAULT_SESSION_REQUIRED, and
     * null is returned.
     */
    private static ProfileSessionManager.Snapshot openLegacySession(
            PluginCall call,
            ProfileVaultRepository.AuthoritySnapshot authority
    ) {
        try {
            return ProfileSessionManager.getInstance().openLegacy(
                    authority.getProfileId(), authority.getProfileRevision());
        } catch (ProfileAccessPolicy.PolicyException | RuntimeException error) {
            reject(call, "READER_VAULT_SESSION_REQUIRED");
            return null;
        }
    }

    /**
     * Accepts only a LEGACY_OPEN snapshot that the manager still considers current for this
     * profile id and revision.
     */
    private static ProfileSessionManager.Snapshot requireCurrentSession(
            PluginCall call,
            ProfileVaultRepository.AuthoritySnapshot authority
    ) {
        ProfileSessionManager manager = ProfileSessionManager.getInstance();
        ProfileSessionManager.Snapshot snapshot = manager.snapshot();
        if (snapshot.getState() != ProfileAccessPolicy.SessionState.LEGACY_OPEN
                || !manager.isCurrent(snapshot, authority.getProfileId(),
                authority.getProfileRevision())) {
            reject(call, "READER_VAULT_SESSION_REQUIRED");
            return null;
        }
        return snapshot;
    }

    /**
     * Returns the session a mutation runs under, or rejects and returns null. It returns an open
     * session when the caller's epoch matches. Otherwise it tries a one-time renewal of an expired
     * lock.
     */
    private static MutationSession requireMutationSession(
            PluginCall call,
            ProfileVaultRepository.AuthoritySnapshot authority,
            String authorityToken,
            long expectedGeneration,
            long expectedSessionEpoch
    ) {
        ProfileSessionManager manager = ProfileSessionManager.getInstance();
        ProfileSessionManager.Snapshot snapshot = manager.snapshot();
        if (snapshot.getState() == ProfileAccessPolicy.SessionState.LEGACY_OPEN
                && snapshot.getSessionEpoch() == expectedSessionEpoch
                && manager.isCurrent(snapshot, authority.getProfileId(),
                authority.getProfileRevision())) {
            // On the open path a bad token gives READER_VAULT_AUTHORITY_TOKEN_INVALID. On the
            // renewal path below, a bad token is folded into READER_VAULT_SESSION_REQUIRED.
            if (!ReaderVaultAuthorityToken.verify(authorityToken, authority.getProfileId(),
                    authority.getProfileRevision(), snapshot.getCredentialEpoch(),
                    expectedSessionEpoch, expectedGeneration)) {
                reject(call, "READER_VAULT_AUTHORITY_TOKEN_INVALID");
                return null;
            }
            return new MutationSession(snapshot, false);
        }
        // Renewal verifies the token with credential epoch 0, so only tokens issued while the
        // credential epoch was 0 can renew.
        if (!canRenewExpiredLegacySession(snapshot.getState(), snapshot.getLockReason(),
                snapshot.getSessionEpoch(), expectedSessionEpoch)
                || !ReaderVaultAuthorityToken.verify(authorityToken, authority.getProfileId(),
                authority.getProfileRevision(), 0, expectedSessionEpoch, expectedGeneration)) {
            reject(call, "READER_VAULT_SESSION_REQUIRED");
            return null;
        }
        ProfileSessionManager.Snapshot renewed;
        try {
            renewed = manager.openLegacy(authority.getProfileId(), authority.getProfileRevision());
        } catch (ProfileAccessPolicy.PolicyException | RuntimeException error) {
            reject(call, "READER_VAULT_SESSION_REQUIRED");
            return null;
        }
        // Example: a token was issued at epoch 5, and the lock moved the session to 6. Reopening
        // must then yield 7; any other epoch means another change slipped in, and the call is
        // refused.
        if (renewed.getSessionEpoch() != expectedSessionEpoch + 2L
                || renewed.getCredentialEpoch() != 0
                || !manager.isCurrent(renewed, authority.getProfileId(),
                authority.getProfileRevision())) {
            reject(call, "READER_VAULT_SESSION_REQUIRED");
            return null;
        }
        return new MutationSession(renewed, true);
    }

    /**
     * Decides whether a locked session may be reopened for a mutation. The lock must have come
     * from idle, background or screen-off expiry, and exactly one epoch step must separate the
     * lock from the caller's token.
     */
    static boolean canRenewExpiredLegacySession(
            ProfileAccessPolicy.SessionState state,
            ProfileAccessPolicy.LockReason reason,
            long currentSessionEpoch,
            long tokenSessionEpoch
    ) {
        // Example: token epoch 5, current epoch 6, LOCKED with IDLE_EXPIRED gives true; current
        // epoch 7 gives false. The upper bound keeps tokenSessionEpoch + 2 at most
        // 9_007_199_254_740_991, below 2^53, where a double still holds every integer exactly.
        return state == ProfileAccessPolicy.SessionState.LOCKED
                && tokenSessionEpoch >= 1 && tokenSessionEpoch <= 9_007_199_254_740_989L
                && currentSessionEpoch == tokenSessionEpoch + 1
                && (reason == ProfileAccessPolicy.LockReason.IDLE_EXPIRED
                || reason == ProfileAccessPolicy.LockReason.BACKGROUND_EXPIRED
                || reason == ProfileAccessPolicy.LockReason.SCREEN_OFF);
    }

    /**
     * Delegates to the manager's isCurrent for the snapshot against the given authority's id and
     * revision.
     */
    private static boolean sameSession(
            ProfileSessionManager.Snapshot session,
            ProfileVaultRepository.AuthoritySnapshot authority
    ) {
        return ProfileSessionManager.getInstance().isCurrent(session, authority.getProfileId(),
                authority.getProfileRevision());
    }

    /**
     * A null snapshot, a non-ACTIVE state, or an active count other than exactly 1 all fail. So
     * does a missing id or a binding that ReaderVaultPolicy rejects.
     */
    private static boolean isActiveAuthority(ProfileVaultRepository.AuthoritySnapshot authority) {
        return authority != null
                && authority.getState() == ProfileVaultRepository.AuthorityState.ACTIVE
                && authority.getActiveCount() == 1
                && authority.getProfileId() != null
                && ReaderVaultPolicy.validBinding(authority.getProfileId(),
                authority.getProfileRevision());
    }

    /**
     * Both snapshots must pass isActiveAuthority first, so null ids never reach equals. Matching
     * id and revision are then required.
     */
    private static boolean sameAuthority(
            ProfileVaultRepository.AuthoritySnapshot first,
            ProfileVaultRepository.AuthoritySnapshot second
    ) {
        return isActiveAuthority(first) && isActiveAuthority(second)
                && first.getProfileId().equals(second.getProfileId())
                && first.getProfileRevision() == second.getProfileRevision();
    }

    /**
     * True only when the profile list holds exactly one entry, and that entry is active and
     * matches the given id and revision. An empty list or two profiles give false.
     */
    private boolean legacyImportAllowed(ProfileVaultRepository.AuthoritySnapshot activeAuthority)
            throws ProfileVaultRepository.RepositoryException {
        List<ProfileVaultRepository.Descriptor> descriptors =
                new ProfileVaultRepository(getContext()).listProfiles();
        if (descriptors.size() != 1) return false;
        ProfileVaultRepository.Descriptor descriptor = descriptors.get(0);
        return descriptor.active
                && descriptor.profileId.equals(activeAuthority.getProfileId())
                && descriptor.profileRevision == activeAuthority.getProfileRevision();
    }

    /**
     * Builds the fields shared by all three successes, with version 1 and the security metadata.
     * The token is freshly bound to the given generation and to both epochs of the given session.
     */
    private static JSObject baseResult(
            ProfileVaultRepository.AuthoritySnapshot authority,
            ProfileSessionManager.Snapshot session,
            long generation,
            boolean legacyAllowed
    ) {
        JSObject result = new JSObject();
        result.put("version", 1);
        result.put("authority_token", ReaderVaultAuthorityToken.issue(authority.getProfileId(),
                authority.getProfileRevision(), session.getCredentialEpoch(),
                session.getSessionEpoch(), generation));
        result.put("session_epoch", session.getSessionEpoch());
        result.put("legacy_import_allowed", legacyAllowed);
        result.put("security", securityMetadata());
        return result;
    }

    /**
     * Accepts only a Number whose double value is finite and equals its long value, and which
     * passes validGeneration. For example, 3.0 gives 3, 3.5 gives null (3.5 != 3), and the string
     * "3" gives null.
     */
    private static Long strictGeneration(Object value) {
        if (!(value instanceof Number)) return null;
        double doubleValue = ((Number) value).doubleValue();
        long longValue = ((Number) value).longValue();
        return Double.isFinite(doubleValue) && doubleValue == (double) longValue
                && ReaderVaultPolicy.validGeneration(longValue) ? longValue : null;
    }

    /**
     * Same integrality test as strictGeneration, but the range is fixed to 1 through
     * 9_007_199_254_740_989. This matches the token epoch range in canRenewExpiredLegacySession,
     * so 0 and negatives are refused.
     */
    static Long strictSessionEpoch(Object value) {
        if (!(value instanceof Number)) return null;
        double doubleValue = ((Number) value).doubleValue();
        long longValue = ((Number) value).longValue();
        return Double.isFinite(doubleValue) && doubleValue == (double) longValue
                && longValue >= 1 && longValue <= 9_007_199_254_740_989L
                ? longValue : null;
    }

    /**
     * Rejects with READER_VAULT_INVALID_REQUEST when ReaderVaultPolicy.exactKeys refuses the data
     * against the given names. loadState passes no names at all.
     */
    private static boolean exactCallKeys(PluginCall call, String... expected) {
        if (!ReaderVaultPolicy.exactKeys(call.getData(), expected)) {
            reject(call, "READER_VAULT_INVALID_REQUEST");
            return false;
        }
        return true;
    }

    /**
     * A new repository per call, bound to the plugin's current context.
     */
    private ReaderVaultRepository repository() {
        return new ReaderVaultRepository(getContext());
    }

    /**
     * Builds a constant set of labels; only api_level varies, taken from the running device.
     */
    private static JSObject securityMetadata() {
        JSObject metadata = new JSObject();
        metadata.put("api_level", Build.VERSION.SDK_INT);
        metadata.put("encrypted", true);
        metadata.put("provider", "ANDROID_KEYSTORE");
        metadata.put("profile_authority", "NATIVE_ONLY");
        metadata.put("profile_session", "LEGACY_OPEN");
        metadata.put("session_bound", true);
        metadata.put("authenticated", false);
        metadata.put("format_version", 1);
        return metadata;
    }

    /**
     * The overloads are picked by the receipt's static type, so save and clear receipts go to the
     * matching rollback.
     */
    private static void compensate(
            ReaderVaultRepository repository,
            ReaderVaultRepository.SaveReceipt receipt
    ) throws ReaderVaultRepository.RepositoryException {
        repository.rollback(receipt);
    }

    private static void compensate(
            ReaderVaultRepository repository,
            ReaderVaultRepository.ClearReceipt receipt
    ) throws ReaderVaultRepository.RepositoryException {
        repository.rollback(receipt);
    }

    /**
     * Used only inside catch blocks, where a second exception would hide the original rejection
     * code.
     */
    private static void compensateQuietly(
            ReaderVaultRepository repository,
            ReaderVaultRepository.SaveReceipt receipt
    ) {
        try {
            compensate(repository, receipt);
        } catch (ReaderVaultRepository.RepositoryException ignored) {
        }
    }

    private static void compensateQuietly(
            ReaderVaultRepository repository,
            ReaderVaultRepository.ClearReceipt receipt
    ) {
        try {
            compensate(repository, receipt);
        } catch (ReaderVaultRepository.RepositoryException ignored) {
        }
    }

    /**
     * The code string is used as both message and code, so the web side can match on either.
     */
    private static void reject(PluginCall call, String code) {
        call.reject(code, code);
    }

    /**
     * Each bridge call returns at once when this is false, so it is the first gate on all three
     * calls.
     */
    private boolean requireSupportedApi(PluginCall call) {
        // Every API level the app runs on is accepted.
        return true;
    }

    /**
     * Pairs the session a mutation ran under with whether it was reopened. The flag is reported as
     * session_renewed.
     */
    private static final class MutationSession {
        final ProfileSessionManager.Snapshot session;
        final boolean renewed;

        MutationSession(ProfileSessionManager.Snapshot session, boolean renewed) {
            this.session = session;
            this.renewed = renewed;
        }
    }
}
