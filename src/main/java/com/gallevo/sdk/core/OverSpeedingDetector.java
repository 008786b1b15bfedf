/*
 * Detects stretches of speeding in a trip from stored GPS data and records each one as an
 * OverSpeeding event. Motion and live GPS callbacks are ignored. All work happens in checkTimeout,
 * which loads the trip's GPS points up to the given time, filters them through GpsSampleProcessor
 * and walks consecutive pairs. A window opens at the first fast point and closes on a slow point
 * or a time gap. flushWindow then turns a closed window into an event if it lasted long enough.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OverSpeedingDetector extends TripDataHandler {

  private static class SpeedWindow {

    public long startTime = -1;
    public long endTime = -1;
    public ArrayList<Double> speeds = new ArrayList<>();
    public LocationPoint startPoint;
    public LocationPoint endPoint;
  }

  /**
   * The open speeding window, or null when none is open; it persists across checkTimeout calls
   * until flushWindow accepts and clears it.
   */
  public SpeedWindow window;

  public OverSpeedingDetector(
    DataStore dataStore,
    long tripStartTimestamp,
    boolean prod) {

    super(dataStore, tripStartTimestamp, prod);
  }

  // For now, process only GPS events.
  @Override
  public void processMotion(Motion motion) {}

  @Override
  public void processGps(final GPS gps) {}

  @Override
  public void checkTimeout(long currentTimestamp) {

    // Process any incoming GPS locations.
    ArrayList<GPS> gpsPoints = this.dataStore.getGpsPoints(
      this.tripStartTimestamp,
      currentTimestamp,
      -1,
      65);

    // Every call reloads points from the trip start, so the pairs are walked over the whole trip
    // so far.
    List<LocationPoint> outputPoints = new GpsSampleProcessor(gpsPoints).process();

    if (!outputPoints.isEmpty()) {

      for (int i = 1; i < outputPoints.size(); i++) {
        processLocationPair(outputPoints.get(i), outputPoints.get(i - 1));
      }

      LocationPoint lastUserPoint = outputPoints.get(outputPoints.size() - 1);
      // Pairing the last point with itself gives a zero gap, so only the speed test applies to the
      // final sample.
      processLocationPair(lastUserPoint, lastUserPoint);

      if (null != this.window) {
        // Any window still open is closed at the last point so that it can be flushed now.
        this.window.endTime = lastUserPoint.timestamp;
        this.window.endPoint = lastUserPoint;
      }

      flushWindow();
    }
  }

  public final void processLocationPair(LocationPoint currentPoint, LocationPoint previousPoint) {
    // A gap of more than a minute between points closes the window.
    if (currentPoint.timestamp - previousPoint.timestamp
        > 60000L) {

      if (null != this.window) {
        this.window.endTime = previousPoint.timestamp;
        this.window.endPoint = previousPoint;
      }

      flushWindow();

    } else if (currentPoint.speed
        > 33.52083333333333) { // about 75 mph in m/s

      if (null == this.window) {

        this.window = new SpeedWindow();
        // The window's start time comes from the previous point, while its start location is the
        // first fast point.
        this.window.startTime = previousPoint.timestamp;
        this.window.endTime = -1;
        this.window.startPoint = currentPoint;
      }

      this.window.speeds.add(currentPoint.speed);

    } else {
      if (null != this.window) {
        this.window.endTime = previousPoint.timestamp;
        // The end time is the last fast point's timestamp, but the end location is the first point
        // below the threshold.
        this.window.endPoint = currentPoint;

        flushWindow();
      }
    }
  }

  public final void flushWindow() {

    // A window whose endTime is still -1 fails this check and is kept open rather than discarded;
    // for example, startTime 10000 and endTime 30000 gives 20000 ms, which passes the duration
    // test below.
    boolean isValid = (null != this.window)
      && (this.window.startTime > 0)
      && (this.window.endTime > 0)
      && (null != this.window.startPoint)
      && (this.window.endPoint != null)
      && !(this.window.speeds.isEmpty());

    if (isValid) {

      // Only windows longer than 15 seconds are reported.
      if ((window.endTime - window.startTime)
          > 15000L) {

        Double avgSpeed = GallevoUtil.average(
          window.speeds);

        Double maxSpeed = Collections.max(window.speeds);

        // Speeds are converted from m/s to mph.
        JSONObject dataJson = new JSONObject();
        try {
          dataJson.put("user_speed_mph",
                       (avgSpeed * 2.237414543194531));
          dataJson.put("max_user_speed_mph",
                       (maxSpeed * 2.237414543194531));
          dataJson.put("speed_limit_mph",
                       75.0);
        } catch (JSONException jsonException) {
          ExceptionLogger.report(jsonException);
        }

        Event.Builder builder = new Event
          .Builder(DrivingEvent.OverSpeeding, "sdk_speeding_v1",
             this.window.startTime, prod);
        builder.timestampEnd = this.window.endTime;
        builder = builder
          .setStartLocation(this.window.startPoint.latitude, this.window.startPoint.longitude)
          .setEndLocation(this.window.endPoint.latitude, this.window.endPoint.longitude);

        builder.data = dataJson.toString();
        recordEvent(builder.build());
      }

      // A valid window is cleared whether or not it was long enough to report, so short bursts are
      // dropped.
      this.window = null;
    }
  }
}
