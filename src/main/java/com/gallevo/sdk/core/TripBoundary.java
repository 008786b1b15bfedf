/*
 * Marks a trip start or end, uploaded as its value 1 or 2 through getValue.
 */
package com.gallevo.sdk.core;

public enum TripBoundary implements ValueEnum {
  Start(1), End(2);

  public final int value;

  TripBoundary(final int val) {
    this.value = val;
  }

  @Override public int getValue() {
    return value;
  }
}
