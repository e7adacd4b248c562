/*
 * Tests ReaderVault's session and concurrency rules for the active profile. Each save echoes the
 * generation, session epoch and authority token from an earlier loadState, and a stale generation
 * is a conflict. The activity lifecycle, driven through app.controller, ends or locks the session,
 * so the next save reports session_renewed.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;


import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ReaderVaultPluginTest {

    /**
     * A new harness for each test; Robolectric also gives each test fresh app storage, so every
     * test starts with no profiles.
     */
    private AppHarness app;

    @Before
    public void start() {
        app = AppHarness.start();
    }

    private JSONObject saveActiveProfile() throws Exception {
        return ProfileVaultPluginTest.save(app, ProfileVaultPluginTest.profile(ProfileVaultPluginTest.ID_A, true));
    }

    /**
     * Builds a save from an earlier loadState reply, copying its generation, epoch and token, with
     * a state holding one mushaf position at the given page.
     */
    private JSONObject saveState(JSONObject loaded, int page) throws Exception {
        return app.call("ReaderVault", "saveState", new JSONObject()
                .put("expected_generation", loaded.getLong("generation"))
                .put("expected_session_epoch", loaded.getLong("session_epoch"))
                .put("authority_token", loaded.getString("authority_token"))
                .put("state", new JSONObject().put("version", 1).put("notes", new JSONArray())
                        .put("highlights", new JSONArray()).put("bookmarks", new JSONArray())
                        .put("positions", new JSONArray().put(new JSONObject().put("ctx", "mushaf")
                                .put("unit", page).put("unitKey", "page").put("offset", 0)
                                .put("updatedAt", 1)))));
    }

    @Test
    public void stateSavesLoadsConflictsAndClearsForTheActiveProfile() throws Exception {
        // Before any profile is saved, loadState fails because there is no active profile.
        assertEquals("READER_VAULT_ACTIVE_PROFILE_REQUIRED",
                app.call("ReaderVault", "loadState").getJSONObject("error").getString("message"));
        saveActiveProfile();

        JSONObject empty = app.call("ReaderVault", "loadState").getJSONObject("data");
        assertFalse(empty.getBoolean("found"));
        // With no record yet the generation is 0, and the first save moves it to 1.
        assertEquals(0, empty.getLong("generation"));

        JSONObject saved = saveState(empty, 12).getJSONObject("data");
        assertTrue(saved.toString(), saved.getBoolean("saved"));
        assertEquals(1, saved.getLong("generation"));
        // Reusing the same empty reply expects generation 0 while the store is at 1. The save is
        // refused as a conflict, and page 12 stays stored.
        assertEquals("READER_VAULT_GENERATION_CONFLICT",
                saveState(empty, 13).getJSONObject("error").getString("message"));

        JSONObject loaded = app.call("ReaderVault", "loadState").getJSONObject("data");
        assertTrue(loaded.getBoolean("found"));
        assertEquals(12, loaded.getJSONObject("state").getJSONArray("positions").getJSONObject(0).getInt("unit"));

        // Clearing takes the current generation and the token, but no session epoch.
        JSONObject cleared = app.call("ReaderVault", "clearActiveProfileData", new JSONObject()
                .put("expected_generation", loaded.getLong("generation"))
                .put("authority_token", loaded.getString("authority_token"))).getJSONObject("data");
        assertTrue(cleared.getBoolean("existed"));
        assertFalse(app.call("ReaderVault", "loadState").getJSONObject("data").getBoolean("found"));
    }

    @Test
    public void overThirtySecondsInTheBackgroundRenewsTheSessionOnTheNextSave() throws Exception {
        saveActiveProfile();
        JSONObject loaded = app.call("ReaderVault", "loadState").getJSONObject("data");
        // Pausing and stopping, then advancing the clock 31 seconds before restarting, puts the
        // app more than thirty seconds in the background.
        app.controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        app.controller.restart().resume();

        JSONObject saved = saveState(loaded, 3).getJSONObject("data");
        assertTrue(saved.getBoolean("session_renewed"));
        // The save made with the old epoch and token still succeeds, renews the session, and
        // returns an epoch 2 above the loaded one.
        assertEquals(loaded.getLong("session_epoch") + 2, saved.getLong("session_epoch"));
    }

    @Test
    public void screenGoingOffLocksTheSession() throws Exception {
        saveActiveProfile();
        JSONObject loaded = app.call("ReaderVault", "loadState").getJSONObject("data");
        PowerManager power = (PowerManager) app.activity.getSystemService(Context.POWER_SERVICE);
        // The device is reported as not interactive before the activity stops.
        shadowOf(power).setIsInteractive(false);
        app.controller.pause().stop();

        // Only an open session clears: a locked one answers that a session is required.
        assertEquals("READER_VAULT_SESSION_REQUIRED", app.call("ReaderVault", "clearActiveProfileData",
                new JSONObject().put("expected_generation", 0)
                        .put("authority_token", loaded.getString("authority_token")))
                .getJSONObject("error").getString("message"));
        // A save made from the earlier reply still succeeds and reports a renewed session, unlike
        // the clear just above.
        assertTrue(saveState(loaded, 4).getJSONObject("data").getBoolean("session_renewed"));
    }
}
