/*
 * Shows a full-screen mushaf reader around a NativeMushafSurfaceView. It opens only in a
 * debuggable preview package with the preview boolean resource set, and otherwise closes at once.
 * It reads the start page, binding and layout from the launching intent, or the saved page after
 * recreation. It clamps the page into 1..PAGE_COUNT and creates a page-turn ledger and the
 * surface. The surface calls back through its Listener: onTurnBegin, onTurnSettling and
 * onTurnFinished move the ledger and the reader state machine through a turn in that order.
 * Lifecycle and configuration changes cancel any turn in progress, and finish returns the current
 * page as the activity result.
 */
package com.obvilio.muslim.nativereader;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.obvilio.muslim.R;

import java.util.Locale;

public final class NativeMushafReaderActivity extends AppCompatActivity
        implements NativeMushafSurfaceView.Listener {
    /**
     * Carries the 1-based page both ways: into the activity when it starts, and out again in the
     * result set by finish.
     */
    public static final String EXTRA_PAGE_NUMBER =
            "com.obvilio.muslim.nativereader.PAGE_NUMBER";
    /**
     * Only the exact string "RTL" selects right-to-left binding; any other value or a missing
     * extra gives left-to-right.
     */
    public static final String EXTRA_BINDING =
            "com.obvilio.muslim.nativereader.BINDING";
    /**
     * Passed to the surface unchanged; a missing extra becomes "AUTO" in onCreate.
     */
    public static final String EXTRA_LAYOUT =
            "com.obvilio.muslim.nativereader.LAYOUT";

    /**
     * Bundle key for the page saved in onSaveInstanceState; when state is restored it wins over
     * the intent extra.
     */
    private static final String STATE_PAGE_NUMBER = "native-reader-page-number";
    private static final int GREEN = Color.rgb(7, 48, 39);
    private static final int GREEN_GLASS = Color.argb(235, 7, 48, 39);
    private static final int GOLD = Color.rgb(209, 174, 92);
    private static final int IVORY = Color.rgb(249, 239, 208);

    /**
     * Told of every turn, settling, zoom, GPU and close event, and asked through beginTurn whether
     * a new turn may start.
     */
    private final NativeReaderStateMachine stateMachine = new NativeReaderStateMachine();
    private FrameLayout root;
    private NativeMushafSurfaceView surface;
    /**
     * Holds the current page; the page label, button bounds, saved state and activity result all
     * read it from here. It is null only when onCreate closes the activity early.
     */
    private NativePageTurnLedger ledger;
    /**
     * The control container currently in root; rebuildDock replaces it, and setDockEnabled walks
     * its children.
     */
    private View dock;
    private Button previousButton;
    private Button nextButton;
    private Button zoomFitButton;
    private TextView pageLabel;
    private TextView statusLabel;
    /**
     * Swaps the previous and next arrow glyphs; the turn directions sent to the surface stay -1
     * and +1.
     */
    private boolean bindingRtl;
    private String requestedLayout;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Both gates must pass. This finish call runs the override below, which returns page 1
        // because ledger is still null here.
        if (!isPrivateDebugPackage() || !resourceEnabled()) {
            finish();
            return;
        }
        configureImmersiveWindow();
        // Clamps either source into 1..PAGE_COUNT, so an extra of 0 opens page 1 and 700 opens
        // page 604.
        int page = Math.max(1,
                Math.min(NativeMushafReaderPolicy.PAGE_COUNT, state == null
                        ? getIntent().getIntExtra(EXTRA_PAGE_NUMBER, 1)
                        : state.getInt(STATE_PAGE_NUMBER, 1)));
        bindingRtl = "RTL".equals(getIntent().getStringExtra(EXTRA_BINDING));
        requestedLayout = getIntent().getStringExtra(EXTRA_LAYOUT);
        if (requestedLayout == null) requestedLayout = "AUTO";
        ledger = new NativePageTurnLedger(page, NativeMushafReaderPolicy.PAGE_COUNT);

        root = new FrameLayout(this);
        root.setBackgroundColor(GREEN);
        surface = new NativeMushafSurfaceView(this, bindingRtl, requestedLayout, page);
        surface.setListener(this);
        surface.setContentDescription(getString(R.string.native_reader_engine_title));
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The banner is added after the surface so it draws above it. rebuildDock needs root and
        // surface to exist because it resets the surface's layout params, and updateControls runs
        // last so the dock it fills is already built.
        addStatusBanner();
        rebuildDock();
        setContentView(root);
        updateControls();
    }

    /**
     * This must stay identical to the plugin's check. The name must equal the preview package or
     * begin with it plus a dot, so "com.obvilio.muslim.previewx" does not pass.
     */
    private boolean isPrivateDebugPackage() {
        String packageName = getPackageName();
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && packageName != null
                && (packageName.equals("com.obvilio.muslim.preview")
                || packageName.startsWith("com.obvilio.muslim.preview."));
    }

    /**
     * A missing or unreadable resource counts as disabled instead of crashing the activity.
     */
    private boolean resourceEnabled() {
        try {
            return getResources().getBoolean(R.bool.native_mushaf_reader_preview_enabled);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Lets content draw behind the system bars, hides them until a swipe briefly shows them, and
     * keeps the screen on. It is reapplied in onResume and after configuration changes.
     */
    private void configureImmersiveWindow() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds the top-centre banner with a bold title and statusLabel; the GPU callbacks later
     * change statusLabel's text.
     */
    private void addStatusBanner() {
        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setPadding(dp(14), dp(9), dp(14), dp(9));
        status.setBackgroundColor(Color.argb(220, 4, 37, 30));
        TextView title = text(getString(R.string.native_reader_engine_title), 14f, GOLD);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        statusLabel = text(getString(R.string.native_reader_content_locked), 11f, IVORY);
        status.addView(title);
        status.addView(statusLabel);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(8);
        root.addView(status, params);
    }

    private void rebuildDock() {
        // Removing the old dock first keeps only one dock in root when onConfigurationChanged
        // rebuilds it.
        if (dock != null) root.removeView(dock);
        boolean portrait = getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // In landscape the dock is 62dp wide with an 8dp margin (70dp in all), so a 76dp right
        // margin keeps the page clear of it.
        if (!portrait) surfaceParams.rightMargin = dp(76);
        surface.setLayoutParams(surfaceParams);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(6), dp(6), dp(6), dp(6));
        controls.setBackgroundColor(GREEN_GLASS);

        Button back = control("⌂", getString(R.string.native_reader_back));
        back.setOnClickListener(view -> finish());
        // With RTL binding the glyphs swap so that "previous" points right; the direction passed
        // to animateTurn does not change.
        previousButton = control(bindingRtl ? "›" : "‹", getString(R.string.native_reader_previous));
        previousButton.setOnClickListener(view -> surface.animateTurn(-1));
        nextButton = control(bindingRtl ? "‹" : "›", getString(R.string.native_reader_next));
        nextButton.setOnClickListener(view -> surface.animateTurn(1));
        Button zoomOut = control("−", getString(R.string.native_reader_zoom_out));
        // Zoom moves in steps of 0.25; any lower or upper limit is left to the surface.
        zoomOut.setOnClickListener(view -> surface.setZoom(surface.getZoom() - 0.25f));
        // The "1×" label only lasts until updateControls replaces it with the current zoom.
        zoomFitButton = control("1×", getString(R.string.native_reader_zoom_fit));
        zoomFitButton.setOnClickListener(view -> surface.fitBook());
        Button zoomIn = control("+", getString(R.string.native_reader_zoom_in));
        zoomIn.setOnClickListener(view -> surface.setZoom(surface.getZoom() + 0.25f));

        // Empty until updateControls fills in the page text.
        pageLabel = text("", portrait ? 12f : 10f, IVORY);
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setMinWidth(dp(portrait ? 92 : 48));
        // The order of addView fixes the dock's order: back, previous, page label, next, zoom out,
        // fit, zoom in.
        controls.addView(back, dockChildParams(portrait));
        controls.addView(previousButton, dockChildParams(portrait));
        controls.addView(pageLabel, dockChildParams(portrait));
        controls.addView(nextButton, dockChildParams(portrait));
        controls.addView(zoomOut, dockChildParams(portrait));
        controls.addView(zoomFitButton, dockChildParams(portrait));
        controls.addView(zoomIn, dockChildParams(portrait));

        FrameLayout.LayoutParams dockParams;
        if (portrait) {
            dockParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(62),
                    Gravity.BOTTOM);
            dockParams.leftMargin = dp(8);
            dockParams.rightMargin = dp(8);
            dockParams.bottomMargin = dp(8);
        } else {
            dockParams = new FrameLayout.LayoutParams(
                    dp(62),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL);
            dockParams.rightMargin = dp(8);
        }
        dock = controls;
        root.addView(controls, dockParams);
    }

    /**
     * Each child gets weight 1 and zero size along the dock's orientation, so all seven share the
     * row (portrait) or column (landscape) equally.
     */
    private LinearLayout.LayoutParams dockChildParams(boolean portrait) {
        return portrait
                ? new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    }

    private Button control(String symbol, String description) {
        Button button = new Button(this);
        button.setText(symbol);
        button.setTextSize(18f);
        button.setTextColor(GOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(2), dp(2), dp(2), dp(2));
        // The first matching state wins, so disabled buttons get the grey tint and every other
        // state falls through to the empty set's translucent white.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}};
        int[] colors = new int[]{Color.argb(80, 100, 100, 100),
                Color.argb(105, 255, 255, 255)};
        button.setBackgroundTintList(new ColorStateList(states, colors));
        button.setContentDescription(description);
        button.setAllCaps(false);
        return button;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private void updateControls() {
        int page = ledger.getPageNumber();
        // In spread view a turn moves two pages. For example, page 603 in a spread gives 603+2=605
        // > 604, so next is disabled, and page 2 gives 2-2=0 < 1, so previous is disabled.
        int step = surface != null && surface.isSpread() ? 2 : 1;
        if (pageLabel != null) {
            pageLabel.setText(getString(R.string.native_reader_page,
                    page, ledger.getPageCount()));
            pageLabel.setContentDescription(pageLabel.getText());
        }
        if (previousButton != null) previousButton.setEnabled(page - step >= 1);
        if (nextButton != null) nextButton.setEnabled(page + step <= ledger.getPageCount());
        if (zoomFitButton != null) {
            // Locale.ROOT keeps a dot as the decimal mark, so a zoom of 1.5 reads "1.5×" in every
            // locale.
            zoomFitButton.setText(String.format(Locale.ROOT, "%.1f×", surface.getZoom()));
        }
    }

    /**
     * Returns false to refuse the turn. If the state machine accepted beginTurn but the ledger
     * then rejects the direction or step, finishInteraction ends that accepted interaction before
     * refusing.
     */
    @Override public boolean onTurnBegin(int direction, int pageStep) {
        if (!stateMachine.beginTurn()) return false;
        if (!ledger.begin(direction, pageStep)) {
            stateMachine.finishInteraction(surface == null ? 1f : surface.getZoom());
            return false;
        }
        return true;
    }

    @Override public void onTurnSettling() {
        ledger.startSettling();
        stateMachine.beginSettling();
        // All dock buttons are disabled while the turn animates, so a tap cannot start another
        // turn or change the zoom mid-settle.
        setDockEnabled(false);
    }

    @Override public int onTurnFinished(boolean completed) {
        // Only a turn that reached SETTLING is committed or rolled back according to completed; a
        // turn that ended earlier is cancelled. The returned page tells the surface where it
        // landed.
        if (ledger.getPhase() == NativePageTurnLedger.Phase.SETTLING) {
            ledger.complete(completed);
        } else {
            ledger.cancel();
        }
        stateMachine.finishInteraction(surface == null ? 1f : surface.getZoom());
        // Re-enabling every button first lets updateControls then disable previous or next again
        // when the new page sits at a bound.
        setDockEnabled(true);
        updateControls();
        // Only completed turns announce the new page, so a cancelled drag stays silent.
        if (completed && pageLabel != null) {
            pageLabel.announceForAccessibility(pageLabel.getText());
        }
        return ledger.getPageNumber();
    }

    /**
     * Only Button children are toggled; the page label is left as it is.
     */
    private void setDockEnabled(boolean enabled) {
        if (!(dock instanceof LinearLayout)) return;
        LinearLayout controls = (LinearLayout) dock;
        for (int i = 0; i < controls.getChildCount(); i++) {
            View child = controls.getChildAt(i);
            if (child instanceof Button) child.setEnabled(enabled);
        }
    }

    @Override public void onGpuReady() {
        stateMachine.gpuReady();
        if (statusLabel != null) {
            // Puts back the same locked-content message the banner starts with.
            statusLabel.setText(R.string.native_reader_content_locked);
        }
        updateControls();
    }

    /**
     * Marks the state machine failed, shows the GPU error text in a reddish colour and announces
     * it, then disables every dock button.
     */
    @Override public void onGpuError(String message) {
        stateMachine.fail();
        if (statusLabel != null) {
            statusLabel.setText(R.string.native_reader_gpu_error);
            statusLabel.setTextColor(Color.rgb(255, 190, 170));
            statusLabel.announceForAccessibility(statusLabel.getText());
        }
        setDockEnabled(false);
    }

    @Override public void onZoomChanged(float zoom) {
        stateMachine.zoomChanged(zoom);
        updateControls();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Stops any turn and settles the state machine before rebuilding, because the dock's
        // orientation and the surface's right margin both depend on the new orientation.
        if (surface != null) surface.cancelInteraction();
        ledger.cancel();
        stateMachine.finishInteraction(surface == null ? 1f : surface.getZoom());
        super.onConfigurationChanged(newConfig);
        rebuildDock();
        updateControls();
        configureImmersiveWindow();
    }

    @Override protected void onResume() {
        super.onResume();
        configureImmersiveWindow();
        // Forwards the resume to the surface after the window has been put back into immersive
        // mode.
        if (surface != null) surface.onResume();
    }

    @Override protected void onPause() {
        if (surface != null) {
            // A turn in progress is cancelled in the surface and the ledger before the surface
            // pauses, so no turn is left half done.
            surface.cancelInteraction();
            surface.onPause();
        }
        ledger.cancel();
        stateMachine.finishInteraction(surface == null ? 1f : surface.getZoom());
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the activity is recreated.
        outState.putInt(STATE_PAGE_NUMBER, ledger.getPageNumber());
        super.onSaveInstanceState(outState);
    }

    @Override public void finish() {
        // Always returns RESULT_OK with the ledger's page, or page 1 when onCreate closed the
        // activity before the ledger existed.
        stateMachine.close();
        Intent result = new Intent();
        result.putExtra(EXTRA_PAGE_NUMBER,
                ledger == null ? 1 : ledger.getPageNumber());
        setResult(RESULT_OK, result);
        super.finish();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(62) = 170.5, which rounds to 171.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
