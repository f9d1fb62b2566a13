/*
 * Keeps the UserInfo for the current login; SelfChannel shares one static instance, and reset sets
 * it to null. It also declares helper types. RedDotUpdater shows the floating button's red dot
 * unless all three of its flags are true. TimerRequestHolder pairs a timer with a PollListener
 * built from that holder.
 */
package com.quatetra.sdk.selfimpl;

import com.quatetra.common.internal.ChannelCallback;
import com.quatetra.common.network.RequestListener;
import com.quatetra.sdk.floating.FloatingView;
import com.quatetra.sdk.self.data.UserInfo;

import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * 持有当前登录用户的信息
 */
public class UserInfoHolder {
  /**
   * 渠道内部维护一份用户信息，单次登录内有效
   */
  public UserInfo userInfo;

  /**
   * Adds no methods to ChannelCallback.
   */
  public interface Listener extends ChannelCallback {}

  public static class RedDotUpdater {

    public final WeakReference<FloatingView> floatingViewRef;
    public boolean noticesRead, passwordSet, phoneBound;
    public Timer refreshTimer;

    public RedDotUpdater(FloatingView floatingView) {
      floatingViewRef = new WeakReference<FloatingView>(floatingView);
    }

    public final void updateRedDot() {
      final FloatingView floatingView = floatingViewRef.get();
      if (floatingView == null) return;
      // Hidden only when the phone is bound, the notices are read and a password is set; the
      // change is posted to the view's thread.
      final boolean isHide = phoneBound && noticesRead && passwordSet;
      floatingView.post(new Runnable() {
        @Override
        public void run() {
          floatingView.setRedDotVisible(!isHide);
        }
      });
    }
  }

  /**
   * 定时请求的计时器及其回调
   */
  public class TimerRequestHolder {
    public Timer timer;

    /**
     * As an inner class, each holder needs an enclosing UserInfoHolder, and its listener is built
     * with the holder itself.
     */
    public final RequestListener<Object> pollListener = new PollListener(this);
  }
}
