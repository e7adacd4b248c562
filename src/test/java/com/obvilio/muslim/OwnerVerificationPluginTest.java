/*
 * Tests the OwnerVerification plugin against Robolectric's KeyguardManager and BiometricPrompt
 * shadows. Without a secure device the call answers at once with verified false. With one,
 * verifyDeviceOwner shows the system prompt and holds its answer until the shadow ends the
 * session. A second request while the prompt is open is refused.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class OwnerVerificationPluginTest {

    /**
     * Does not assert success, because a refused verification here still arrives as data carrying
     * a reason.
     */
    private static JSONObject data(JSONObject result) throws Exception {
        return result.getJSONObject("data");
    }

    @Test
    public void withoutASecureLockScreenNothingIsVerified() throws Exception {
        AppHarness app = AppHarness.start();
        JSONObject result = data(app.call("OwnerVerification", "verifyDeviceOwner", new JSONObject()));
        assertFalse(result.getBoolean("verified"));
        // No secure lock screen is set, so the reply comes immediately with reason
        // NO_DEVICE_CREDENTIAL.
        assertEquals("NO_DEVICE_CREDENTIAL", result.getString("reason"));
    }

    @Test
    public void theSystemPromptDecidesAndOnlyOnePromptRuns() throws Exception {
        AppHarness app = AppHarness.start();
        KeyguardManager keyguard =
                (KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(true);

        String first = app.post("OwnerVerification", "verifyDeviceOwner", new JSONObject());
        // The first request stays open: awaitResult returns null while the prompt is showing.
        assertEquals(null, app.awaitResult(first));
        assertNotNull("no system prompt shown", ShadowBiometricPrompt.getCurrentPrompt());
        // A second call while the first prompt runs answers at once with PROMPT_ALREADY_ACTIVE
        // instead of opening another prompt.
        JSONObject second = data(app.call("OwnerVerification", "verifyDeviceOwner", new JSONObject()));
        assertEquals("PROMPT_ALREADY_ACTIVE", second.getString("reason"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling the main looper lets the prompt's callback reach the plugin and resolve the first
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject verified = data(app.awaitResult(first));
        assertTrue(verified.getBoolean("verified"));
        assertEquals("VERIFIED", verified.getString("reason"));

        String third = app.post("OwnerVerification", "verifyDeviceOwner", new JSONObject());
        app.awaitResult(third);
        // An error from the prompt is reported as SYSTEM_AUTH_ followed by the error code, with
        // verified false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject cancelled = data(app.awaitResult(third));
        assertFalse(cancelled.getBoolean("verified"));
        assertEquals("SYSTEM_AUTH_" + BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                cancelled.getString("reason"));
    }
}
