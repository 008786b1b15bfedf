/*
 * Holds one gravity sample as three axis values on the shared DataPoint base and writes them into
 * the upload map as integer millionths. Equality and hashing cover the base fields plus all three
 * axes.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

import java.util.Map;

/**
 * Raw gravity reading on the x, y and z axes.
 */
public class RawGravity extends DataPoint {

  public double gravityX;
  public double gravityY;
  public double gravityZ;

  public static final String LOG_TAG = "RawGravity";

  public RawGravity() {
  }

  /**
   * Base fields go through the parent copy constructor before the axes are copied.
   */
  public RawGravity(RawGravity that) {
    super(that);
    this.gravityX = that.gravityX;
    this.gravityY = that.gravityY;
    this.gravityZ = that.gravityZ;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> map = super.asMapForUpload();

    // upload the values as integer millionths
    map.put("gravityX", (int) (this.gravityX * 1e6));
    map.put("gravityY", (int) (this.gravityY * 1e6));
    map.put("gravityZ", (int) (this.gravityZ * 1e6));
    return map;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RawGravity)) {
      return false;
    }
    RawGravity rawGravity = (RawGravity) obj;
    return (super.equals(rawGravity) &&
        gravityX == rawGravity.gravityX &&
        gravityY == rawGravity.gravityY &&
        gravityZ == rawGravity.gravityZ);
  }

  @Override
  public int hashCode() {
    // The hashes are combined by XOR, so swapping two axis values gives the same hash: x=1, y=2
    // hashes like x=2, y=1.
    return super.hashCode()
        ^ Double.valueOf(gravityX).hashCode()
        ^ Double.valueOf(gravityY).hashCode()
        ^ Double.valueOf(gravityZ).hashCode();
  }

  @Override
  public int uploadSizeBytes() {
    // 8 (timestamp) + 4 * 3
    return 20;
  }
}
