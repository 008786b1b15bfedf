package com.gallevo.sdk.core;

/**
 * How trips are detected on Android (trip_start_detection_mode_android of the trip detection
 * config), carried as an i32 on the wire.
 */
public enum AutoStartMode implements ValueEnum {
  /**
   * These numbers travel on the wire and must not change; findByValue maps only these three back,
   * and anything else gives null.
   */
  Default(0),
  NoGoogleActivityRecognitionMode(1),
  FallbackNoPowerLocation(2),
  ;

  public final int value;

  AutoStartMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Returns null for unknown values.
   */
  public static AutoStartMode findByValue(int value) {
    switch (value) {
      case 0:
        return Default;
      case 1:
        return NoGoogleActivityRecognitionMode;
      case 2:
        return FallbackNoPowerLocation;
    }
    return null;
  }
}
