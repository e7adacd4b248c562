/*
 * Hosts the Capacitor bridge and routes lifecycle and key events to the prayer alarm and reader
 * session code. Coming to the foreground hard-stops a live ringing service, or otherwise stops
 * vibration and adhan audio directly. Stopping reports either screen-off or background to
 * ProfileSessionManager. While ringing is live, volume keys go to AdhanVolumeKeyHandler. The
 * window is drawn edge to edge with hidden system bars, and this is applied again on each focus
 * gain.
 */
package com.obvilio.muslim;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.obvilio.muslim.nativereader.NativeMushafReaderPlugin;
import com.obvilio.muslim.prayeralarm.AdhanAudioController;
import com.obvilio.muslim.prayeralarm.AdhanVolumeKeyHandler;
import com.obvilio.muslim.prayeralarm.PrayerAlarmPlugin;
import com.obvilio.muslim.prayeralarm.PrayerRingingService;
import com.obvilio.muslim.prayeralarm.SunnahReminderScheduler;
import com.obvilio.muslim.prayeralarm.VibrationController;
import com.obvilio.muslim.profileaccess.ProfileSessionManager;

/**
 * Thin shell around Capacitor's bridge that registers the app's plugins.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // WebView debugging depends on the installed app's debuggable manifest flag, not on
    // BuildConfig.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    // Register custom plugins
    registerPlugin(CompassPlugin.class);
    registerPlugin(ExternalNavPlugin.class);
    registerPlugin(PrayerAlarmPlugin.class);
    registerPlugin(OwnerVerificationPlugin.class);
    registerPlugin(ProfileVaultPlugin.class);
    registerPlugin(ReaderVaultPlugin.class);
    registerPlugin(ReaderDisplayPlugin.class);
    registerPlugin(NativeMushafReaderPlugin.class);
    registerPlugin(FoldCoverPlugin.class);
    // Every plugin is registered before super.onCreate, where BridgeActivity creates the bridge
    // that loads them.
    super.onCreate(savedInstanceState);
    // The intent is captured here and again in onNewIntent, so both a cold launch and a relaunch
    // into the running activity pass their intent along.
    SunnahReminderScheduler.captureLaunchTarget(getIntent());
    enterImmersiveFullscreen();
    // Decor fitting is turned off by the immersive setup, so the IME inset has to be applied to
    // the content by this listener.
    ImeInsetsController.install(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    SunnahReminderScheduler.captureLaunchTarget(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A reader session left in the background for over 30 s locks on return.
    ProfileSessionManager.getInstance().onForeground();
    // When ringing is live, hardStop handles it and the separate vibration and audio stops are
    // skipped.
    if (PrayerRingingService.isLive()) {
      PrayerRingingService.hardStop(this);
      return;
    }
    VibrationController.stop(this);
    AdhanAudioController.stop();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stopped with the screen off locks the reader session at once; otherwise the background
    // window starts.
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    // A null PowerManager counts as interactive, so it falls through to onBackground.
    if (power != null && !power.isInteractive()) {
      ProfileSessionManager.getInstance().onScreenOff();
    } else {
      ProfileSessionManager.getInstance().onBackground();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume keys are taken over only while ringing is live. Every other key, or any key when
    // nothing is ringing, uses the default handling.
    if (PrayerRingingService.isLive() && AdhanVolumeKeyHandler.isVolumeKey(keyCode)) {
      return AdhanVolumeKeyHandler.onKeyDown(keyCode, event);
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    if (PrayerRingingService.isLive() && AdhanVolumeKeyHandler.isVolumeKey(keyCode)) {
      return AdhanVolumeKeyHandler.onKeyLongPress(keyCode, () -> PrayerRingingService.hardStop(this));
    }
    return super.onKeyLongPress(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Unlike key-down and long-press, this check does not depend on isLive. isTracking is true
    // only when the matching down event started tracking, so stray key-ups are passed on.
    if (AdhanVolumeKeyHandler.isVolumeKey(keyCode) && event != null && event.isTracking()) {
      return AdhanVolumeKeyHandler.onKeyUp(this, keyCode, event);
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Applied again on each focus gain so that bars revealed while focus was elsewhere are hidden
    // once more.
    if (hasFocus) {
      enterImmersiveFullscreen();
    }
  }

  private void enterImmersiveFullscreen() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // On API 28 and above, short-edge cutout mode lets content draw into display cutouts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      attrs.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(attrs);
    }
    WindowInsetsControllerCompat insetsController =
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    // The bars stay hidden, and a swipe shows them only briefly.
    insetsController.hide(WindowInsetsCompat.Type.systemBars());
    insetsController.setSystemBarsBehavior(
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
