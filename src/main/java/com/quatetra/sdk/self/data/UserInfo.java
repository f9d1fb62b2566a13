/*
 * Account profile returned by login: the account name, the phone, and whether a password is set.
 */
package com.quatetra.sdk.self.data;

public class UserInfo {
  private String account, phone;
  private boolean setPassword;

  public String getAccount() { return account; }
  public String getPhone() { return phone; }
  public boolean isSetPassword() { return setPassword; }
}
