package com.gallevo.sdk.core;

/**
 * When log uploads require the Wi-Fi state: Never, or Always (also for uploads deferred to a
 * stored device state). Carried as an i32 in the SDK log config.
 */
public enum WifiStateCheckMode implements ValueEnum {
  Never(0),
  Always(1),
  ;

  public final int value;

  WifiStateCheckMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Returns null for unknown values.
   */
  public static WifiStateCheckMode findByValue(int value) {
    // Only 0 and 1 map to a constant. Anything else yields null rather than a default.
    switch (value) {
      case 0:
        return Never;
      case 1:
        return Always;
    }
    return null;
  }
}
