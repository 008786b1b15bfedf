package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

/**
 * A location with its estimated speed: either a raw fix with the smoothed position and speed
 * estimated for it, or a processed point of a trip's speed profile.
 */
public class LocationPoint {
  /**
   * A plain holder with no checks; fields left unset keep Java's defaults of null and 0.
   */
  public GPS gps;
  public double estimatedSpeed;
  public double smoothedLatitude;
  public double smoothedLongitude;
  public double speed;
  public double latitude;
  public double longitude;
  public long timestamp;
}
