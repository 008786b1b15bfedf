/*
 * Motion samples hold thirteen doubles, a proximity flag and the inherited timestamp. Every
 * constructor path, including the copy constructor and MotionBuilder.build, runs through the full
 * positional constructor, so that argument list is the single place where values are assigned. The
 * upload size is a constant, and accelerationXYMagnitude derives the horizontal acceleration from
 * the x and y components.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

/**
 * One motion sample: acceleration, rotation rate, orientation angles, rotation quaternion and the
 * proximity sensor state.
 */
public class Motion extends DataPoint {

  public static final String LOG_TAG = "Motion";

  public double accelerationX;
  public double accelerationY;
  public double accelerationZ;
  public double gyroscopeX;
  public double gyroscopeY;
  public double gyroscopeZ;
  public double roll;
  public double pitch;
  public double yaw;
  public double quaternionX;
  public double quaternionY;
  public double quaternionZ;
  public double quaternionW;
  public boolean proximity;

  public Motion() {
  }

  /**
   * Goes through the positional constructor rather than super(that), so of the inherited DataPoint
   * state only timestamp is carried over.
   */
  public Motion(Motion that) {
    this(that.accelerationX, that.accelerationY, that.accelerationZ, that.gyroscopeX,
        that.gyroscopeY, that.gyroscopeZ, that.roll, that.pitch, that.yaw, that.quaternionX,
        that.quaternionY, that.quaternionZ, that.quaternionW, that.proximity, that.timestamp);
  }

  /**
   * Argument order is acceleration x, y, z; rotation rate x, y, z; roll, pitch, yaw; quaternion x,
   * y, z, w; proximity; timestamp. Since the first thirteen are all doubles, swapping two still
   * compiles, so keep call sites in this order.
   */
  public Motion(double accelerationX, double accelerationY, double accelerationZ,
                double gyroscopeX, double gyroscopeY, double gyroscopeZ,
                double roll, double pitch, double yaw,
                double quaternionX, double quaternionY, double quaternionZ, double quaternionW,
                boolean proximity, long timestamp) {
    this.accelerationX = accelerationX;
    this.accelerationY = accelerationY;
    this.accelerationZ = accelerationZ;
    this.gyroscopeX = gyroscopeX;
    this.gyroscopeY = gyroscopeY;
    this.gyroscopeZ = gyroscopeZ;
    this.roll = roll;
    this.pitch = pitch;
    this.yaw = yaw;
    this.quaternionX = quaternionX;
    this.quaternionY = quaternionY;
    this.quaternionZ = quaternionZ;
    this.quaternionW = quaternionW;
    this.proximity = proximity;
    this.timestamp = timestamp;
  }

  /**
   * Magnitude of the acceleration in the horizontal (x, y) plane.
   */
  public double accelerationXYMagnitude() {
    // Ignores the z axis; e.g. accelerationX 3 and accelerationY 4 give 5 whatever accelerationZ
    // is.
    return Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY);
  }

  @Override
  public int uploadSizeBytes() {
    // Constant regardless of the field values.
    return 113;
  }

  /**
   * Every field is public and assigned directly; there are no setter methods.
   */
  public static class MotionBuilder {
    public double accelerationX;
    public double accelerationY;
    public double accelerationZ;
    public double gyroscopeX;
    public double gyroscopeY;
    public double gyroscopeZ;
    public double roll;
    public double pitch;
    public double yaw;
    public double quaternionX;
    public double quaternionY;
    public double quaternionZ;
    public double quaternionW;
    public boolean proximity;
    public long timestamp;

    /**
     * Fields never assigned stay 0 or false, including the timestamp.
     */
    public Motion build() {
      return new Motion(accelerationX, accelerationY, accelerationZ, gyroscopeX, gyroscopeY,
          gyroscopeZ, roll, pitch, yaw, quaternionX, quaternionY, quaternionZ, quaternionW,
          proximity, timestamp);
    }
  }
}
