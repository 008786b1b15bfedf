/*
 * Receives local broadcasts and routes them to the TripManager by action: GPS, motion,
 * recognized-activity and high-frequency GPS points go to the matching listener method, accident
 * events go to processAccident, near-accident events are only logged, and drive-detection mode
 * changes go to setDriveDetectionMode. registerReceiver builds a filter for the seven actions
 * onReceive checks and registers this handler with a LocalBroadcaster.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * Sends broadcast data points to the TripManager. Each branch needs a non-null payload.
 */
public class DataPointReceiver extends BroadcastHandler {
  public TripManager listener;

  public DataPointReceiver(TripManager listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals("com.gallevo.sdk.GPS")) {
      GPS gpsPoint = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (gpsPoint != null) {
        // The clock is synced to the point's timestamp before forwarding, and the same order is
        // kept in the motion, recognized-activity and high-frequency GPS branches.
        Clock.syncTime(gpsPoint.timestamp);
        listener.onGps(gpsPoint);
      }
    } else if (action.equals("com.gallevo.sdk.Motion")) {
      Motion motion = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (motion != null) {
        Clock.syncTime(motion.timestamp);
        listener.onMotion(motion);
      }
    }  else if (action.equals("com.gallevo.sdk.RecognizedActivity")) {
      RecognizedActivity recognizedActivity = intent.getParcelableExtra(
              "DATA_POINT_EXTRA_KEY");
      if (recognizedActivity != null) {
        Clock.syncTime(recognizedActivity.timestamp);
        listener.onRecognizedActivity(recognizedActivity);
      }
    } else if (action.equals(EventDetectorManager.eventName(DrivingEvent.Accident))) {
      Event accident = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      // -1 is the default when the extra is absent; such accidents, like those without a payload,
      // are dropped.
      long eventTripStartTimestamp = intent.getLongExtra("EventTripStartTimestamp",
              -1);
      if (accident != null && eventTripStartTimestamp != -1) {
        listener.processAccident(accident, eventTripStartTimestamp);
      }
    } else if (action.equals(EventDetectorManager.eventName(DrivingEvent.NearAccident))) {
      Event nearAccident = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      long eventTripStartTimestamp = intent.getLongExtra("EventTripStartTimestamp",
              -1);
      if (nearAccident != null && eventTripStartTimestamp != -1) {
        // Near accidents are not forwarded to the listener; only a high-confidence one is logged
        // with its delay from event time to now and recorded through setDebugTimestamp.
        GallevoSharedPreferences settings = GallevoSharedPreferences.getInstance(listener.context);

        if (EventManagerUtil.isHighConfidenceNearAccident(nearAccident)) {
          SdkLogger.debug("TripManager", "processNearAccident", "High impulse near accident occurred at %d with latency: %d",
                  nearAccident.timestamp, Clock.now() - nearAccident.timestamp);
          settings.setDebugTimestamp(Clock.now());
        }
      }
    } else if (action.equals("com.gallevo.sdk.DriveDetectionMode")) {
      GallevoDriveDetectionMode mode = (GallevoDriveDetectionMode) intent.getSerializableExtra(
              "DRIVE_DETECTION_MODE_EXTRA_KEY");
      // Unlike the branches above, the mode is forwarded without a null check, so a missing extra
      // reaches setDriveDetectionMode as null.
      listener.setDriveDetectionMode(mode);
    } else if (action.equals("com.gallevo.sdk.HighFreqGps")) {
      HighFreqGps hGps = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (hGps == null) {
        // A null high-frequency point is logged rather than dropped silently.
        SdkLogger.debug("DataPointReceiver", "onHandleIntent", "Received null high freq gps point in DataPointReceiver");
      } else {
        Clock.syncTime(hGps.timestamp);
        listener.onHighFreqGps(hGps);
      }
    }
  }

  public void registerReceiver(LocalBroadcaster broadcaster) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.gallevo.sdk.GPS");
    intentFilter.addAction("com.gallevo.sdk.Motion");
    intentFilter.addAction(EventDetectorManager.eventName(DrivingEvent.Accident));
    intentFilter.addAction(EventDetectorManager.eventName(DrivingEvent.NearAccident));
    intentFilter.addAction("com.gallevo.sdk.RecognizedActivity");
    intentFilter.addAction("com.gallevo.sdk.DriveDetectionMode");
    intentFilter.addAction("com.gallevo.sdk.HighFreqGps");
    // registered is inherited from BroadcastHandler and is set before the handler and filter go to
    // the broadcaster.
    this.registered = true;
    broadcaster.register(this, intentFilter);
  }
}
