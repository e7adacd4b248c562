/*
 * Drives ProfileSessionManager through a clock lambda that reads the mutable field now, so each
 * step moves time by changing that field. JUnit builds a fresh instance per test method, so every
 * test starts with a new manager, while calls within one test share its session state in the order
 * written.
 */
package com.obvilio.muslim.profileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The reader session's expiry, lifecycle and clock rules. */
public class ProfileSessionManagerTest {

    private static final String ID = "wp_0123456789abcdef0123456789abcdef";
    private long now = 1_000L;
    private final ProfileSessionManager manager = new ProfileSessionManager(() -> now);

    @Test
    public void sessionsExpireWhenIdleAndAreReusedUntilThen() throws Exception {
        ProfileSessionManager.Snapshot opened = manager.openLegacy(ID, 1);
        // Opening again while the session is live gives an equal snapshot instead of a new
        // session.
        assertEquals(opened, manager.openLegacy(ID, 1));
        now += 200_000L;
        assertTrue(manager.touch(ID, 1));
        // Idle time counts from the last touch: 299,999 ms after it the session lives, and one
        // more millisecond gives IDLE_EXPIRED, a limit of 300,000 ms.
        now += 299_999L;
        assertTrue(manager.isCurrent(opened, ID, 1));
        now += 1L;
        assertEquals(ProfileAccessPolicy.LockReason.IDLE_EXPIRED, manager.snapshot().getLockReason());
        assertFalse(manager.isCurrent(opened, ID, 1));

        ProfileSessionManager.Snapshot reopened = manager.openLegacy(ID, 1);
        // Reopening after expiry gets a new epoch, so the old snapshot can never become current
        // again.
        assertNotEquals(opened.getSessionEpoch(), reopened.getSessionEpoch());
        // Touching with revision 2 against a session opened at 1 fails and locks with
        // AUTHORITY_CHANGED.
        assertFalse(manager.touch(ID, 2));
        assertEquals(ProfileAccessPolicy.LockReason.AUTHORITY_CHANGED, manager.snapshot().getLockReason());
    }

    @Test
    public void backgroundScreenOffAndAClockRunningBackwardsLock() throws Exception {
        ProfileSessionManager.Snapshot opened = manager.openLegacy(ID, 1);
        manager.onBackground();
        // A background stay of 29,999 ms survives, and exactly 30,000 ms expires.
        now += 29_999L;
        manager.onForeground();
        assertTrue(manager.isCurrent(opened, ID, 1));
        manager.onBackground();
        now += 30_000L;
        assertEquals(ProfileAccessPolicy.LockReason.BACKGROUND_EXPIRED, manager.onForeground().getLockReason());

        manager.openLegacy(ID, 1);
        assertEquals(ProfileAccessPolicy.LockReason.SCREEN_OFF, manager.onScreenOff().getLockReason());

        manager.openLegacy(ID, 1);
        // A clock one millisecond behind locks the session, and opening stays refused while the
        // clock is behind.
        now -= 1L;
        assertEquals(ProfileAccessPolicy.LockReason.CLOCK_INVALID, manager.snapshot().getLockReason());
        try {
            manager.openLegacy(ID, 1);
            fail("opened on a clock that ran backwards");
        } catch (ProfileAccessPolicy.PolicyException expected) {
            assertEquals(ProfileAccessPolicy.Error.CLOCK_INVALID, expected.getError());
        }
        try {
            // INITIAL is kept for construction, and lock refuses it.
            manager.lock(ProfileAccessPolicy.LockReason.INITIAL);
            fail("locked with the construction reason");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void onlyCredentialFreeOpensWithAnAllowedTimeout() {
        assertTrue(ProfileAccessPolicy.isAllowedIdleTimeout(60_000L));
        assertFalse(ProfileAccessPolicy.isAllowedIdleTimeout(120_000L));
        try {
            // A PIN-protected profile cannot open without credentials, even with an allowed
            // timeout.
            manager.openCredentialFree(ProfileAccessPolicy.AccessState.PIN_PROTECTED, ID, 1, 60_000L);
            fail("PIN session opened without credentials");
        } catch (ProfileAccessPolicy.PolicyException expected) {
            assertEquals(ProfileAccessPolicy.Error.CREDENTIAL_BACKEND_REQUIRED, expected.getError());
        }
        try {
            manager.openCredentialFree(ProfileAccessPolicy.AccessState.LEGACY_OPEN, ID, 1, 120_000L);
            fail("opened with a timeout outside the allowed set");
        } catch (ProfileAccessPolicy.PolicyException expected) {
            assertEquals(ProfileAccessPolicy.Error.INVALID_TIMEOUT, expected.getError());
        }
        try {
            // A malformed profile id is refused as ACCESS_DENIED.
            manager.openLegacy("not an id!", 1);
            fail("opened for an invalid binding");
        } catch (ProfileAccessPolicy.PolicyException expected) {
            assertEquals(ProfileAccessPolicy.Error.ACCESS_DENIED, expected.getError());
        }
    }
}
