/*
 * Exposes the reader to the Capacitor web layer as "NativeMushafReader". capabilities reports
 * whether the reader can open, using the same three gates as the activity, along with its fixed
 * version and feature values. open passes the call's arguments through
 * NativeMushafReaderPolicy.launch and, if they are allowed, starts NativeMushafReaderActivity for
 * a result with the normalized page, binding and layout. readerClosed turns that result into the
 * call's response.
 */
package com.obvilio.muslim.nativereader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.obvilio.muslim.R;

@CapacitorPlugin(name = "NativeMushafReader")
public final class NativeMushafReaderPlugin extends Plugin {
    @PluginMethod public void capabilities(PluginCall call) {
        // The reason is the first gate that failed, or READY.
        NativeMushafReaderPolicy.Capability capability = currentCapability();
        JSObject result = new JSObject();
        result.put("available", capability.available);
        result.put("reason", capability.reason);
        result.put("protocolVersion", NativeMushafReaderPolicy.PROTOCOL_VERSION);
        result.put("engineVersion", NativeMushafReaderPolicy.ENGINE_VERSION);
        result.put("contentMode", NativeMushafReaderPolicy.CONTENT_MODE);
        result.put("pageCount", NativeMushafReaderPolicy.PAGE_COUNT);
        result.put("supportsPortrait", true);
        result.put("supportsSpread", true);
        result.put("supportsPinchZoom", true);
        result.put("supportsDoubleSidedMesh", true);
        call.resolve(result);
    }

    @PluginMethod public void open(PluginCall call) {
        // A missing protocolVersion or pageNumber becomes 0, which the policy rejects as a
        // protocol mismatch or an invalid page. A missing explicitPreview counts as false.
        int protocolVersion = valueOr(call.getInt("protocolVersion"), 0);
        boolean explicitPreview = Boolean.TRUE.equals(call.getBoolean("explicitPreview"));
        int pageNumber = valueOr(call.getInt("pageNumber"), 0);
        String binding = call.getString("binding", "RTL");
        String layout = call.getString("layout", "AUTO");

        NativeMushafReaderPolicy.LaunchDecision decision =
                NativeMushafReaderPolicy.launch(
                        isPrivateDebugPackage(), resourceEnabled(), gles3Available(),
                        protocolVersion, explicitPreview, pageNumber, binding, layout);
        if (!decision.allowed) {
            // Rejects with the policy's reason code as the message, for example "INVALID_LAYOUT".
            call.reject(decision.reason);
            return;
        }
        if (getActivity() == null) {
            call.reject("ACTIVITY_UNAVAILABLE");
            return;
        }

        // The extras carry the policy's normalized values, so a binding of " ltr " arrives as
        // "LTR".
        Intent intent = new Intent(getContext(), NativeMushafReaderActivity.class);
        intent.putExtra(NativeMushafReaderActivity.EXTRA_PAGE_NUMBER, decision.pageNumber);
        intent.putExtra(NativeMushafReaderActivity.EXTRA_BINDING, decision.binding);
        intent.putExtra(NativeMushafReaderActivity.EXTRA_LAYOUT, decision.layout);
        // "readerClosed" names the @ActivityCallback method below, which receives the same call
        // when the activity ends.
        startActivityForResult(call, intent, "readerClosed");
    }

    /**
     * A missing result or missing data gives page 1. The page is clamped again to 1..PAGE_COUNT,
     * and handled is true only for RESULT_OK.
     */
    @ActivityCallback private void readerClosed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        int page = result == null || result.getData() == null
                ? 1
                : result.getData().getIntExtra(
                NativeMushafReaderActivity.EXTRA_PAGE_NUMBER, 1);
        page = Math.max(1,
                Math.min(NativeMushafReaderPolicy.PAGE_COUNT, page));
        JSObject response = new JSObject();
        response.put("handled", result != null && result.getResultCode() == Activity.RESULT_OK);
        response.put("pageNumber", page);
        response.put("contentMode", NativeMushafReaderPolicy.CONTENT_MODE);
        response.put("engineVersion", NativeMushafReaderPolicy.ENGINE_VERSION);
        call.resolve(response);
    }

    private NativeMushafReaderPolicy.Capability currentCapability() {
        return NativeMushafReaderPolicy.capability(isPrivateDebugPackage(),
                resourceEnabled(), gles3Available());
    }

    /**
     * Must match the activity's package check so that capabilities, open and the activity all
     * agree.
     */
    private boolean isPrivateDebugPackage() {
        String packageName = getContext().getPackageName();
        return (getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && packageName != null
                && (packageName.equals("com.obvilio.muslim.preview")
                || packageName.startsWith("com.obvilio.muslim.preview."));
    }

    /**
     * A missing or unreadable resource reads as disabled.
     */
    private boolean resourceEnabled() {
        try {
            return getContext().getResources().getBoolean(
                    R.bool.native_mushaf_reader_preview_enabled);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reports false when the ActivityManager or its configuration info is unavailable.
     */
    private boolean gles3Available() {
        ActivityManager manager = (ActivityManager) getContext()
                .getSystemService(Activity.ACTIVITY_SERVICE);
        if (manager == null) return false;
        ConfigurationInfo info = manager.getDeviceConfigurationInfo();
        // OpenGL ES 3.0 is encoded as major version in the upper 16 bits.
        return info != null && info.reqGlEsVersion >= 0x00030000;
    }

    /**
     * Unboxes an optional plugin argument, using the fallback when it is absent.
     */
    private static int valueOr(Integer value, int fallback) {
        return value == null ? fallback : value;
    }
}
