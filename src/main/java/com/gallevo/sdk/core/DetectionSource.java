/*
 * Maps each way a drive can be detected to a fixed integer code, exposed through getValue so the
 * code can be stored or sent in place of the constant, and turned back into a constant by
 * findByValue.
 */
package com.gallevo.sdk.core;

public enum DetectionSource implements ValueEnum {
  Manual(0),
  Auto(1),
  GoogleActivity(2),
  NoActivityDisplacement(3),
  NoPowerLocationDisplacement(4),
  GeofenceBreach(5),
  SignificantLocation(6),
  InvalidGeofence(7),
  HighPowerLocationDisplacement(8),
  GeofenceEntryBreach(9),
  AppleActivity(10),
  AppleVisit(11);

  public final int value;

  DetectionSource(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Decodes a stored code back to its constant; any value outside 0 to 11 gives null rather than
   * an exception, so callers must check for null.
   */
  public static DetectionSource findByValue(int value) {
    switch (value) {
      case 0: return Manual;
      case 1: return Auto;
      case 2: return GoogleActivity;
      case 3: return NoActivityDisplacement;
      case 4: return NoPowerLocationDisplacement;
      case 5: return GeofenceBreach;
      case 6: return SignificantLocation;
      case 7: return InvalidGeofence;
      case 8: return HighPowerLocationDisplacement;
      case 9: return GeofenceEntryBreach;
      case 10: return AppleActivity;
      case 11: return AppleVisit;
      default: return null;
    }
  }
}
