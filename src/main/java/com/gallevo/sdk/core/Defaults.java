/*
 * Process-wide, mutable default for the accelerometer frequency, starting at 5.
 */
package com.gallevo.sdk.core;

public class Defaults {
  public static int accelerometerFrequency = 5;
}
