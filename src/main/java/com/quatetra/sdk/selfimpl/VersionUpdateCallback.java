/*
 * Acts on the update prompt. Cancel ends the flow. Confirm on Wi-Fi opens the version URL in a
 * viewer app; off Wi-Fi it shows a VersionUpdateFragment.
 */
package com.quatetra.sdk.selfimpl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quatetra.common.util.NetworkUtils;
import com.quatetra.sdk.core.SdkCore;
import com.quatetra.sdk.internal.data.VersionInfo;
import com.quatetra.sdk.update.VersionUpdate;
import com.quatetra.sdk.update.VersionUpdateFragment;

public class VersionUpdateCallback implements VersionUpdate.Listener {
  public final SelfSdk.UpdateOwner owner;
  public final VersionInfo versionInfo;

  public VersionUpdateCallback(SelfSdk.UpdateOwner owner, VersionInfo versionInfo) {
    this.owner = owner;
    this.versionInfo = versionInfo;
  }

  @Override
  public void onCancel() {
    owner.finishListener.OnFinish();
  }

  @Override
  public void onConfirm() {
    // Only an active Wi-Fi connection leads to the external viewer; any other network state takes
    // the in-app fragment path.
    if (NetworkUtils.isConnectedWifi(owner.context)) {
      Uri uri = Uri.parse(versionInfo.getUrl());
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      owner.sdk.getCurrentActivity().startActivity(intent);
    } else {
      // This local shadows the field: the fragment gets the version info from the server config,
      // not the one passed to the constructor.
      VersionInfo versionInfo = SdkCore.Singleton.instance.serverConfig.getVersionInfo();
      UpdateFragmentCallback fragmentCallback = new UpdateFragmentCallback(owner, versionInfo);
      // The fragment callback is registered under VersionUpdateFragment.Key.class before the
      // fragment is shown, replacing any earlier entry under that key.
      owner.sdk.callbacks.put(VersionUpdateFragment.Key.class, fragmentCallback);

      VersionUpdateFragment updateFragment = new VersionUpdateFragment();

      Bundle args = new Bundle();
      args.putParcelable("version_info", versionInfo);
      updateFragment.setArguments(args);

      SelfSdk.showFragment(owner.sdk, updateFragment);
    }
  }
}
