/*
 * Latitude/longitude pair that travels as a Parcelable, written and read back as two doubles,
 * latitude first.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoPoint implements Parcelable {

  public double latitude;
  public double longitude;

  public GeoPoint(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    GeoPoint geoPoint = (GeoPoint) o;

    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches the
    // bit-based hashCode below.
    if (Double.compare(geoPoint.latitude, latitude) != 0) {
      return false;
    }
    if (Double.compare(geoPoint.longitude, longitude) != 0) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    long temp;
    int result;
    temp = Double.doubleToLongBits(latitude);
    // Each double's 64 bits are folded into an int by XORing the high half onto the low half, then
    // combined using the 31 multiplier.
    result = (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
  }

  /**
   * Reads must stay in write order, latitude first.
   */
  private GeoPoint(Parcel in) {
    this.latitude = in.readDouble();
    this.longitude = in.readDouble();
  }

  public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
    public GeoPoint createFromParcel(Parcel in) {
      return new GeoPoint(in);
    }

    public GeoPoint[] newArray(int size) {
      return new GeoPoint[size];
    }
  };
}
