/*
 * Click listener that drops any click arriving less than 500 ms after the last accepted one and
 * forwards the rest to onFilteredClick.
 */
package com.quatetra.common.util;

import android.os.SystemClock;
import android.view.View;

public abstract class OnFilteredClickListener implements View.OnClickListener {
  private long lastClick;

  @Override
  public final void onClick(View v) {
    long now = SystemClock.elapsedRealtime();
    if (lastClick != 0 && now - lastClick < 500) return;
    lastClick = now;
    onFilteredClick(v);
  }

  public abstract void onFilteredClick(View v);
}
