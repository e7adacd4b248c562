package com.obvilio.muslim.coverscreen;

/** Pure resize thresholds for the prayer widget, testable without Android SDK classes. */
final class CoverScreenWidgetSizePolicy {
  static final int MIN_SIZE_DP = 110;
  static final int FULL_LAYOUT_MIN_HEIGHT_DP = 180;

  private CoverScreenWidgetSizePolicy() {}

  static boolean useCompactLayout(int minHeightDp) {
    // A non-positive height means none was reported, so the full layout is used. 150 dp gives
    // compact; 180 dp gives full.
    return minHeightDp > 0 && minHeightDp < FULL_LAYOUT_MIN_HEIGHT_DP;
  }

  /** Whether the "ends at" cue takes the place of the prayer name. */
  static boolean endTimeLabelReplacesName(boolean compactLayout, boolean omitsDecorativeLabel) {
    return compactLayout && !omitsDecorativeLabel;
  }
}
