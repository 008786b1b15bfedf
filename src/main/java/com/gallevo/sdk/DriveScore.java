package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Score to represent the driving style of the drive.
 */
public class DriveScore implements Parcelable {

  /**
   * Integer value representing the score of the drive.
   * A score of -1 indicates that drive score could not be computed.
   */
  public int value = -1;

  /**
   * A new instance keeps value at -1, which means the score could not be computed.
   */
  public DriveScore() {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DriveScore that = (DriveScore) o;

    return value == that.value;
  }

  @Override
  public int hashCode() {
    // The value itself is the hash, which agrees with equals comparing only value.
    return value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A single int, read back by the private constructor.
    dest.writeInt(value);
  }

  private DriveScore(Parcel in) {
    value = in.readInt();
  }

  public static final Creator<DriveScore> CREATOR = new Creator<DriveScore>() {
    public DriveScore createFromParcel(Parcel in) {
      return new DriveScore(in);
    }

    public DriveScore[] newArray(int size) {
      return new DriveScore[size];
    }
  };
}
