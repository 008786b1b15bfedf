/*
 * Tracks the latest stretch of movement from speed samples. A sample above 0.2 m/s extends the
 * current segment, and a slower one parks it as previous. A new fast sample within 15 s of
 * previous's end resumes it instead of starting over. getState prefers current, then previous, and
 * returns only a segment lasting over 3 s.
 */
package com.gallevo.sdk.core;

public class SpeedSegmentTracker {
  private static final double IN_MOTION_SPEED_THRESHOLD_IN_METERS_PER_SEC = 0.2;
  private static final long MAX_WAIT_TIME_TO_MERGE_SPEED_SEGMENT_MILLIS = 15000L;
  private static final long MIN_SPEED_SEGMENT_DURATION_IN_MILLIS = 3000L;

  public GpsTracker current = null;
  public GpsTracker previous = null;

  public void update(long timestampMillis, double speed) {
    if (speed > IN_MOTION_SPEED_THRESHOLD_IN_METERS_PER_SEC) {
      if (this.current == null) {
        if (this.previous == null) {
          // start a new segment.
          this.current = new GpsTracker();
          this.current.startTimestamp = timestampMillis;
        } else {
          // If previous ended at 10000 and motion resumes at 24000, the 14000 ms gap resumes it,
          // while at 26000 a new segment starts; either way previous is cleared.
          if (timestampMillis - this.previous.endTimestamp <= MAX_WAIT_TIME_TO_MERGE_SPEED_SEGMENT_MILLIS) {
            // Resume the previous segment.
            this.current = this.previous;
          } else {
            this.current = new GpsTracker();
            this.current.startTimestamp = timestampMillis;
          }

          this.previous = null;
        }
      }

      this.current.endTimestamp = timestampMillis;
    } else if (this.current != null) {
      this.previous = this.current;
      this.current = null;
    }
  }

  public final boolean isSegmentValid(GpsTracker segment) {
    // The segment must be strictly longer than 3000 ms, so one sample alone, with length 0, never
    // counts.
    return segment != null && (segment.endTimestamp - segment.startTimestamp) > MIN_SPEED_SEGMENT_DURATION_IN_MILLIS;
  }

  public GpsTracker getState() {
    if (this.isSegmentValid(this.current)) {
      return this.current;
    } else if (this.isSegmentValid(this.previous)) {
      return this.previous;
    }

    return null;
  }
}
