/*
 * Full-screen prayer alarm screen built in code. onCreate sets lock-screen and screen-on window
 * behavior, builds the views, renders the launching intent and starts a ten-minute safety timer.
 * onNewIntent and onResume render again from the current intent. Intents with protocolVersion 3
 * carry a prayer key and parameters that are rendered locally in the chosen language. Other
 * intents carry ready-made title, body and stop-label strings. Every stop path ends in onCancel:
 * the button, back, a volume-key long press and the timeout. onCancel clears the timer, hard-stops
 * the ringing service and finishes.
 */
package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obvilio.muslim.R;

/**
 * The full-screen UI for a prayer alarm. It shows over the lock screen and turns the screen on.
 * The cancel button stops the foreground alarm service, which owns the ringtone and vibration.
 */
public class PrayerRingingActivity extends AppCompatActivity {

    // Stops an abandoned alarm after ten minutes.
    private static final long ALARM_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Main-looper handler, so the timeout runs onCancel on the UI thread.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in armSafetyTimeout, onCancel and onDestroy
     * can find and drop the pending post.
     */
    private final Runnable safetyStop = this::onCancel;

    /**
     * These fields are assigned only in buildUi; applyIntent writes to them and must not run
     * before setContentView(buildUi()).
     */
    private TextView nameView;
    private TextView eyebrowView;
    private TextView timeView;
    private TextView bodyView;
    private TextView modeView;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The system back gesture stops the alarm just like the stop button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onCancel();
            }
        });

        // Show over the lock screen and turn the display on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // Pre-O_MR1 fallback: the same behavior via window flags.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display on while ringing; onDestroy clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The views must exist before applyIntent fills them, and the timer starts only after the
        // first render.
        setContentView(buildUi());
        applyIntent(getIntent());
        armSafetyTimeout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the later onResume re-render show this alarm rather
        // than the one that first launched the activity.
        setIntent(intent);
        applyIntent(intent);
        // A re-fire while already ringing re-renders the fresh alarm and restarts the quiet window.
        armSafetyTimeout();
    }

    private void applyIntent(@Nullable Intent intent) {
        if (intent == null) return;

        // A missing extra counts as version 2; only exactly 3 selects the locally rendered format.
        int protocolVersion = intent.getIntExtra("protocolVersion", 2);
        boolean opaqueV3 = protocolVersion == 3;
        String prayerKey = intent.getStringExtra("prayerKey");
        // The language extra is honored only for version 3; older intents always render in the
        // system language.
        String selectedLanguage = opaqueV3
                ? PrayerDisplayPolicy.language(intent.getStringExtra("displayLanguage"))
                : PrayerDisplayPolicy.LANGUAGE_SYSTEM;
        Context localized = RingingDisplay.localized(this, selectedLanguage);
        // Renders only when the key is one of the five prayer keys; otherwise opaque stays null
        // and the fallbacks below apply.
        RingingDisplay.Content opaque = opaqueV3 && PrayerDisplayPolicy.isPrayerKey(prayerKey)
                ? RingingDisplay.render(
                        localized,
                        prayerKey,
                        intent.getLongExtra("expectedAt", 0L),
                        intent.getIntExtra("reminderIndex", -1),
                        intent.getBooleanExtra("fajrLead", false),
                        intent.getBooleanExtra("jumuah", false))
                : null;
        // Version 3 with an unrecognized key shows the app name, while an older intent uses its
        // "title" extra, which may be null.
        String title = opaque != null
                ? opaque.prayerName
                : (opaqueV3
                        ? localized.getString(R.string.app_name)
                        : intent.getStringExtra("title"));
        String body = opaque != null
                ? opaque.body
                : (opaqueV3
                        ? localized.getString(R.string.prayer_time_now)
                        : intent.getStringExtra("body"));
        // Only older intents may supply a custom stop label; version 3 always uses the localized
        // stop_now string.
        String stopLabel = opaqueV3 ? null : intent.getStringExtra("stopLabel");
        String mode = PrayerAlarmMode.sanitize(intent.getStringExtra("alarmMode"));
        boolean fajrStrong = intent.getBooleanExtra("fajrStrong", false);
        boolean rtl = RingingDisplay.isRtl(localized);
        getWindow().getDecorView().setLayoutDirection(rtl
                ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);

        eyebrowView.setText(localized.getString(
                opaqueV3 ? R.string.app_name : R.string.prayer_time_eyebrow));
        // A null title falls back to a fixed display name.
        nameView.setText(title != null ? title : "Waqtuna");
        String formattedTime = opaque != null ? opaque.time : "";
        timeView.setText(formattedTime);
        // Without rendered content the time string is empty and its view is removed from the
        // layout rather than left blank.
        timeView.setVisibility(formattedTime.isEmpty() ? View.GONE : View.VISIBLE);
        bodyView.setText(body != null ? body : "");
        modeView.setText(combinedModeLabel(localized, mode, fajrStrong));
        cancelButton.setText(stopLabel != null ? stopLabel : localized.getString(R.string.stop_now));
        cancelButton.setContentDescription(cancelButton.getText());
        // An empty announcement skips setTitle, so the window keeps its previous title.
        String announce = opaque != null ? opaque.title : (title != null ? title : "");
        if (!announce.isEmpty()) setTitle(announce);
    }

    /** Lists each alert mechanism enabled by the mode. */
    private static String combinedModeLabel(Context context, String mode, boolean fajrStrong) {
        // Each enabled flag adds one part: visual and vibration with fajrStrong gives the
        // visual-only label, then " · ", then the strong-Fajr vibration label. If no flag is set,
        // the visual-only label is returned.
        PrayerAlarmMode.Flags flags = PrayerAlarmMode.parse(mode);
        StringBuilder label = new StringBuilder(64);
        if (flags.visual) {
            appendModePart(label, context.getString(R.string.mode_visual_only));
        }
        if (flags.vibration) {
            appendModePart(label, context.getString(fajrStrong
                    ? R.string.mode_vibration_fajr_strong
                    : R.string.mode_vibration));
        }
        if (flags.adhan) {
            appendModePart(label, context.getString(R.string.mode_adhan_audio));
        }
        if (label.length() == 0) {
            return context.getString(R.string.mode_visual_only);
        }
        return label.toString();
    }

    private static void appendModePart(StringBuilder label, String part) {
        // Adds the separator only between parts, never before the first.
        if (label.length() > 0) label.append(" · ");
        label.append(part);
    }

    /** Builds the screen programmatically. */
    private View buildUi() {
        int gold = Color.parseColor("#d9b45a");
        int cream = Color.parseColor("#e8cd8a");
        int moon = Color.parseColor("#eef3ef");
        int muted = Color.parseColor("#b7c2bd");

        // Dark green gradient background.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#0b1512"), Color.parseColor("#070c0a")});

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackground(bg);
        // Padding and sizes go through dp() so they scale with screen density.
        int pad = dp(28);
        root.setPadding(pad, pad, pad, pad);

        eyebrowView = new TextView(this);
        eyebrowView.setText(R.string.prayer_time_eyebrow);
        eyebrowView.setTextColor(muted);
        eyebrowView.setTextSize(13);
        eyebrowView.setGravity(Gravity.CENTER);
        eyebrowView.setLetterSpacing(0.06f);
        root.addView(eyebrowView);

        nameView = new TextView(this);
        nameView.setTextColor(cream);
        nameView.setTextSize(42);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setGravity(Gravity.CENTER);
        nameView.setPadding(0, dp(22), 0, dp(6));
        // Let TalkBack land on the prayer name when the alarm takes over the screen (API 28+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            nameView.setAccessibilityHeading(true);
        }
        root.addView(nameView);

        timeView = new TextView(this);
        timeView.setTextColor(moon);
        timeView.setTextSize(26);
        timeView.setGravity(Gravity.CENTER);
        timeView.setPadding(0, 0, 0, dp(16));
        root.addView(timeView);

        modeView = new TextView(this);
        modeView.setTextColor(muted);
        modeView.setTextSize(14);
        modeView.setGravity(Gravity.CENTER);
        modeView.setPadding(dp(14), 0, dp(14), dp(18));
        root.addView(modeView);

        // Decorative gold ring, only when the layout policy allows it for the screen height.
        if (RingingLayoutPolicy.showsRing(getResources().getConfiguration().screenHeightDp)) {
            View ring = new View(this);
            GradientDrawable ringShape = new GradientDrawable();
            ringShape.setShape(GradientDrawable.OVAL);
            ringShape.setStroke(dp(3), gold);
            LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(dp(120), dp(120));
            ringLp.bottomMargin = dp(24);
            ring.setLayoutParams(ringLp);
            ring.setBackground(ringShape);
            ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(ring);
        }

        // The localized alarm body text.
        bodyView = new TextView(this);
        bodyView.setTextColor(moon);
        bodyView.setTextSize(16);
        bodyView.setGravity(Gravity.CENTER);
        // Adds a fixed extra line gap in pixels while keeping the spacing multiplier at 1.
        bodyView.setLineSpacing(dp(6), 1.0f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.bottomMargin = dp(40);
        bodyView.setLayoutParams(bodyLp);
        root.addView(bodyView);

        cancelButton = new Button(this);
        cancelButton.setText(R.string.stop_now);
        cancelButton.setAllCaps(false);
        cancelButton.setTextColor(Color.parseColor("#161006"));
        cancelButton.setTextSize(16);
        cancelButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable stopBg = new GradientDrawable();
        stopBg.setColor(gold);
        stopBg.setCornerRadius(dp(99));
        cancelButton.setBackground(stopBg);
        int stopPadV = dp(12);
        int stopPadH = dp(24);
        // Generous minimum size and padding keep the stop button an easy touch target with an unclipped label.
        final int touchTargetMinWidth = dp(220);
        final int touchTargetHeight = dp(56);
        // TextView's min height and View's minimum height are separate constraints, so both are
        // set to keep the 56dp target whichever path measures the button.
        cancelButton.setMinHeight(touchTargetHeight);
        cancelButton.setMinimumHeight(touchTargetHeight);
        cancelButton.setMinWidth(touchTargetMinWidth);
        cancelButton.setMinimumWidth(touchTargetMinWidth);
        cancelButton.setPadding(stopPadH, stopPadV, stopPadH, stopPadV);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelButton.setLayoutParams(btnLp);
        cancelButton.setOnClickListener(v -> onCancel());
        root.addView(cancelButton);

        // The scroll view lets tall content or large fonts reach the stop button on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // The gradient moves to the scroll view so it fills the viewport even when the content is
        // shorter; clearing the root's background stops the shared drawable from being drawn
        // twice.
        scroll.setBackground(bg);
        root.setBackground(null);
        scroll.addView(root, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // On edge-to-edge the system bars/display cutout overlay the bare content window; keep the
        // stop CTA and prayer text out of the notch and gesture/navigation areas.
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (viewToInset, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Inset padding replaces any earlier padding on the scroll view; returning the insets
            // unconsumed leaves them for child views.
            viewToInset.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        return scroll;
    }

    private void onCancel() {
        // Tear down the ringing service (ringtone + vibration), then finish the activity.
        timeoutHandler.removeCallbacks(safetyStop);
        PrayerRingingService.hardStop(this);
        finish();
    }

    // Volume keys are handled by AdhanVolumeKeyHandler while ringing; a long press stops the alarm.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only volume keys go to the handler; every other key keeps default handling.
        if (AdhanVolumeKeyHandler.isVolumeKey(keyCode)) {
            return AdhanVolumeKeyHandler.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (AdhanVolumeKeyHandler.isVolumeKey(keyCode)) {
            // A volume-key long press is given onCancel, so it stops the alarm the same way the
            // button does.
            return AdhanVolumeKeyHandler.onKeyLongPress(keyCode, this::onCancel);
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key-ups the framework marks as tracked go to the handler; untracked events fall
        // through to the default.
        if (AdhanVolumeKeyHandler.isVolumeKey(keyCode) && event != null && event.isTracking()) {
            return AdhanVolumeKeyHandler.onKeyUp(this, keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    private void armSafetyTimeout() {
        // Removing before posting restarts the full ten minutes instead of stacking a second
        // timeout.
        timeoutHandler.removeCallbacks(safetyStop);
        timeoutHandler.postDelayed(safetyStop, ALARM_TIMEOUT_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-render from the current intent.
        applyIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Prevents a pending timeout from calling onCancel on a destroyed activity.
        timeoutHandler.removeCallbacks(safetyStop);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    private int dp(int value) {
        // Rounded pixel size; at density 2.75, dp(28) is 77 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
