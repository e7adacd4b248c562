/*
 * Sends alarm broadcasts on by action: the V3 action goes to refreshOpaqueV3, along with the
 * intent for authorization, and the legacy action goes to refreshFromStorage. Any other action,
 * and a null intent, are ignored.
 */
package com.obvilio.muslim.prayeralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Refresh receiver for the persistent prayer status. */
public class PrayerStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.obvilio.muslim.prayeralarm.STATUS_REFRESH_V3".equals(intent.getAction())) {
            PrayerStatusNotifier.refreshOpaqueV3(context, intent);
            return;
        }
        if (PrayerStatusNotifier.ACTION_REFRESH.equals(intent.getAction())) {
            PrayerStatusNotifier.refreshFromStorage(context);
        }
    }
}
