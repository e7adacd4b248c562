/*
 * Tests ProfileVault's save, load, list, switch and delete through the bridge, using profiles
 * built by AppHarness.profile. Saves raise a per-profile revision, and switching leaves only the
 * chosen profile active. Deleting a profile also removes its ReaderVault record, which the second
 * test confirms by reading the repository directly. The last test shows malformed requests, ids
 * and payloads refused with distinct error messages.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileVaultPluginTest {

    static final String ID_A = AppHarness.PROFILE_ID;
    /**
     * Same shape as the ids the vault accepts: wp_ followed by 32 lowercase hexadecimal
     * characters. The uppercase form is refused in the last test.
     */
    static final String ID_B = "wp_fedcba9876543210fedcba9876543210";

    /**
     * These helpers are package-private so that ReaderVaultPluginTest can reuse them.
     */
    static JSONObject profile(String id, boolean active) throws Exception {
        return AppHarness.profile(id, active);
    }

    static JSONObject save(AppHarness app, JSONObject profile) throws Exception {
        return app.call("ProfileVault", "saveProfile", new JSONObject().put("profile", profile));
    }

    static JSONObject load(AppHarness app, String id) throws Exception {
        return app.call("ProfileVault", "loadProfile", new JSONObject().put("profile_id", id));
    }

    @Test
    public void savedProfileLoadsBackThroughTheKeystoreSealedVault() throws Exception {
        AppHarness app = AppHarness.start();
        JSONObject saved = save(app, profile(ID_A, true));
        assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("saved"));
        // The first save of a profile gets revision 1; saving the same id again gives 2.
        assertEquals(1, saved.getJSONObject("data").getInt("profile_revision"));

        JSONObject loaded = load(app, ID_A);
        JSONObject data = loaded.getJSONObject("data");
        assertTrue(loaded.toString(), data.getBoolean("found"));
        assertEquals("PREGNANCY", data.getJSONObject("profile").getJSONObject("profile_context")
                .getJSONArray("current_states").getString(0));
        assertTrue(data.getJSONObject("profile").getBoolean("active"));
    }

    private static String errorOf(JSONObject result) throws Exception {
        return result.getJSONObject("error").getString("message");
    }

    @Test
    public void profilesListSwitchAndDeleteWithTheirReaderRecord() throws Exception {
        AppHarness app = AppHarness.start();
        save(app, profile(ID_B, false));
        save(app, profile(ID_A, true));
        assertEquals(2, save(app, profile(ID_A, true)).getJSONObject("data").getInt("profile_revision"));
        // A well-formed id that was never saved loads as found false, not as an error.
        assertFalse(load(app, "wp_00000000000000000000000000000000").getJSONObject("data").getBoolean("found"));

        JSONArray listed = app.call("ProfileVault", "listProfiles").getJSONObject("data").getJSONArray("profiles");
        // The active profile is listed first, even though ID_B was saved before it.
        assertEquals(ID_A, listed.getJSONObject(0).getString("profile_id"));
        assertTrue(listed.getJSONObject(0).getBoolean("active"));
        assertFalse(listed.getJSONObject(1).getBoolean("active"));

        JSONObject switched = app.call("ProfileVault", "switchActiveProfile",
                new JSONObject().put("profile_id", ID_B)).getJSONObject("data");
        assertTrue(switched.getBoolean("active"));
        // Switching makes ID_B active and clears the active flag stored on ID_A.
        assertFalse(load(app, ID_A).getJSONObject("data").getJSONObject("profile").getBoolean("active"));

        // A reader record of the active profile goes with it.
        JSONObject reader = app.call("ReaderVault", "loadState").getJSONObject("data");
        // An empty version 1 state with all four arrays is saved for ID_B, now active. Generation
        // 0 is expected because the profile has no reader record yet, and the epoch and token come
        // from loadState.
        JSONObject empty = new JSONObject().put("version", 1)
                .put("notes", new JSONArray()).put("highlights", new JSONArray())
                .put("positions", new JSONArray()).put("bookmarks", new JSONArray());
        assertTrue(app.call("ReaderVault", "saveState", new JSONObject()
                .put("expected_generation", 0)
                .put("expected_session_epoch", reader.getLong("session_epoch"))
                .put("authority_token", reader.getString("authority_token"))
                .put("state", empty)).getJSONObject("data").getBoolean("saved"));
        JSONObject deleted = app.call("ProfileVault", "deleteProfile",
                new JSONObject().put("profile_id", ID_B)).getJSONObject("data");
        assertTrue(deleted.getBoolean("existed"));
        assertFalse(load(app, ID_B).getJSONObject("data").getBoolean("found"));
        // Reads the repository directly for ID_B, showing the reader record went with the profile.
        assertFalse(new ReaderVaultRepository(app.activity).load(ID_B, 1).found);
        // Deleting again still succeeds but reports existed false.
        assertFalse(app.call("ProfileVault", "deleteProfile",
                new JSONObject().put("profile_id", ID_B)).getJSONObject("data").getBoolean("existed"));
    }

    @Test
    public void harmlessMistakesAreRefusedWithTheirCodes() throws Exception {
        AppHarness app = AppHarness.start();
        // An unknown key next to profile_id makes the whole request invalid.
        assertEquals("PROFILE_VAULT_INVALID_REQUEST", errorOf(app.call("ProfileVault", "loadProfile",
                new JSONObject().put("profile_id", ID_A).put("extra", 1))));
        assertEquals("PROFILE_VAULT_INVALID_PROFILE_ID", errorOf(load(app, "wp_0123456789ABCDEF0123456789ABCDEF")));
        JSONObject badStates = profile(ID_A, true);
        // An unknown state value, or a pregnancy state on a profile with male category, experience
        // and fiqh, is refused as an invalid payload.
        badStates.getJSONObject("profile_context").put("current_states", new JSONArray().put("FLYING"));
        assertEquals("PROFILE_VAULT_INVALID_PAYLOAD", errorOf(save(app, badStates)));
        JSONObject maleWithPregnancy = profile(ID_A, true);
        maleWithPregnancy.put("category", "MAN").getJSONObject("profile_context")
                .put("primary_experience", "MAN").put("sex_specific_fiqh", "MALE");
        assertEquals("PROFILE_VAULT_INVALID_PAYLOAD", errorOf(save(app, maleWithPregnancy)));
    }
}
