/*
 * Drive detection modes, each carrying a fixed integer code that getValue returns.
 */
package com.gallevo.sdk;

/** Drive detection modes. */
public enum GallevoDriveDetectionMode {
  AUTO_ON(0),
  AUTO_OFF(1),
  INSURANCE(2);

  private GallevoDriveDetectionMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public final int value;
}
