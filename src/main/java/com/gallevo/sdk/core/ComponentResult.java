package com.gallevo.sdk.core;

/**
 * Result codes of component operations.
 */
public enum ComponentResult {
  /** Operation status OK. */
  OK,
  /** The component is not supported. */
  ERR_COMPONENT_NOT_SUPPORTED,
  /** Component is already enabled. */
  ERR_COMPONENT_ALREADY_ENABLED,
  /** A trip is in progress. */
  ERR_TRIP_IN_PROGRESS,
  /** Any other error. */
  ERR_OTHER;

  private static class CodeCounter {
    public static int nextCode = 0;
  }

  public final int code;

  /**
   * Codes follow declaration order starting at 0, so OK is 0 and ERR_OTHER is 4.
   */
  private ComponentResult() {
    this.code = CodeCounter.nextCode++;
  }

  /**
   * Tries a direct index lookup first, then falls back to a linear scan; unknown codes throw.
   */
  public static ComponentResult fromCode(final int code) {
    final ComponentResult[] values = ComponentResult.class.getEnumConstants();
    if (code < values.length && code >= 0 && values[code].code == code) {
      return values[code];
    }
    for (int i = 0; i < values.length; ++i) {
      if (values[i].code == code) {
        return values[i];
      }
    }
    throw new IllegalArgumentException("No enum " + ComponentResult.class + " with value " + code);
  }
}
