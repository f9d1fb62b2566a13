/*
 * Returns true only when the context currently holds the given runtime permission.
 */
package com.quatetra.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
  public static boolean isGranted(Context context, String permission) {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
