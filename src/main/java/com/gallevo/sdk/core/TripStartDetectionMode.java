package com.gallevo.sdk.core;

/**
 * Trip start detection mode of the iOS fields of the trip detection config, carried as an i32 on
 * the wire.
 */
public enum TripStartDetectionMode implements ValueEnum {
  Default(0),
  ;

  public final int value;

  TripStartDetectionMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Returns null for unknown values.
   */
  public static TripStartDetectionMode findByValue(int value) {
    // Only 0 is known. Any other wire value yields null, which callers must handle.
    switch (value) {
      case 0:
        return Default;
    }
    return null;
  }
}
