/*
 * Describes one finished trip as a flat set of public fields: identifiers, device and build
 * details, distance and speed figures, detection settings, turn counts and phone mounting. The
 * copy constructor duplicates each field, asMapForUpload adjusts the base upload map, and equals
 * and hashCode cover the fields plus the DataPoint base. Most string fields are dereferenced
 * without null checks in equals and hashCode, so they must be set before an instance is compared
 * or hashed.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.DetectionSource;
import com.gallevo.sdk.core.PhoneMountType;
import com.gallevo.sdk.core.TripPeriod;
import com.gallevo.sdk.core.TripType;

import java.util.Map;
import java.util.TimeZone;

public class Trip extends DataPoint {

  public static final String LOG_TAG = "Trip";

  /**
   * Lifecycle marker held in state; it is compared in equals but removed from the upload map.
   */
  public enum TripState {
    ENDED,
    ANALYZED
  };

  public Trip() {
  }

  /**
   * Copy constructor of the Trip class. Performs a shallow copy of the fields of the trip.
   *
   * @param that trip to copy
   */
  public Trip(Trip that) {
    this.timestamp = that.timestamp;
    this.insurancePeriod = that.insurancePeriod;
    this.trackingId = that.trackingId;
    this.sessionId = that.sessionId;
    this.tripType = that.tripType;
    this.tripTypeV2 = that.tripTypeV2;
    this.timestampEnd = that.timestampEnd;
    this.timezone = that.timezone;
    this.deviceMode = that.deviceMode;
    this.deviceType = that.deviceType;
    this.deviceVersion = that.deviceVersion;
    this.buildNumber = that.buildNumber;
    this.driveTime = that.driveTime;
    this.distance = that.distance;
    this.averageSpeed = that.averageSpeed;
    this.maxSpeed = that.maxSpeed;
    this.accelerometerFrequency = that.accelerometerFrequency;
    this.minDriveSpeedMPS = that.minDriveSpeedMPS;
    this.maxIdleTimeSeconds = that.maxIdleTimeSeconds;
    this.tripEndReason = that.tripEndReason;
    this.tripStartReason = that.tripStartReason;
    this.isValid = that.isValid;
    this.state = that.state;
    this.nonIdleTimeMillis = that.nonIdleTimeMillis;
    this.countryCode = that.countryCode;
    this.version = that.version;
    this.playServicesVersion = that.playServicesVersion;
    this.numLeftTurns = that.numLeftTurns;
    this.numRightTurns = that.numRightTurns;
    this.pgrDistance = that.pgrDistance;
    this.mountFraction = that.mountFraction;
    this.phonePosition = that.phonePosition;
  }

  public TripPeriod insurancePeriod;

  public String trackingId;

  public String sessionId;

  @Deprecated
  public String tripType;

  public TripType tripTypeV2;

  public long timestampEnd;
  /**
   * Captured from the device's default time zone when the object is created, as an ID such as
   * Europe/Paris. Later changes to the default do not affect an existing trip.
   */
  public String timezone = TimeZone.getDefault().getID();
  public String deviceMode;
  public String deviceType;
  public String deviceVersion;
  public String buildNumber;
  public double driveTime;
  public double distance;
  /**
   * The two speeds and pgrDistance and mountFraction start at -1 instead of 0, so a trip whose
   * values were never filled in does not compare equal to one with recorded zeros.
   */
  public double averageSpeed = -1;
  public double maxSpeed = -1;
  public int accelerometerFrequency;
  public double minDriveSpeedMPS;
  public int maxIdleTimeSeconds;

  public String tripEndReason;

  public boolean isValid;

  /**
   * trip start reason, may be null
   */
  public DetectionSource tripStartReason;

  public TripState state;

  /**
   * Amount of non-idle time in the trip expressed in milliseconds
   */
  public long nonIdleTimeMillis;
  public String countryCode;
  /**
   * Starts at 2; it is compared in equals but removed from the upload map.
   */
  public int version = 2;
  /**
   * version of Google Play Services.
   */
  public int playServicesVersion;
  public int numLeftTurns;
  public int numRightTurns;
  public double pgrDistance = -1;
  public double mountFraction = -1;
  /**
   * Phone position detected
   */
  public PhoneMountType phonePosition = PhoneMountType.Unknown;

  /**
   * Any value other than Manual counts as automatic, including a null tripStartReason.
   */
  public boolean isAutoStart() {
    return tripStartReason != DetectionSource.Manual;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    // autoStart is added as a boolean. Removing state and version does nothing if the base map
    // lacks those keys.
    Map<String, Object> map = super.asMapForUpload();
    map.put("autoStart", isAutoStart());
    map.remove("state");
    map.remove("version");
    return map;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass() equality means a subclass instance never equals a plain Trip, even with identical
    // fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    Trip trip = (Trip) o;
    // Doubles use Double.compare, which treats NaN as equal to NaN and 0.0 as different from -0.0,
    // matching the doubleToLongBits values hashed below. insurancePeriod, tripTypeV2, state,
    // tripStartReason and phonePosition are compared by reference, and tripType is the only string
    // compared null-safely.
    return insurancePeriod == trip.insurancePeriod &&
        timestampEnd == trip.timestampEnd &&
        Double.compare(trip.driveTime, driveTime) == 0 &&
        Double.compare(trip.distance, distance) == 0 &&
        Double.compare(trip.averageSpeed, averageSpeed) == 0 &&
        Double.compare(trip.maxSpeed, maxSpeed) == 0 &&
        accelerometerFrequency == trip.accelerometerFrequency &&
        Double.compare(trip.minDriveSpeedMPS, minDriveSpeedMPS) == 0 &&
        maxIdleTimeSeconds == trip.maxIdleTimeSeconds &&
        isValid == trip.isValid &&
        trackingId.equals(trip.trackingId) &&
        sessionId.equals(trip.sessionId) &&
        (tripType != null ? tripType.equals(trip.tripType) : trip.tripType == null) &&
        tripTypeV2 == trip.tripTypeV2 &&
        timezone.equals(trip.timezone) &&
        deviceMode.equals(trip.deviceMode) &&
        deviceType.equals(trip.deviceType) &&
        deviceVersion.equals(trip.deviceVersion) &&
        buildNumber.equals(trip.buildNumber) &&
        tripEndReason.equals(trip.tripEndReason) &&
        state == trip.state &&
        nonIdleTimeMillis == trip.nonIdleTimeMillis &&
        countryCode.equals(trip.countryCode) &&
        version == trip.version &&
        playServicesVersion == trip.playServicesVersion &&
        numLeftTurns == trip.numLeftTurns &&
        numRightTurns == trip.numRightTurns &&
        tripStartReason == trip.tripStartReason &&
        Double.compare(trip.pgrDistance, pgrDistance) == 0 &&
        Double.compare(trip.mountFraction, mountFraction) == 0 &&
        phonePosition == trip.phonePosition;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + trackingId.hashCode();
    result = 31 * result + sessionId.hashCode();
    // tripType, tripTypeV2, tripStartReason and insurancePeriod hash as 0 when null; every other
    // reference field must be non-null here.
    result = 31 * result + (tripType != null ? tripType.hashCode() : 0);
    result = 31 * result + (tripTypeV2 != null ? tripTypeV2.hashCode() : 0);
    // Longs are folded into an int by XOR of their high and low 32 bits, the same result
    // Long.hashCode gives.
    result = 31 * result + (int) (timestampEnd ^ (timestampEnd >>> 32));
    result = 31 * result + timezone.hashCode();
    result = 31 * result + deviceMode.hashCode();
    result = 31 * result + deviceType.hashCode();
    result = 31 * result + deviceVersion.hashCode();
    result = 31 * result + buildNumber.hashCode();
    // Each double is hashed through its raw bit pattern, folded the same way as the longs.
    long temp;
    temp = Double.doubleToLongBits(driveTime);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(distance);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(averageSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(maxSpeed);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + accelerometerFrequency;
    temp = Double.doubleToLongBits(minDriveSpeedMPS);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + maxIdleTimeSeconds;
    result = 31 * result + tripEndReason.hashCode();
    result = 31 * result + (tripStartReason != null ? tripStartReason.hashCode() : 0);
    result = 31 * result + (isValid ? 1 : 0);
    result = 31 * result + state.hashCode();
    result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
    result = 31 * result + (int) (nonIdleTimeMillis ^ (nonIdleTimeMillis >>> 32));
    result = 31 * result + countryCode.hashCode();
    result = 31 * result + version;
    result = 31 * result + playServicesVersion;
    result = 31 * result + numLeftTurns;
    result = 31 * result + numRightTurns;
    temp = Double.doubleToLongBits(pgrDistance);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(mountFraction);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + phonePosition.hashCode();
    return result;
  }

  @Override
  public int uploadSizeBytes() {
    // A fixed size that does not depend on the lengths of the string fields.
    return 208;
  }
}
