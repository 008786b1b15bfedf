// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the outcome of
// a GoogleApiClient connection): only the members that the SDK calls.
package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only a status code, with none of the resolution PendingIntent or error message that the
 * Play services ConnectionResult also carries.
 */
public final class ConnectionResult implements Parcelable {
  public static final int SUCCESS = 0;

  private final int statusCode;

  public ConnectionResult(int statusCode) {
    this.statusCode = statusCode;
  }

  public boolean isSuccess() {
    return statusCode == SUCCESS;
  }

  public int getErrorCode() {
    return statusCode;
  }

  @Override public String toString() {
    return "ConnectionResult{statusCode=" + statusCode + "}";
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(statusCode);
  }

  public static final Parcelable.Creator<ConnectionResult> CREATOR =
      new Parcelable.Creator<ConnectionResult>() {
        @Override public ConnectionResult createFromParcel(Parcel in) {
          return new ConnectionResult(in.readInt());
        }

        @Override public ConnectionResult[] newArray(int size) {
          return new ConnectionResult[size];
        }
      };
}
