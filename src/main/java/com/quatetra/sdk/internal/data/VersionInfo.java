/*
 * Version record that becomes Parcelable by serializing itself to a single JSON string and back
 * with a fresh Gson. writeToParcel and createFromParcel must stay symmetric: one string is written
 * and one string is read.
 */
package com.quatetra.sdk.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class VersionInfo implements Parcelable {
  private int versionCode;
  private String versionName, url, description;

  public int getVersionCode() { return versionCode; }
  public String getVersionName() { return versionName; }
  public String getUrl() { return url; }
  public String getDescription() { return description; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Uses Gson's default field names, unlike the snake_case network parser. Both ends of the
    // parcel use the same default, so the round trip stays consistent.
    dest.writeString(new Gson().toJson(this));
  }

  public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
    @Override
    public VersionInfo createFromParcel(Parcel source) {
      return new Gson().fromJson(source.readString(), VersionInfo.class);
    }

    @Override
    public VersionInfo[] newArray(int size) {
      return new VersionInfo[size];
    }
  };
}
