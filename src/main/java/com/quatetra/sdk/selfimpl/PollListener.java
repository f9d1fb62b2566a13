/*
 * Request listener that cancels and clears the holder's timer when a reply's code is anything but
 * 200, a missing code included. Network failures are not handled, so they leave the timer running.
 */
package com.quatetra.sdk.selfimpl;

import com.quatetra.common.network.RequestListener;
import com.quatetra.sdk.internal.data.Result;

public class PollListener extends RequestListener<Object> {
  public final UserInfoHolder.TimerRequestHolder holder;

  public PollListener(UserInfoHolder.TimerRequestHolder holder) {
    this.holder = holder;
  }

  @Override
  public void onSuccess(Object response) {
    super.onSuccess(response);
    if (!Integer.valueOf(200).equals(((Result) response).getCode()) && holder.timer != null) {
      holder.timer.cancel();
      holder.timer = null;
    }
  }
}
