/*
 * Tests the activity's window setup and two plugins: ReaderDisplay, which toggles the system bars
 * and requests an orientation, and ExternalNav, which hands URLs to other apps. Bar state is read
 * back from the window's WindowInsetsController, orientation from the activity, and opened links
 * from the shadow Application's queue of started activities. Each assertion therefore checks the
 * effect on the platform, not only the plugin's reply.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayAndNavTest {

    /**
     * Counts the bars as visible only when both the status-bar and navigation-bar bits are set in
     * the requested visible types; one shown bar without the other yields false.
     */
    private static boolean barsVisible(AppHarness app) {
        WindowInsetsController controller = app.activity.getWindow().getInsetsController();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (controller.getRequestedVisibleTypes() & bars) == bars;
    }

    @Test
    public void startsImmersiveAndPadsTheContentAboveTheKeyboard() throws Exception {
        AppHarness app = AppHarness.start();
        WindowInsetsController controller = app.activity.getWindow().getInsetsController();
        assertFalse(barsVisible(app));
        // Bars hidden at start come back briefly on a swipe, the behaviour the activity sets when
        // it starts.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                controller.getSystemBarsBehavior());

        View content = app.activity.findViewById(android.R.id.content);
        // An IME inset of 640 at the bottom, marked visible, is dispatched straight to the content
        // view, and the content is padded by that height. A later dispatch with the IME hidden
        // brings the bottom padding back to 0.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 640))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(640, content.getPaddingBottom());
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setVisible(WindowInsetsCompat.Type.ime(), false).build());
        assertEquals(0, content.getPaddingBottom());
    }

    @Test
    public void readerDisplayTogglesTheBarsAndRequestsOrientation() throws Exception {
        AppHarness app = AppHarness.start();
        // setImmersive false shows both bars and echoes enabled false; true hides them again.
        JSONObject shown = app.call("ReaderDisplay", "setImmersive", new JSONObject().put("enabled", false));
        assertFalse(shown.getJSONObject("data").getBoolean("enabled"));
        assertTrue(barsVisible(app));
        app.call("ReaderDisplay", "setImmersive", new JSONObject().put("enabled", true));
        assertFalse(barsVisible(app));

        // setOrientation is posted rather than called, because its answer may not be ready right
        // away.
        String callbackId = app.post("ReaderDisplay", "setOrientation", new JSONObject().put("mode", "landscape"));
        JSONObject landscape = app.awaitResult(callbackId);
        // The device turns, as the requested orientation asks.
        RuntimeEnvironment.setQualifiers("+land");
        // Advances the main looper in 100 ms steps, at most 100 times (about 10 seconds), until
        // the orientation result arrives.
        for (int i = 0; landscape == null && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            landscape = app.awaitResult(callbackId);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        // If no answer came within the loop, landscape is still null and this line throws.
        JSONObject data = landscape.getJSONObject("data");
        assertEquals("landscape", data.getString("mode"));
        assertTrue(data.getBoolean("applied"));
        assertFalse(data.getBoolean("requestKept"));

        // The unlocked mode resets the requested orientation to UNSPECIFIED and reports applied
        // true.
        JSONObject unlocked = app.call("ReaderDisplay", "setOrientation", new JSONObject().put("mode", "unlocked"));
        assertTrue(unlocked.getJSONObject("data").getBoolean("applied"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());

        // The string "yes" is not accepted as a boolean, and portrait is not one of the accepted
        // modes; each returns its own error message.
        assertEquals("INVALID_ENABLED", app.call("ReaderDisplay", "setImmersive", new JSONObject()
                .put("enabled", "yes")).getJSONObject("error").getString("message"));
        assertEquals("INVALID_MODE", app.call("ReaderDisplay", "setOrientation", new JSONObject()
                .put("mode", "portrait")).getJSONObject("error").getString("message"));
    }

    @Test
    public void externalNavOpensAllowedUrlsOnly() throws Exception {
        AppHarness app = AppHarness.start();
        Application application = RuntimeEnvironment.getApplication();
        // The URL carries spaces on both sides, and the started intent's data has none, so the
        // plugin trims before parsing; the geo scheme is let through.
        assertTrue(app.call("ExternalNav", "openUrl", new JSONObject().put("url", " geo:21.4225,39.8262 "))
                .getBoolean("success"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("geo:21.4225,39.8262"), started.getData());

        // A URL that is blank after trimming fails with url_required, and an https link is refused
        // with url_not_allowed.
        assertEquals("url_required", app.call("ExternalNav", "openUrl", new JSONObject().put("url", "  "))
                .getJSONObject("error").getString("message"));
        assertEquals("url_not_allowed", app.call("ExternalNav", "openUrl",
                new JSONObject().put("url", "https://example.com/maps")).getJSONObject("error").getString("message"));
        // With activity checking on, starting an intent that no activity resolves fails. That is
        // what turns the navigation URL into a no_handler error instead of a recorded start.
        shadowOf(application).checkActivities(true);
        assertEquals("no_handler", app.call("ExternalNav", "openUrl",
                new JSONObject().put("url", "google.navigation:q=Makkah")).getJSONObject("error").getString("message"));
    }
}
