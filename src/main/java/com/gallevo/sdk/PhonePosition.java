package com.gallevo.sdk;

/**
 * Describes the position of the phone in the car.
 */
public enum PhonePosition {
  /** The position of the phone could not be determined. */
  UNKNOWN(0),
  /** The phone is on a car mount. */
  MOUNT(1);
  
  /**
   * The numeric value is separate from ordinal(), so reordering constants does not change
   * getValue().
   */
  private PhonePosition(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public final int value;
}
