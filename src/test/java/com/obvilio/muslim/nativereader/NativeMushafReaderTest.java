/*
 * Runs the native mushaf reader end to end under Robolectric. It covers the capabilities call
 * through the app bridge, the argument checks of open, and the launch of
 * NativeMushafReaderActivity with normalised extras. It then turns pages and zooms through the
 * activity's control dock and checks that the final page reaches the waiting callback.
 * debuggableWithGles3 must run before any call that should see a ready reader; without it the
 * build gate refuses. Turns are driven through the activity's surface callbacks, onGpuReady and
 * the onTurn methods, in the order a GPU surface would call them.
 */
package com.obvilio.muslim.nativereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvilio.muslim.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric supplies the application, the package manager and activity manager shadows, and the
 * activity lifecycle used below.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMushafReaderTest {

    /** Host settings: a debuggable build of the same id, on a device reporting OpenGL ES 3. */
    private static void debuggableWithGles3() {
        // Both the live ApplicationInfo and the package manager's stored copy are marked
        // debuggable, so a check against either copy sees a debuggable build.
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(
                application.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ConfigurationInfo gles3 = new ConfigurationInfo();
        gles3.reqGlEsVersion = 0x00030000;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles3);
    }

    /**
     * Open arguments that pass every check: protocol 1 and explicit preview on, plus the given
     * page, binding and layout. A test breaks one field by overriding it.
     */
    private static JSONObject open(int page, String binding, String layout) throws Exception {
        return new JSONObject().put("protocolVersion", 1).put("explicitPreview", true)
                .put("pageNumber", page).put("binding", binding).put("layout", layout);
    }

    /**
     * Reads the bridge error message; a successful result has no error object, so getJSONObject
     * throws and the test fails.
     */
    private static String error(JSONObject result) throws Exception {
        return result.getJSONObject("error").getString("message");
    }

    @Test
    public void capabilitiesFollowTheBuildGate() throws Exception {
        // The default Robolectric build is not debuggable, so the gate reports NOT_DEBUG_BUILD.
        AppHarness app = AppHarness.start();
        JSONObject refused = app.call("NativeMushafReader", "capabilities").getJSONObject("data");
        assertFalse(refused.getBoolean("available"));
        assertEquals("NOT_DEBUG_BUILD", refused.getString("reason"));

        // The same harness asks again after the host settings change and now gets READY, so
        // capability is evaluated on each call, not fixed at start.
        debuggableWithGles3();
        JSONObject ready = app.call("NativeMushafReader", "capabilities").getJSONObject("data");
        assertTrue(ready.getBoolean("available"));
        assertEquals("READY", ready.getString("reason"));
        assertEquals(1, ready.getInt("protocolVersion"));
        assertEquals(604, ready.getInt("pageCount"));
        assertEquals("SYNTHETIC_ONLY", ready.getString("contentMode"));
        assertEquals("gpu-mesh-p1-dual-path-v2", ready.getString("engineVersion"));
    }

    @Test
    public void openRefusesHarmlessMistakes() throws Exception {
        debuggableWithGles3();
        AppHarness app = AppHarness.start();
        // Each call breaks one argument: protocol 2, preview off, page 0 or 605 outside 1 to 604,
        // binding TTB, or layout SCROLL. Each is refused with its own message.
        assertEquals("PROTOCOL_MISMATCH", error(app.call("NativeMushafReader", "open",
                open(3, "RTL", "AUTO").put("protocolVersion", 2))));
        assertEquals("EXPLICIT_PREVIEW_REQUIRED", error(app.call("NativeMushafReader", "open",
                open(3, "RTL", "AUTO").put("explicitPreview", false))));
        assertEquals("INVALID_PAGE", error(app.call("NativeMushafReader", "open", open(0, "RTL", "AUTO"))));
        assertEquals("INVALID_PAGE", error(app.call("NativeMushafReader", "open", open(605, "RTL", "AUTO"))));
        assertEquals("INVALID_BINDING", error(app.call("NativeMushafReader", "open", open(3, "TTB", "AUTO"))));
        assertEquals("INVALID_LAYOUT", error(app.call("NativeMushafReader", "open", open(3, "RTL", "SCROLL"))));
    }

    /**
     * The dock is the last LinearLayout with exactly seven children in a depth-first walk of the
     * window. Adding or removing a dock control, or adding another seven-child row later in the
     * tree, would change which view is picked.
     */
    private static LinearLayout dock(Activity reader) {
        List<LinearLayout> docks = new ArrayList<>();
        collect(reader.getWindow().getDecorView(), docks);
        return docks.get(docks.size() - 1);
    }

    private static void collect(View view, List<LinearLayout> docks) {
        // A parent is recorded before its children, so a nested seven-child layout lands after its
        // ancestor in the list.
        if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 7) {
            docks.add((LinearLayout) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), docks);
            }
        }
    }

    /** A whole turn as the surface reports it once its GPU is ready. */
    private static int turn(NativeMushafReaderActivity reader, int direction, int step) {
        // onTurnBegin must accept the turn; the page returned by onTurnFinished(true) is the one
        // committed after settling.
        assertTrue(reader.onTurnBegin(direction, step));
        reader.onTurnSettling();
        return reader.onTurnFinished(true);
    }

    @Test
    public void openedReaderTurnsPagesAndReturnsThePageItClosedOn() throws Exception {
        debuggableWithGles3();
        AppHarness app = AppHarness.start();
        // Binding and layout are sent padded and in lower case; the launch intent carries them
        // trimmed and upper-cased as RTL and PAGE. The returned callback id later receives the
        // closing result.
        String callbackId = app.post("NativeMushafReader", "open", open(603, " rtl ", "page"));
        app.awaitResult(callbackId);
        Intent launch = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(NativeMushafReaderActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(603, launch.getIntExtra(NativeMushafReaderActivity.EXTRA_PAGE_NUMBER, 0));
        assertEquals("RTL", launch.getStringExtra(NativeMushafReaderActivity.EXTRA_BINDING));
        assertEquals("PAGE", launch.getStringExtra(NativeMushafReaderActivity.EXTRA_LAYOUT));

        // setup runs create, start and resume, so the dock exists before it is searched.
        ActivityController<NativeMushafReaderActivity> controller =
                Robolectric.buildActivity(NativeMushafReaderActivity.class, launch).setup();
        NativeMushafReaderActivity reader = controller.get();
        LinearLayout dock = dock(reader);
        // Back, previous, page label, next, zoom out, fit, zoom in; right-bound, previous points right.
        assertEquals("›", ((Button) dock.getChildAt(1)).getText().toString());
        assertEquals("‹", ((Button) dock.getChildAt(3)).getText().toString());
        // The page label in slot 2 shows the requested page and the fixed 604-page count.
        assertEquals("Page 603 of 604", ((TextView) dock.getChildAt(2)).getText().toString());

        // Turns are accepted only after onGpuReady. One forward step from 603 reaches 604, after
        // which the next button is disabled and a further forward turn is refused.
        reader.onGpuReady();
        assertEquals(604, turn(reader, 1, 1));
        assertFalse(dock.getChildAt(3).isEnabled());
        assertFalse(reader.onTurnBegin(1, 1));
        // Turning back to 603 re-enables next; the two-page turn below then moves from 603 to 601.
        assertEquals(603, turn(reader, -1, 1));
        assertTrue(dock.getChildAt(3).isEnabled());
        // A spread turns two pages at once.
        assertEquals(601, turn(reader, -1, 2));

        // Zoom steps stay within the surface's bounds.
        for (int i = 0; i < 20; i++) dock.getChildAt(6).performClick();
        // After twenty zoom-in clicks the fit button's label is at its ceiling. One more click
        // leaves it unchanged, and a click on fit resets it to 1.0×.
        String maxZoom = ((Button) dock.getChildAt(5)).getText().toString();
        dock.getChildAt(6).performClick();
        assertEquals(maxZoom, ((Button) dock.getChildAt(5)).getText().toString());
        dock.getChildAt(5).performClick();
        assertEquals("1.0×", ((Button) dock.getChildAt(5)).getText().toString());

        // Back finishes the activity. Its result is passed to the bridge activity by hand, and the
        // callback then reports 601, the last settled page, as handled.
        dock.getChildAt(0).performClick();
        assertTrue(reader.isFinishing());
        shadowOf(app.activity).receiveResult(launch, shadowOf(reader).getResultCode(),
                shadowOf(reader).getResultIntent());
        JSONObject closed = app.awaitResult(callbackId).getJSONObject("data");
        assertTrue(closed.getBoolean("handled"));
        assertEquals(601, closed.getInt("pageNumber"));
        assertEquals("SYNTHETIC_ONLY", closed.getString("contentMode"));
    }

    @Test
    public void readerClosesAtOnceOnARefusedBuild() {
        // The build gate is not opened here, so the activity finishes during create and returns
        // page 1 rather than the requested 50.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), NativeMushafReaderActivity.class)
                .putExtra(NativeMushafReaderActivity.EXTRA_PAGE_NUMBER, 50);
        NativeMushafReaderActivity reader =
                Robolectric.buildActivity(NativeMushafReaderActivity.class, launch).create().get();
        assertTrue(reader.isFinishing());
        assertEquals(1, shadowOf(reader).getResultIntent()
                .getIntExtra(NativeMushafReaderActivity.EXTRA_PAGE_NUMBER, 0));
    }
}
