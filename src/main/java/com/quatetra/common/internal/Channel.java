/*
 * Base class for a platform channel. Subclasses supply a symbol and a splash layout name and
 * override the init, login, pay, role-upload and lifecycle hooks. Every hook that takes an
 * Activity records it in a weak reference, so getActivity returns the most recent one until it is
 * collected. An override that skips super leaves the stored activity stale.
 */
package com.quatetra.common.internal;

import android.app.Activity;

import com.quatetra.common.*;

import java.lang.ref.WeakReference;

/**
 * 带 Activity 的方法都弱引用地记住它
 */
public abstract class Channel {
  /**
   * Starts as an empty reference, so getActivity returns null before any hook has run.
   */
  private WeakReference<Activity> activityRef = new WeakReference<>(null);

  public Activity getActivity() {
    return activityRef.get();
  }

  private void remember(Activity activity) {
    activityRef = new WeakReference<>(activity);
  }

  public abstract String getSymbol();

  public abstract String getSplashLayout();

  public void init(Activity activity, ChannelCallback callback) {
    remember(activity);
  }

  public void login(Activity activity) {
    remember(activity);
  }

  public void pay(Activity activity, QiyuOrder order) {
    remember(activity);
  }

  public void uploadRole(Activity activity, QiyuRole role) {
    remember(activity);
  }

  /**
   * Takes no Activity and leaves the remembered one unchanged.
   */
  public void logout() {
  }

  public void onPause(Activity activity) {
    remember(activity);
  }

  public void onResume(Activity activity) {
    remember(activity);
  }

  public void onRequestPermissionsResult(
    Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    remember(activity);
  }
}
