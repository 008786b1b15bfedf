/*
 * Carries one FailureReason as a warning entry, parcelled as the constant's name and restored by
 * valueOf in the Parcel constructor.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class WarningInfo implements Parcelable {
  public final FailureReason type;

  public WarningInfo (FailureReason type) {
    this.type = type;
  }

  public WarningInfo (Parcel in) {
    this.type = FailureReason.valueOf(in.readString());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // type must be set, since name() is called on it directly.
    dest.writeString(this.type.name());
  }

  public static final Parcelable.Creator<WarningInfo> CREATOR
      = new Parcelable.Creator<WarningInfo>() {
    public WarningInfo createFromParcel(Parcel in) {
      return new WarningInfo(in);
    }

    public WarningInfo[] newArray(int size) {
      return new WarningInfo[size];
    }
  };
}
