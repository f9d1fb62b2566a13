/*
 * Runnable that attaches a window floating view once the decor view has a window token. It copies
 * that token into the layout params before adding the view to the window manager.
 */
package com.quatetra.sdk.floating;

import android.view.View;

public class WindowAttachTask implements Runnable {
  public final WindowFloatingView windowView;
  public final View decor;

  public WindowAttachTask(WindowFloatingView windowView, View decor) {
    this.windowView = windowView;
    this.decor = decor;
  }

  @Override
  public void run() {
    windowView.layoutParams.token = decor.getWindowToken();
    windowView.windowManager.addView(windowView.view, windowView.layoutParams);
  }
}
