/*
 * Pairs each platform with a numeric code, 1 or 2; findByValue reverses the mapping and returns
 * null for any other code.
 */
package com.gallevo.sdk.core;

/**
 * OS identifiers.
 */
public enum Platform implements ValueEnum {
  ios(1),
  android(2),
  ;

  public final int value;

  Platform(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  public static Platform findByValue(int value) {
    switch (value) {
      case 1:
        return ios;
      case 2:
        return android;
    }
    return null;
  }
}
