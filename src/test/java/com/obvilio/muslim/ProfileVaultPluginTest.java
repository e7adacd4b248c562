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

    static final String ID_A = "wp_0123456789abcdef0123456789abcdef";
    static final String ID_B = "wp_fedcba9876543210fedcba9876543210";

    static JSONObject profile(String id, boolean active) throws Exception {
        return new JSONObject().put("version", 1).put("profile_id", id).put("active", active)
                .put("category", "WOMAN")
                .put("profile_context", new JSONObject()
                        .put("primary_experience", "WOMAN")
                        .put("age_band", "ADULT")
                        .put("sex_specific_fiqh", "FEMALE")
                        .put("religious_accountability", "ACCOUNTABLE")
                        .put("current_states", new JSONArray().put("PREGNANCY")));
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
        assertEquals(1, saved.getJSONObject("data").getInt("profile_revision"));

        JSONObject loaded = load(app, ID_A);
        JSONObject data = loaded.getJSONObject("data");
        assertTrue(loaded.toString(), data.getBoolean("found"));
        assertEquals("PREGNANCY", data.getJSONObject("profile").getJSONObject("profile_context")
                .getJSONArray("current_states").getString(0));
        assertTrue(data.getJSONObject("profile").getBoolean("active"));
    }
}
