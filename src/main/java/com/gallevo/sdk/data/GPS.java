/*
 * Location fixes are plain public-field holders. The copy constructor carries the DataPoint state
 * through super(that) and then every field of its own; HighFreqGps relies on it to turn a regular
 * fix into a high-frequency one. Builder collects public fields, three of them also through
 * chainable setters, and build copies them one by one into a new GPS. The upload size is a
 * constant, so every fix counts the same however its values look.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

/**
 * One location fix: the raw values reported by the location service plus the speed and smoothed
 * position estimated by the SDK.
 */
public class GPS extends DataPoint {

  public static final String LOG_TAG = "GPS";

  public double latitude;
  public double longitude;
  public double smoothedLatitude;
  public double smoothedLongitude;
  /**
   * Speed estimated by the SDK, in m/s.
   */
  public double estimatedSpeed;
  /**
   * Speed reported by the location service, in m/s.
   */
  public double rawSpeed;
  public int altitude;
  public int course;
  public int horizontalAccuracy;
  public int verticalAccuracy;
  public double heading;

  public GPS() {
  }

  /**
   * Copies each field explicitly, so a field added here must also be added to this list or copies
   * will lose it.
   */
  public GPS(GPS that) {
    super(that);
    this.latitude = that.latitude;
    this.longitude = that.longitude;
    this.smoothedLatitude = that.smoothedLatitude;
    this.smoothedLongitude = that.smoothedLongitude;
    this.estimatedSpeed = that.estimatedSpeed;
    this.rawSpeed = that.rawSpeed;
    this.altitude = that.altitude;
    this.course = that.course;
    this.horizontalAccuracy = that.horizontalAccuracy;
    this.verticalAccuracy = that.verticalAccuracy;
    this.heading = that.heading;
  }

  @Override
  public int uploadSizeBytes() {
    // Constant regardless of the field values.
    return 88;
  }

  public static class Builder {
    public long timestamp;
    public double latitude;
    public double longitude;
    public double smoothedLatitude;
    public double smoothedLongitude;
    public double estimatedSpeed;
    /**
     * -1 while the location service reports no speed.
     */
    public double rawSpeed = -1;
    public int altitude;
    public int course;
    public int horizontalAccuracy;
    public int verticalAccuracy;
    public double heading;

    public Builder() {
    }

    /**
     * Only the estimated and smoothed values have chainable setters; the other fields are assigned
     * directly.
     */
    public Builder estimatedSpeed(double estimatedSpeed) {
      this.estimatedSpeed = estimatedSpeed;
      return this;
    }

    public Builder smoothedLatitude(double smoothedLatitude) {
      this.smoothedLatitude = smoothedLatitude;
      return this;
    }

    public Builder smoothedLongitude(double smoothedLongitude) {
      this.smoothedLongitude = smoothedLongitude;
      return this;
    }

    /**
     * Starts from the no-argument constructor, so timestamp is the only inherited state set;
     * fields never assigned stay zero, except rawSpeed, which stays -1.
     */
    public GPS build() {
      GPS gps = new GPS();
      gps.timestamp = timestamp;
      gps.latitude = latitude;
      gps.longitude = longitude;
      gps.smoothedLatitude = smoothedLatitude;
      gps.smoothedLongitude = smoothedLongitude;
      gps.estimatedSpeed = estimatedSpeed;
      gps.rawSpeed = rawSpeed;
      gps.altitude = altitude;
      gps.course = course;
      gps.horizontalAccuracy = horizontalAccuracy;
      gps.verticalAccuracy = verticalAccuracy;
      gps.heading = heading;
      return gps;
    }
  }
}
