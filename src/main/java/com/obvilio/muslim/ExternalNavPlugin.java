/*
 * Gives the web layer one way to open a navigation link in another app through a VIEW intent.
 * openUrl trims the url, checks it against the prefix list in isAllowedNavUrl, and builds the
 * intent. For google.navigation: links it first targets the maps app package, and if no activity
 * answers it tries again with no package set. Each failure path rejects with its own reason code.
 */
package com.obvilio.muslim;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "ExternalNav")
public class ExternalNavPlugin extends Plugin {
    @PluginMethod
    public void openUrl(PluginCall call) {
        Intent intent;
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url_required");
            return;
        }
        String trimmed = url.trim();
        // Locale.ROOT keeps the scheme check free of device-locale case rules, such as the Turkish
        // dotless i.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The trimmed string is both checked and parsed, so a value like " geo:0,0" still matches
        // its prefix.
        if (!isAllowedNavUrl(trimmed)) {
            call.reject("url_not_allowed");
            return;
        }
        try {
            intent = new Intent("android.intent.action.VIEW", Uri.parse(trimmed));
        } catch (Exception err) {
            call.reject("url_invalid");
            return;
        }
        // NEW_TASK lets startActivity run from a context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean preferMaps = lower.startsWith("google.navigation:");
        if (preferMaps) {
            intent.setPackage("com.google.android.apps.maps");
        }
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Only navigation links get a second try, where clearing the package lets any app that
            // handles the URI take it. Every other URL goes straight to no_handler.
            if (preferMaps) {
                intent.setPackage(null);
                try {
                    getContext().startActivity(intent);
                    call.resolve();
                    return;
                } catch (ActivityNotFoundException e2) {
                    call.reject("no_handler");
                    return;
                }
            }
            call.reject("no_handler");
        } catch (Exception e3) {
            call.reject("open_failed");
        }
    }

    /**
     * Matching is a case-insensitive prefix test on the whole string, and null returns false. A
     * leading space makes every prefix fail, which is why openUrl passes the trimmed value.
     */
    static boolean isAllowedNavUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("geo:")) {
            return true;
        }
        if (lower.startsWith("google.navigation:")) {
            return true;
        }
        if (lower.startsWith("https://www.google.com/maps")) {
            return true;
        }
        if (lower.startsWith("https://maps.google.com/")) {
            return true;
        }
        if (lower.startsWith("https://www.google.com/maps/dir")) {
            return true;
        }
        if (lower.startsWith("https://waze.com/")) {
            return true;
        }
        if (lower.startsWith("https://www.waze.com/")) {
            return true;
        }
        return false;
    }
}
