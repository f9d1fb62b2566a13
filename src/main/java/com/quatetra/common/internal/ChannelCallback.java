/*
 * Events a channel reports back to the game: the init result, login and logout, the payment
 * outcome and exit.
 */
package com.quatetra.common.internal;

public interface ChannelCallback {
  void initSuccess();
  void initFailed();
  void loginSuccess(Object result);
  void logout();
  void payCancel();
  void payFailed(String msg);
  void paySuccess();
  void exit();
}
