/*
 * Reports whether the active network is a connected Wi-Fi network; having no active network counts
 * as false.
 */
package com.quatetra.common.util;

import android.content.Context;
import android.net.*;

public class NetworkUtils {
  public static boolean isConnectedWifi(Context context) {
    NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
