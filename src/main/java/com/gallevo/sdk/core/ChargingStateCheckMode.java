package com.gallevo.sdk.core;

/**
 * When log uploads require the charging state: Never, or Always (also for uploads deferred to a
 * stored device state). Carried as an i32 in the SDK log config.
 */
public enum ChargingStateCheckMode implements ValueEnum {
  /**
   * These numbers are the wire values and must stay fixed; findByValue returns null for any other.
   */
  Never(0),
  Always(1),
  ;

  public final int value;

  ChargingStateCheckMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Returns null for unknown values.
   */
  public static ChargingStateCheckMode findByValue(int value) {
    switch (value) {
      case 0:
        return Never;
      case 1:
        return Always;
    }
    return null;
  }
}
