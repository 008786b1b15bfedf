/*
 * Three trip periods, each exposed through getValue as its number 1 to 3.
 */
package com.gallevo.sdk.core;

public enum TripPeriod implements ValueEnum {
  Period1(1),
  Period2(2),
  Period3(3);

  public final int value;

  TripPeriod(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
