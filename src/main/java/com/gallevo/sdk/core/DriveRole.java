/*
 * Driver or passenger role, each with the integer code getValue returns.
 */
package com.gallevo.sdk.core;

public enum DriveRole implements ValueEnum {
  Driver(0),
  Passenger(1)
  ;

  public final int value;

  private DriveRole(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
