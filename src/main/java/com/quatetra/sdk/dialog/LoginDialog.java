/*
 * Non-cancelable account and password dialog built in code. A filtered button click checks both
 * fields and calls login. login runs a LoginFlow wired to the login listener stored in SelfSdk's
 * callbacks map. Success dismisses the dialog and continues with LoginFlow's own handling; refusal
 * writes the message and shows the dialog.
 */
package com.quatetra.sdk.dialog;

import android.app.*;
import android.view.View;
import android.widget.*;

import com.quatetra.common.util.*;
import com.quatetra.sdk.internal.data.User;
import com.quatetra.sdk.login.LoginFlow;
import com.quatetra.sdk.self.data.UserInfo;
import com.quatetra.sdk.selfimpl.SelfSdk;

/**
 * LoginListener 在 SelfSdk.callbacks 中以本类为键
 */
public class LoginDialog extends Dialog {
  public final EditText account, password;
  public final TextView message;
  public final Button loginButton;

  public LoginDialog(Activity activity) {
    super(activity);
    setCancelable(false);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(account = new EditText(activity));
    layout.addView(password = new EditText(activity));
    layout.addView(message = new TextView(activity));
    layout.addView(loginButton = new Button(activity));
    account.setHint("账号");
    password.setHint("密码");
    password.setInputType(129);
    loginButton.setText("登录");
    setContentView(layout);
    // The filter keeps a double tap within 500 ms from starting two login requests.
    loginButton.setOnClickListener(new OnFilteredClickListener() {
      @Override
      public void onFilteredClick(View v) {
        String name = account.getText().toString();
        String pass = password.getText().toString();
        // A manual login requires both fields; only the saved-token path passes nulls.
        if (!TextUtils.isNotEmpty(name) || !TextUtils.isNotEmpty(pass)) {
          message.setText("请输入账号和密码");
          return;
        }
        login(name, pass, null);
      }
    });
  }

  /**
   * 成功时关闭，被拒时显示服务端的 msg
   */
  public void login(String account, String password, String token) {
    // Looked up on every login, so the listener registered by the latest dispatch(2) is used. If
    // none is registered, the flow receives null.
    Object listener = SelfSdk.SdkHolder.instance.callbacks.get(LoginDialog.class);
    // Each call builds its own anonymous flow, tying that request's outcome to this dialog.
    new LoginFlow(getContext(), (LoginFlow.LoginListener) listener) {
      @Override
      public void onLoggedIn(User user, UserInfo userInfo) {
        // Dismisses before calling super, so the dialog is gone before the listener reacts.
        dismiss();
        super.onLoggedIn(user, userInfo);
      }

      @Override
      public void onRefused(String msg) {
        message.setText(msg);
        // A refused token login never displayed the dialog, so show() falls back to the form. On a
        // manual retry the dialog is already showing.
        show();
      }
    }.login(account, password, token);
  }
}
