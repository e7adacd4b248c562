/*
 * Links the web layer to the exterior-screen prayer widget and reports the current window's size
 * class. publishSnapshot reads the next-prayer fields and up to 64 slot objects from the call,
 * stores them through CoverScreenSnapshotStore with the zone in device form, then asks
 * CoverScreenPrayerWidget to redraw. getState returns snapshot(), which works out dp sizes, aspect
 * ratio, orientation and whether a hinge sensor exists from the activity's display. It then
 * classes the window as flex, compact or open. listDisplays reports each display the
 * DisplayManager returns, with its real pixel size and state.
 */
package com.obvilio.muslim;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.obvilio.muslim.coverscreen.CoverScreenPrayerWidget;
import com.obvilio.muslim.coverscreen.CoverScreenSnapshotStore;
import com.obvilio.muslim.prayeralarm.ZoneIdPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "FoldCover")
public class FoldCoverPlugin extends Plugin {
    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(snapshot());
    }

    @PluginMethod
    public void publishSnapshot(PluginCall call) {
        String nextName = call.getString("nextName", "");
        String remainingName = call.getString("remainName", "");
        // Missing timestamps become 0 and missing names fall back to empty strings before anything
        // is stored.
        Long nextAt = call.getLong("nextAtMs");
        Long remainingEnd = call.getLong("windowEndAtMs");
        long nAt = nextAt != null ? nextAt.longValue() : 0L;
        long rEnd = remainingEnd != null ? remainingEnd.longValue() : 0L;
        JSArray slots = call.getArray("slots");
        JSONArray parsed = readSlots(slots);
        String zone = call.getString("zoneId", "");
        // The int that saveWithSlots returns goes back to JS as slots. readSlots may pass it null
        // when the array is absent or cannot be read.
        int saved = CoverScreenSnapshotStore.saveWithSlots(getContext(), nextName, nAt, remainingName, rEnd, parsed, ZoneIdPolicy.deviceForm(zone));
        // The widget update is requested after the save, so any redraw it starts comes after the
        // new data is stored.
        CoverScreenPrayerWidget.requestUpdate(getContext());
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("slots", saved);
        call.resolve(out);
    }

    /**
     * Looks at no more than the first 64 entries and keeps only JSON objects, so skipped entries
     * still count toward the cap. For 70 entries where entry 3 is a string, 63 objects are kept. A
     * null input or a RuntimeException returns null, while an empty input returns an empty array.
     */
    private static JSONArray readSlots(JSArray slots) {
        if (slots == null) {
            return null;
        }
        try {
            JSONArray out = new JSONArray();
            for (int i = 0; i < slots.length() && i < 64; i++) {
                Object o = slots.opt(i);
                if (o instanceof JSONObject) {
                    out.put(o);
                }
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @PluginMethod
    public void listDisplays(PluginCall call) {
        JSObject out = new JSObject();
        JSArray arr = new JSArray();
        Activity activity = getActivity();
        if (activity != null) {
            // Real metrics give each display's full size, including system decorations. A null
            // display name is sent as an empty string.
            DisplayManager dm = (DisplayManager) activity.getSystemService("display");
            if (dm != null) {
                for (Display d : dm.getDisplays()) {
                    if (d != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        d.getRealMetrics(metrics);
                        JSObject row = new JSObject();
                        row.put("id", d.getDisplayId());
                        row.put("name", d.getName() != null ? d.getName() : "");
                        row.put("widthPx", metrics.widthPixels);
                        row.put("heightPx", metrics.heightPixels);
                        row.put("state", d.getState());
                        arr.put(row);
                    }
                }
            }
        }
        out.put("displays", arr);
        // coverDisplayId and note are fixed values and do not depend on the loop above.
        out.put("coverDisplayId", 1);
        out.put("note", "Use the standard Android App Widget on any phone; Samsung Flex Window cover is optional.");
        call.resolve(out);
    }

    /**
     * Builds the result for getState. With no activity it returns the fixed support fields with
     * mode unknown and zero sizes. widthDp, heightDp, orientation, api and hasHingeSensor are
     * added only when an activity exists.
     */
    JSObject snapshot() {
        Activity activity = getActivity();
        JSObject out = new JSObject();
        out.put("supported", true);
        out.put("exteriorVia", "android_app_widget");
        out.put("optionalSamsungCover", true);
        if (activity == null) {
            out.put("mode", "unknown");
            out.put("coverLikely", false);
            out.put("flexLikely", false);
            out.put("compact", false);
            out.put("shortestEdgeDp", 0);
            out.put("longestEdgeDp", 0);
            return out;
        }
        // Real metrics of the default display come first. Resource metrics are the fallback when
        // the window manager or the display is null.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        if (wm != null) {
            Display d = wm.getDefaultDisplay();
            if (d != null) {
                d.getRealMetrics(metrics);
            } else {
                metrics = activity.getResources().getDisplayMetrics();
            }
        } else {
            metrics = activity.getResources().getDisplayMetrics();
        }
        // A zero density is replaced by 1, so raw pixels are then treated as dp. For example,
        // 1080x2340 px at density 2.625 gives 411x891 dp, so the shortest edge is 411, the longest
        // is 891 and the aspect is about 0.461.
        float density = metrics.density > 0.0f ? metrics.density : 1.0f;
        int widthDp = Math.round(metrics.widthPixels / density);
        int heightDp = Math.round(metrics.heightPixels / density);
        int shortestEdgeDp = Math.min(widthDp, heightDp);
        int longestEdgeDp = Math.max(widthDp, heightDp);
        // A zero longest edge sets aspect to 1, which fails both aspect limits below.
        float aspect = longestEdgeDp > 0 ? (float) shortestEdgeDp / longestEdgeDp : 1.0f;
        int orientation = 0;
        Configuration conf = activity.getResources().getConfiguration();
        if (conf != null) {
            orientation = conf.orientation;
        }
        boolean hingeSensor = hasHingeAngleSensor(activity);
        // Needs a hinge sensor and orientation 2, which the output reports as landscape. Height
        // must be at most 480 dp, width at least 280 dp and aspect at most 0.85. A 720x420 dp
        // landscape window has aspect 0.583 and qualifies.
        boolean flexLikely = hingeSensor && heightDp > 0 && heightDp <= 480 && widthDp >= 280 && aspect <= 0.85f && orientation == 2;
        boolean compactHingeOpen = hingeSensor && shortestEdgeDp > 0 && shortestEdgeDp <= 320 && aspect <= 0.72f;
        // Compact is also true for any window whose shortest edge is 1 to 360 dp, with or without
        // a hinge. The 411 dp example above is therefore not compact and reports open.
        boolean compact = flexLikely || compactHingeOpen || (shortestEdgeDp > 0 && shortestEdgeDp <= 360);
        // Mode is flex when flexLikely is true, otherwise compact whenever compact is true
        // (compactHingeOpen already makes compact true), otherwise open.
        out.put("mode", flexLikely ? "flex" : compactHingeOpen || compact ? "compact" : "open");
        out.put("coverLikely", false);
        out.put("flexLikely", flexLikely);
        out.put("compact", compact);
        out.put("shortestEdgeDp", shortestEdgeDp);
        out.put("longestEdgeDp", longestEdgeDp);
        out.put("widthDp", widthDp);
        out.put("heightDp", heightDp);
        out.put("orientation", orientation == 2 ? "landscape" : orientation == 1 ? "portrait" : "undefined");
        out.put("api", Build.VERSION.SDK_INT);
        out.put("hasHingeSensor", hingeSensor);
        return out;
    }

    private boolean hasHingeAngleSensor(Activity activity) {
        // Checks only on API 30 and above with an activity. Any Throwable from the sensor service
        // counts as no sensor.
        if (Build.VERSION.SDK_INT >= 30 && activity != null) {
            try {
                SensorManager sm = (SensorManager) activity.getSystemService("sensor");
                if (sm == null) {
                    return false;
                }
                // 36 = hinge angle sensor type
                return sm.getDefaultSensor(36) != null;
            } catch (Throwable th) {
                return false;
            }
        }
        return false;
    }
}
