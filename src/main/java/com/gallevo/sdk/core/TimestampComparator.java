package com.gallevo.sdk.core;

import com.gallevo.sdk.Waypoint;

import java.util.Comparator;

/**
 * Timestamp comparator to compare the timestamps on two
 * events.
 */
public class TimestampComparator implements Comparator<Waypoint> {

  /**
   * Compares timestamps on two events and returns -1,0,1 depending
   * of whether o1.timestamp is less, equal or greater than o2.timestamp.
   *
   * @param o1 first event
   * @param o2 second event
   * @return -1 if o1.timestamp is less than o2.timestamp
   *         0 if o1.timestamp is equal to o2.timestamp
   *         1 if o1.timestamp is greater than o2.timestamp
   */
  @Override
  public int compare(Waypoint o1, Waypoint o2) {
    // Compares explicitly instead of subtracting, which avoids long overflow and int truncation on
    // large gaps.
    final long timestamp1 = o1.timeMillis;
    final long timestamp2 = o2.timeMillis;
    if(timestamp1 < timestamp2) return -1;
    return timestamp1==timestamp2?0:1;
  }
}
