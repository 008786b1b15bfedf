/*
 * Holds one accelerometer sample as three axis values on the shared DataPoint base, which supplies
 * the timestamp and the base upload map. The upload map turns each axis into an integer count of
 * millionths. The combined magnitude is computed from the stored axes on each call rather than
 * stored.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

import java.util.Map;

/**
 * Raw accelerometer reading on the x, y and z axes.
 */
public class RawAccelerometer extends DataPoint {

  public double accelerationX;
  public double accelerationY;
  public double accelerationZ;

  public static final String LOG_TAG = "RawAccelerometer";

  public RawAccelerometer() {
  }

  /**
   * Copies the base fields through the parent copy constructor first, then the three axis values.
   */
  public RawAccelerometer(RawAccelerometer that) {
    super(that);
    this.accelerationX = that.accelerationX;
    this.accelerationY = that.accelerationY;
    this.accelerationZ = that.accelerationZ;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    // The int cast truncates toward zero, so 9.81 becomes 9810000 and -0.0000015 becomes -1.
    Map<String, Object> map = super.asMapForUpload();
    // upload the values as integer millionths
    map.put("accelerationX", (int) (this.accelerationX * 1e6));
    map.put("accelerationY", (int) (this.accelerationY * 1e6));
    map.put("accelerationZ", (int) (this.accelerationZ * 1e6));
    return map;
  }

  /**
   * Euclidean length of the vector; axes of 3, 4 and 0 give 5.
   */
  public double accelerationXYZMagnitude() {
    return Math.sqrt(Math.pow(this.accelerationX, 2.0) +
        Math.pow(this.accelerationY, 2.0) +
        Math.pow(this.accelerationZ, 2.0));
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof also returns false for null, and lets a subclass instance compare equal when the
    // base and all three axes match; axes are compared with ==.
    if (!(obj instanceof RawAccelerometer)) {
      return false;
    }
    RawAccelerometer rawAccelerometer = (RawAccelerometer) obj;
    return super.equals(rawAccelerometer) && accelerationX == rawAccelerometer.accelerationX &&
        accelerationY == rawAccelerometer.accelerationY &&
        accelerationZ == rawAccelerometer.accelerationZ;
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ Double.valueOf(accelerationX).hashCode() ^ Double.valueOf(
        accelerationY).hashCode() ^ Double.valueOf(accelerationZ).hashCode();
  }

  @Override
  public int uploadSizeBytes() {
    // 8 (timestamp) + 4 * 3
    return 20;
  }
}
