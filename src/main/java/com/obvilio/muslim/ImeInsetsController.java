/*
 * Adds a window-insets listener to the activity's content view that turns the IME's bottom inset
 * into bottom padding. ImeInsetsPolicy decides the value and whether it has changed. A null
 * activity or a missing content view makes install do nothing, so it has to run after the content
 * view exists.
 */
package com.obvilio.muslim;

import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Pads the content view above the IME while the IME is visible. */
final class ImeInsetsController {

  private ImeInsetsController() {}

  static void install(Activity activity) {
    if (activity == null) {
      return;
    }
    final View content = activity.findViewById(android.R.id.content);
    if (content == null) {
      return;
    }
    ViewCompat.setOnApplyWindowInsetsListener(
        content,
        (view, windowInsets) -> {
          boolean imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
          int insetBottom =
              windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
          int desiredPadding = ImeInsetsPolicy.bottomPadding(imeVisible, insetBottom);
          int currentPadding = view.getPaddingBottom();
          // Left, top and right padding are kept, and the bottom is changed only when it differs
          // from the wanted value.
          if (ImeInsetsPolicy.needsUpdate(currentPadding, desiredPadding)) {
            view.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingRight(),
                desiredPadding);
          }
          // The insets are returned unconsumed, so child views still receive them.
          return windowInsets;
        });
    // Asks for a fresh insets pass so the listener runs right away instead of waiting for the next
    // change.
    ViewCompat.requestApplyInsets(content);
  }
}
