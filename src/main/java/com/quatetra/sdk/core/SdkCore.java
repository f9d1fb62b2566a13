/*
 * Process-wide holder of SDK state, reached through Singleton.instance: the config, the server
 * config fetched at init, and the logged-in user. start stores the config, builds a SelfChannel,
 * wires its listener and user info holder into the SelfSdk singleton, then calls init.
 */
package com.quatetra.sdk.core;

import android.app.Activity;

import com.quatetra.common.internal.ChannelCallback;
import com.quatetra.sdk.SdkConfig;
import com.quatetra.sdk.internal.data.*;
import com.quatetra.sdk.selfimpl.*;

public class SdkCore {
  public static class Singleton {
    public static final SdkCore instance = new SdkCore();
  }

  public SdkConfig config;
  public ServerConfig serverConfig;
  public User user;

  public User getUser() {
    return user;
  }

  public static SelfChannel start(Activity activity, SdkConfig config, ChannelCallback callback) {
    // Set first because the init and login requests read config.getAppId().
    Singleton.instance.config = config;
    SelfChannel channel = new SelfChannel(config);
    SelfSdk.SdkHolder.instance.callback = channel.getChannelListener();
    SelfSdk.SdkHolder.instance.userInfoHolder = channel.getUserInfoHolder();
    channel.init(activity, callback);
    return channel;
  }
}
