/*
 * Carries one FailureReason as an error entry and parcels it as the enum constant's name, which
 * the Parcel constructor turns back into a constant with valueOf.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorInfo implements Parcelable {
  public final FailureReason reason;

  public ErrorInfo(FailureReason reason) {
    this.reason = reason;
  }

  public ErrorInfo(Parcel in) {
    // valueOf throws IllegalArgumentException if the read name matches no FailureReason constant.
    this.reason = FailureReason.valueOf(in.readString());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.reason.name());
  }

  public static final Parcelable.Creator<ErrorInfo> CREATOR
      = new Parcelable.Creator<ErrorInfo>() {
    public ErrorInfo createFromParcel(Parcel in) {
      return new ErrorInfo(in);
    }

    public ErrorInfo[] newArray(int size) {
      return new ErrorInfo[size];
    }
  };
}
