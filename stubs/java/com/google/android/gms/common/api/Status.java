// Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code,
// success when it is 0 or below.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only a status code; the Play services Status also carries a status message and a
 * resolution PendingIntent.
 */
public final class Status implements Result, Parcelable {
  private final int statusCode;

  public Status(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public boolean isSuccess() {
    return statusCode <= 0;
  }

  @Override public Status getStatus() {
    return this;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(statusCode);
  }

  public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
    @Override public Status createFromParcel(Parcel in) {
      return new Status(in.readInt());
    }

    @Override public Status[] newArray(int size) {
      return new Status[size];
    }
  };
}
