/*
 * Wraps a floating view for window-manager hosting: it records the view's measured size and
 * redirects its position listener to the window layout params.
 */
package com.quatetra.sdk.floating;

import android.app.Activity;
import android.view.WindowManager;

public class WindowFloatingView {
  public String activityKey;
  public WindowManager windowManager;
  public final FloatingView view;
  public WindowManager.LayoutParams layoutParams;
  public final int[] size;

  public WindowFloatingView(Activity activity, final FloatingView view) {
    this.view = view;
    view.measure(0, 0);
    size = new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    view.viewPropertyListener = (x, y) -> {
      layoutParams.x = x;
      layoutParams.y = y;
      // Only an attached view is updated; otherwise the new x and y wait in layoutParams for the
      // next addView. layoutParams must be set before any position call.
      if (view.isAttachedToWindow()) windowManager.updateViewLayout(view, layoutParams);
    };
  }
}
