/*
 * Frame layout that draws a 48 dp circle labelled with text and a 10 dp dot at its top-end corner,
 * whose visibility can be toggled. Positioning goes through a replaceable viewPropertyListener. By
 * default it moves the view with setX and setY; a window-hosted wrapper replaces it.
 */
package com.quatetra.sdk.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.*;
import android.widget.*;

/**
 * 占位：蓝色圆上写 SDK，右上角红点
 */
public class FloatingView extends FrameLayout {
  public interface ViewPropertyListener {
    void setPosition(int x, int y);
  }

  public final View redDot;
  public ViewPropertyListener viewPropertyListener = (x, y) -> {
    setX(x);
    setY(y);
  };

  public FloatingView(Context context) {
    super(context);
    // Multiplying by density converts dp to pixels; for example, 48 dp at density 2.0 is 96 px.
    float dp = context.getResources().getDisplayMetrics().density;
    TextView button = new TextView(context);
    button.setText("SDK");
    button.setTextColor(Color.WHITE);
    button.setGravity(Gravity.CENTER);
    button.setBackground(circle(0xFF1565C0));
    addView(button, new LayoutParams((int) (48 * dp), (int) (48 * dp)));
    redDot = new View(context);
    redDot.setBackground(circle(Color.RED));
    // Gravity END with the default top alignment puts the dot in the top-end corner.
    addView(redDot, new LayoutParams((int) (10 * dp), (int) (10 * dp), Gravity.END));
  }

  private static GradientDrawable circle(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.OVAL);
    drawable.setColor(color);
    return drawable;
  }

  public void setRedDotVisible(boolean visible) {
    redDot.setVisibility(visible ? VISIBLE : GONE);
  }

  public ViewPropertyListener getViewPropertyListener() {
    return viewPropertyListener;
  }
}
