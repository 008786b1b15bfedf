package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallevo.sdk.core.MessageUtil;

/**
 * This contains the Drive Ratings for 5 kinds of events - aggressiveAcceleration, hardBrake,
 * speeding, hardTurn, phoneHandling
 *
 */

public class DriveRatings implements Parcelable {

  /**
   * Star-Rating for the completed drive based on the aggressive acceleration events
   */
  public GallevoStarRating aggressiveAcceleration;

  /**
   * Star-Rating for the completed drive based on the hard brake events
   */
  public GallevoStarRating hardBrake;

  /**
   * Star-Rating for the completed drive based on the speeding events
   */
  public GallevoStarRating speeding;

  /**
   * Star-Rating for the completed drive based on the hard turn events
   */
  public GallevoStarRating hardTurn;

  /**
   * Star-Rating for the completed drive based on the phoneHandling events
   */
  public GallevoStarRating phoneHandling;

  /**
   * Every rating starts as NOT_AVAILABLE so an unfilled drive never holds null.
   */
  public DriveRatings() {
    aggressiveAcceleration = GallevoStarRating.NOT_AVAILABLE;
    hardBrake = GallevoStarRating.NOT_AVAILABLE;
    speeding = GallevoStarRating.NOT_AVAILABLE;
    hardTurn = GallevoStarRating.NOT_AVAILABLE;
    phoneHandling = GallevoStarRating.NOT_AVAILABLE;
  }

  /**
   * The defaults are overwritten at once by the parcel values, which must be the five rating names
   * in write order.
   */
  private DriveRatings(Parcel in) {
    aggressiveAcceleration = GallevoStarRating.NOT_AVAILABLE;
    hardBrake = GallevoStarRating.NOT_AVAILABLE;
    speeding = GallevoStarRating.NOT_AVAILABLE;
    hardTurn = GallevoStarRating.NOT_AVAILABLE;
    phoneHandling = GallevoStarRating.NOT_AVAILABLE;

    // valueOf throws IllegalArgumentException if the name is not a constant of GallevoStarRating,
    // such as after a rename.
    aggressiveAcceleration = GallevoStarRating.valueOf(in.readString());
    hardBrake = GallevoStarRating.valueOf(in.readString());
    speeding = GallevoStarRating.valueOf(in.readString());
    hardTurn = GallevoStarRating.valueOf(in.readString());

    phoneHandling = GallevoStarRating.valueOf(in.readString());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DriveRatings that = (DriveRatings) o;

    if (aggressiveAcceleration != that.aggressiveAcceleration) return false;
    if (hardBrake != that.hardBrake) return false;
    if (speeding != that.speeding) return false;
    if (hardTurn != that.hardTurn) return false;
    return phoneHandling == that.phoneHandling;

  }

  @Override
  public int hashCode() {
    // Null-tolerant even though writeToParcel would throw on a null rating.
    int result = aggressiveAcceleration != null ? aggressiveAcceleration.hashCode() : 0;
    result = 31 * result + (hardBrake != null ? hardBrake.hashCode() : 0);
    result = 31 * result + (speeding != null ? speeding.hashCode() : 0);
    result = 31 * result + (hardTurn != null ? hardTurn.hashCode() : 0);
    result = 31 * result + (phoneHandling != null ? phoneHandling.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return MessageUtil.newStringBuilder("AggressiveAcceleration Rating=")
        .append(aggressiveAcceleration)
        .append(", HardBrake Rating=")
        .append(hardBrake)
        .append(", Speeding Rating=")
        .append(speeding)
        .append(", HardTurn Rating=")
        .append(hardTurn)
        .append(", PhoneHandling Rating=")
        .append(phoneHandling)
        .toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match the read order in the Parcel constructor: acceleration, brake,
    // speeding, turn, phone handling.
    dest.writeString(aggressiveAcceleration.name());
    dest.writeString(hardBrake.name());
    dest.writeString(speeding.name());
    dest.writeString(hardTurn.name());
    dest.writeString(phoneHandling.name());
  }

  public static final Parcelable.Creator<DriveRatings> CREATOR
      = new Parcelable.Creator<DriveRatings>() {
    public DriveRatings createFromParcel(Parcel in) {
      return new DriveRatings(in);
    }

    public DriveRatings[] newArray(int size) {
      return new DriveRatings[size];
    }
  };
}
