package com.gallevo.sdk;

/**
 * This class defines different types of drives.
 * A drive can be a normal <code>DRIVE</code>,
 * or a <code>NON_DRIVING</code> period.
 */
public enum GallevoDriveType {
  INVALID(0),
  NON_DRIVING(1),
  DRIVE(2);

  /**
   * INVALID is 0, so an unset numeric value maps to INVALID rather than a real drive type.
   */
  private GallevoDriveType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public final int value;
}
