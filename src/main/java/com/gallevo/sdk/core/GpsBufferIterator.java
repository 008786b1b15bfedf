/*
 * Iterates over stored GPS points of type T, using the buffer and index kept by BufferIterator.
 * shouldSkip reports points that fail an optional accuracy filter. next hands out buffered items
 * one by one and keeps the last one in current.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

import java.util.NoSuchElementException;

public class GpsBufferIterator<T extends GPS> extends BufferIterator {
  // When set, points with a horizontal accuracy above 65 are matched by shouldSkip.
  public final boolean filterByAccuracy;

  public GpsBufferIterator(DataStore session,
                           long startTimestamp,
                           long endTimestamp,
                           int bufferSize,
                           boolean filterByAccuracy,
                           Class<T> klass) {
    super(session, klass, startTimestamp, endTimestamp, bufferSize);
    this.filterByAccuracy = filterByAccuracy;
    // Nothing has been returned yet, so current starts as null until the first next.
    this.current = null;
  }

  // True for points that fail the accuracy filter.
  @Override
  public boolean shouldSkip(final DataPoint dataPoint) {
    GPS gpsPoint = (GPS) dataPoint;
    // For example, with filtering on, a point with accuracy 80 is skipped while one at exactly 65
    // is kept; with filtering off, no point is skipped.
    if(this.filterByAccuracy && gpsPoint.horizontalAccuracy > 65) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public T next() {
    // Each call returns the item at index, then advances index by one and records the item in
    // current. Once index reaches the buffer size, it throws NoSuchElementException rather than
    // returning null.
    if(index < buffer.size()) {
      Object item = buffer.get(index++);
      current = (T) item;
      return current;
    }
    throw new NoSuchElementException("No datapoint to iterate");
  }

  public T current;

}
