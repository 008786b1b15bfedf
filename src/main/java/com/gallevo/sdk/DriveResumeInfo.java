/*
 * Value object for a resumed drive. GallevoBroadcastReceiver reads it from the "data" extra of a
 * drive_resume Intent and passes it to onDriveResume. It moves through Android's Parcel mechanism:
 * writeToParcel writes the fields, and the private Parcel constructor, reached through CREATOR,
 * reads them back in the same order. equals and hashCode both use all seven fields, so a copy
 * rebuilt from a parcel compares equal to the instance that was written.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveResumeInfo implements Parcelable {

  public String                            driveId;
  public long                              startTimeMillis;
  public long                              elapsedMillis;
  public long                              resumeTimeMillis;
  public String                            trackingId;
  public String                            sessionId;
  /**
   * Type of trip insurance for which there is active trip insurance.
   */
  public TripPeriod insurancePeriod;

  public DriveResumeInfo() {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DriveResumeInfo that = (DriveResumeInfo) o;

    if (startTimeMillis != that.startTimeMillis) {
      return false;
    }
    if (elapsedMillis != that.elapsedMillis) {
      return false;
    }
    if (resumeTimeMillis != that.resumeTimeMillis) {
      return false;
    }
    if (!driveId.equals(that.driveId)) {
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
    // Folds the 64-bit time into an int by XORing its high half onto its low half; for
    // 0x1_00000002 that gives 0x1_00000003, which casts to 3.
    result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
    result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
    result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
    result = 31 * result + (int) (elapsedMillis ^ (elapsedMillis >>> 32));
    result = 31 * result + (int) (resumeTimeMillis ^ (resumeTimeMillis >>> 32));
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(driveId);
    dest.writeLong(startTimeMillis);
    dest.writeString(trackingId);
    dest.writeString(sessionId);
    dest.writeLong(elapsedMillis);
    dest.writeLong(resumeTimeMillis);
    // The enum travels as its constant name, and null stands for no insurance period, so the
    // reader can tell the two cases apart.
    dest.writeString(insurancePeriod == null ? null : insurancePeriod.name());
  }

  /**
   * A Parcel carries no field names, so reads must follow the write order in writeToParcel
   * exactly; swapping two reads would shift values between fields.
   */
  private DriveResumeInfo(Parcel in) {
    driveId = in.readString();
    startTimeMillis = in.readLong();
    trackingId = in.readString();
    sessionId = in.readString();
    elapsedMillis = in.readLong();
    resumeTimeMillis = in.readLong();
    final String driveInsurancePeriodString = in.readString();
    if (driveInsurancePeriodString != null) {
      // valueOf throws IllegalArgumentException if the name matches no TripPeriod constant; when
      // null was written, the field stays null.
      insurancePeriod = TripPeriod.valueOf(driveInsurancePeriodString);
    }
  }

  public static final Creator<DriveResumeInfo> CREATOR = new Creator<DriveResumeInfo>() {
    public DriveResumeInfo createFromParcel(Parcel in) {
      return new DriveResumeInfo(in);
    }

    public DriveResumeInfo[] newArray(int size) {
      return new DriveResumeInfo[size];
    }
  };
}
