/*
 * Describes one in-drive event and carries it through a Parcel. writeToParcel writes type, start
 * and end times, both locations and severity, then three optional sections (turn direction,
 * vector, speeding speeds). Each optional section is led by an int flag of 1 when present and 0
 * when absent, and the private Parcel constructor reads exactly that sequence back. Vector3 and
 * SpeedingInfo are not parcelable themselves, so their three doubles are written inline. equals
 * and hashCode cover every field, with null-safe checks for the optional ones.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This is the definition of an in-drive-event.
 *
 */
public class GallevoEvent implements Parcelable{

  public GallevoEventType type;

  /**
   * The approximate timestamp at which the event occurred, in milliseconds, since epoch
   */
  public long startTime;

  public long endTime;

  public GeoPoint startLocation;

  public GeoPoint endLocation;

  public GallevoEventSeverity severity;

  /**
   * This field is present only when the event type is Turn Event.
   */
  public GallevoTurnDirection turnDirection;

  /**
   * The 3d-vector values in the phones' coordinate system
   */
  public Vector3 vector;

  /**
   * This field is present only when the event type is SPEEDING.
   */
  public SpeedingInfo speedingInfo;

  /**
   * Speeds of a speeding event in m/s; -1 where a value is unknown.
   */
  public class SpeedingInfo {
    public double speedLimit;
    public double maxUserSpeed;
    public double userSpeed;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SpeedingInfo)) return false;
      SpeedingInfo that = (SpeedingInfo) o;
      // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==, so
      // equality agrees with hashCode.
      return Double.compare(that.speedLimit, speedLimit) == 0
          && Double.compare(that.maxUserSpeed, maxUserSpeed) == 0
          && Double.compare(that.userSpeed, userSpeed) == 0;
    }

    @Override
    public int hashCode() {
      // Double.hashCode folds the value's 64 bits the same way Vector3.hashCode does by hand.
      int result = Double.valueOf(speedLimit).hashCode();
      result = 31 * result + Double.valueOf(maxUserSpeed).hashCode();
      result = 31 * result + Double.valueOf(userSpeed).hashCode();
      return result;
    }
  }

  public static class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3() {}

    /**
     * Reads x, y, z in the order writeToParcel writes them; it is only valid after the presence
     * flag was read as nonzero.
     */
    private Vector3(Parcel in) {
      x = in.readDouble();
      y = in.readDouble();
      z = in.readDouble();
    }


    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Vector3 vector3 = (Vector3) o;

      if (Double.compare(vector3.x, x) != 0) return false;
      if (Double.compare(vector3.y, y) != 0) return false;
      return Double.compare(vector3.z, z) == 0;

    }

    @Override
    public int hashCode() {
      int result;
      long temp;
      temp = Double.doubleToLongBits(x);
      result = (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(y);
      result = 31 * result + (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(z);
      result = 31 * result + (int) (temp ^ (temp >>> 32));
      return result;
    }

  };

  public GallevoEvent() {}

  /**
   * Each read must mirror writeToParcel step for step; reading one field out of order shifts every
   * later value and can hand valueOf a string that is no constant name.
   */
  private GallevoEvent(Parcel in) {
    type = GallevoEventType.valueOf(in.readString());
    startTime = in.readLong();
    endTime = in.readLong();
    // GeoPoint's class loader lets the Parcel resolve the stored parcelable's class; a null
    // location written earlier comes back as null.
    startLocation = in.readParcelable(GeoPoint.class.getClassLoader());
    endLocation = in.readParcelable(GeoPoint.class.getClassLoader());
    severity = GallevoEventSeverity.valueOf(in.readString());
    // A zero flag means the section was not written, so turnDirection stays null; for example, an
    // event written with flag 0 has no string to read here.
    boolean hasTurnDirectionInfo = in.readInt() != 0;
    if (hasTurnDirectionInfo) {
      turnDirection = GallevoTurnDirection.valueOf(in.readString());
    }
    boolean hasVectorInfo = in.readInt() != 0;
    if (hasVectorInfo) {
      vector = new Vector3(in);
    }
    if (in.readInt() != 0) {
      speedingInfo = new SpeedingInfo();
      speedingInfo.speedLimit = in.readDouble();
      speedingInfo.maxUserSpeed = in.readDouble();
      speedingInfo.userSpeed = in.readDouble();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GallevoEvent that = (GallevoEvent) o;

    if (startTime != that.startTime) return false;
    if (endTime != that.endTime) return false;
    if (type != that.type) return false;
    // Optional fields compare null-safely: both null counts as equal, and one null counts as
    // unequal.
    if (startLocation != null ? !startLocation.equals(that.startLocation) : that.startLocation != null)
      return false;
    if (endLocation != null ? !endLocation.equals(that.endLocation) : that.endLocation != null)
      return false;
    if (severity != that.severity) return false;
    if (turnDirection != null ? !turnDirection.equals(that.turnDirection) : that.turnDirection != null)
      return false;
    if (speedingInfo != null ? !speedingInfo.equals(that.speedingInfo) : that.speedingInfo != null)
      return false;
    return vector != null ? vector.equals(that.vector) : that.vector == null;

  }

  @Override
  public int hashCode() {
    // type and severity are hashed without a null check, so both must be set before hashing.
    int result = type.hashCode();
    result = 31 * result + (int) (startTime ^ (startTime >>> 32));
    result = 31 * result + (int) (endTime ^ (endTime >>> 32));
    result = 31 * result + (startLocation != null ? startLocation.hashCode() : 0);
    result = 31 * result + (endLocation != null ? endLocation.hashCode() : 0);
    result = 31 * result + severity.hashCode();
    result = 31 * result + (vector != null ? vector.hashCode() : 0);
    result = 31 * result + (turnDirection != null ? turnDirection.hashCode() : 0);
    result = 31 * result + (speedingInfo != null ? speedingInfo.hashCode() : 0);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // type and severity have no presence flag and are written by name, so both must be non-null
    // here, and the reader's valueOf fails on a name no constant has.
    dest.writeString(type.name());
    dest.writeLong(startTime);
    dest.writeLong(endTime);
    dest.writeParcelable(startLocation, flags);
    dest.writeParcelable(endLocation, flags);
    dest.writeString(severity.name());
    // Flag 1 precedes the data and flag 0 stands alone, which is what the reader's nonzero test at
    // each optional section expects.
    if (turnDirection != null) {
      dest.writeInt(1);
      dest.writeString(turnDirection.name());
    }
    else {
      dest.writeInt(0);
    }
    if (vector != null) {
      dest.writeInt(1);
      dest.writeDouble(vector.x);
      dest.writeDouble(vector.y);
      dest.writeDouble(vector.z);
    }
    else {
      dest.writeInt(0);
    }
    if (speedingInfo != null) {
      dest.writeInt(1);
      dest.writeDouble(speedingInfo.speedLimit);
      dest.writeDouble(speedingInfo.maxUserSpeed);
      dest.writeDouble(speedingInfo.userSpeed);
    }
    else {
      dest.writeInt(0);
    }
  }

  public static final Parcelable.Creator<GallevoEvent> CREATOR
      = new Parcelable.Creator<GallevoEvent>() {
    public GallevoEvent createFromParcel(Parcel in) {
      return new GallevoEvent(in);
    }

    public GallevoEvent[] newArray(int size) {
      return new GallevoEvent[size];
    }
  };
};
