/*
 * Pure checks that decide whether prayer notifications can be posted and whether asking for the
 * runtime notification permission is worthwhile.
 */
package com.obvilio.muslim.prayeralarm;

import android.os.Build;

final class NotificationAccessPolicy {

    /**
     * API 33, the first level where POST_NOTIFICATIONS is a runtime permission.
     */
    static final int SDK_POST_NOTIFICATIONS = Build.VERSION_CODES.TIRAMISU;

    private NotificationAccessPolicy() {
    }

    static boolean usable(
            int sdkInt, boolean postPermissionGranted, boolean notificationsEnabled) {
        // Below API 33 the permission is implied; notifications being enabled is always required,
        // so API 34, granted and disabled gives false.
        return (sdkInt < SDK_POST_NOTIFICATIONS || postPermissionGranted)
                && notificationsEnabled;
    }

    static boolean requestable(
            int sdkInt,
            boolean postPermissionGranted,
            boolean permanentlyDenied,
            boolean notificationsEnabled) {
        if (usable(sdkInt, postPermissionGranted, notificationsEnabled)) return false;
        // Only the runtime POST_NOTIFICATIONS permission can be requested, and
        // only while it has not been permanently denied.
        return sdkInt >= SDK_POST_NOTIFICATIONS
                && !postPermissionGranted && !permanentlyDenied;
    }
}
