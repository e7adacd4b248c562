/*
 * Smoke test of the activity start. Every plugin id in PLUGINS must be registered on the bridge,
 * the resource and asset lookups must resolve, and one plugin call must come back successful
 * through the harness.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each id is looked up by name, so the order here does not matter.
     */
    static final String[] PLUGINS = {"Compass", "ExternalNav", "PrayerAlarm", "OwnerVerification",
            "ProfileVault", "ReaderVault", "ReaderDisplay", "NativeMushafReader", "FoldCover"};

    /** The start: the bridge registers the nine plugins and answers a call from the web layer. */
    @Test
    public void startsWithTheNinePluginsAndAnswersTheWebLayer() throws Exception {
        AppHarness app = AppHarness.start();
        for (String id : PLUGINS) {
            assertNotNull(id, app.bridge.getPlugin(id));
            // Prints the implementing class of each plugin to the test output; it asserts nothing.
            System.out.println("plugin " + id + " -> "
                    + app.bridge.getPlugin(id).getInstance().getClass().getName());
        }
        // Resolving these ids by entry name shows that the app's strings, its theme and a library
        // attribute are present. The asset open throws if public/index.html is not packaged.
        assertEquals("app_name", app.activity.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("AppTheme.NoActionBar",
                app.activity.getResources().getResourceEntryName(R.style.AppTheme_NoActionBar));
        assertEquals("keylines", app.activity.getResources()
                .getResourceEntryName(androidx.coordinatorlayout.R.attr.keylines));
        app.activity.getAssets().open("public/index.html").close();

        // getPermissionStatus takes no arguments and must report an exactAlarm field.
        JSONObject result = app.call("PrayerAlarm", "getPermissionStatus");
        assertTrue(result.toString(), result.getBoolean("success"));
        assertTrue(result.toString(), result.getJSONObject("data").has("exactAlarm"));
    }
}
