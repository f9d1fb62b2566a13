/*
 * Shows the update prompt as a DialogFragment. The VersionInfo comes from the "version_info"
 * argument and the listener from SelfSdk's shared callbacks under Key.class, so both must be in
 * place before it is shown.
 */
package com.quatetra.sdk.update;

import android.app.*;
import android.os.Bundle;

import com.quatetra.sdk.internal.data.VersionInfo;
import com.quatetra.sdk.selfimpl.SelfSdk;

/**
 * 回调在 SelfSdk.callbacks 中以 Key 为键
 */
public class VersionUpdateFragment extends DialogFragment {
  public static class Key {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // DialogFragment applies its own cancelable flag to the dialog it shows, so the builder's
    // setCancelable(false) alone would be overridden.
    setCancelable(false);
    VersionInfo info = getArguments().getParcelable("version_info");
    Object listener = SelfSdk.SdkHolder.instance.callbacks.get(Key.class);
    return VersionUpdate.build(getActivity(), info, (VersionUpdate.Listener) listener);
  }
}
