/*
 * Holds one trip's score for each of five driving behaviors, each paired with a SignalLevel
 * rating, plus an overall gallevoScore, and keeps the trip start time in the inherited timestamp.
 * equals and hashCode both chain to DataPoint and then cover the same eleven fields. Because the
 * fields are public and mutable, an instance used as a map key or set member must not be changed
 * afterward. toString prints every field for logging.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.MessageUtil;
import com.gallevo.sdk.core.SignalLevel;

/**
 * Insight on a trip taken by the driver. Contains the driver's grades on each behavioral pattern with respect to the trip.
 */
public class TripInsight extends DataPoint {

  public static final String LOG_TAG = "TripInsight";

  /**
   * Each behavior stores a numeric score and a SignalLevel rating in adjacent fields; gallevoScore
   * below has no rating.
   */
  public double rapidAccelerationScore;

  public SignalLevel rapidAccelerationRating;

  public double hardBrakeScore;

  public SignalLevel hardBrakeRating;

  public double hardTurnScore;

  public SignalLevel hardTurnRating;

  public double phoneUseScore;

  public SignalLevel phoneUseRating;

  public double overSpeedingScore;

  public SignalLevel overSpeedingRating;

  public double gallevoScore;

  /**
   * Leaves every score at 0.0 and every rating null; equals treats two null ratings as matching
   * and hashCode maps them to 0, so a default instance still compares and hashes.
   */
  public TripInsight() {
  }

  public TripInsight(double rapidAccelerationScore, SignalLevel rapidAccelerationRating,
      double hardBrakeScore, SignalLevel hardBrakeRating,
      double hardTurnScore, SignalLevel hardTurnRating,
      double phoneUseScore, SignalLevel phoneUseRating,
      double overSpeedingScore, SignalLevel overSpeedingRating,
      double gallevoScore, long tripStartTime) {
    this.rapidAccelerationScore = rapidAccelerationScore;
    this.rapidAccelerationRating = rapidAccelerationRating;
    this.hardBrakeScore = hardBrakeScore;
    this.hardBrakeRating = hardBrakeRating;
    this.hardTurnScore = hardTurnScore;
    this.hardTurnRating = hardTurnRating;
    this.phoneUseScore = phoneUseScore;
    this.phoneUseRating = phoneUseRating;
    this.overSpeedingScore = overSpeedingScore;
    this.overSpeedingRating = overSpeedingRating;
    this.gallevoScore = gallevoScore;
    // There is no separate timestamp parameter: the trip start time becomes the inherited
    // timestamp, which toString prints first.
    this.timestamp = tripStartTime;
  }

  @Override
  public int uploadSizeBytes() {
    // Returns a constant, whatever the field values or nulls.
    return 76;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact class rather than instanceof, so a subclass instance never equals a
    // TripInsight, even with identical fields.
    if (o == null || TripInsight.class != o.getClass()) return false;
    if (!super.equals(o)) return false;

    TripInsight that = (TripInsight) o;

    // Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as different from -0.0, which
    // keeps equals consistent with the doubleToLongBits hashing below.
    if (Double.compare(that.rapidAccelerationScore, rapidAccelerationScore) != 0) return false;
    if (Double.compare(that.phoneUseScore, phoneUseScore) != 0) return false;
    if (Double.compare(that.hardBrakeScore, hardBrakeScore) != 0) return false;
    if (Double.compare(that.overSpeedingScore, overSpeedingScore) != 0) return false;
    if (Double.compare(that.hardTurnScore, hardTurnScore) != 0) return false;
    if (Double.compare(that.gallevoScore, gallevoScore) != 0) return false;
    // Ratings are compared by reference, so two nulls match and a null never matches a non-null
    // rating.
    if (phoneUseRating != that.phoneUseRating) return false;
    if (rapidAccelerationRating != that.rapidAccelerationRating) return false;
    if (hardBrakeRating != that.hardBrakeRating) return false;
    if (overSpeedingRating != that.overSpeedingRating) return false;
    if (hardTurnRating != that.hardTurnRating) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    long temp;
    temp = Double.doubleToLongBits(rapidAccelerationScore);
    // Folds the 64-bit pattern into 32 bits by XORing its high and low halves. For example, 1.0
    // has bits 0x3FF0000000000000, which gives 0x3FF00000, and that is then added to 31 times the
    // running result.
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(phoneUseScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(hardBrakeScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(overSpeedingScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(hardTurnScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(gallevoScore);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    // A null rating contributes 0, in line with equals accepting two null ratings.
    result = 31 * result + (phoneUseRating != null ? phoneUseRating.hashCode() : 0);
    result = 31 * result + (rapidAccelerationRating != null ? rapidAccelerationRating.hashCode() : 0);
    result = 31 * result + (hardBrakeRating != null ? hardBrakeRating.hashCode() : 0);
    result = 31 * result + (overSpeedingRating != null ? overSpeedingRating.hashCode() : 0);
    result = 31 * result + (hardTurnRating != null ? hardTurnRating.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Lists timestamp first, then each behavior's score followed by its rating, and ends with
    // gallevoScore, all on one line.
    return MessageUtil.newStringBuilder("TripInsight: ")
        .append("timestamp: ").append(timestamp).append(", ")
        .append("rapidAccelerationScore = ").append(rapidAccelerationScore).append(", ")
        .append("rapidAccelerationRating = ").append(rapidAccelerationRating).append(", ")
        .append("hardBrakeScore = ").append(hardBrakeScore).append(", ")
        .append("hardBrakeRating = ").append(hardBrakeRating).append(", ")
        .append("hardTurnScore = ").append(hardTurnScore).append(", ")
        .append("hardTurnRating = ").append(hardTurnRating).append(", ")
        .append("phoneUseScore = ").append(phoneUseScore).append(", ")
        .append("phoneUseRating = ").append(phoneUseRating).append(", ")
        .append("overSpeedingScore = ").append(overSpeedingScore).append(", ")
        .append("overSpeedingRating = ").append(overSpeedingRating).append(", ")
        .append("gallevoScore = ").append(gallevoScore)
        .toString();
  }
}
