/*
 * Server config fetched at init: a wait time in milliseconds and optional version info.
 */
package com.quatetra.sdk.internal.data;

public class ServerConfig {
  private long waitMillis;
  private VersionInfo versionInfo;

  public long getWaitMillis() { return waitMillis; }
  public VersionInfo getVersionInfo() { return versionInfo; }
}
