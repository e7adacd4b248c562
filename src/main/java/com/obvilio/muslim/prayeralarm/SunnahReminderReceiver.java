package com.obvilio.muslim.prayeralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Sunnah reminder alarm and hands it to the scheduler.
 */
public class SunnahReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // Any other action is ignored, so only the Sunnah reminder alarm reaches onFire.
        if (!"com.obvilio.muslim.prayeralarm.SUNNAH_REMINDER".equals(intent.getAction())) return;
        SunnahReminderScheduler.onFire(context);
    }
}
