package com.gallevo.sdk.core;

/**
 * A span of time in milliseconds, from start to end.
 */
public class TimeRange {
  public final long start;
  public final long end;

  /**
   * Immutable. Start and end are stored as given.
   */
  public TimeRange(long start, long end) {
    this.start = start;
    this.end = end;
  }
}
