/*
 * Abstract login sequence. login posts credentials or a saved token with the app id and parses a
 * Result of LoginData. A reply with data goes to onLoggedIn, which stores the user in SdkCore,
 * saves the token and notifies the listener. A reply without data, or a network error, goes to
 * onRefused, which subclasses implement.
 */
package com.quatetra.sdk.login;

import android.content.Context;

import com.android.volley.qiyu2.VolleyError;
import com.quatetra.common.network.*;
import com.quatetra.sdk.core.SdkCore;
import com.quatetra.sdk.internal.data.*;
import com.quatetra.sdk.self.data.*;

import java.util.*;

/**
 * 以账号密码或保存的 token 登录；被拒时 onRefused 显示 msg
 */
public abstract class LoginFlow {
  public interface LoginListener {
    void onLoginSuccess(User user, UserInfo userInfo);

    void onLogout();
  }

  public static class LoginData {
    public User user;
    public UserInfo userInfo;
  }

  public final Context context;
  public final LoginListener listener;

  public LoginFlow(Context context, LoginListener listener) {
    this.context = context;
    this.listener = listener;
  }

  public void login(String account, String password, String token) {
    Map<String, String> params = new HashMap<>();
    params.put("account", account);
    params.put("password", password);
    // Nulls are allowed here because MyVolley drops null values. A token login therefore sends no
    // account or password, and a form login sends no token.
    params.put("token", token);
    // Requires the config that SdkCore.start sets; without it this throws NullPointerException.
    params.put("app_id", SdkCore.Singleton.instance.config.getAppId());
    MyVolley.newGsonRequest(Result.class, LoginData.class)
      .method(1)
      .url("https://sdk-user.example/v1/user/login")
      .params(params)
      .setListener(new RequestListener() {
        @Override
        public void onSuccess(Object response) {
          Result result = (Result) response;
          LoginData data = (LoginData) result.getData();
          // code is not checked; only the presence of data decides between success and refusal.
          if (data == null) {
            onRefused(result.getMsg());
          } else {
            onLoggedIn(data.user, data.userInfo);
          }
        }

        @Override
        public void onFailed(VolleyError error) {
          onRefused("网络错误");
        }
      })
      .request();
  }

  public void onLoggedIn(User user, UserInfo userInfo) {
    SdkCore.Singleton.instance.user = user;
    // The saved token lets the next login dispatch skip the form.
    QiyuPrefs.setLoggedInToken(context, user.getToken());
    listener.onLoginSuccess(user, userInfo);
  }

  public abstract void onRefused(String msg);

  /**
   * Clears the saved token so the next login shows the form.
   */
  public static void logout(Context context, LoginListener listener) {
    QiyuPrefs.setLoggedInToken(context, null);
    listener.onLogout();
  }
}
