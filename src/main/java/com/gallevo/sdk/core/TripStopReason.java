/*
 * Reasons a trip ended, each with an integer code equal to its declaration position, 0 through 11,
 * returned by getValue.
 */
package com.gallevo.sdk.core;

public enum TripStopReason implements ValueEnum {
  AutoOff(0),
  ManualStop(1),
  ManualStart(2),
  Teardown(3),
  WalkingActivity(4),
  WalkingDetector(5),
  DriveTimeout(6),
  PartialTrip(7),
  InvalidTrip(8),
  LowDisplacement(9),
  FalseDetection(10),
  MaxTripTime(11),
  ;
  public final int value;

  private TripStopReason(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
