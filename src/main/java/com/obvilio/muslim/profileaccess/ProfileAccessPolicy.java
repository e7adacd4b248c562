/*
 * Defines the fixed idle-timeout choices, the background grace period, the error codes reported
 * for profile access and the checks that decide whether a profile binding is valid. All members
 * are static and nothing is mutable after class initialization.
 */
package com.obvilio.muslim.profileaccess;

import com.obvilio.muslim.ProfileVaultPolicy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Timeout, binding and error-code policy for profile access. */
public final class ProfileAccessPolicy {
    /**
     * Timeouts are in milliseconds: the default is 300000 (five minutes) and the background grace
     * is 30000.
     */
    public static final long CREDENTIAL_EPOCH_LEGACY = 0L; public static final long DEFAULT_IDLE_TIMEOUT_MS = 5L * 60_000L; public static final long BACKGROUND_GRACE_MS = 30_000L;
    /**
     * The unmodifiable set holds exactly 60000, 300000, 900000 and 1800000 milliseconds, that is
     * 1, 5, 15 and 30 minutes.
     */
    private static final Set<Long> ALLOWED_IDLE_TIMEOUTS_MS; static { Set<Long> values = new HashSet<>(); values.add(60_000L); values.add(5L * 60_000L); values.add(15L * 60_000L); values.add(30L * 60_000L); ALLOWED_IDLE_TIMEOUTS_MS = Collections.unmodifiableSet(values); }
    private ProfileAccessPolicy() { }

    /**
     * ACCESS_DENIED and DENIED carry the same code, so callers that compare by code cannot tell
     * them apart.
     */
    public enum Error { ACCESS_DENIED("PROFILE_ACCESS_DENIED"), DENIED("PROFILE_ACCESS_DENIED"), THROTTLED("PROFILE_ACCESS_THROTTLED"), CORRUPT("PROFILE_ACCESS_CORRUPT"), KEY_UNAVAILABLE("PROFILE_ACCESS_KEY_UNAVAILABLE"), CREDENTIAL_BACKEND_REQUIRED("PROFILE_ACCESS_CREDENTIAL_BACKEND_REQUIRED"), INVALID_TIMEOUT("PROFILE_ACCESS_INVALID_TIMEOUT"), CLOCK_INVALID("PROFILE_ACCESS_CLOCK_INVALID"); private final String code; Error(String code) { this.code = code; } public String getCode() { return code; } }
    /**
     * The exception message is the error's code, so the message and getCode() always agree.
     */
    public static final class PolicyException extends Exception { private final Error error; public PolicyException(Error error) { super(error.getCode()); this.error = error; } public Error getError() { return error; } public String getCode() { return error.getCode(); } }

    public enum SessionState { LOCKED, LEGACY_OPEN }
    public enum LockReason { INITIAL, EXPLICIT, IDLE_EXPIRED, BACKGROUND_EXPIRED, SCREEN_OFF, AUTHORITY_CHANGED, CLOCK_INVALID }
    public enum AccessState { LEGACY_OPEN, PIN_PROTECTED }

    public static boolean validBinding(String id, long revision) { return ProfileVaultPolicy.isValidProfileId(id) && ProfileVaultPolicy.isValidProfileRevision(revision); }
    /**
     * Differs from validBinding only in the id check: the id must pass ProfileCredentialPolicy
     * instead of ProfileVaultPolicy.
     */
    public static boolean validCredentialBinding(String id, long revision) { return ProfileCredentialPolicy.isCredentialProfileId(id) && ProfileVaultPolicy.isValidProfileRevision(revision); }
    public static boolean isCredentialFreeOpenAllowed(AccessState state) { return state == AccessState.LEGACY_OPEN; }
    /**
     * Only an exact match counts, so 120000 is rejected even though it lies between two allowed
     * values.
     */
    public static boolean isAllowedIdleTimeout(long timeout) { return ALLOWED_IDLE_TIMEOUTS_MS.contains(timeout); }
    public static long requireIdleTimeout(long timeout) throws PolicyException { if (!isAllowedIdleTimeout(timeout)) throw new PolicyException(Error.INVALID_TIMEOUT); return timeout; }
    /**
     * Returns the shared PROFILE_ACCESS_DENIED code, the same one that DENIED reports.
     */
    public static String genericAccessDenial() { return Error.ACCESS_DENIED.getCode(); }

}
