/*
 * Saves the sensor samples buffered around a collision event and then reports that event.
 * saveDataOnAccident takes accelerometer and motion samples from ten seconds before to ten seconds
 * after the event timestamp out of two sliding windows. It inserts them into the data store and
 * marks accident data as saved. It then hands production accident events to the callback manager,
 * using a report built by createAccidentReport. It also sends a local broadcast for near accidents
 * and for production events. The windows must already hold the samples when saveDataOnAccident is
 * called.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.GeoPoint;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Event;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class CollisionEventHandler {

  private static final String TAG = "CollisionEventHandler";
  public Context context;
  public DataStore storage;

  public SlidingTimeWindow<AccidentRawAccelerometer> accelerometerBuffer =
      new SlidingTimeWindow<>(150, AccidentRawAccelerometer.class);
  public SlidingTimeWindow<AccidentMotion> motionBuffer =
      new SlidingTimeWindow<>(150, AccidentMotion.class);


  /**
   * Half-width of the saved window, 10 000 ms, so an event at 50 000 ms selects samples from 40
   * 000 to 60 000 ms.
   */
  public static final long ACCIDENT_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(10);

  public CollisionEventHandler(DataStore storage, Context context) {
    this.storage = storage;
    this.context = context;
  }

  /**
   * The report ID is the trip start as a decimal string (12345 gives "12345"), the location is the
   * event's start coordinates, and confidence comes from mapping the event severity through
   * SignalQuality.
   */
  public static DriveWarning createAccidentReport(Context context, Event collisionEvent,
      long tripStartTimestamp) {
    GallevoSharedPreferences store = GallevoSharedPreferences.getInstance(context);
    DriveWarning accidentReport = new DriveWarning();
    accidentReport.warningId = Long.valueOf(tripStartTimestamp).toString();
    accidentReport.location =
        new GeoPoint(collisionEvent.latitudeStart, collisionEvent.longitudeStart);
    accidentReport.timestampMillis = collisionEvent.timestamp;
    accidentReport.label = store.getSessionId();
    accidentReport.tag = store.getTrackingId();
    accidentReport.confidence = EventManagerUtil.toAccidentConfidence(
        SignalQuality.fromValue(collisionEvent.severity));
    accidentReport.details = EventManagerUtil.getAccidentIdFromEvent(collisionEvent);
    return accidentReport;
  }

  public void saveDataOnAccident(Event collisionEvent, long tripStartTimestamp) {
    long ts = collisionEvent.timestamp;
    SdkLogger.debug(TAG, "saveDataOnAccident", "Saving accident data");

    List<AccidentRawAccelerometer> accelerometerPoints =
        accelerometerBuffer.getPointsBetween(ts - ACCIDENT_WINDOW_MILLIS,
            ts + ACCIDENT_WINDOW_MILLIS, true, true);
    for (AccidentRawAccelerometer data : accelerometerPoints) {
      storage.insert(data);
    }

    List<AccidentMotion> motionPoints =
        motionBuffer.getPointsBetween(ts - ACCIDENT_WINDOW_MILLIS,
            ts + ACCIDENT_WINDOW_MILLIS, true, true);
    for (AccidentMotion data : motionPoints) {
      storage.insert(data);
    }

    // Set only after both sample lists have been inserted.
    storage.setAccidentDataSaved(true);

    // Only production accident events reach the callback.
    if (collisionEvent.eventType == DrivingEvent.Accident && collisionEvent.prod) {
      DriveWarning accidentReport = createAccidentReport(
          context, collisionEvent, tripStartTimestamp);
      GallevoUtil.getCallbackManager().accident(context, accidentReport);
    }

    // Near and production accidents are broadcast locally (to the trip manager), with the trip
    // start and event data as extras.
    if (collisionEvent.eventType == DrivingEvent.NearAccident || collisionEvent.prod) {
      // The broadcast action is derived from the event type, and because the test above is an OR,
      // a production event of any type is sent, not only accidents.
      Intent intent = new Intent(EventDetectorManager.eventName(collisionEvent.eventType));
      intent
          .putExtra("DATA_POINT_EXTRA_KEY", collisionEvent);
      intent
          .putExtra("EventTripStartTimestamp", tripStartTimestamp);
      intent
          .putExtra("EVENT_DATA_EXTRA_KEY", collisionEvent.data);
      LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

  }

}
