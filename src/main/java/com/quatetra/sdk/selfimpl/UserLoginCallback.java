/*
 * Stores the login result on the session, starts the channel's refresh timer, clears the
 * logging-in flag, and passes logouts to the session.
 */
package com.quatetra.sdk.selfimpl;

import com.quatetra.sdk.internal.data.User;
import com.quatetra.sdk.login.LoginFlow;
import com.quatetra.sdk.self.data.UserInfo;

public class UserLoginCallback implements LoginFlow.LoginListener {
  public final SelfSdk.SdkSession owner;

  public UserLoginCallback(SelfSdk.SdkSession owner) {
    this.owner = owner;
  }

  @Override
  public void onLoginSuccess(User user, UserInfo userInfo) {
    // User and info are stored before the timer starts. callback must be a
    // SelfChannel.SdkCallback, or the cast throws.
    owner.user = user;
    owner.sdk.userInfoHolder.userInfo = userInfo;
    ((SelfChannel.SdkCallback) owner.sdk.callback).startRefreshTimer(user);
    SelfSdk.SdkSession.setLoggingIn(owner, false);
  }

  @Override
  public void onLogout() {
    owner.handleLogout();
  }
}
