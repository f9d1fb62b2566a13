/*
 * Runs single SDK jobs on the base class's Game and stub, asserting on the game's last callback,
 * the SDK singleton's dialogs and the stub's stored state. Passwords follow the stub's rule of the
 * name plus "123".
 */
package com.quatetra.example;

import android.app.*;
import android.net.ConnectivityManager;
import android.view.View;

import com.quatetra.common.*;
import com.quatetra.sdk.SdkConfig;
import com.quatetra.sdk.dialog.LoginDialog;
import com.quatetra.sdk.internal.data.OrderInfo;
import com.quatetra.sdk.self.data.QiyuPrefs;
import com.quatetra.sdk.selfimpl.*;
import org.junit.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job through the example game; the inherited run() is init's success
 */
public class SdkJobsTest extends ExampleGame {
  final SelfSdk sdk = SelfSdk.SdkHolder.instance;

  LoginDialog login(String account, String password) throws Exception {
    channel.login(game);
    await(() -> dialog() instanceof LoginDialog);
    LoginDialog dialog = (LoginDialog) dialog();
    dialog.account.setText(account);
    dialog.password.setText(password);
    click(dialog.loginButton);
    return dialog;
  }

  void login(String account) throws Exception {
    login(account, account + "123");
    // The token compared is the one the stub issued on this login, so a stale saved token would
    // not match.
    await(() -> last().equals("loginSuccess " + stub.accounts.get(account).get("token")));
  }

  SelfSdk.Screen screen(int what) throws Exception {
    // Both checks are needed: the SDK's current screen must have the wanted number and must also
    // be the dialog Robolectric last showed.
    await(() -> sdk.currentDialog instanceof SelfSdk.Screen && ((SelfSdk.Screen) sdk.currentDialog).what == what
      && dialog() == sdk.currentDialog.getDialog());
    return (SelfSdk.Screen) sdk.currentDialog;
  }

  boolean shown() {
    ShadowLooper.idleMainLooper();
    View view = channel.floatingView;
    // A set windowFloatingView marks window mode, where attachment is the test; otherwise, having
    // a parent means the view is in the layout.
    return channel.windowFloatingView == null ? view.getParent() != null : view.isAttachedToWindow();
  }

  @Test
  public void initFailsOnDeclineOrWithoutServer() throws Exception {
    start();
    click(BUTTON_NEGATIVE);
    assertEquals("initFailed", last());
    // With the stub down, the new game gets initFailed without any prompt, and its list holds only
    // that call.
    stub.server.stop(0);
    start();
    assertEquals(Arrays.asList("initFailed"), game.calls);
  }

  @Test
  public void versionUpdatePaths() throws Exception {
    stub.versionCode = 2;
    start();
    // With versionCode 2 there are two prompts; answering yes to the first and no to the second
    // still ends in initSuccess.
    click(BUTTON_POSITIVE);
    click(BUTTON_NEGATIVE);
    assertEquals("initSuccess", last());
    ShadowConnectivityManager network = shadowOf(game.getSystemService(ConnectivityManager.class));
    network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
    start();
    click(BUTTON_POSITIVE);
    // On wifi, confirming opens the download URL and the game gets no callback.
    assertEquals("https://download.example/game.apk", shadowOf(game).getNextStartedActivity().getDataString());
    assertTrue(game.calls.isEmpty());
    network.setActiveNetworkInfo(null);
    start();
    click(BUTTON_POSITIVE);
    // With no active network, one more confirmation is needed; the viewer still starts and init
    // then succeeds.
    click(BUTTON_POSITIVE);
    assertNotNull(shadowOf(game).getNextStartedActivity());
    assertEquals("initSuccess", last());
  }

  @Test
  public void loginThenSavedTokenThenForcedLogout() throws Exception {
    start();
    channel.login(game);
    assertFalse(dialog() instanceof LoginDialog);
    init();
    LoginDialog dialog = login("alice", "");
    assertEquals("请输入账号和密码", dialog.message.getText().toString());
    dialog.password.setText("wrong");
    click(dialog.loginButton);
    await(() -> dialog.message.getText().toString().equals("账号或密码错误"));
    login("alice");
    Dialog notices = screen(5).getDialog();
    channel.reset();
    init();
    channel.login(game);
    await(() -> last().equals("loginSuccess " + stub.accounts.get("alice").get("token")));
    await(() -> !sdk.dialogStack.isEmpty());
    // Calling answer for the login path gives alice a fresh token, so the SDK's saved token gets
    // 401 from then on, which must end in a logout.
    stub.answer("/v1/user/login", Collections.singletonMap("token", "" + stub.accounts.get("alice").get("token")));
    awaitLast("logout");
    assertFalse(notices.isShowing() || sdk.currentDialog != null);
    assertNull(QiyuPrefs.getLoggedInToken(game));
    assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
  }

  void pay(int amount) {
    channel.pay(game, new QiyuOrder("cp-1", "60 钻石", amount, "extra"));
  }

  @Test
  public void payPathsAndRefusals() throws Exception {
    init();
    login("carol");
    pay(600);
    screen(4);
    // The order amount is in hundredths: 600 is shown as 6.00.
    assertEquals("6.00 元", shadowOf((AlertDialog) dialog()).getMessage());
    click(BUTTON_POSITIVE);
    // The stub keeps an order unpaid until markPaid, so confirming gives its 402 message.
    awaitLast("payFailed 订单未支付");
    pay(600);
    screen(4);
    click(BUTTON_NEGATIVE);
    assertEquals("payCancel", last());
    pay(600);
    stub.markPaid(((OrderInfo) screen(4).data).orderId);
    click(BUTTON_POSITIVE);
    awaitLast("paySuccess");
    pay(0);
    awaitLast("payFailed 金额必须大于 0");
    stub.server.stop(0);
    pay(600);
    awaitLast("payFailed ");
  }

  void role(String level, int type) {
    QiyuRole role = new QiyuRole();
    role.setRoleLevel(level);
    role.setUploadType(type);
    channel.uploadRole(game, role);
  }

  @Test
  public void roleUploadRulesAndLogout() throws Exception {
    init();
    login("carol");
    role("1", 2);
    await(() -> stub.roles.size() == 1);
    // Right after the first upload, a repeat and two type-3 uploads add nothing within nine
    // seconds. One more second sends a single upload carrying the latest level, 3.
    role("1", 2);
    role("2", 3);
    role("3", 3);
    Thread.sleep(300);
    ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
    assertEquals(1, stub.roles.size());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    await(() -> stub.roles.size() == 2);
    assertEquals("3", stub.roles.get(1).get("cp_role_level"));
    // A different key breaks the signature. The rejected upload leaves lastRole null, and with the
    // right key the same role goes through.
    stub.appKey = "another-key";
    role("4", 2);
    await(() -> channel.lastRole == null);
    stub.appKey = "demo-server-key";
    role("4", 2);
    await(() -> stub.roles.size() == 3);
    // Logout must stop both timers and drop the user info, and a later login uploads again.
    channel.logout();
    assertNull(QiyuPrefs.getLoggedInToken(game));
    assertNull(channel.logoutChecker.timer);
    assertNull(channel.redDotController.refreshTimer);
    assertNull(sdk.userInfoHolder.userInfo);
    login("carol");
    role("4", 2);
    await(() -> stub.roles.size() == 4);
  }

  @Test
  public void floatingViewLifecycleAndUserCenter() throws Exception {
    // Runs once per attach mode; the user-center button pressed, and the callback it gives, differ
    // between the two modes.
    for (boolean window : new boolean[]{false, true}) {
      Game.config = new SdkConfig("1001", "demo-server-key", window);
      init();
      login("carol");
      assertTrue(shown());
      // no phone: the dot stays
      await(() -> channel.floatingView.redDot.getVisibility() == View.VISIBLE);
      controller.pause();
      assertFalse(shown());
      controller.resume();
      assertTrue(shown());
      channel.floatingView.performClick();
      screen(3);
      assertEquals("carol", shadowOf((AlertDialog) dialog()).getMessage());
      click(window ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
      assertEquals(window ? "exit" : "logout", last());
      channel.logout();
      controller.pause().resume();
      assertFalse(shown());
    }
  }

  @Test
  public void noticesShowOnceAndTheRedDotHidesWhenAllIsSet() throws Exception {
    init();
    login("alice");
    // alice has a phone and a password set, so once her two notices are closed the dot goes away.
    assertEquals(2, ((List<?>) screen(5).data).size());
    View dot = channel.floatingView.redDot;
    await(() -> dot.getVisibility() == View.VISIBLE);
    click(BUTTON_POSITIVE);
    assertNull(sdk.currentDialog);
    await(() -> dot.getVisibility() == View.GONE);
  }
}
