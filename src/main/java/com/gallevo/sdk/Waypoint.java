/*
 * Timestamped location, a GeoPoint plus a time in milliseconds, sent as a Parcelable with the
 * point nested ahead of the time.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class Waypoint implements Parcelable {

  public GeoPoint location;
  public long     timeMillis;

  public Waypoint(GeoPoint location, long timeMillis) {
    this.location = location;
    this.timeMillis = timeMillis;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Waypoint waypoint = (Waypoint) o;

    if (timeMillis != waypoint.timeMillis) {
      return false;
    }
    // A null location equals only another null location; otherwise GeoPoint.equals decides.
    return location != null ? location.equals(waypoint.location) : waypoint.location == null;
  }

  @Override
  public int hashCode() {
    // A null location hashes as 0 before the time is folded in using the 31 multiplier.
    int result = location != null ? location.hashCode() : 0;
    result = 31 * result + (int) (timeMillis ^ (timeMillis >>> 32));
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(location, flags);
    dest.writeLong(timeMillis);
  }

  private Waypoint(Parcel in) {
    // A null location written by writeParcelable reads back as null, and the GeoPoint class loader
    // lets readParcelable resolve the nested class.
    this.location = in.readParcelable(GeoPoint.class.getClassLoader());
    this.timeMillis = in.readLong();
  }

  public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
    public Waypoint createFromParcel(Parcel in) {
      return new Waypoint(in);
    }

    public Waypoint[] newArray(int size) {
      return new Waypoint[size];
    }
  };
}
