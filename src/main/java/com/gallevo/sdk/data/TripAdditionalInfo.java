/*
 * Carries one optional string of trip features on the DataPoint base. Equality and hashing include
 * that string null-safely, and the upload size is reported as 0.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

public class TripAdditionalInfo extends DataPoint {

  public static final String LOG_TAG = "TripAdditionalInfo";
  public String tripFeaturesForDvp;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof returns false for null and lets subclass instances compare equal when the base
    // fields and the string match.
    if (!(o instanceof TripAdditionalInfo)) return false;
    if (!super.equals(o)) return false;

    TripAdditionalInfo that = (TripAdditionalInfo) o;

    return tripFeaturesForDvp != null ? tripFeaturesForDvp.equals(that.tripFeaturesForDvp) :
        that.tripFeaturesForDvp == null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // A null string adds 0, so null and any string whose hash is 0 mix in the same way.
    result = 31 * result + (tripFeaturesForDvp != null ? tripFeaturesForDvp.hashCode() : 0);
    return result;
  }

  @Override
  public int uploadSizeBytes() {
    return 0;
  }
}
