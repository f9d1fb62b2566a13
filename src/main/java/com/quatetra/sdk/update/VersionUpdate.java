/*
 * Builds the update prompt as an AlertDialog whose title carries the version name and whose
 * message is the description, with the two buttons forwarded to a Listener.
 */
package com.quatetra.sdk.update;

import android.app.AlertDialog;
import android.content.Context;

import com.quatetra.sdk.internal.data.VersionInfo;

public class VersionUpdate {
  public interface Listener {
    void onCancel();

    void onConfirm();
  }

  /**
   * Not cancelable, so the prompt closes only through a button, and each button reaches the
   * listener.
   */
  public static AlertDialog build(Context context, VersionInfo info, final Listener listener) {
    return new AlertDialog.Builder(context).setTitle("发现新版本 " + info.getVersionName())
      .setMessage(info.getDescription()).setCancelable(false)
      .setPositiveButton("立即更新", (dialog, which) -> listener.onConfirm())
      .setNegativeButton("以后再说", (dialog, which) -> listener.onCancel()).create();
  }
}
