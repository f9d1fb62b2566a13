/*
 * Static access to the SDK's private shared preferences file. It holds the policy-accepted flag,
 * which defaults to false, and the last logged-in token, which defaults to null. Writes use apply,
 * so they are saved asynchronously; putting a null token removes the key.
 */
package com.quatetra.sdk.self.data;

import android.content.*;

public class QiyuPrefs {
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("qiyu_sdk", 0);
  }

  public static boolean isPolicyAccepted(Context context) {
    return prefs(context).getBoolean("policy_accepted", false);
  }

  public static void setPolicyAccepted(Context context, boolean accepted) {
    prefs(context).edit().putBoolean("policy_accepted", accepted).apply();
  }

  public static String getLoggedInToken(Context context) {
    return prefs(context).getString("logged_in_token", null);
  }

  public static void setLoggedInToken(Context context, String token) {
    prefs(context).edit().putString("logged_in_token", token).apply();
  }
}
