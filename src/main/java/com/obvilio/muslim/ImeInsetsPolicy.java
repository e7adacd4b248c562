/*
 * Pure helpers. A hidden IME gives 0, a visible one gives its inset floored at 0 (so -5 gives 0),
 * and an update is needed only when the values differ.
 */
package com.obvilio.muslim;

final class ImeInsetsPolicy {

  private ImeInsetsPolicy() {}

  static int bottomPadding(boolean imeVisible, int imeBottomInset) {
    if (!imeVisible) {
      return 0;
    }
    return Math.max(0, imeBottomInset);
  }

  static boolean needsUpdate(int currentPadding, int desiredPadding) {
    return currentPadding != desiredPadding;
  }
}
