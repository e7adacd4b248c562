package com.obvilio.muslim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Starts MainActivity as the launcher does and calls plugins as the web layer does. */
public final class AppHarness {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    private int callbackSeq;
    private static int starts;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.bridge = activity.getBridge();
        assertNotNull("bridge not built", bridge);
    }

    /**
     * Capacitor checks the WebView version; Robolectric reports none until one is set. The reader
     * session manager is one per process and refuses a clock that moves backwards, while
     * Robolectric restarts SystemClock for every test: each start is a day past the last.
     */
    public static AppHarness start() {
        return start(null);
    }

    /** Starts MainActivity from the given launch intent. */
    public static AppHarness start(Intent intent) {
        ShadowSystemClock.advanceBy(Duration.ofDays(++starts));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new AppHarness(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Calls a plugin method and returns the fromNative message: success, data or error. */
    public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        return awaitResult(post(pluginId, method, options));
    }

    /** Posts a call as the web layer does and returns its callback id. */
    public String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbackSeq);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", options)
                .toString());
        return callbackId;
    }

    public static final String PROFILE_ID = "wp_0123456789abcdef0123456789abcdef";

    public static JSONObject profile(String id, boolean active) throws Exception {
        return new JSONObject().put("version", 1).put("profile_id", id).put("active", active)
                .put("category", "WOMAN")
                .put("profile_context", new JSONObject()
                        .put("primary_experience", "WOMAN")
                        .put("age_band", "ADULT")
                        .put("sex_specific_fiqh", "FEMALE")
                        .put("religious_accountability", "ACCOUNTABLE")
                        .put("current_states", new JSONArray().put("PREGNANCY")));
    }

    /** Saves PROFILE_ID as the active profile through ProfileVault, as the web layer does. */
    public AppHarness withActiveProfile() throws Exception {
        JSONObject saved = call("ProfileVault", "saveProfile",
                new JSONObject().put("profile", profile(PROFILE_ID, true)));
        assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("saved"));
        return this;
    }

    /** Changes one character in every sealed string of a store's preferences file. */
    public static void tamperEveryString(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> value : prefs.getAll().entrySet()) {
            if (!(value.getValue() instanceof String)) continue;
            String text = (String) value.getValue();
            int at = text.length() / 2;
            editor.putString(value.getKey(), text.substring(0, at)
                    + (text.charAt(at) == 'A' ? 'B' : 'A') + text.substring(at + 1));
        }
        editor.commit();
    }

    /** Gives Robolectric's MediaPlayer the packaged recordings and collects the players made. */
    public static void recordAdhanPlayers(List<MediaPlayer> players) {
        Application application = RuntimeEnvironment.getApplication();
        for (int raw : new int[] {R.raw.adhan_bysa_aaqib, R.raw.adhan_cc0_diafarabe, R.raw.adhan_cc0_marylebone}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, Uri.parse(
                    "android.resource://" + application.getPackageName() + "/" + raw)),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    public JSONObject call(String pluginId, String method) throws Exception {
        return call(pluginId, method, new JSONObject());
    }

    /** Waits for the plugin thread and the main looper, then reads the evaluated script. */
    public JSONObject awaitResult(String callbackId) throws Exception {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            assertTrue("plugin thread timed out", done.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        return null;
    }
}
