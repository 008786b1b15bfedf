// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResult: the
// answer of the location settings check.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result, Parcelable {
  private final Status status;

  public LocationSettingsResult(Status status) {
    this.status = status;
  }

  @Override public Status getStatus() {
    return status;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Only the status goes into the parcel, whereas Play services' result also carries the
   * LocationSettingsStates.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(status, flags);
  }

  public static final Parcelable.Creator<LocationSettingsResult> CREATOR =
      new Parcelable.Creator<LocationSettingsResult>() {
        @Override public LocationSettingsResult createFromParcel(Parcel in) {
          return new LocationSettingsResult(in.readParcelable(Status.class.getClassLoader()));
        }

        @Override public LocationSettingsResult[] newArray(int size) {
          return new LocationSettingsResult[size];
        }
      };
}
