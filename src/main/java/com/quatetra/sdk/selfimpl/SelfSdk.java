/*
 * Singleton driver for the SDK's own screens and requests. dispatch remembers the activity weakly
 * and branches on the code. Init fetches the server config, asks for policy consent once, and
 * checks the app version before reporting initSuccess. Login registers a listener keyed by
 * LoginDialog and either shows the form or retries a saved token. Notices open only when some are
 * unread, and other codes open a Screen directly. Screens stack: showFragment pushes the current
 * dialog, and onDismiss pops back to it.
 */
package com.quatetra.sdk.selfimpl;

import android.app.*;
import android.content.*;
import android.os.Bundle;

import com.android.volley.qiyu2.VolleyError;
import com.quatetra.common.internal.ChannelCallback;
import com.quatetra.common.network.*;
import com.quatetra.sdk.api.NoticeApi;
import com.quatetra.sdk.core.SdkCore;
import com.quatetra.sdk.dialog.LoginDialog;
import com.quatetra.sdk.internal.data.*;
import com.quatetra.sdk.login.LoginFlow;
import com.quatetra.sdk.self.data.*;
import com.quatetra.sdk.update.VersionUpdate;

import java.lang.ref.WeakReference;
import java.util.*;

/**
 * dispatch：0 初始化，2 登录，3 用户中心，4 支付（OrderInfo），5 公告
 */
public class SelfSdk {
  public static class SdkHolder {
    public static final SelfSdk instance = new SelfSdk();
  }

  /**
   * Set by SdkCore.start; every result reaches the game through it.
   */
  public ChannelCallback callback;
  public UserInfoHolder userInfoHolder;
  /**
   * The visible screen; the stack below holds the screens it covered, newest on top.
   */
  public DialogFragment currentDialog;
  public final Stack<DialogFragment> dialogStack = new Stack<>();
  /**
   * Listeners keyed by class. dispatch(2) stores the login listener under LoginDialog.class, and
   * the login dialog and the user center read it back.
   */
  public final Map<Class, Object> callbacks = new HashMap<>();
  /**
   * Null until the first dispatch, so getCurrentActivity throws before then.
   */
  private WeakReference<Activity> activityRef;

  public Activity getCurrentActivity() {
    return activityRef.get();
  }

  /**
   * Pushes before replacing, so the new screen's onDismiss can restore the previous one; the first
   * screen pushes nothing.
   */
  public static void showFragment(SelfSdk sdk, DialogFragment fragment) {
    if (sdk.currentDialog != null) sdk.dialogStack.push(sdk.currentDialog);
    sdk.currentDialog = fragment;
    // Uses the fragment manager of the activity from the latest dispatch. If that activity has
    // been collected, get returns null and this throws.
    fragment.show(sdk.getCurrentActivity().getFragmentManager(), null);
  }

  public void dispatch(final Activity activity, final int what, Object data) {
    activityRef = new WeakReference<>(activity);
    if (what == 0) {
      MyVolley.newGsonRequest(Result.class, ServerConfig.class)
        .method(1)
        .url("https://sdk-config.example/v1/config/init")
        .params(Collections.singletonMap("app_id", SdkCore.Singleton.instance.config.getAppId()))
        .setListener(new RequestListener() {
          @Override
          public void onSuccess(Object response) {
            SdkCore.Singleton.instance.serverConfig = (ServerConfig) ((Result) response).getData();
            // A reply without data leaves serverConfig null and reports initFailed.
            if (SdkCore.Singleton.instance.serverConfig == null) {
              callback.initFailed();
            } else if (QiyuPrefs.isPolicyAccepted(activity)) {
              checkVersion(activity);
            } else {
              // Non-cancelable, so the user must choose. Refusing fails init without saving
              // anything, so the next init asks again.
              new AlertDialog.Builder(activity).setMessage("请同意用户协议").setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                  QiyuPrefs.setPolicyAccepted(activity, true);
                  checkVersion(activity);
                })
                .setNegativeButton("拒绝", (dialog, which) -> callback.initFailed()).show();
            }
          }

          @Override
          public void onFailed(VolleyError error) {
            callback.initFailed();
          }
        })
        .request();
    } else if (what == 2) {
      // Each login gets a fresh session and listener; setLoggingIn(true) marks the attempt as in
      // progress.
      SdkSession session = new SdkSession(this);
      UserLoginCallback listener = new UserLoginCallback(session);
      callbacks.put(LoginDialog.class, listener);
      SdkSession.setLoggingIn(session, true);
      String token = QiyuPrefs.getLoggedInToken(activity);
      LoginDialog dialog = new LoginDialog(activity);
      // With no saved token the form shows at once; otherwise the dialog stays hidden unless the
      // token is refused.
      if (token == null) {
        dialog.show();
      } else {
        // 被拒时显示登录框
        dialog.login(null, null, token);
      }
    } else if (what == 5) {
      // Needs a logged-in user, because getUser is null before login and params() is called on it.
      NoticeApi.fetchNotices(SdkCore.Singleton.instance.getUser(), new RequestListener<Object>() {
        @Override
        public void onSuccess(Object response) {
          List<Notice> unread = Notice.unread((List<Notice>) ((Result) response).getData());
          // Nothing opens when every notice is read. Failures are ignored because onFailed is not
          // overridden.
          if (!unread.isEmpty()) show(what, unread);
        }
      });
    } else {
      // Codes 3 and 4, and any other code, go straight to a Screen with data unchanged.
      show(what, data);
    }
  }

  private void show(int what, Object data) {
    Screen screen = new Screen();
    screen.what = what;
    screen.data = data;
    showFragment(this, screen);
  }

  /**
   * Compares the server's versionCode with the installed one. A newer server version shows the
   * update dialog; otherwise init finishes.
   */
  private void checkVersion(Activity activity) {
    UpdateOwner owner = new UpdateOwner(this, activity);
    VersionInfo info = SdkCore.Singleton.instance.serverConfig.getVersionInfo();
    // If the package lookup fails, appVersion stays 0, so any server version above 0 prompts an
    // update. For example, server 12 over app 10 updates, while 10 over 10 reports initSuccess.
    int appVersion = 0;
    try {
      appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    } catch (Exception ignored) {
    }
    if (info != null && info.getVersionCode() > appVersion) {
      VersionUpdate.build(activity, info, new VersionUpdateCallback(owner, info)).show();
    } else {
      // Ends the same way as a finished update: finishListener reports initSuccess.
      owner.finishListener.OnFinish();
    }
  }

  /**
   * The pay button only queries the order state. Code 200 reports paySuccess; any other code
   * reports the server's msg.
   */
  private void queryOrder(OrderInfo order) {
    Map<String, String> params = SdkCore.Singleton.instance.getUser().params();
    params.put("order_id", order.orderId);
    MyVolley.newGsonRequest(Result.class, Void.class)
      .method(1)
      .url("https://sdk-pay.example/v1/order/state")
      .params(params)
      .setListener(new RequestListener() {
        @Override
        public void onSuccess(Object response) {
          Result result = (Result) response;
          if (result.getCode() == 200) {
            callback.paySuccess();
          } else {
            callback.payFailed(result.getMsg());
          }
        }

        @Override
        public void onFailed(VolleyError error) {
          // A network failure reports payFailed with an empty message.
          callback.payFailed("");
        }
      })
      .request();
  }

  /**
   * One dialog class serves codes 3 and 4 and notices, chosen by what. show sets both fields
   * before the dialog is displayed.
   */
  public static class Screen extends DialogFragment {
    public int what;
    public Object data;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      SelfSdk sdk = SdkHolder.instance;
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      if (what == 3) {
        Object listener = sdk.callbacks.get(LoginDialog.class);
        // Reads the account from userInfoHolder, so a logged-in session is needed. Logout uses the
        // same LoginDialog listener that login uses.
        builder.setTitle("用户中心").setMessage(sdk.userInfoHolder.userInfo.getAccount())
          .setPositiveButton("注销", (d, w) -> LoginFlow.logout(getActivity(), (LoginFlow.LoginListener) listener))
          .setNegativeButton("退出游戏", (d, w) -> sdk.callback.exit());
      } else if (what == 4) {
        OrderInfo order = (OrderInfo) data;
        // Not cancelable, so the dialog closes only through Pay or Cancel.
        setCancelable(false);
        // amount is divided by 100 and shown with two decimals; for example, 1999 shows 19.99.
        builder.setTitle(order.productName).setMessage(String.format("%.2f 元", order.amount / 100.0))
          .setPositiveButton("支付", (d, w) -> sdk.queryOrder(order))
          .setNegativeButton("取消", (d, w) -> sdk.callback.payCancel());
      } else {
        // Any other code is treated as notices. data must be a List of Notice, and each notice is
        // rendered as title, content and a blank line.
        String text = "";
        for (Notice notice : (List<Notice>) data) {
          text += notice.title + "\n" + notice.content + "\n\n";
        }
        builder.setTitle("公告").setMessage(text).setPositiveButton("关闭", null);
      }
      return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      SelfSdk sdk = SdkHolder.instance;
      // Pops only if this is the current screen, so dismissing a covered screen leaves the stack
      // alone. An empty stack clears currentDialog.
      if (sdk.currentDialog == this) {
        sdk.currentDialog = sdk.dialogStack.empty() ? null : sdk.dialogStack.pop();
      }
      // Notices are marked read when the dialog closes, so later fetches should no longer list
      // them as unread.
      if (what == 5) {
        NoticeApi.readNotices(SdkCore.Singleton.instance.getUser(), (List<Notice>) data);
      }
    }
  }

  /**
   * Per-login state: the user and whether the login is still in progress.
   */
  public static class SdkSession {
    public final SelfSdk sdk;
    public User user;
    public boolean loggingIn;

    public SdkSession(SelfSdk sdk) {
      this.sdk = sdk;
    }

    /**
     * Clearing loggingIn while a user is set reports loginSuccess. Setting it, or clearing it with
     * no user, only records the flag.
     */
    public static void setLoggingIn(SdkSession session, boolean loggingIn) {
      session.loggingIn = loggingIn;
      if (!loggingIn && session.user != null) {
        session.sdk.callback.loginSuccess(session.user);
      }
    }

    /**
     * Drops the user before telling the game, so a later setLoggingIn(false) does not report the
     * old user.
     */
    public void handleLogout() {
      user = null;
      sdk.callback.logout();
    }
  }

  public static class UpdateOwner {
    public interface FinishListener {
      void OnFinish();
    }

    public final SelfSdk sdk;
    public final Context context;
    public final FinishListener finishListener;

    public UpdateOwner(SelfSdk sdk, Context context) {
      this.sdk = sdk;
      this.context = context;
      // The lambda reads sdk.callback at call time, not when the owner is built.
      finishListener = () -> sdk.callback.initSuccess();
    }
  }
}
