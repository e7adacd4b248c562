/*
 * Checks the rules behind the profile and reader vaults, using Robolectric. The first two tests
 * call the policy classes directly: canonical profile JSON, index order, revision ceiling, reader
 * state shape, digest determinism, envelope bounds and authority tokens. The third test drives the
 * app through AppHarness so that real stored records exist in SharedPreferences. It then alters
 * them or adds a foreign key, and requires every read to refuse. Each refusal check expects one
 * specific exception type, so a policy that quietly returned a default instead of throwing would
 * fail here.
 */
package com.obvilio.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the profile and reader vaults rest on. */
@RunWith(RobolectricTestRunner.class)
public class VaultRulesTest {

    /**
     * Every canonicalProfile call passes this same id, matching the profile AppHarness builds, so
     * a refusal below comes from the field under test rather than from an id mismatch.
     */
    private static final String ID = AppHarness.PROFILE_ID;

    /**
     * Fails unless canonicalProfile throws JSONException for this profile when an active profile
     * is expected; any other exception propagates and also fails the test.
     */
    private static void assertInvalidProfile(JSONObject profile) throws Exception {
        try {
            ProfileVaultPolicy.canonicalProfile(profile.toString(), ID, true);
            fail("accepted " + profile);
        } catch (JSONException expected) {
            // refused
        }
    }

    /**
     * Builds an otherwise valid active profile whose current_states holds exactly the given
     * strings in order; called with no arguments it gives an empty array, which canonicalProfile
     * accepts.
     */
    private static JSONObject withStates(String... states) throws Exception {
        JSONObject profile = AppHarness.profile(ID, true);
        profile.getJSONObject("profile_context").put("current_states", new JSONArray(Arrays.asList(states)));
        return profile;
    }

    @Test
    public void profilesMustBeCanonicalAndConsistent() throws Exception {
        // A whole-number double, 1.0, is accepted and normalised so getInt reads 1, while 1.5
        // below is refused, so the version must be integral and not merely numeric.
        JSONObject canonical = ProfileVaultPolicy.canonicalProfile(
                AppHarness.profile(ID, true).put("version", 1.0).toString(), ID, true);
        assertEquals(1, canonical.getInt("version"));
        assertEquals(0, ProfileVaultPolicy.canonicalProfile(withStates().toString(), ID, true)
                .getJSONObject("profile_context").getJSONArray("current_states").length());

        // NORMAL beside another state is refused, and so is a repeated state, so states must be
        // distinct and NORMAL must stand alone.
        assertInvalidProfile(withStates("NORMAL", "TRAVEL"));
        assertInvalidProfile(withStates("TRAVEL", "TRAVEL"));
        assertInvalidProfile(AppHarness.profile(ID, true).put("version", 1.5));
        // The active flag given as the string "true" is refused, so it must be a JSON boolean.
        assertInvalidProfile(AppHarness.profile(ID, true).put("active", "true"));
        JSONObject childBand = AppHarness.profile(ID, true);
        // An age band of CHILD_7_TO_9 is refused on an otherwise valid active profile, and so is a
        // null sex_specific_fiqh below.
        childBand.getJSONObject("profile_context").put("age_band", "CHILD_7_TO_9");
        assertInvalidProfile(childBand);
        JSONObject unsexed = AppHarness.profile(ID, true);
        unsexed.getJSONObject("profile_context").put("sex_specific_fiqh", JSONObject.NULL);
        assertInvalidProfile(unsexed);
        try {
            // The last argument is the expected active flag; an active profile checked against
            // false is refused, so the stored flag must match what the caller expects.
            ProfileVaultPolicy.canonicalProfile(AppHarness.profile(ID, true).toString(), ID, false);
            fail("active flag not checked");
        } catch (JSONException expected) {
            // refused
        }

        // The index is checked, not sorted: a1 before b2 passes, and the reversed list fails.
        assertTrue(ProfileVaultPolicy.isCanonicalIndex(Arrays.asList("a1", "b2")));
        assertFalse(ProfileVaultPolicy.isCanonicalIndex(Arrays.asList("b2", "a1")));
        assertFalse(ProfileVaultPolicy.isValidBridgeProfileId("wp_0123456789ABCDEF0123456789ABCDEF"));
        try {
            // At MAX_PROFILE_REVISION the next revision throws IllegalStateException, so no
            // revision can pass the ceiling.
            ProfileVaultPolicy.nextProfileRevision(ProfileVaultPolicy.MAX_PROFILE_REVISION);
            fail("revision passed its ceiling");
        } catch (IllegalStateException expected) {
            // refused
        }
    }

    /**
     * The minimal reader state: version 1 and four empty arrays; canonicalState accepts it as is
     * and adds no prayerJournal key.
     */
    private static JSONObject state() throws Exception {
        return new JSONObject().put("version", 1).put("notes", new JSONArray())
                .put("highlights", new JSONArray()).put("bookmarks", new JSONArray())
                .put("positions", new JSONArray());
    }

    /**
     * One anchor whose fields other than ctx are fixed, so two anchors with the same ctx are
     * identical in every field.
     */
    private static JSONObject anchor(String ctx) throws Exception {
        return new JSONObject().put("ctx", ctx).put("unit", 3).put("unitKey", "page").put("offset", 0)
                .put("updatedAt", 1);
    }

    @Test
    public void readerStatesAndTokensAreExact() throws Exception {
        JSONObject bookmarked = state();
        bookmarked.put("bookmarks", new JSONArray().put(anchor("mushaf")));
        assertEquals("mushaf", ReaderVaultPolicy.canonicalState(bookmarked)
                .getJSONArray("bookmarks").getJSONObject(0).getString("ctx"));
        assertFalse(ReaderVaultPolicy.canonicalState(state()).has("prayerJournal"));
        // Each bad state differs from a valid one in a single way: an extra top-level key, version
        // 2, two positions with the same ctx, or a ctx containing a space.
        for (JSONObject bad : new JSONObject[] {
                state().put("extra", 1),
                state().put("version", 2),
                state().put("positions", new JSONArray().put(anchor("mushaf")).put(anchor("mushaf"))),
                state().put("positions", new JSONArray().put(anchor("has space")))}) {
            try {
                ReaderVaultPolicy.canonicalState(bad);
                fail("accepted " + bad);
            } catch (JSONException expected) {
                // refused
            }
        }
        // Two separately built equal states give equal digests, so the digest depends only on
        // canonical content.
        assertEquals(ReaderVaultPolicy.digest(ReaderVaultPolicy.canonicalState(state())),
                ReaderVaultPolicy.digest(ReaderVaultPolicy.canonicalState(state())));
        // With the first and third arguments held at 1 and 16, a second argument of 12 passes and
        // 16 fails.
        assertTrue(ReaderVaultPolicy.validEnvelope(1, 12, 16));
        assertFalse(ReaderVaultPolicy.validEnvelope(1, 16, 16));

        // The token verifies against the six values it was issued for, and fails when the second,
        // fourth or sixth value changes. An upper-cased copy also fails, so the comparison is
        // case-sensitive.
        String token = ReaderVaultAuthorityToken.issue(ID, 2, 0, 7, 3);
        assertTrue(ReaderVaultAuthorityToken.verify(token, ID, 2, 0, 7, 3));
        assertFalse(ReaderVaultAuthorityToken.verify(token, ID, 2, 0, 7, 4));
        assertFalse(ReaderVaultAuthorityToken.verify(token, ID, 3, 0, 7, 3));
        assertFalse(ReaderVaultAuthorityToken.verify(token.toUpperCase(), ID, 2, 0, 7, 3));
        assertFalse(ReaderVaultAuthorityToken.verify(token, ID, 2, 0, 0, 3));
    }

    @Test
    public void vaultsRefuseForeignAndTamperedData() throws Exception {
        // Saves one empty state at generation 0, echoing the session epoch and authority token
        // that loadState returned, so that a real reader record exists before it is tampered with.
        AppHarness app = AppHarness.start().withActiveProfile();
        JSONObject loaded = app.call("ReaderVault", "loadState").getJSONObject("data");
        app.call("ReaderVault", "saveState", new JSONObject().put("expected_generation", 0)
                .put("expected_session_epoch", loaded.getLong("session_epoch"))
                .put("authority_token", loaded.getString("authority_token")).put("state", state()));
        Context context = RuntimeEnvironment.getApplication();

        // Once every stored string is altered, load must throw, and either a crypto failure or
        // corrupt storage is accepted.
        SharedPreferences reader = context.getSharedPreferences(ReaderVaultPolicy.preferencesName(), Context.MODE_PRIVATE);
        AppHarness.tamperEveryString(reader);
        try {
            new ReaderVaultRepository(context).load(ID, 1);
            fail("tampered reader record read");
        } catch (ReaderVaultRepository.RepositoryException refused) {
            // The first assertTrue argument is the failure message, so an unexpected error reports
            // its code.
            assertTrue(refused.getCode(), refused.getError() == ReaderVaultRepository.Error.CRYPTO_FAILURE
                    || refused.getError() == ReaderVaultRepository.Error.STORAGE_CORRUPT);
        }

        // A single key the profile vault does not recognise makes listProfiles refuse the whole
        // store as STORAGE_CORRUPT.
        SharedPreferences profiles = context.getSharedPreferences("waqtuna_profile_vault_v1", Context.MODE_PRIVATE);
        profiles.edit().putString("foreign", "x").commit();
        try {
            new ProfileVaultRepository(context).listProfiles();
            fail("foreign key accepted");
        } catch (ProfileVaultRepository.RepositoryException refused) {
            assertEquals(ProfileVaultRepository.Error.STORAGE_CORRUPT, refused.getError());
        }
        // The foreign key is removed first so the next failure comes from the tampered values
        // alone; through the bridge that failure surfaces as the message
        // PROFILE_VAULT_CRYPTO_FAILURE.
        profiles.edit().remove("foreign").commit();
        AppHarness.tamperEveryString(profiles);
        assertEquals("PROFILE_VAULT_CRYPTO_FAILURE", app.call("ProfileVault", "loadProfile",
                new JSONObject().put("profile_id", ID)).getJSONObject("error").getString("message"));
    }
}
