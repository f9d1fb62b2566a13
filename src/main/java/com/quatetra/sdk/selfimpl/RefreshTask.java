/*
 * Timer task that posts the user's id and token to the token-check endpoint on each run and sends
 * the reply to the checker's logoutListener.
 */
package com.quatetra.sdk.selfimpl;

import com.quatetra.common.network.MyVolley;
import com.quatetra.sdk.internal.data.*;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
  public final SelfChannel.LogoutChecker checker;
  public final User user;

  public RefreshTask(SelfChannel.LogoutChecker checker, User user) {
    this.checker = checker;
    this.user = user;
  }

  @Override
  public void run() {
    MyVolley.newGsonRequest(Result.class, Void.class)
      .method(1)
      .url("https://sdk-user.example/v1/user/checkToken")
      .params(user.params())
      .setListener(checker.logoutListener)
      .request();
  }
}
