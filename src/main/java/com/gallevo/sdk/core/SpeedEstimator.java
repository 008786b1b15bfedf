package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Estimates the speed and the smoothed position of each location fix from the last few fixes and
 * hands the result to its listener.
 */
public class SpeedEstimator {

  /**
   * Number of fixes the smoothed position is the median of.
   */
  private static final int WINDOW_SIZE = 5;
  /**
   * Reported speeds above this many m/s are not trusted.
   */
  private static final double MAX_SPEED = 70;

  public interface SpeedEstimateListener {
    void onSpeedEstimate(LocationPoint locationPoint, boolean broadcast);
  }

  public final SpeedEstimateListener listener;
  public final LinkedList<GPS> fixes = new LinkedList<>();

  public SpeedEstimator(SpeedEstimateListener listener) {
    this.listener = listener;
  }

  public synchronized void processGps(GPS gps) {
    // The previous fix is read before the new one joins the window, so the speed comes from two
    // consecutive fixes.
    GPS previous = fixes.isEmpty() ? null : fixes.getLast();
    fixes.add(gps);
    // The window keeps at most WINDOW_SIZE fixes, dropping the oldest. Until it fills, the median
    // is taken over the fixes seen so far.
    if (fixes.size() > WINDOW_SIZE) {
      fixes.removeFirst();
    }

    List<Double> latitudes = new ArrayList<>();
    List<Double> longitudes = new ArrayList<>();
    for (GPS fix : fixes) {
      latitudes.add(fix.latitude);
      longitudes.add(fix.longitude);
    }

    LocationPoint point = new LocationPoint();
    point.gps = gps;
    point.smoothedLatitude = MedianFilter.median(latitudes);
    point.smoothedLongitude = MedianFilter.median(longitudes);
    point.estimatedSpeed = estimateSpeed(previous, gps);
    // Live fixes are broadcast, so the trip manager and the event detectors receive them.
    listener.onSpeedEstimate(point, true);
  }

  /**
   * The reported speed when it is plausible, else the speed from the previous fix; 0 without one.
   */
  public static double estimateSpeed(GPS previous, GPS gps) {
    if (gps.rawSpeed >= 0 && gps.rawSpeed <= MAX_SPEED) {
      return gps.rawSpeed;
    }
    // Timestamps are in ms. An equal or earlier timestamp would divide by zero or give a negative
    // speed, so it yields 0.
    if (previous == null || gps.timestamp <= previous.timestamp) {
      return 0;
    }
    double distance = GallevoUtil.distanceMeters(previous.latitude, previous.longitude,
        gps.latitude, gps.longitude);
    // Example: 100 m between fixes 4000 ms apart gives 100 / 4.0 = 25 m/s.
    return distance / ((gps.timestamp - previous.timestamp) / 1000.0);
  }

  public synchronized void reset() {
    // After a reset, the next fix has no previous fix, so an implausible reported speed yields 0.
    fixes.clear();
  }
}
