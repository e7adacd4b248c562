package com.obvilio.muslim.prayeralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ringing notification's stop action and swipe-away, and hard-stops the ringing.
 */
public class PrayerRingingStopReceiver extends BroadcastReceiver {

    static final String ACTION_HARD_STOP = "com.obvilio.muslim.prayeralarm.HARD_STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!ACTION_HARD_STOP.equals(intent.getAction())) return;
        PrayerRingingService.hardStop(context);
    }
}
