/*
 * Device setup problems, each carrying a fixed integer code, 0 through 7 in declaration order,
 * returned by getValue.
 */
package com.gallevo.sdk.core;

public enum SetupIssue implements ValueEnum {
  PowerSaverMode(0),
  BackgroundRestriction(1),
  LocationPermission(2),
  LocationSettings(3),
  WifiScanning(4),
  PlayServicesConnectionError(5),
  ActivityRecognitionPermission(6),
  OverlayPermission(7),
  ;

  public final int value;

  private SetupIssue(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
