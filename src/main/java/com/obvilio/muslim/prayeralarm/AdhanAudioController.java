package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one packaged adhan recording on the alarm audio stream. A new start replaces the
 * playback already running.
 */
public final class AdhanAudioController {

    private static final String TAG = "AdhanAudioController";
    private static final Object LOCK = new Object();
    private static MediaPlayer player;

    private AdhanAudioController() {
    }

    /** Returns false on any failure, with nothing left playing. */
    public static boolean start(Context context, int rawResourceId) {
        if (context == null || rawResourceId == 0) return false;
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            release();
            MediaPlayer next = new MediaPlayer();
            try {
                next.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                next.setDataSource(app, Uri.parse(
                        "android.resource://" + app.getPackageName() + "/" + rawResourceId));
                next.setOnCompletionListener(done -> {
                    synchronized (LOCK) {
                        if (player == done) release();
                    }
                });
                next.prepare();
                next.start();
                player = next;
                return true;
            } catch (Exception e) {
                Log.w(TAG, "Adhan playback failed");
                next.release();
                return false;
            }
        }
    }

    /** Stops and releases the playback, if any. */
    public static void stop() {
        synchronized (LOCK) {
            release();
        }
    }

    private static void release() {
        if (player == null) return;
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
            // Not started or already stopped.
        }
        player.release();
        player = null;
    }
}
