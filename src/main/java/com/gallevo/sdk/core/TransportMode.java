/*
 * Travel modes with integer codes: specific modes use 0 to 7, while NotCar and Other use 98 and
 * 99.
 */
package com.gallevo.sdk.core;

public enum TransportMode implements ValueEnum {
  Car(0),
  Train(1),
  Bus(2),
  Bicycle(3),
  Motorcycle(4),
  OnFoot(5),
  Transit(6),
  Flight(7),
  NotCar(98),
  Other(99),
  ;

  public final int value;

  private TransportMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
