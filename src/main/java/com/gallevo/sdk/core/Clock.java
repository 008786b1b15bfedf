/*
 * Converts the monotonic elapsed-realtime clock into wall-clock milliseconds, anchored to a pair
 * of readings taken once when SystemTimeSource loads. Every static method casts the shared clock
 * field to SystemTimeSource.
 */
package com.gallevo.sdk.core;

import android.os.SystemClock;

import java.util.Date;

public class Clock {

  public interface TimeSource {
  };

  /**
   * A real clock implementation.
   */
  private static class SystemTimeSource implements TimeSource {
    /**
     * Read together with elapsedBaseMillis at class initialization, so later wall-clock changes
     * never move this anchor.
     */
    public static final long wallclockBaseMillis = new Date().getTime();
    public static final long elapsedBaseMillis = SystemClock.elapsedRealtime();

    public SystemTimeSource() {
    }

    public long getTimestamp() {
      final long elapsedTimestamp = SystemClock.elapsedRealtime();
      return toWallTime(elapsedTimestamp);
    }

    public long toWallTime(long elapsedTimestamp) {
      // Example: bases 1,000,000 and 500 with elapsed 800 give 1,000,300.
      return wallclockBaseMillis + (elapsedTimestamp - elapsedBaseMillis);
    }

    public void adjust(long newnow) {
    }
  }

  public static TimeSource clock = new SystemTimeSource();

  public static long now() {
    return ((SystemTimeSource) clock).getTimestamp();
  }

  public static long elapsedToWallTime(long elapsedTimestamp) {
    return ((SystemTimeSource) clock).toWallTime(elapsedTimestamp);
  }

  public static void syncTime(long newnow) {
    ((SystemTimeSource) clock).adjust(newnow);
  }
}
