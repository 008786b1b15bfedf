/*
 * Keeps only the most recent points, up to capacity, in insertion order and drops the oldest
 * first. Every method synchronizes on the instance, but getPoints returns the internal list
 * itself, so callers iterating it should hold the same lock.
 */
package com.gallevo.sdk.core;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class SlidingWindow<T> {
  public final Class<T> type;
  public LinkedList<T> points;
  public int capacity;

  public SlidingWindow(int capacity, Class<T> type) {
    this.capacity = capacity;
    this.type = type;
    this.points = new LinkedList<T>();
  }

  public synchronized LinkedList<T> getPoints() {
    return this.points;
  }

  public synchronized void add(T point) {
    // Null points are reported and dropped, so the list never holds null.
    if (point == null) {
      ExceptionLogger.report(new IllegalStateException("Null datapoint: " + type.getName()));
      return;
    }

    this.points.add(point);
    try {
      // Drop the oldest points beyond the capacity.
      while (this.points.size() > capacity) {
        this.points.poll();
      }
    } catch (NoSuchElementException e) {
      ExceptionLogger.report(e);
      SdkLogger.debug("SlidingPointsWindow",
              "add",
              "Illegal state: " + e.getMessage());
    }
  }
}
