package com.gallevo.sdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Maintains a collection of TimeStamped datapoints and maintains a sliding window of those
 * datapoints. All methods are synchronized to guarantee safe iteration across multiple calls.
 */
public class SlidingTimeWindow<TDataPoint extends Timestamped> {

  public final Class<? extends TDataPoint> elementClass;
  public LinkedList<TDataPoint> points;
  public int windowMillis;

  /**
   * Creates a new instance.
   *
   * @param windowSeconds Sliding window time interval in seconds.
   * @param type Concrete type of the TDataPoint sub-type.
   */
  public SlidingTimeWindow(int windowSeconds, Class<TDataPoint> type) {
    // With windowSeconds 30 the window is 30000 ms; values above about 2147483 seconds overflow
    // int.
    this.windowMillis = windowSeconds * 1000;
    this.elementClass = type;
    this.points = new LinkedList<>();
  }

  /**
   * Get a copy of the set of points in reverse order.
   *
   * @return Shallow-copied Linked-list of points
   */
  public synchronized LinkedList<TDataPoint> getReversedCopy() {
    // This copies the list but not the elements, so the copy lists oldest first.
    LinkedList<TDataPoint> result = new LinkedList<>(points);
    Collections.reverse(result);
    return result;
  }

  /**
   * Returns the live list itself; callers that change or iterate it outside this lock bypass the
   * synchronization.
   */
  public synchronized LinkedList<TDataPoint> getPoints() {
    return points;
  }

  public synchronized List<TDataPoint> getPointsBetween(long startTimestamp, long endTimestamp,
                                                       boolean startInclusive, boolean endInclusive) {
    List<TDataPoint> result = new ArrayList<>();
    for (TDataPoint point : points) {
      // The list is sorted newest first, so the first point older than the start ends the scan.
      if (point.getTimestamp() < startTimestamp)
        break;

      if (point.getTimestamp() > endTimestamp)
        continue;

      if (!startInclusive && (point.getTimestamp() == startTimestamp))
        continue;

      if (!endInclusive && (point.getTimestamp() == endTimestamp))
        continue;

      // Inserting at index 0 turns the newest-first order into an oldest-first result.
      result.add(0, point);
    }

    return result;
  }

  public synchronized List<TDataPoint> getPointsInRange(long startTimestamp, long endTimestamp) {
    return getPointsBetween(startTimestamp, endTimestamp, true, true);
  }

  /**
   * Add the point to the list of {@link #points} (in order) and purge all points in the buffer
   * with a timestamp older than the newest point's timestamp - {@link #windowMillis}.
   */
  public synchronized void add(TDataPoint dataPoint) {
    if (dataPoint == null) {
      ExceptionLogger.report(new IllegalStateException("Null datapoint: " + elementClass.getName()));
      return;
    }

    ListIterator<TDataPoint> itr = points.listIterator();
    int index = 0;
    // The scan stops at the first point not newer than the new one, so points with equal
    // timestamps are inserted ahead of the older ones.
    while (itr.hasNext() && itr.next().getTimestamp() > dataPoint.getTimestamp()) {
      ++index;
    }
    points.add(index, dataPoint);
    // The cutoff is taken from the newest point, e.g. newest 100000 with a 30000 window purges
    // everything before 70000.
    long oldestTimestamp = points.getFirst().getTimestamp() - windowMillis;
    try {
      // The newly added point keeps the list non-empty, so removal stops before it runs out.
      while (points.getLast().getTimestamp() < oldestTimestamp) {
        points.removeLast();
      }
    } catch (NoSuchElementException e) {
      ExceptionLogger.report(e);
      SdkLogger.debug("SlidingTimeWindow", "add", "Illegal state: " + e.getMessage());
    }
  }

  /**
   * Clear the sliding time window of all points.
   */
  public synchronized void clear() {
    points.clear();
  }
}
