/*
 * Merges rapid turn-pose updates so that at most one frame callback is outstanding, and each
 * callback pushes only the latest pose to Output. schedule stores the pose and posts frameCallback
 * only if none is posted yet. drainFrame clears the posted flag, then applies and renders the
 * stored pose. applyAtVsync and applyImmediately first call cancelPending, so a queued older pose
 * cannot later overwrite the pose they set. The fields have no synchronization, so scheduling,
 * cancelling and the frame callback must not run concurrently.
 */
package com.obvilio.muslim.nativereader;

/** Coalesces scheduled turn poses into one output update per posted frame. */
final class NativeTurnFrameScheduler {
  interface Output {
    void setTurn(float progress, float grabY, int meshDirection);
    void requestRender();
  }

  interface FramePoster {
    void postFrame(Runnable callback);
    void removeFrame(Runnable callback);
  }

  private final FramePoster framePoster;
  private final Output output;
  /**
   * One stored method reference, so removeFrame receives the same Runnable instance that postFrame
   * was given.
   */
  private final Runnable frameCallback = this::drainFrame;
  private boolean framePosted;
  private boolean posePending;
  private float pendingProgress;
  private float pendingGrabY;
  private int pendingMeshDirection;

  NativeTurnFrameScheduler(FramePoster framePoster, Output output) {
    if (framePoster == null) throw new NullPointerException("framePoster");
    if (output == null) throw new NullPointerException("output");
    this.framePoster = framePoster;
    this.output = output;
  }

  void schedule(float progress, float grabY, int meshDirection) {
    pendingProgress = progress;
    pendingGrabY = grabY;
    pendingMeshDirection = meshDirection;
    posePending = true;
    // Further calls before the frame runs only overwrite the pending values. For example, three
    // schedule calls in one frame produce one setTurn with the third pose.
    if (framePosted) return;
    framePosted = true;
    framePoster.postFrame(frameCallback);
  }

  void applyAtVsync(float progress, float grabY, int meshDirection) {
    cancelPending();
    output.setTurn(progress, grabY, meshDirection);
    output.requestRender();
  }

  void applyImmediately(
      float progress,
      float grabY,
      int meshDirection,
      boolean requestRender) {
    cancelPending();
    output.setTurn(progress, grabY, meshDirection);
    if (requestRender) output.requestRender();
  }

  void cancelPending() {
    posePending = false;
    if (!framePosted) return;
    framePosted = false;
    framePoster.removeFrame(frameCallback);
  }

  boolean hasPendingFrameForTesting() {
    return framePosted;
  }

  private void drainFrame() {
    // Cleared before any output call, so a schedule made from inside setTurn or requestRender
    // posts a fresh frame instead of being dropped.
    framePosted = false;
    if (!posePending) return;

    // The pose is copied and posePending is cleared before calling output, so a reentrant schedule
    // is kept as new pending work.
    float progress = pendingProgress;
    float grabY = pendingGrabY;
    int meshDirection = pendingMeshDirection;
    posePending = false;
    output.setTurn(progress, grabY, meshDirection);
    output.requestRender();

    if (posePending && !framePosted) {
      framePosted = true;
      framePoster.postFrame(frameCallback);
    }
  }
}
