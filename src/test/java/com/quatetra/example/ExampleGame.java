/*
 * Drives the SDK inside a Robolectric activity against a local StubServer. Setup points the
 * network layer at the stub. start then builds Game, whose onCreate starts the SDK and records
 * every callback into calls, and the helpers click dialog buttons and poll until a condition
 * holds. Answers come from the stub's threads while callbacks are posted to the main looper, so
 * every wait idles the looper between sleeps.
 */
package com.quatetra.example;

import android.app.*;
import android.os.Bundle;
import android.view.View;

import com.quatetra.common.internal.ChannelCallback;
import com.quatetra.common.network.MyVolley;
import com.quatetra.sdk.SdkConfig;
import com.quatetra.sdk.core.SdkCore;
import com.quatetra.sdk.internal.data.User;
import com.quatetra.sdk.selfimpl.*;
import com.quatetra.stub.StubServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.*;

import static android.content.DialogInterface.BUTTON_POSITIVE;

/**
 * The example game under Robolectric with the stub server: mvn test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
  /**
   * The host's part: the splash, the SDK's start with a callback that prints each call, the lifecycle
   */
  public static class Game extends Activity implements ChannelCallback {
    /**
     * Static because Robolectric constructs the activity itself; it must be set before
     * buildActivity runs onCreate.
     */
    public static SdkConfig config;
    public final List<String> calls = new ArrayList<>();
    public SelfChannel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
      super.onCreate(savedInstanceState);
      // The channel must exist before setContentView, since the splash layout's name comes from
      // it.
      channel = SdkCore.start(this, config, this);
      setContentView(getResources().getIdentifier(channel.getSplashLayout(), "layout", getPackageName()));
    }

    @Override
    protected void onResume() {
      super.onResume();
      channel.onResume(this);
    }

    @Override
    protected void onPause() {
      super.onPause();
      channel.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
      channel.onRequestPermissionsResult(this, code, permissions, results);
    }

    void call(String call) {
      System.out.println("game <- " + call);
      calls.add(call);
    }

    public void initSuccess() { call("initSuccess"); }
    public void initFailed() { call("initFailed"); }
    public void loginSuccess(Object user) { call("loginSuccess " + ((User) user).getToken()); }
    public void logout() { call("logout"); }
    public void payCancel() { call("payCancel"); }
    public void payFailed(String msg) { call("payFailed " + msg); }
    public void paySuccess() { call("paySuccess"); }
    public void exit() { call("exit"); }
  }

  StubServer stub;
  ActivityController<Game> controller;
  Game game;
  SelfChannel channel;

  @Before
  public void startStub() throws Exception {
    stub = new StubServer(0);
    stub.waitMillis = 200;
    // The SDK instance is a singleton that outlives each test, so a dialog left over from the
    // previous test is cleared here.
    SelfSdk.SdkHolder.instance.currentDialog = null;
    // Set before start, so the SDK's requests reach the stub's ephemeral port.
    System.setProperty(MyVolley.HOST_PROPERTY, stub.url());
    Game.config = new SdkConfig("1001", "demo-server-key", false);
  }

  @After
  public void stop() {
    channel.reset();
    stub.server.stop(0);
  }

  void start() throws Exception {
    // The latest dialog is remembered so the wait below can tell a new prompt from one left over
    // by an earlier start.
    Dialog old = dialog();
    controller = Robolectric.buildActivity(Game.class).setup();
    game = controller.get();
    channel = game.channel;
    await(() -> dialog() != old || !game.calls.isEmpty());
  }

  void init() throws Exception {
    start();
    // No callback yet means start stopped at a prompt; the positive button lets init go on.
    if (game.calls.isEmpty()) click(BUTTON_POSITIVE);
    awaitLast("initSuccess");
  }

  void click(View button) {
    // The clock moves a second ahead before each click, and idling afterward runs what the click
    // posted.
    ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
    button.performClick();
    ShadowLooper.idleMainLooper();
  }

  void click(int button) {
    click(((AlertDialog) dialog()).getButton(button));
  }

  String last() {
    return game.calls.isEmpty() ? "" : game.calls.get(game.calls.size() - 1);
  }

  void awaitLast(String call) throws Exception {
    await(() -> last().equals(call));
  }

  static void await(Callable<Boolean> condition) throws Exception {
    // At most 200 rounds of 25 ms, about five seconds, then one final check before failing.
    for (int i = 0; i < 200 && !condition.call(); i++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
    if (!condition.call()) throw new AssertionError("timed out");
  }

  static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void run() throws Exception {
    init();
  }
}
