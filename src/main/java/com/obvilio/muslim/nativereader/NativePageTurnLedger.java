/*
 * Tracks one page turn from gesture start to commit. It holds the current page plus a pending
 * direction and step, and these change the page only when complete(true) runs during settling.
 * Calls must go begin, then any number of update calls, then startSettling, then complete; out of
 * phase, a method returns false or does nothing. cancel drops any pending turn from any phase.
 */
package com.obvilio.muslim.nativereader;

/** Commits a pending page turn only after settling. */
public final class NativePageTurnLedger {
    public enum Phase { IDLE, DRAGGING, SETTLING }

    private final int pageCount;
    private int pageNumber;
    private int pendingDirection;
    private int pendingStep;
    private float progress;
    private Phase phase = Phase.IDLE;

    public NativePageTurnLedger(int initialPage, int pageCount) {
        if (pageCount < 1 || initialPage < 1 || initialPage > pageCount) {
            throw new IllegalArgumentException("invalid page range");
        }
        this.pageNumber = initialPage;
        this.pageCount = pageCount;
    }

    public boolean begin(int direction, int step) {
        // Rejects a turn while another one is active, a direction other than 1 or -1, a step below
        // 1, or a target outside 1..pageCount. For example, page 10 of 20 with begin(1, 2) targets
        // 12.
        if (phase != Phase.IDLE || (direction != -1 && direction != 1) || step < 1) return false;
        int target = pageNumber + direction * step;
        if (target < 1 || target > pageCount) return false;
        pendingDirection = direction;
        pendingStep = step;
        progress = 0f;
        phase = Phase.DRAGGING;
        return true;
    }

    public void update(float clampedProgress) {
        // Progress is stored only while dragging, so values that arrive after startSettling are
        // dropped.
        if (phase != Phase.DRAGGING) return;
        progress = clamp(clampedProgress);
    }

    public boolean startSettling() {
        if (phase != Phase.DRAGGING) return false;
        phase = Phase.SETTLING;
        return true;
    }

    public boolean complete(boolean accepted) {
        if (phase != Phase.SETTLING) return false;
        // This is the only place the page changes. A rejected turn leaves the page as it was but
        // still resets to idle. A false result can also mean the call came in the wrong phase.
        if (accepted) pageNumber += pendingDirection * pendingStep;
        pendingDirection = 0;
        pendingStep = 0;
        progress = 0f;
        phase = Phase.IDLE;
        return accepted;
    }

    public void cancel() {
        pendingDirection = 0;
        pendingStep = 0;
        progress = 0f;
        phase = Phase.IDLE;
    }

    public int getPageNumber() { return pageNumber; }
    public int getPageCount() { return pageCount; }
    public int getPendingDirection() { return pendingDirection; }
    public float getProgress() { return progress; }
    public Phase getPhase() { return phase; }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
}
