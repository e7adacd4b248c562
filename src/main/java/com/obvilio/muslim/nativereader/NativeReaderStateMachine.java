/*
 * Gates the reader lifecycle. It starts in LOADING, becomes READY once the GPU is, cycles through
 * turning and settling, and switches between READY and ZOOMED as zoom changes. Each transition
 * method returns false and leaves the state unchanged when called from a state it does not accept.
 * Turns start only from READY, and ERROR is left only by close.
 */
package com.obvilio.muslim.nativereader;

/** States of the native reader and the transitions allowed between them. */
public final class NativeReaderStateMachine {
    public enum State { LOADING, READY, TURNING, SETTLING, ZOOMED, ERROR, CLOSED }

    private State state = State.LOADING;

    public State getState() { return state; }

    public boolean gpuReady() {
        if (state != State.LOADING) return false;
        state = State.READY;
        return true;
    }

    public boolean beginTurn() {
        if (state != State.READY) return false;
        state = State.TURNING;
        return true;
    }

    public boolean beginSettling() {
        if (state != State.TURNING) return false;
        state = State.SETTLING;
        return true;
    }

    /**
     * Zoom above 1.01 counts as zoomed, so a zoom of 1.005 returns to READY.
     */
    public boolean finishInteraction(float zoom) {
        if (state != State.TURNING && state != State.SETTLING) return false;
        state = zoom > 1.01f ? State.ZOOMED : State.READY;
        return true;
    }

    public boolean zoomChanged(float zoom) {
        if (state != State.READY && state != State.ZOOMED) return false;
        state = zoom > 1.01f ? State.ZOOMED : State.READY;
        return true;
    }

    public void fail() {
        // A closed reader stays CLOSED even on failure.
        if (state != State.CLOSED) state = State.ERROR;
    }

    public void close() { state = State.CLOSED; }
}
