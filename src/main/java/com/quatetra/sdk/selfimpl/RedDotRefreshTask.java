/*
 * Timer task that fetches notices on each run. When the reply arrives on the main thread, it sets
 * the controller's noticesRead flag and asks it to refresh the red dot.
 */
package com.quatetra.sdk.selfimpl;

import com.quatetra.common.network.RequestListener;
import com.quatetra.sdk.api.NoticeApi;
import com.quatetra.sdk.internal.data.*;
import com.quatetra.sdk.self.data.Notice;

import java.util.*;

public class RedDotRefreshTask extends TimerTask {
  public final SelfChannel.RedDotController controller;
  public final User user;

  public RedDotRefreshTask(SelfChannel.RedDotController controller, User user) {
    this.controller = controller;
    this.user = user;
  }

  @Override
  public void run() {
    // A failed fetch is ignored and leaves the previous flag in place.
    NoticeApi.fetchNotices(user, new RequestListener<Object>() {
      @Override
      public void onSuccess(Object response) {
        // 没有未读公告时为 true
        List<Notice> notices = (List<Notice>) ((Result) response).getData();
        controller.noticesRead = Notice.unread(notices).isEmpty();
        controller.updateRedDot();
      }
    });
  }
}
