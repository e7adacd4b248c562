/*
 * Shows at most one system authentication prompt at a time, accepting a strong biometric or the
 * device credential. verifyDeviceOwner returns early when there is no FragmentActivity or no
 * secure lock screen. Otherwise it claims promptActive under the instance lock and builds and
 * shows the prompt on the UI thread. The callbacks and the launch-failure path all go through
 * finish, which clears promptActive before resolving. The early exits call resolve directly and
 * never touch the flag.
 */
package com.obvilio.muslim;

import android.app.KeyguardManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Uses Android system authentication and exposes only the result and a reason code to the WebView. */
@CapacitorPlugin(name = "OwnerVerification")
public class OwnerVerificationPlugin extends Plugin {
  /**
   * Guarded by the instance monitor. It is true from the moment a prompt is claimed until finish
   * first runs, and while true it turns away other calls with PROMPT_ALREADY_ACTIVE.
   */
  private boolean promptActive = false;

  @PluginMethod
  public void verifyDeviceOwner(PluginCall call) {
    final FragmentActivity activity = getActivity() instanceof FragmentActivity
        ? (FragmentActivity) getActivity()
        : null;
    if (activity == null) {
      resolve(call, false, "ACTIVITY_UNAVAILABLE");
      return;
    }

    KeyguardManager keyguard =
        (KeyguardManager) activity.getSystemService(FragmentActivity.KEYGUARD_SERVICE);
    // A device with no secure lock screen has no credential to fall back on, so the call ends
    // before any prompt is built.
    if (keyguard == null || !keyguard.isDeviceSecure()) {
      resolve(call, false, "NO_DEVICE_CREDENTIAL");
      return;
    }

    // The check and the set happen in one synchronized block, so two calls arriving together
    // cannot both claim the prompt.
    synchronized (this) {
      if (promptActive) {
        resolve(call, false, "PROMPT_ALREADY_ACTIVE");
        return;
      }
      promptActive = true;
    }

    activity.runOnUiThread(
        () -> {
          BiometricPrompt prompt =
              new BiometricPrompt(
                  activity,
                  ContextCompat.getMainExecutor(activity),
                  new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                      super.onAuthenticationSucceeded(result);
                      finish(call, true, "VERIFIED");
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errorString) {
                      super.onAuthenticationError(errorCode, errorString);
                      finish(call, false, "SYSTEM_AUTH_" + errorCode);
                    }
                  });

          BiometricPrompt.PromptInfo.Builder builder =
              new BiometricPrompt.PromptInfo.Builder()
                  .setTitle(activity.getString(R.string.owner_verification_title))
                  .setSubtitle(activity.getString(R.string.owner_verification_subtitle))
                  .setConfirmationRequired(true);
          // API 30 and above use the authenticator bitmask. Older versions use the older
          // credential flag to allow the same PIN, pattern or password fallback.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
          } else {
            builder.setDeviceCredentialAllowed(true);
          }
          // If authenticate throws, finish still clears promptActive, so later calls are not
          // blocked.
          try {
            prompt.authenticate(builder.build());
          } catch (RuntimeException unavailable) {
            finish(call, false, "SYSTEM_AUTH_UNAVAILABLE");
          }
        });
  }

  /**
   * The first call for a prompt clears promptActive and resolves. Any later callback finds the
   * flag false and returns without resolving again.
   */
  private void finish(PluginCall call, boolean verified, String reason) {
    synchronized (this) {
      if (!promptActive) {
        return;
      }
      promptActive = false;
    }
    resolve(call, verified, reason);
  }

  /**
   * Always resolves and never rejects, so the web side reads a failure from verified being false
   * and from the reason.
   */
  private static void resolve(PluginCall call, boolean verified, String reason) {
    JSObject result = new JSObject();
    result.put("verified", verified);
    result.put("reason", reason);
    call.resolve(result);
  }
}
