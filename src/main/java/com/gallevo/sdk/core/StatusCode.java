/*
 * Status codes whose numeric value is assigned by a counter as each constant initialises, giving
 * OK 0 through ERR_OTHER 4; fromValue maps a number back.
 */
package com.gallevo.sdk.core;

public enum StatusCode {
    OK,

    ERR_COMPONENT_NOT_SUPPORTED,

    ERR_COMPONENT_NOT_ENABLED,

    ERR_TRIP_IN_PROGRESS,

    ERR_OTHER;

    public final int value = OrdinalCounter.count++;

    /**
     * Tries a direct array lookup, then a linear scan, and throws IllegalArgumentException for
     * values like 5 or -1.
     */
    public static StatusCode fromValue(int value) {
      final StatusCode[] enums = StatusCode.class.getEnumConstants();
      if (value < enums.length && value >= 0 && enums[value].value == value) {
        return enums[value];
      }
      for (StatusCode e: enums) {
        if (e.value == value) {
          return e;
        }
      }
      throw new IllegalArgumentException("No enum " + StatusCode.class + " with value " + value);
    }

    // Hands out values in declaration order.
    private static class OrdinalCounter {
      /**
       * Enum instance initialisers cannot read the enum's own non-constant static fields, hence
       * the nested class.
       */
      public static int count;
    }
  }
