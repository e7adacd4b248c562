package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Volume keys while an alarm rings: a short press adjusts the alarm stream's volume, a long
 * press stops the ringing.
 */
public final class AdhanVolumeKeyHandler {

    private AdhanVolumeKeyHandler() {
    }

    public static boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /** Tracks the press, so that a long press is reported and the key-up is forwarded. */
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) event.startTracking();
        return true;
    }

    public static boolean onKeyLongPress(int keyCode, Runnable stop) {
        if (stop != null) stop.run();
        return true;
    }

    /**
     * A short press's key-up raises or lowers the alarm stream. The key-up that follows a long
     * press comes cancelled and is swallowed.
     */
    public static boolean onKeyUp(Context context, int keyCode, KeyEvent event) {
        if (event != null && event.isCanceled()) return true;
        AudioManager audio = context == null
                ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return true;
        try {
            audio.adjustStreamVolume(AudioManager.STREAM_ALARM,
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP
                            ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        } catch (RuntimeException ignored) {
            // The volume policy may refuse the change, e.g. in Do Not Disturb.
        }
        return true;
    }
}
