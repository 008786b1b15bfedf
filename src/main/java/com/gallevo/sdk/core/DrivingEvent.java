/*
 * Maps driving event kinds to fixed integer codes for ValueEnum, and findByValue gives the reverse
 * lookup. The codes form two contiguous ranges: 0x00–0x13 for detected events and 0x64–0x71 for
 * detections. findByValue returns null for any code outside them, such as 0x14 or 0x63, so callers
 * must check for null.
 */
package com.gallevo.sdk.core;

public enum DrivingEvent implements ValueEnum {
  /* Detected Driving Events */
  UserReported(0x00),
  AggressiveAcceleration(0x01),
  HardBrake(0x02),
  HardLeftTurn(0x03),
  HardRightTurn(0x04),
  HardUTurn(0x05),
  AggressiveLaneChange(0x06),
  PhoneUse(0x07),
  MeteredTrip(0x08),
  OverSpeeding(0x09),
  DataCollectionState(0x0a),
  Tailgating(0x0b),
  Accident(0x0c),
  NearAccident(0x0d),
  Debug(0x0e),
  MissingTripSection(0x0f),
  DeviceInMount(0x10),
  PhoneTap(0x11),
  HardTurn(0x12),
  StopSignViolation(0x13),
  /* Driving Detections */
  LaneChange(0x64),
  RumbleStrip(0x65),
  ForcedBrake(0x66),
  StopSign(0x67),
  EntryRamp(0x68),
  ExitRamp(0x69),
  Distraction(0x6a),
  MildAcceleration(0x6b),
  MildBrake(0x6c),
  PhoneUseByDriver(0x6d),
  MildLeftTurn(0x6e),
  MildRightTurn(0x6f),
  PhoneDrop(0x70),
  Crash(0x71);

  /**
   * Codes must stay unique, because findByValue resolves each code to exactly one constant.
   */
  public final int value;

  DrivingEvent(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * This switch has to be kept in step with the constants; a constant added without a case makes
   * its own code resolve to null. For example, findByValue(0x6d), which is 109, returns
   * PhoneUseByDriver.
   */
  public static DrivingEvent findByValue(int value) {
    switch (value) {
      case 0x00:
        return UserReported;
      case 0x01:
        return AggressiveAcceleration;
      case 0x02:
        return HardBrake;
      case 0x03:
        return HardLeftTurn;
      case 0x04:
        return HardRightTurn;
      case 0x05:
        return HardUTurn;
      case 0x06:
        return AggressiveLaneChange;
      case 0x07:
        return PhoneUse;
      case 0x08:
        return MeteredTrip;
      case 0x09:
        return OverSpeeding;
      case 0x0a:
        return DataCollectionState;
      case 0x0b:
        return Tailgating;
      case 0x0c:
        return Accident;
      case 0x0d:
        return NearAccident;
      case 0x0e:
        return Debug;
      case 0x0f:
        return MissingTripSection;
      case 0x10:
        return DeviceInMount;
      case 0x11:
        return PhoneTap;
      case 0x12:
        return HardTurn;
      case 0x13:
        return StopSignViolation;
      /* Driving Detections */
      case 0x64:
        return LaneChange;
      case 0x65:
        return RumbleStrip;
      case 0x66:
        return ForcedBrake;
      case 0x67:
        return StopSign;
      case 0x68:
        return EntryRamp;
      case 0x69:
        return ExitRamp;
      case 0x6a:
        return Distraction;
      case 0x6b:
        return MildAcceleration;
      case 0x6c:
        return MildBrake;
      case 0x6d:
        return PhoneUseByDriver;
      case 0x6e:
        return MildLeftTurn;
      case 0x6f:
        return MildRightTurn;
      case 0x70:
        return PhoneDrop;
      case 0x71:
        return Crash;
      default:
        return null;
    }
  }
}
