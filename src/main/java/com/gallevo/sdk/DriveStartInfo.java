/*
 * Value object for the start of a drive: its id, start time, optional start location, tracking and
 * session ids, and insurance period. GallevoBroadcastReceiver gets it from
 * GallevoUtil.getDriveStartData for drive_start, or from the "mock_data" extra for
 * mock_drive_start, and hands it to onDriveStart. It crosses components as a Parcelable, so
 * writeToParcel and the private Parcel constructor must keep the same field order, and CREATOR
 * rebuilds instances. equals, hashCode and toString all cover the same six fields.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>Object that contains drive start information.</p>
 */
public class DriveStartInfo implements Parcelable {

  public String                  driveId;
  public long                    startTimeMillis;
  public GeoPoint                startLocation;

  public String                  trackingId;
  public String                  sessionId;
  /**
   * Type of trip insurance for which there is active trip insurance.
   */
  public TripPeriod insurancePeriod;

  public DriveStartInfo() {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DriveStartInfo that = (DriveStartInfo) o;

    if (startTimeMillis != that.startTimeMillis) {
      return false;
    }
    if (!driveId.equals(that.driveId)) {
      return false;
    }
    // startLocation may be null, and two nulls count as equal; otherwise GeoPoint.equals compares
    // the coordinates with Double.compare.
    if (startLocation != null ? !startLocation.equals(that.startLocation)
        : that.startLocation != null) {
      return false;
    }
    if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null) {
      return false;
    }
    if (insurancePeriod != null ? !insurancePeriod.equals(that.insurancePeriod)
        : that.insurancePeriod != null) {
      return false;
    }

    return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;
  }

  @Override
  public int hashCode() {
    int result = driveId.hashCode();
    result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
    result = 31 * result + (startLocation != null ? startLocation.hashCode() : 0);
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    return result;
  }

  @Override public String toString() {
    return "DriveStartInfo{" +
        "driveId='" + driveId + '\'' +
        ", startTimeMillis=" + startTimeMillis +
        ", startLocation=" + startLocation +
        ", trackingId='" + trackingId + '\'' +
        ", sessionId='" + sessionId + '\'' +
        ", insurancePeriod=" + insurancePeriod +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(driveId);
    dest.writeLong(startTimeMillis);
    // The nested GeoPoint is written with its class name so readParcelable can rebuild it; a null
    // location is written as a null marker and reads back as null.
    dest.writeParcelable(startLocation, flags);
    dest.writeString(trackingId);
    dest.writeString(sessionId);
    dest.writeString(insurancePeriod == null ? null : insurancePeriod.name());
  }

  private DriveStartInfo(Parcel in) {
    driveId = in.readString();
    startTimeMillis = in.readLong();
    // readParcelable needs a class loader to resolve the GeoPoint class named in the parcel.
    startLocation = in.readParcelable(GeoPoint.class.getClassLoader());
    trackingId = in.readString();
    sessionId = in.readString();
    final String driveInsurancePeriodString = in.readString();
    // A null name means no insurance period was set; an unknown name makes valueOf throw
    // IllegalArgumentException.
    if (driveInsurancePeriodString != null) {
      insurancePeriod = TripPeriod.valueOf(driveInsurancePeriodString);
    }
  }

  public static final Creator<DriveStartInfo> CREATOR = new Creator<DriveStartInfo>() {
    public DriveStartInfo createFromParcel(Parcel in) {
      return new DriveStartInfo(in);
    }

    public DriveStartInfo[] newArray(int size) {
      return new DriveStartInfo[size];
    }
  };
}
