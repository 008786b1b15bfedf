package com.gallevo.sdk;

/** Defines the direction of a turn (left or right) */
public enum GallevoTurnDirection {
  LEFT(0),
  RIGHT(1);

  /**
   * The value is fixed per constant, independent of declaration order.
   */
  private GallevoTurnDirection(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public final int value;
}
