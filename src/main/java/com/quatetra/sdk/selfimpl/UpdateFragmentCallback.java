/*
 * Confirming an update opens the version's URL with an ACTION_VIEW intent started from the SDK's
 * current activity, then calls onCancel, so confirming also runs the cancel path.
 */
package com.quatetra.sdk.selfimpl;

import android.content.Intent;
import android.net.Uri;

import com.quatetra.sdk.internal.data.VersionInfo;

public class UpdateFragmentCallback extends VersionUpdateCallback {
  public UpdateFragmentCallback(SelfSdk.UpdateOwner owner, VersionInfo versionInfo) {
    super(owner, versionInfo);
  }

  @Override
  public void onConfirm() {
    Uri uri = Uri.parse(versionInfo.getUrl());
    owner.sdk.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
    onCancel();
  }
}
