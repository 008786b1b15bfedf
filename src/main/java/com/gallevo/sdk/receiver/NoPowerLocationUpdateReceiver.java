/*
 * Turns passive location broadcasts into possible trip starts, but only when drive detection is
 * AUTO_ON and the auto-start mode is FallbackNoPowerLocation. handleLocationIntent filters each
 * fix by age and order, builds a GPS point, and feeds it to a lazily created SpeedEstimator whose
 * NoPowerSpeedListener is built with this receiver. doTripDetection buffers points in a
 * DistanceTracker; once there is displacement backed by enough fast points, it sends the
 * displacement event. On the SDK handler looper it sends the event directly; elsewhere it starts
 * the trip service and posts a NoPowerLocationListener. The context, buffer, estimator and last
 * fix time are kept on the receiver instance.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.core.ActivityTransition;
import com.gallevo.sdk.core.AutoStartMode;
import com.gallevo.sdk.core.Clock;
import com.gallevo.sdk.core.DetectionSource;
import com.gallevo.sdk.core.DistanceTracker;
import com.gallevo.sdk.core.SpeedEstimator;
import com.gallevo.sdk.core.NoPowerSpeedListener;
import com.gallevo.sdk.core.NoPowerLocationListener;
import com.gallevo.sdk.core.ReceiverService;
import com.gallevo.sdk.core.SdkLogger;
import com.gallevo.sdk.core.UserState;
import com.gallevo.sdk.core.ZdHandlers;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.GallevoSharedPreferences;
import com.gallevo.sdk.core.GallevoUtil;
import com.gallevo.sdk.data.GPS;

import java.util.Iterator;

public class NoPowerLocationUpdateReceiver extends ReceiverService {
  /**
   * A point whose estimatedSpeed is at or above this value counts as moving.
   */
  private static final double STATIONARY_SPEED_THRESHOLD = 4.0;
  /**
   * The count must exceed this, so at least three moving points are needed.
   */
  private static final int STATIONARY_COUNT_THRESHOLD = 2;
  private static final String LOG_TAG = "NoPowerLocationUpdateReceiver";
  public DistanceTracker gpsBuffer;
  public Context context;
  public SpeedEstimator speedEstimator;
  /**
   * Wall-clock time of the last accepted fix, starting at 0. Earlier fixes are rejected.
   */
  public long lastLocationTimestamp = 0;

  public static void notifyDisplacement(NoPowerLocationUpdateReceiver receiver) {
    receiver.sendDisplacementEvent();
  }

  public static void doTripDetection(NoPowerLocationUpdateReceiver receiver, GPS gps) {
    // The buffer is created on the first point, seeded with that point's timestamp.
    if (receiver.gpsBuffer == null) {
      receiver.gpsBuffer = new DistanceTracker(gps.timestamp);
    }
    receiver.gpsBuffer.addGps(gps);

    // A trip may have started once there is displacement backed by enough fast points
    boolean isMaybeTripStart = false;
    if (receiver.gpsBuffer.hasDisplacement()) {
      Iterator<GPS> iterator = receiver.gpsBuffer.getPoints().iterator();
      int speedPoints = 0;
      // Counts buffered points at or above the speed threshold. Because of &&, the count rises
      // only for moving points. Speeds 5, 2, 6, 7 give counts 1, 1, 2, 3, so the fourth point sets
      // isMaybeTripStart. If the points run out first, the count is logged.
      while (true) {
        if (!iterator.hasNext()) {
          SdkLogger.debug(LOG_TAG, "isMaybeTripStart",
              "Trip not started despite displacement as only %d speed points", speedPoints);
          break;
        }
        if (iterator.next().estimatedSpeed >= STATIONARY_SPEED_THRESHOLD
            && ++speedPoints > STATIONARY_COUNT_THRESHOLD) {
          isMaybeTripStart = true;
          break;
        }
      }
    }

    if (isMaybeTripStart) {
      // Off the handler looper, nothing happens when tripServiceEnabled is already true.
      if (Looper.myLooper() == ZdHandlers.getLooper()) {
        SdkLogger.debug(LOG_TAG, "doTripDetection",
            "Detected potential auto trip using NoPowerUpdate");
        receiver.sendDisplacementEvent();
      } else if (!GallevoUtil.tripServiceEnabled) {
        GallevoUtil.startTripService(receiver.context, 4);
        ZdHandlers.post(receiver.context, new NoPowerLocationListener(receiver));
      }
    }
  }

  public static Context getContext(NoPowerLocationUpdateReceiver receiver) {
    return receiver.context;
  }

  @Override
  public void onGallevoReceive(
      final Context context, final Intent intent, boolean appInitialized) {
    // Initialized apps do not use this path.
    if (appInitialized) {
      return;
    }
    handleLocationIntent(context, intent);
  }

  @Override
  public void handleIntent(Context context, Intent intent) {
    // When the SDK is ready, fixes are not used for trip detection here.
    if (isSdkReady(context)) {
      return;
    }
    handleLocationIntent(context, intent);
  }

  public final void handleLocationIntent(final Context context, final Intent intent) {
    // The application context is stored because sendDisplacementEvent and the static helpers use
    // it later.
    this.context = context.getApplicationContext();

    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    AutoStartMode autoStartMode =
        GallevoUtil.getAutoStartModeOrDefault(prefs.getSdkConfig().tripDetection);
    boolean tripDetectionEnabled =
        (prefs.getEffectiveDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) &&
            (autoStartMode == AutoStartMode.FallbackNoPowerLocation);
    // Both conditions must hold: detection mode AUTO_ON and auto-start mode
    // FallbackNoPowerLocation.
    if (!tripDetectionEnabled) {
      return;
    }

    final Location location = (Location) intent.getExtras().get("location");
    if (null == location) {
      return;
    }

    // Converts elapsed-realtime nanoseconds to milliseconds, then to wall time. A fix is dropped
    // if it is older than the last accepted fix, in the future, or more than 2000 ms old. With now
    // at 10000, a fix at 7500 is 2500 ms old and is dropped.
    final long fixTimestamp =
        Clock.elapsedToWallTime(location.getElapsedRealtimeNanos() / 1000000L);
    final long now = Clock.now();
    if ((fixTimestamp < lastLocationTimestamp ||
        fixTimestamp > now ||
        now - fixTimestamp > 2000L)) {
      return;
    }

    lastLocationTimestamp = fixTimestamp;
    GPS.Builder builder = new GPS.Builder();
    builder.timestamp = fixTimestamp;
    builder.altitude = (int) location.getAltitude();
    builder.latitude = location.getLatitude();
    builder.longitude = location.getLongitude();

    // Optional fields are set only when the fix has them. Bearing and accuracy are truncated to
    // int.
    if (location.hasBearing()) {
      builder.course = (int) location.getBearing();
    }
    if (location.hasAccuracy()) {
      builder.horizontalAccuracy = (int) location.getAccuracy();
    }
    if (location.hasSpeed()) {
      builder.rawSpeed = location.getSpeed();
    }

    // One estimator is created and reused, so its state carries across fixes.
    if (speedEstimator == null) {
      speedEstimator = new SpeedEstimator(
          new NoPowerSpeedListener(this));
    }
    speedEstimator.processGps(builder.build());
    SdkLogger.verbose(LOG_TAG, "handleIntent", location.toString());
  }

  public final void sendDisplacementEvent() {
    GallevoImpl gallevo = GallevoImpl.getInstance(context);

    // Without an SDK instance no transition is scheduled.
    if (gallevo != null) {
      gallevo.scheduleTask(
          4, UserState.MAYBE_IN_DRIVE, null,
          new ActivityTransition(DetectionSource.NoPowerLocationDisplacement)
      );

      if (!isSdkReady(context)) {
        gallevo.scheduleTask(
            4, UserState.MAYBE_IN_DRIVE, null,
            new ActivityTransition(DetectionSource.NoPowerLocationDisplacement)
        );
      }
    }
  }
}
