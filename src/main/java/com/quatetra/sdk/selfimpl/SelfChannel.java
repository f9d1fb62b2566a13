/*
 * Connects the SDK's own login, payment, role reporting and floating-button UI to the host's
 * ChannelCallback. The SdkCallback built in the constructor forwards each event to the host and
 * adds local side effects. UI steps go through SelfSdk dispatch codes: 0 on init, 2 for login, 3
 * on a floating-button click, 4 with order data, and 5 when notices are unread. Login success sets
 * loggedIn, shows the floating button and fetches notices. Logout and reset clear the shared user
 * info, the timers and lastRole. The button is re-added on resume only while logged in, and it is
 * hung either in a WindowManager window or inside the activity's view tree.
 */
package com.quatetra.sdk.selfimpl;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.volley.qiyu2.VolleyError;
import com.quatetra.common.QiyuOrder;
import com.quatetra.common.QiyuRole;
import com.quatetra.common.internal.Channel;
import com.quatetra.common.internal.ChannelCallback;
import com.quatetra.common.network.MyVolley;
import com.quatetra.common.network.RequestListener;
import com.quatetra.common.util.OnFilteredClickListener;
import com.quatetra.common.util.PermissionUtils;
import com.quatetra.common.util.TextUtils;
import com.quatetra.sdk.SdkConfig;
import com.quatetra.sdk.api.NoticeApi;
import com.quatetra.sdk.core.SdkCore;
import com.quatetra.sdk.dialog.LoginDialog;
import com.quatetra.sdk.floating.FloatingView;
import com.quatetra.sdk.floating.WindowAttachTask;
import com.quatetra.sdk.floating.WindowFloatingView;
import com.quatetra.sdk.internal.data.OrderInfo;
import com.quatetra.sdk.internal.data.Result;
import com.quatetra.sdk.internal.data.User;
import com.quatetra.sdk.self.data.Notice;
import com.quatetra.sdk.self.data.QiyuPrefs;
import com.quatetra.sdk.self.data.UserInfo;
import com.quatetra.sdk.util.Signer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * SDK 内部的渠道。通过登录页等直接和 SDK 服务端交互获取用户信息
 */
public class SelfChannel extends Channel {
  /**
   * 本渠道需要使用的额外回调方法
   */
  public interface SdkCallback extends ChannelCallback {
    /**
     * 登录成功后，开启定时检查登录状态的计时器
     */
    void startRefreshTimer(User user);
  }

  /**
   * Handed out by getChannelListener. Most methods forward to callback, which is assigned only in
   * init, so init must run before any event reaches this listener.
   */
  public final SdkCallback channelListener;
  public final SdkConfig config;
  public ChannelCallback callback;

  /**
   * 用户信息贯穿全渠道的单例
   */
  public final static UserInfoHolder userInfoHolder = new UserInfoHolder();
  public FloatingView floatingView;

  /**
   * 仅在使用 WindowManager 悬浮窗时创建
   */
  public WindowFloatingView windowFloatingView;

  public LoginDialog dialog;

  /**
   * Set true on login success and false in reset; onResume reads it to decide whether to put the
   * floating button back after a pause.
   */
  public boolean loggedIn;

  public SelfChannel(SdkConfig config) {
    super();
    channelListener = new SdkCallback() {
      @Override
      public void initSuccess() {
        callback.initSuccess();
      }

      @Override
      public void initFailed() {
        callback.initFailed();
      }

      @Override
      public void loginSuccess(Object result) {
        // A result that is not a User is dropped entirely, so the host gets no loginSuccess and no
        // floating button appears.
        if (!(result instanceof User)) return;
        User user = (User) result;
        callback.loginSuccess(user);
        SelfChannel.this.loggedIn = true;
        addFloatingView();
        // dispatch runs once when any notice is unread; the notice screen lists them all.
        NoticeApi.fetchNotices(user, new RequestListener<Object>() {
          @Override
          public void onSuccess(Object response) {
            List<Notice> data = (List<Notice>) ((Result) response).getData();
            // Null data dispatches nothing; only the first unread notice found triggers the
            // dispatch.
            if (data != null) {
              for (Notice notice : data) {
                if (!notice.isRead()) {
                  SelfSdk.SdkHolder.instance.dispatch(getActivity(), 5, null);
                  break;
                }
              }
            }
          }
        });
      }

      @Override
      public void logout() {
        // Local state is cleared before the host hears of the logout.
        reset();
        callback.logout();
      }

      @Override
      public void payCancel() {
        callback.payCancel();
      }

      @Override
      public void payFailed(String msg) {
        callback.payFailed(msg);
      }

      @Override
      public void paySuccess() {
        callback.paySuccess();
      }

      @Override
      public void startRefreshTimer(User user) {
        // A timer is created only when none exists, so repeated calls start no extra timers. Its
        // first run comes after waitMillis and later runs every waitMillis. reset cancels it and
        // sets it to null so a later login can start a new one.
        LogoutChecker checker = logoutChecker;
        long waitMillis = SdkCore.Singleton.instance.serverConfig.getWaitMillis();
        if (checker.timer == null) {
          RefreshTask refreshTask = new RefreshTask(checker, user);
          checker.timer = new Timer();
          checker.timer.scheduleAtFixedRate(refreshTask, waitMillis, waitMillis);
        }
      }

      @Override
      public void exit() {
        callback.exit();
        // The process is killed as soon as the host's exit returns, so work the host has left
        // pending will not run.
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    };
    this.config = config;
  }

  @Override
  public String getSymbol() {
    return "qyhj";
  }

  @Override
  public String getSplashLayout() {
    return "qy2_layout_splash";
  }

  @Override
  public void init(Activity activity, ChannelCallback callback) {
    super.init(activity, callback);
    this.callback = callback;
    PermissionUtils.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    PermissionUtils.isGranted(activity, Manifest.permission.READ_PHONE_STATE);
    // Dispatch code 0 runs after the base init and after callback is stored, so anything it
    // triggers can already reach the host.
    SelfSdk.SdkHolder.instance.dispatch(activity, 0, null);
  }

  @Override
  public void login(final Activity activity) {
    super.login(activity);
    // Without an accepted policy, login only logs an error and returns; neither the host nor the
    // UI gets any callback.
    if (!QiyuPrefs.isPolicyAccepted(activity)) {
      Log.e("SelfImpl", "用户协议未接受，无法登录", new IllegalStateException());
      return;
    }
    // If the login dialog is still open, dispatch code 2 waits until it is dismissed. This
    // listener replaces any earlier dismiss listener on that dialog.
    if (dialog != null && dialog.isShowing()) {
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          SelfSdk.SdkHolder.instance.dispatch(activity, 2, null);
        }
      });
    } else {
      SelfSdk.SdkHolder.instance.dispatch(activity, 2, null);
    }
  }

  @Override
  public void onRequestPermissionsResult(
    Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    if (requestCode == 628951477) {
      PermissionUtils.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      PermissionUtils.isGranted(activity, Manifest.permission.READ_PHONE_STATE);
    }
  }

  @Override
  public void pay(final Activity activity, QiyuOrder order) {
    super.pay(activity, order);
    SdkCore core = SdkCore.Singleton.instance;
    // The signed order parameters are built from the SDK config, the current user and the host's
    // order.
    Map<String, String> params = Signer.buildOrderParams(core.config, core.getUser(), order);
    MyVolley.newGsonRequest(Result.class, OrderInfo.class)
      .method(1)
      .url("https://sdk-pay.example/v1/order/game_recharge_info/gameCreateOrder")
      .params(params)
      .setListener(new RequestListener() {
        @Override
        public void onSuccess(Object res) {
          Result result = (Result) res;
          OrderInfo response = (OrderInfo) result.getData();
          // A response without order data is reported as a failure with the server's message. A
          // network failure is reported with an empty message.
          if (response == null) {
            callback.payFailed(result.getMsg());
            return;
          }
          // Dispatch code 4 receives the server's OrderInfo, not the host's QiyuOrder.
          SelfSdk.SdkHolder.instance.dispatch(activity, 4, response);
        }

        @Override
        public void onFailed(VolleyError error) {
          callback.payFailed("");
        }
      })
      .request();
  }

  /**
   * 上一次对服务器报告的角色
   */
  public QiyuRole lastRole;
  /**
   * 如果发现了待提交的角色信息，则会设置此处，为 null 说明准备就绪，非 null 则有待提交角色
   */
  public QiyuRole pendingRole;
  /**
   * 最后一次上报角色信息，或者计划定时发出的时间
   */
  public Long lastUploadTime;

  @Override
  public void uploadRole(final Activity activity, QiyuRole role) {
    super.uploadRole(activity, role);
    // role must be non-null. An upload equal to the last one recorded is skipped, and lastRole is
    // cleared whenever a submission fails, so a failed role is sent again next time.
    if (role.equals(lastRole)) {
      Log.d("SelfImpl", "uploadRole: 角色信息无变化");
      return;
    }
    Log.d("SelfImpl", "uploadRole: type=" + role.getUploadTypeString());
    if (lastRole == null) {
      lastRole = new QiyuRole();
    }
    // lastRole is updated before the request goes out, so an identical call made during the
    // request is skipped as unchanged.
    lastRole.set(role);

    long now = System.currentTimeMillis();
    // Type-3 uploads within 10 s of lastUploadTime are deferred. Example: a send at t=0 and a
    // type-3 upload at t=4000 give a delay of 6000 and lastUploadTime=10000. A second type-3
    // upload at t=7000 only replaces pendingRole, so the run at about t=10000 sends the newer
    // role.
    if (role.getUploadType() == 3
      && lastUploadTime != null && now - lastUploadTime <= 10_000L
    ) {
      // 需要计划延迟发送
      if (pendingRole == null) {
        long delay = 10_000L - (now - lastUploadTime);
        // 记录计划发出的时间
        lastUploadTime += 10_000L;
        // The runnable reads pendingRole when it runs, not when it is posted, so the latest role
        // wins. It is posted to the decor view, so it runs on the UI thread.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
          @Override
          public void run() {
            submitRoleInfo(buildUploadParams(pendingRole));
            pendingRole = null;
          }
        }, delay);
        Log.d("SelfImpl", "uploadRole: 延迟" + delay / 1000 + "秒");
      }
      pendingRole = role;
      return;
    }
    // Other upload types, and type-3 uploads outside the window, are sent at once and restart the
    // window. A pending delayed send is not cancelled by this.
    lastUploadTime = now;
    submitRoleInfo(buildUploadParams(role));
  }

  /**
   * 执行角色提交
   *
   * @param params 经过签名的表单数据
   */
  public final void submitRoleInfo(Map<String, String> params) {
    // Posts the signed form. A non-200 code or a network error clears lastRole, so the same role
    // is not later skipped as unchanged.
    MyVolley.newGsonRequest(Result.class, Void.class)
      .method(1)
      .url("https://sdk-game.example/v1/game/game_user_role/roleSubmit")
      .params(params)
      .setListener(new RequestListener() {
        @Override
        public void onSuccess(Object response) {
          super.onSuccess(response);
          Result result = (Result) response;
          // Comparing through Integer.valueOf means a missing code counts as a failure rather than
          // throwing.
          if (Integer.valueOf(200).equals(result.getCode())) {
            Log.d("SelfImpl", "上传角色成功");
          } else {
            Log.e("SelfImpl", "上传角色失败：" + result.getMsg());
            lastRole = null;
          }
        }

        @Override
        public void onFailed(VolleyError error) {
          super.onFailed(error);
          Log.e("SelfImpl", "上传角色失败：" + error.getMessage());
          lastRole = null;
        }
      })
      .request();
  }

  /**
   * Needs a logged-in user, since the user is dereferenced for its id and token. The signature
   * covers the fields put before sign is called; addCommonFields runs after the signature is
   * computed.
   */
  public final Map<String, String> buildUploadParams(QiyuRole role) {
    User user = SdkCore.Singleton.instance.getUser();
    Map<String, String> params = new HashMap<String, String>();
    params.put("cp_server_id", role.getServerId());
    params.put("cp_server_name", role.getServerName());
    params.put("cp_role_id", role.getRoleId());
    params.put("cp_role_name", role.getRoleName());
    params.put("cp_role_level", role.getRoleLevel());
    params.put("cp_role_balance", role.getRoleBalance());
    params.put("cp_role_vip", role.getRoleVip());
    params.put("cp_role_party", role.getRoleParty());
    params.put("reincarnation", role.getReincarnation());
    params.put("fighting_capacity", role.getFightingCapacity());
    params.put("profession", role.getProfession());
    params.put("sex", role.getSex());
    params.put("user_id_mini", String.valueOf(user.getUserMiniId()));
    params.put("token", String.valueOf(user.getToken()));
    params.put("app_id", SdkCore.Singleton.instance.config.getAppId());
    // submit_time is in whole seconds, not milliseconds.
    params.put("submit_time", String.valueOf(System.currentTimeMillis() / 1000));
    String sign = Signer.sign(params, SdkCore.Singleton.instance.config.getServerKey());
    params.put("qyhj_sign", sign);
    Signer.addCommonFields(params);
    return params;
  }

  /**
   * The saved token is cleared only when an activity is available; reset runs either way. The host
   * callback is not called here.
   */
  @Override
  public void logout() {
    super.logout();
    Activity currentActivity = getActivity();
    if (currentActivity != null) {
      QiyuPrefs.setLoggedInToken(currentActivity, null);
    }
    reset();
  }

  /**
   * Removing the floating button also cancels the red-dot timer, and cancelling the logout-check
   * timer lets startRefreshTimer create a fresh one. Clearing lastRole makes the first role after
   * a new login upload. pendingRole and lastUploadTime are left as they are.
   */
  public final void reset() {
    loggedIn = false;
    removeFloatingView();
    userInfoHolder.userInfo = null;
    LogoutChecker checker = logoutChecker;
    if (checker.timer != null) {
      checker.timer.cancel();
      checker.timer = null;
    }
    lastRole = null;
  }

  @Override
  public void onPause(Activity activity) {
    super.onPause(activity);
    // The button is removed on every pause, so onResume must re-add it; it does so only while
    // loggedIn is true.
    removeFloatingView();
  }

  @Override
  public void onResume(Activity activity) {
    super.onResume(activity);
    if (loggedIn) {
      addFloatingView();
    }
  }

  public SdkCallback getChannelListener() {
    return channelListener;
  }

  public final LogoutChecker logoutChecker = new LogoutChecker();

  /**
   * Holds the timer started by startRefreshTimer and the listener for its status responses.
   */
  public class LogoutChecker {
    public Timer timer;

    public final RequestListener<Object> logoutListener = new RequestListener<Object>() {
      @Override
      public void onSuccess(Object response) {
        Result result = (Result) response;
        // Any code other than 200 is treated as a forced logout. All dialogs are closed and the
        // token is cleared, then the login dialog is shown. The host is told through
        // channelListener.logout, and SelfChannel.logout runs after that, so reset runs twice.
        if (result.getCode() != 200) {
          SelfSdk sdk = SelfSdk.SdkHolder.instance;

          DialogFragment currentDialog = sdk.currentDialog;
          if (currentDialog != null) {
            currentDialog.dismissAllowingStateLoss();
          }
          // Pops until the stack is empty, so every stacked dialog is dismissed, not just the top
          // one.
          while (!sdk.dialogStack.empty()) {
            sdk.dialogStack.pop().dismissAllowingStateLoss();
          }
          sdk.currentDialog = null;

          Activity activity = getActivity();
          if (activity != null) {
            QiyuPrefs.setLoggedInToken(activity, null);
            // The login dialog is created once and reused on later forced logouts.
            if (dialog == null) {
              dialog = new LoginDialog(activity);
            }
            dialog.show();
          }
          channelListener.logout();
          SelfChannel.this.logout();
        }
      }
    };
  }

  /**
   * Holds the button only weakly, so a running refresh timer does not keep a removed view alive.
   * The red dot hides only when all three flags are true.
   */
  public static class RedDotController {

    public final WeakReference<FloatingView> floatingViewRef;
    public boolean noticesRead, passwordSet, phoneBound;
    public Timer refreshTimer;

    public RedDotController(FloatingView floatingView) {
      floatingViewRef = new WeakReference<FloatingView>(floatingView);
    }

    public final void updateRedDot() {
      final FloatingView floatingView = floatingViewRef.get();
      if (floatingView == null) return;
      final boolean isHide = phoneBound && noticesRead && passwordSet;
      // Posting moves the visibility change onto the view's UI thread, so this method can be
      // called from a Timer's background thread.
      floatingView.post(new Runnable() {
        @Override
        public void run() {
          floatingView.setRedDotVisible(!isHide);
        }
      });
    }
  }

  public RedDotController redDotController;

  /**
   * The button is created once and reused across activities. It starts invisible and is shown and
   * placed after the first layout pass, once the decor view has a size. Example: a 1080x2340
   * portrait window puts it at (0, 1170); landscape puts it at (width/2, 0).
   */
  public final void addFloatingView() {
    final Activity activity = getActivity();
    if (activity == null) return;
    if (floatingView == null) {
      floatingView = new FloatingView(activity);
      floatingView.setOnClickListener(new OnFilteredClickListener() {
        @Override
        public void onFilteredClick(View v) {
          SelfSdk.SdkHolder.instance.dispatch(getActivity(), 3, null);
        }
      });
      floatingView.setVisibility(View.INVISIBLE);
      floatingView.post(new Runnable() {
        @Override
        public void run() {
          floatingView.setVisibility(View.VISIBLE);
          int orientation = activity.getResources().getConfiguration().orientation;
          boolean isVertical = orientation == Configuration.ORIENTATION_PORTRAIT;
          int width = activity.getWindow().getDecorView().getWidth();
          int height = activity.getWindow().getDecorView().getHeight();

          int xPos = isVertical ? 0 : width / 2;
          int yPos = isVertical ? height / 2 : 0;
          floatingView.getViewPropertyListener().setPosition(xPos, yPos);
        }
      });
      redDotController = new RedDotController(floatingView);
    }
    // The window wrapper is created once, around the same FloatingView.
    if (windowFloatingView == null && config.isUseWindowManagerFloatingView()) {
      windowFloatingView = new WindowFloatingView(activity, floatingView);
    }
    Log.d("SelfImpl", "addFloatingView: " + activity);
    if (config.isUseWindowManagerFloatingView()) {
      WindowFloatingView windowView = windowFloatingView;
      String activityKey = activity.toString();
      // 宿主 Activity 未变化时无需重新挂载
      if (!activityKey.equals(windowView.activityKey)) {
        windowView.activityKey = activityKey;
        // The view is taken off the previous activity's window manager before the new one replaces
        // it.
        if (windowView.windowManager != null && windowView.view.isAttachedToWindow()) {
          windowView.windowManager.removeViewImmediate(windowView.view);
        }
        windowView.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The previous x and y are copied, so the button keeps its position when it moves to
        // another activity; the first attach uses (0, 0).
        WindowManager.LayoutParams oldParams = windowView.layoutParams;
        int x = oldParams != null ? oldParams.x : 0;
        int y = oldParams != null ? oldParams.y : 0;
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowView.layoutParams = windowParams;
        windowParams.x = x;
        windowParams.y = y;
        windowParams.width = windowView.size[0];
        windowParams.height = windowView.size[1];
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.flags =
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // Drawing into the cutout area is requested only on API 28 and above, where the field
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          windowParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        View decorView = activity.getWindow().getDecorView();
        // Attaching is deferred by posting to the decor view instead of adding the window here.
        decorView.post(new WindowAttachTask(windowView, decorView));
      }
    } else {
      // The view is detached from its old parent first, since adding a view that already has a
      // parent throws IllegalStateException.
      ViewGroup parent = (ViewGroup) floatingView.getParent();
      if (parent != null) {
        parent.removeView(floatingView);
      }
      floatingView.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Assumes the decor view's first child is a ViewGroup with a ViewGroup at index 1; any other
      // layout throws here.
      ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
      ViewGroup child = (ViewGroup) root.getChildAt(0);
      ViewGroup mainFrame = (ViewGroup) child.getChildAt(1);
      mainFrame.addView(floatingView);
    }
    // The red dot stays hidden until the flags are filled in and a refresh runs. Flags and the
    // refresh timer are set only when both a user and user info exist; noticesRead is not set
    // here.
    floatingView.setRedDotVisible(false);
    RedDotController controller = redDotController;
    User user = SdkCore.Singleton.instance.getUser();
    UserInfo userInfo = userInfoHolder.userInfo;
    if (user != null && userInfo != null) {
      controller.phoneBound = TextUtils.isNotEmpty(userInfo.getPhone());
      controller.passwordSet = userInfo.isSetPassword();
      // The timer fires at once, then every waitMillis. It is created only if none exists;
      // removeFloatingView cancels it, so each add after a removal starts a new one.
      if (controller.refreshTimer == null) {
        RedDotRefreshTask task = new RedDotRefreshTask(controller, user);
        long waitMillis = SdkCore.Singleton.instance.serverConfig.getWaitMillis();
        controller.refreshTimer = new Timer();
        controller.refreshTimer.scheduleAtFixedRate(task, 0L, waitMillis);
      }
    }
  }

  /**
   * Does nothing before the button has ever been created or when there is no activity.
   */
  public final void removeFloatingView() {
    final Activity activity = getActivity();
    if (activity == null || floatingView == null) return;
    Log.d("SelfImpl", "removeFloatingView: " + activity);
    if (config.isUseWindowManagerFloatingView()) {
      WindowFloatingView windowView = windowFloatingView;
      // activityKey is cleared only when the view was actually attached, so the next add attaches
      // it again.
      if (windowView.windowManager != null && windowView.view.isAttachedToWindow()) {
        windowView.activityKey = null;
        windowView.windowManager.removeView(windowView.view);
      }
    } else {
      ViewGroup parent = (ViewGroup) floatingView.getParent();
      if (parent != null) {
        parent.removeView(floatingView);
      }
    }
    // Stopping the red-dot timer here pairs with addFloatingView restarting it.
    RedDotController controller = redDotController;
    if (controller.refreshTimer != null) {
      controller.refreshTimer.cancel();
      controller.refreshTimer = null;
    }
  }

  public UserInfoHolder getUserInfoHolder() {
    return userInfoHolder;
  }
}
