/*
 * Drives a page-turning book reader drawn by OpenGL: touches near the outer edges become page-turn
 * drags, pinches change zoom, and released turns animate to commit or cancel. Renderer callbacks
 * arrive through the renderer listener and are posted onto the UI thread, and turn progress
 * reaches the renderer through the frame scheduler. A turn must first be reserved through
 * prepareTurn (the Listener may veto it, then the renderer must accept it). It then ends in
 * exactly one of completeSettlement or rollbackReservedTurn, which clear turnReserved, report
 * onTurnFinished and adopt the page the Listener returns as canonicalPage.
 */
package com.obvilio.muslim.nativereader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvilio.muslim.R;

/**
 * OpenGL surface that handles GPU startup, gestures, and page-turn deformation.
 */
final class NativeMushafSurfaceView extends GLSurfaceView {
    /**
     * Host callbacks, all invoked on the UI thread; onTurnBegin may veto a turn, and
     * onTurnFinished returns the page (1 to PAGE_COUNT) to show next, with out-of-range values
     * ignored by applyCanonicalPage.
     */
    interface Listener {
        void onGpuReady();

        void onGpuError(String description);

        boolean onTurnBegin(int direction, int pageStep);

        void onTurnSettling();

        int onTurnFinished(boolean committed);

        void onZoomChanged(float zoom);
    }

    private final boolean bindingRtl;
    private final String requestedLayout;
    private final int touchSlop;
    private final NativeMushafRenderer renderer;
    private final ScaleGestureDetector scaleDetector;
    private final NativeTurnFrameScheduler turnFrameScheduler;
    /**
     * Issues a token for the final committed frame so that only the matching onTurnPresented
     * callback finishes the settle.
     */
    private final NativeTurnPresentationGate presentationGate = new NativeTurnPresentationGate();
    private Listener listener;
    private VelocityTracker velocityTracker;
    private ValueAnimator turnAnimator;
    /**
     * Page the view treats as current; it is changed only by applyCanonicalPage, after a turn
     * ends.
     */
    private int canonicalPage;
    private int dragDelta;
    private int pendingDelta;
    /**
     * Pages advanced per turn: 2 when the renderer shows a spread, otherwise 1.
     */
    private int dragPageStep = 1;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private long lastInvalidationGeneration;
    private float dragProgress;
    private float grabY = 0.5f;
    private float downX;
    private float downY;
    /**
     * Direction passed to the renderer mesh, which depends on the binding side as well as on the
     * turn direction; see meshDirectionFor.
     */
    private int dragMeshDirection;
    private boolean dragging;
    private boolean gesturePending;
    /**
     * True from a successful prepareTurn until the turn is settled or rolled back, so
     * onTurnFinished is reported at most once per reservation.
     */
    private boolean turnReserved;
    private boolean settling;
    private boolean gpuReadyDelivered;

    NativeMushafSurfaceView(
            @NonNull Context context,
            boolean bindingRtl,
            String requestedLayout,
            int initialPage) {
        super(context);
        this.bindingRtl = bindingRtl;
        this.requestedLayout = requestedLayout == null ? "AUTO" : requestedLayout;
        if (initialPage < 1 || initialPage > NativeMushafReaderPolicy.PAGE_COUNT) {
            throw new IllegalArgumentException("initial page out of range");
        }
        canonicalPage = initialPage;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setEGLContextClientVersion(3);
        // Asks GLSurfaceView to keep the EGL context across pause, so GPU state may survive the
        // view being paused.
        setPreserveEGLContextOnPause(true);
        renderer = new NativeMushafRenderer(
                new NativeMushafRenderer.Listener() {
                    @Override
                    public void onGpuReady(long residencyMicros) {
                        post(() -> {
                            // The renderer may report readiness more than once, but the host hears
                            // onGpuReady only the first time.
                            if (!gpuReadyDelivered) {
                                gpuReadyDelivered = true;
                                if (listener != null) listener.onGpuReady();
                            }
                        });
                    }

                    @Override
                    public void onGpuError(@NonNull String description) {
                        post(() -> {
                            if (listener != null) listener.onGpuError(description);
                        });
                    }

                    @Override
                    public void onGpuFramePending() {
                        post(NativeMushafSurfaceView.this::requestRender);
                    }

                    @Override
                    public void onTurnPresented(long token) {
                        post(() -> completePresentedTurn(token));
                    }

                    @Override
                    public void onGpuTurnInvalidated(long generation) {
                        post(() -> handleGpuTurnInvalidated(generation));
                    }
                },
                bindingRtl,
                initialPage,
                context.getResources().getBoolean(R.bool.native_mushaf_gpu_deformation_enabled));
        renderer.setRequestedLayout(requestedLayout);
        // Starts with a flat page (progress 0, grab at mid-height), using the forward mesh
        // direction for the binding side.
        renderer.setTurn(0f, 0.5f, bindingRtl ? -1 : 1);
        turnFrameScheduler = new NativeTurnFrameScheduler(
                new NativeTurnFrameScheduler.FramePoster() {
                    @Override
                    public void postFrame(@NonNull Runnable callback) {
                        postOnAnimation(callback);
                    }

                    @Override
                    public void removeFrame(@NonNull Runnable callback) {
                        removeCallbacks(callback);
                    }
                },
                new NativeTurnFrameScheduler.Output() {
                    @Override
                    public void setTurn(float progress, float grabY, int direction) {
                        renderer.setTurn(progress, grabY, direction);
                    }

                    @Override
                    public void requestRender() {
                        NativeMushafSurfaceView.this.requestRender();
                    }
                });
        setRenderer(renderer);
        // Frames are drawn only on requestRender, which is why every state change below requests
        // one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        scaleDetector = new ScaleGestureDetector(
                context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                        // A pinch cannot begin while a page is being dragged or animated.
                        return !dragging && !settling;
                    }

                    @Override
                    public boolean onScale(@NonNull ScaleGestureDetector detector) {
                        setZoom(renderer.getZoom() * detector.getScaleFactor());
                        return true;
                    }
                });
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setListener(@Nullable Listener value) {
        listener = value;
    }

    float getZoom() {
        return renderer.getZoom();
    }

    boolean isSpread() {
        return renderer.isSpread();
    }

    void setZoom(float zoom) {
        // Clamps zoom to the range 1 to 2.6; for example, 3 becomes 2.6 and 0.5 becomes 1, and the
        // listener hears the clamped value.
        float value = Math.max(1f, Math.min(2.6f, zoom));
        renderer.setZoom(value);
        requestRender();
        if (listener != null) listener.onZoomChanged(value);
    }

    void fitBook() {
        setZoom(1f);
    }

    boolean animateTurn(int direction) {
        // Programmatic turns are refused while zoomed in; the 1.01 margin tolerates float drift
        // around zoom 1.
        if (dragging || settling || renderer.getZoom() > 1.01f) return false;
        if (direction != -1 && direction != 1) return false;
        int pageStep = renderer.isSpread() ? 2 : 1;
        if (!prepareTurn(direction, pageStep)) return false;
        dragDelta = direction;
        dragPageStep = pageStep;
        dragMeshDirection = meshDirectionFor(direction);
        grabY = 0.5f;
        dragProgress = 0f;
        // Runs the commit animation from progress 0 with no fling velocity, so the duration is 190
        // + 170 = 360 ms.
        settleTo(true, 0f);
        return true;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // A second finger during a drag abandons the turn so the pinch can take over.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && dragging) {
            cancelDragForScale();
        }
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) return true;
        // While zoomed in, touches never turn pages; ending the gesture only clears any pending
        // edge touch.
        if (renderer.getZoom() > 1.01f) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                clearPendingGesture();
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch is ignored until the running settle animation has finished.
                if (settling) return true;
                recycleVelocityTracker();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                downX = event.getX();
                downY = event.getY();
                activePointerId = event.getPointerId(0);
                // Only touches that start in an outer edge zone can become a turn; a pendingDelta
                // of 0 means the touch began in the middle.
                pendingDelta = deltaForEdge(downX);
                gesturePending = true;
                dragProgress = 0f;
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) velocityTracker.addMovement(event);
                int pointerIndex = event.findPointerIndex(activePointerId);
                // The tracked pointer has gone, so the pending gesture is dropped instead of
                // reading another finger.
                if (pointerIndex < 0) {
                    clearPendingGesture();
                    return true;
                }
                float currentX = event.getX(pointerIndex);
                float currentY = event.getY(pointerIndex);
                if (!dragging) {
                    float totalX = Math.abs(currentX - downX);
                    float totalY = Math.abs(currentY - downY);
                    // A drag starts only once horizontal travel passes the touch slop and clearly
                    // dominates vertical travel; for example, 40 px across with 60 px down fails
                    // because 40 <= 48.
                    if (!gesturePending || pendingDelta == 0
                            || totalX <= touchSlop || totalX <= totalY * 0.80f) {
                        return true;
                    }
                    int direction = pendingDelta;
                    int pageStep = renderer.isSpread() ? 2 : 1;
                    // If the turn cannot be reserved (textures not ready, listener veto or
                    // renderer refusal), the gesture is abandoned for the rest of this touch.
                    if (!prepareTurn(direction, pageStep)) {
                        clearPendingGesture();
                        return true;
                    }
                    dragDelta = direction;
                    dragPageStep = pageStep;
                    dragMeshDirection = meshDirectionFor(direction);
                    // Records where the page was grabbed as a fraction of height; a touch at y=300
                    // on a 1200 px view gives 0.25.
                    grabY = getHeight() > 0
                            ? Math.max(0f, Math.min(1f, downY / getHeight()))
                            : 0.5f;
                    dragging = true;
                    gesturePending = false;
                }
                dragProgress = progressFor(currentX);
                turnFrameScheduler.schedule(dragProgress, grabY, dragMeshDirection);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!dragging) {
                    clearPendingGesture();
                    return true;
                }
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                }
                float horizontalVelocity = velocityTracker == null
                        ? 0f
                        : signedVelocity(velocityTracker.getXVelocity());
                // Commits past 46 percent progress or on a fling faster than 920 px/s in the turn
                // direction; for example, progress 0.3 at 1000 px/s commits, while ACTION_CANCEL
                // never commits.
                boolean commit = event.getActionMasked() != MotionEvent.ACTION_CANCEL
                        && (dragProgress >= 0.46f || horizontalVelocity > 920f);
                dragging = false;
                gesturePending = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                recycleVelocityTracker();
                settleTo(commit, horizontalVelocity);
                return true;
            }
        }
        return true;
    }

    private void cancelDragForScale() {
        // The reservation is rolled back only when a drag was actually running; otherwise only the
        // drawn turn state is cleared.
        boolean cancelTurn = dragging;
        dragging = false;
        gesturePending = false;
        pendingDelta = 0;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        recycleVelocityTracker();
        dragProgress = 0f;
        if (cancelTurn && turnReserved) {
            rollbackReservedTurn();
        } else {
            turnFrameScheduler.cancelPending();
            renderer.clearTurn();
            requestRender();
        }
    }

    private void clearPendingGesture() {
        gesturePending = false;
        pendingDelta = 0;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        recycleVelocityTracker();
    }

    private int deltaForEdge(float touchX) {
        float fraction = getWidth() > 0 ? touchX / getWidth() : 0.5f;
        // Left and right 30 percent zones map to opposite deltas depending on the binding; with
        // width 1000 and no RTL binding, x=200 gives -1, x=800 gives 1 and x=500 gives 0.
        if (fraction <= 0.30f) return bindingRtl ? 1 : -1;
        if (fraction >= 0.70f) return bindingRtl ? -1 : 1;
        return 0;
    }

    private int meshDirectionFor(int delta) {
        int forward = bindingRtl ? -1 : 1;
        // For example, with RTL binding a forward turn (delta 1) gives mesh direction -1.
        return delta > 0 ? forward : -forward;
    }

    /**
     * Maps finger travel onto 0 to 1 over 72 percent of the width; with width 1000, downX 900 and
     * currentX 540 in mesh direction 1, travel 360 / 720 gives progress 0.5.
     */
    private float progressFor(float currentX) {
        float travel = downX - currentX;
        if (dragMeshDirection < 0) travel = currentX - downX;
        float range = Math.max(1f, getWidth() * 0.72f);
        return Math.max(0f, Math.min(1f, travel / range));
    }

    private float signedVelocity(float xVelocity) {
        // Converts raw x velocity so that positive always means moving the way the page turns,
        // matching the sign of progressFor.
        return dragMeshDirection < 0 ? xVelocity : -xVelocity;
    }

    private void settleTo(boolean commit, float velocity) {
        // Cancelling the previous animator runs its end callback, where the cancelled flag keeps
        // it from committing.
        if (turnAnimator != null) turnAnimator.cancel();
        presentationGate.cancel();
        renderer.clearTurnPresentation();
        settling = true;
        if (listener != null) listener.onTurnSettling();
        float target = commit ? 1f : 0f;
        float distance = Math.abs(target - dragProgress);
        // Shorter for smaller remaining distance and faster flings, then clamped to 150 to 390 ms;
        // committing from 0.5 at 1200 px/s gives 95 + 170 - 20 = 245 ms.
        long duration = (long) (distance * 190f + 170f
                - Math.min(60f, Math.abs(velocity) / 60f));
        duration = Math.max(150L, Math.min(390L, duration));
        turnAnimator = ValueAnimator.ofFloat(dragProgress, target);
        turnAnimator.setDuration(duration);
        turnAnimator.setInterpolator(new PathInterpolator(0.18f, 0.72f, 0.18f, 1f));
        turnAnimator.addUpdateListener(animation -> {
            dragProgress = (float) animation.getAnimatedValue();
            turnFrameScheduler.applyAtVsync(dragProgress, grabY, dragMeshDirection);
        });
        turnAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(@NonNull Animator ignored) {
                // A commit that was cancelled by another settle is treated as not committed.
                boolean didCommit = commit && !cancelled;
                turnAnimator = null;
                if (didCommit) {
                    turnFrameScheduler.applyImmediately(
                            1f, grabY, dragMeshDirection, false);
                    // The settle is not finished here: completion waits for the renderer to report
                    // the final frame for this token through onTurnPresented.
                    long token = presentationGate.request();
                    if (renderer.requestFinalTurnPresentation(token)) {
                        requestRender();
                    } else {
                        // If the renderer will not present the final frame, the reserved turn is
                        // undone instead of completed.
                        rollbackReservedTurn();
                    }
                    return;
                }
                turnFrameScheduler.applyImmediately(
                        0f, grabY, dragMeshDirection, true);
                completeSettlement(false);
            }
        });
        turnAnimator.start();
    }

    private void completePresentedTurn(long token) {
        // Late or stale presentation callbacks are dropped unless a settle is running and the
        // token matches the gate.
        if (settling && presentationGate.acknowledge(token)) {
            completeSettlement(true);
        }
    }

    private void completeSettlement(boolean committed) {
        turnFrameScheduler.cancelPending();
        presentationGate.cancel();
        renderer.clearTurnPresentation();
        settling = false;
        dragProgress = 0f;
        dragDelta = 0;
        dragPageStep = 1;
        int next = canonicalPage;
        boolean committedToController = turnReserved;
        turnReserved = false;
        // Without a reservation there is nothing to report, so the current page is simply
        // re-applied and warmed.
        if (committedToController && listener != null) {
            next = listener.onTurnFinished(committed);
        }
        applyCanonicalPage(next);
    }

    /**
     * Aborts any drag, animation or reservation immediately, without going through the animation
     * end callback.
     */
    void cancelInteraction() {
        turnFrameScheduler.cancelPending();
        presentationGate.cancel();
        renderer.clearTurnPresentation();
        dragging = false;
        clearPendingGesture();
        stopAnimatorWithoutCallbacks();
        if (turnReserved) {
            rollbackReservedTurn();
        } else {
            settling = false;
            dragProgress = 0f;
            renderer.clearTurn();
            requestRender();
        }
    }

    private boolean prepareTurn(int direction, int pageStep) {
        // Until textures around the current page are resident, a turn is refused and a warm-up is
        // queued instead.
        if (!renderer.isTextureWindowReady(canonicalPage)) {
            queueWarmAndRender();
            return false;
        }
        if (listener == null || !listener.onTurnBegin(direction, pageStep)) return false;
        if (!renderer.beginTurn(canonicalPage, direction, pageStep)) {
            // The listener already accepted onTurnBegin, so it is told the turn finished
            // uncommitted and its returned page is applied.
            applyCanonicalPage(listener.onTurnFinished(false));
            return false;
        }
        turnReserved = true;
        return true;
    }

    /**
     * Invalid page numbers keep the current page, but a warm-up and render are still queued.
     */
    private void applyCanonicalPage(int pageOne) {
        if (pageOne < 1 || pageOne > NativeMushafReaderPolicy.PAGE_COUNT) {
            pageOne = canonicalPage;
        }
        canonicalPage = pageOne;
        queueCanonicalWarmAndRender(pageOne);
    }

    private void queueWarmAndRender() {
        queueCanonicalWarmAndRender(canonicalPage);
    }

    private void queueCanonicalWarmAndRender(int pageOne) {
        // Runs on the GL thread so the renderer is updated there, then posts requestRender back to
        // the UI thread.
        queueEvent(() -> {
            renderer.applyCanonicalPageAndWarm(pageOne);
            post(NativeMushafSurfaceView.this::requestRender);
        });
    }

    private void handleGpuTurnInvalidated(long generation) {
        // Generations at or below the last one seen are duplicates or stale and are ignored.
        if (generation <= lastInvalidationGeneration) return;
        lastInvalidationGeneration = generation;
        // Without a reservation, only a redraw is needed; with one, the running turn is undone.
        if (!turnReserved) {
            requestRender();
            return;
        }
        stopAnimatorWithoutCallbacks();
        rollbackReservedTurn();
    }

    private void rollbackReservedTurn() {
        turnFrameScheduler.cancelPending();
        presentationGate.cancel();
        renderer.clearTurnPresentation();
        dragging = false;
        settling = false;
        gesturePending = false;
        dragProgress = 0f;
        dragDelta = 0;
        dragPageStep = 1;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        recycleVelocityTracker();
        // Follows the same reporting path as completeSettlement, but always reports the turn as
        // not committed.
        int next = canonicalPage;
        boolean committedToController = turnReserved;
        turnReserved = false;
        if (committedToController && listener != null) {
            next = listener.onTurnFinished(false);
        }
        applyCanonicalPage(next);
    }

    private void stopAnimatorWithoutCallbacks() {
        ValueAnimator animator = turnAnimator;
        if (animator == null) return;
        turnAnimator = null;
        // Listeners are removed before cancel so that onAnimationEnd cannot run completeSettlement
        // after this reset.
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.cancel();
    }

    private void recycleVelocityTracker() {
        // A recycled tracker is always nulled so it is never recycled or used twice.
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
    }
}
