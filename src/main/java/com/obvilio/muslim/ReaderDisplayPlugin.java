/*
 * Exposes two reader display controls to JavaScript and restores the window when the plugin is
 * torn down. setImmersive hides or shows the system bars on the UI thread, then records the
 * resulting state through ReaderDisplayPolicy, along with the Activity that hid them.
 * setOrientation asks the Activity for an orientation, then polls the configuration on the main
 * looper until the policy reports a final outcome. handleOnDestroy reads the shared displayState
 * and ownedActivity to decide whether bars must be shown again, then resets both fields.
 */
package com.obvilio.muslim;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReaderDisplay")
public final class ReaderDisplayPlugin extends Plugin {
    /**
     * Accepted values of the "mode" argument; requestedOrientationFor maps any other value,
     * including null, to a rejection with INVALID_MODE.
     */
    static final String ORIENTATION_LANDSCAPE = "landscape";
    static final String ORIENTATION_UNLOCKED = "unlocked";
    /**
     * Volatile because it is written inside UI-thread callbacks and read in handleOnDestroy, which
     * also handles being called off the main thread.
     */
    private volatile ReaderDisplayPolicy.State displayState = ReaderDisplayPolicy.State.STANDARD;
    /** The Activity that owns the immersive transaction, not the one live at teardown. */
    private volatile Activity ownedActivity;

    @PluginMethod
    public void setImmersive(PluginCall call) {
        // A missing "enabled" key gives null, which is rejected before any Activity work.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("INVALID_ENABLED");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("ACTIVITY_UNAVAILABLE");
            return;
        }
        // Window and inset changes run on the UI thread, and the Activity is checked again because
        // it may finish between queuing and running.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                call.reject("ACTIVITY_UNAVAILABLE");
                return;
            }
            applyDisplayMode(activity, enabled);
            // transition depends only on the event, so STANDARD plus ENABLE gives IMMERSIVE, and a
            // repeated ENABLE stays IMMERSIVE.
            displayState = ReaderDisplayPolicy.transition(
                displayState,
                enabled ? ReaderDisplayPolicy.Event.ENABLE : ReaderDisplayPolicy.Event.DISABLE
            );
            // The latest Activity supersedes any older Activity transaction.
            ownedActivity = ReaderDisplayPolicy.needsSystemBarRestoration(displayState) ? activity : null;
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            call.resolve(result);
        });
    }

    /**
     * Pure transport mapping for the JavaScript orientation contract.  A null
     * result means malformed input; it is rejected before any Activity work.
     */
    static Integer requestedOrientationFor(String mode) {
        if (ORIENTATION_LANDSCAPE.equals(mode)) return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        if (ORIENTATION_UNLOCKED.equals(mode)) return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        return null;
    }

    @PluginMethod
    public void setOrientation(PluginCall call) {
        String mode = call.getString("mode");
        Integer requestedOrientation = requestedOrientationFor(mode);
        if (requestedOrientation == null) {
            call.reject("INVALID_MODE");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("ACTIVITY_UNAVAILABLE");
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                call.reject("ACTIVITY_UNAVAILABLE");
                return;
            }
            activity.setRequestedOrientation(requestedOrientation);
            // The start time is taken just after the request, so the wait budgets count from the
            // moment orientation was asked for.
            awaitOrientation(activity, call, mode, SystemClock.uptimeMillis());
        });
    }

    /**
     * Polls the configuration on the main looper until the policy reports a
     * terminal step, then resolves the call once.
     */
    private void awaitOrientation(Activity activity, PluginCall call, String mode, long startedAtMs) {
        Handler handler = new Handler(Looper.getMainLooper());
        // For "unlocked" this is false, so the policy answers APPLIED on the very first poll.
        boolean wantsLandscape = ORIENTATION_LANDSCAPE.equals(mode);
        // Ignore eligibility is derived once per request.
        boolean ignoreEligible = ReaderDisplayPolicy.orientationRequestMayBeIgnored(
            Build.VERSION.SDK_INT,
            activity.getResources().getConfiguration().smallestScreenWidthDp
        );
        Runnable poller = new Runnable() {
            @Override
            public void run() {
                // Every poll checks the Activity again; a finished Activity rejects the call and
                // ends the loop.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    call.reject("ACTIVITY_UNAVAILABLE");
                    return;
                }
                boolean isLandscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
                // Example: landscape is requested on an eligible tablet and the device stays
                // portrait. Polls run at about 0, 100, 200 ms and so on; once at least 500 ms have
                // passed the result is NOT_APPLIED_WITHDRAWN. On other devices the result becomes
                // NOT_APPLIED_KEPT after 2000 ms.
                long elapsedMs = SystemClock.uptimeMillis() - startedAtMs;
                ReaderDisplayPolicy.OrientationStep step =
                    ReaderDisplayPolicy.orientationStep(wantsLandscape, isLandscape, elapsedMs, ignoreEligible);
                if (step == ReaderDisplayPolicy.OrientationStep.WAIT) {
                    // The same Runnable reposts itself every 100 ms. It stops only at a terminal
                    // step or when the Activity is gone.
                    handler.postDelayed(this, ReaderDisplayPolicy.ORIENTATION_POLL_MS);
                    return;
                }
                boolean applied = step == ReaderDisplayPolicy.OrientationStep.APPLIED;
                if (step == ReaderDisplayPolicy.OrientationStep.NOT_APPLIED_WITHDRAWN) {
                    // Stop actively demanding a request Android is ignoring.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                JSObject result = new JSObject();
                result.put("mode", mode);
                result.put("applied", applied);
                // Only NOT_APPLIED_KEPT sets this to true; APPLIED and NOT_APPLIED_WITHDRAWN both
                // report false.
                result.put("requestKept", step == ReaderDisplayPolicy.OrientationStep.NOT_APPLIED_KEPT);
                call.resolve(result);
            }
        };
        // The first poll runs inline on the UI thread, so unlocked or already-landscape requests
        // resolve with no delay.
        poller.run();
    }

    private static void applyDisplayMode(Activity activity, boolean enabled) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        // Edge-to-edge layout is set in both branches, so disabling shows the bars again without
        // giving back the window's system-bar fitting.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (enabled) {
            // When hidden, the bars can be shown briefly with a swipe instead of leaving immersive
            // mode.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
        ImeInsetsController.install(activity);
        // Asks the view tree to receive insets again so it reflects the bar change just made.
        decorView.requestApplyInsets();
    }

    @Override
    protected void handleOnDestroy() {
        // The Activity that hid the bars is preferred, so they are restored on that window even if
        // a newer Activity is current.
        Activity activity = ownedActivity != null ? ownedActivity : getActivity();
        if (ReaderDisplayPolicy.needsSystemBarRestoration(displayState) && activity != null) {
            Runnable restore = () -> applyDisplayMode(activity, false);
            // Restores inline on the main thread; from any other thread it posts to the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                restore.run();
            } else {
                activity.runOnUiThread(restore);
            }
        }
        // DESTROY always gives STANDARD, so a later teardown does not restore again.
        displayState = ReaderDisplayPolicy.transition(displayState, ReaderDisplayPolicy.Event.DESTROY);
        ownedActivity = null;
        super.handleOnDestroy();
    }
}
