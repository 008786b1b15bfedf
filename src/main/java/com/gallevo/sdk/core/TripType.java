package com.gallevo.sdk.core;

/**
 * Kind of a finished trip: the mode (drive, bicycle, transit) or, once classified, the role in a
 * drive (driver, passenger).
 */
public enum TripType implements ValueEnum {
  Drive(0),
  Bicycle(1),
  Transit(2),
  Driver(3),
  Passenger(4);

  public final int value;

  private TripType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Returns null for a value with no constant.
   */
  public static TripType findByValue(int value) {
    // Values must stay unique for this lookup. An unknown value yields null, not a default.
    for (TripType tripType : values()) {
      if (tripType.value == value) {
        return tripType;
      }
    }
    return null;
  }
}
