package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

import java.util.LinkedList;

/**
 * Tracks how far the device moved within the last five minutes, keeping the raw fixes of that
 * window so they can be replayed once a drive is detected.
 */
public class DistanceTracker extends GpsMinuteWindow {

  /**
   * Displacement in meters above which the device counts as moved.
   */
  private static final double DISPLACEMENT_METERS = 500.0;
  private static final int WINDOW_MINUTES = 5;

  public final SlidingTimeWindow<GPS> gpsBuffer;

  public DistanceTracker(long startTimestamp) {
    super(startTimestamp, WINDOW_MINUTES);
    // Sized by the parent's windowSeconds, so the buffer spans the displacement window.
    gpsBuffer = new SlidingTimeWindow<>(windowSeconds, GPS.class);
  }

  @Override
  public synchronized void addGps(GPS gps) {
    // Every fix feeds both the distance window and the buffer under one lock.
    super.addGps(gps);
    gpsBuffer.add(gps);
  }

  /**
   * The fixes of the window, newest first.
   */
  public LinkedList<GPS> getPoints() {
    return gpsBuffer.getPoints();
  }

  public boolean hasDisplacement() {
    // Strictly above 500 m; exactly 500 m does not count.
    return getMaxDistance() > DISPLACEMENT_METERS;
  }
}
