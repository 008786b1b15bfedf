package com.gallevo.sdk;

/**
 * Defines the user mode of the driver.
 */
public enum GallevoUserMode {
  /** The user was driving. */
  DRIVER(0),
  /** The user was a passenger. */
  PASSENGER(1);

  /**
   * Values are fixed numbers, independent of ordinal().
   */
  private GallevoUserMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public final int value;
}
