/*
 * Immutable SDK settings: the app id, the server key, and a flag that chooses a window-manager
 * floating view. The fields are public and are also exposed through getters.
 */
package com.quatetra.sdk;

public class SdkConfig {
  public final String appId;
  public final String serverKey;
  public final boolean useWindowManagerFloatingView;

  public SdkConfig(String appId, String serverKey, boolean useWindowManagerFloatingView) {
    this.appId = appId;
    this.serverKey = serverKey;
    this.useWindowManagerFloatingView = useWindowManagerFloatingView;
  }

  public String getAppId() { return appId; }
  public String getServerKey() { return serverKey; }
  public boolean isUseWindowManagerFloatingView() { return useWindowManagerFloatingView; }
}
