/*
 * Phone mount state, Unknown (0) or Mount (1), exposed through getValue.
 */
package com.gallevo.sdk.core;

public enum PhoneMountType implements ValueEnum {
  Unknown(0),
  Mount(1),
  ;

  public final int value;

  private PhoneMountType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
