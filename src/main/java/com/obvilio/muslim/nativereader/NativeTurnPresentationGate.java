package com.obvilio.muslim.nativereader;

/** Issues increasing tokens and accepts only the acknowledgement of the latest outstanding one. */
public final class NativeTurnPresentationGate {
  private long sequence;
  private long awaitingToken;

  public long request() {
    awaitingToken = ++sequence;
    return awaitingToken;
  }

  public boolean acknowledge(long token) {
    // Zero means nothing is awaited, and tokens start at 1, so acknowledge after cancel or a
    // repeated acknowledge always fails.
    if (token <= 0 || token != awaitingToken) return false;
    awaitingToken = 0;
    return true;
  }

  /**
   * Advancing the sequence means the next request never reissues a token number handed out before
   * this cancel.
   */
  public void cancel() {
    ++sequence;
    awaitingToken = 0;
  }

  public long getAwaitingToken() {
    return awaitingToken;
  }
}
