/*
 * Waits, after a possible drive start, for enough fast and accurate fixes or for a timeout.
 * onEvent starts high-accuracy updates and a maybe-trip, then schedules a timer that moves to END
 * if this state is still current. onGps counts qualifying fixes, and after three it stores the
 * start data and moves to IN_DRIVE. onRecognizedActivity tracks the latest in-vehicle confidence.
 * onExit turns the fix counts, elapsed time, reason and confidences into a DriveStateEvent, which
 * goes out on the local bus.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.google.android.gms.location.LocationRequest;

/**
 * State entered when a drive may have started (an in-vehicle activity or a displacement seen
 * without power). Location updates run at high accuracy; fixes at driving speed confirm the drive,
 * otherwise the state times out as a false detection.
 */
public class MaybeInDriveState extends DriveState {

  /**
   * 4 m/s, about 9 mph: a fix at least this fast and accurate to 65 m counts as driving.
   */
  private static final double DRIVING_SPEED_MPS = 4.0;
  /**
   * The fixes need not be consecutive, because drivingFixCount is never reset while in this state.
   */
  private static final int DRIVING_FIX_COUNT = 3;

  public final Context context;
  public final ActivityTransition transition;
  public long enterTimestamp = Clock.now();
  public int numGpsPoints = 0;
  public int drivingFixCount = 0;
  /**
   * A value of -1 means no activity has been recognized since entry.
   */
  public int currentInVehicleConfidence = -1;

  public MaybeInDriveState(TripStateMachine machine, Context context,
                           ActivityTransition transition, TripManager tripManager) {
    super(UserState.MAYBE_IN_DRIVE, machine, 4);
    this.context = context;
    this.transition = transition;
  }

  @Override
  public UserState getInitialState() {
    return info.state;
  }

  @Override
  public void onEvent(DriveAction action, TripManager tripManager, final TaskHandle taskHandle) {
    if (action.state != UserState.START) {
      reportIllegalTransition(action.state);
      return;
    }
    // The entry time is reset here, so elapsed time and the trip start count from onEvent rather
    // than from construction.
    enterTimestamp = Clock.now();
    tripManager.startLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY);
    tripManager.startTripForMaybeInDrive(enterTimestamp, getSource());
    taskHandle.schedule(new Runnable() {
      @Override
      public void run() {
        // If the state machine has already moved on, the timer does nothing, so a late timer
        // cannot end a drive that was confirmed.
        if (sink.currentState == MaybeInDriveState.this) {
          sink.transitionTo(UserState.END);
        }
      }
    }, DefaultDelays.delaySeconds * 1000L);
  }

  @Override
  public UserState onGps(GPS gps) {
    numGpsPoints++;
    // For example, fixes at speeds of 5, 2, 6 and 4 m/s, each accurate to 30 m, reach the count of
    // three on the fourth fix, because the 2 m/s fix does not count.
    if (gps.horizontalAccuracy <= 65 && gps.estimatedSpeed >= DRIVING_SPEED_MPS) {
      drivingFixCount++;
    }
    if (drivingFixCount >= DRIVING_FIX_COUNT) {
      // The trip start is the time this state was entered, not the time of the third fix.
      info.stateData.attributes.put("kMaybeTripStartTimestamp", enterTimestamp);
      info.stateData.attributes.put("kTripStartReason", getSource().value);
      info.stateData.attributes.put("kTripStartLocation", gps);
      return UserState.IN_DRIVE;
    }
    return info.state;
  }

  @Override
  public UserState onMotion(Motion motion) {
    return info.state;
  }

  @Override
  public UserState onRecognizedActivity(RecognizedActivity activity) {
    currentInVehicleConfidence = activity.getInVehicleConfidence();
    return info.state;
  }

  @Override
  public UserState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
    if (detectionMode != GallevoDriveDetectionMode.AUTO_OFF) {
      return info.state;
    }
    // This reason is read back in onExit, where it overrides the default reason of the next
    // state's name.
    info.stateData.attributes.put("kTripEndReason", "AutoOff");
    return UserState.END;
  }

  @Override
  public UserState onStartManualDrive(String trackingId) {
    return UserState.MANUAL_DRIVE;
  }

  /**
   * Tells the SDK metrics how the detection went.
   */
  @Override
  public void onExit(DriveAction next, TripManager tripManager) {
    sink.transitionHandler.cancelTask(-1);
    String reason = (String) info.stateData.attributes.get("kTripEndReason");
    // The from-confidence is the transition's from-activity value, or -1. The to-confidence is the
    // latest recognized value, falling back to the transition's to-activity value, and it is -1
    // when there is no transition.
    DriveStateEvent event = new DriveStateEvent(next.state, Clock.now() - enterTimestamp,
        getSource(), numGpsPoints, reason == null ? next.state.name() : reason,
        transition == null || transition.fromActivity == null ? -1
            : transition.fromActivity.getInVehicleConfidence(),
        currentInVehicleConfidence != -1 || transition == null || transition.toActivity == null
            ? currentInVehicleConfidence : transition.toActivity.getInVehicleConfidence());
    Intent intent = new Intent("in_detection_event");
    intent.putExtra("in_detection_event", event);
    // Delivery is asynchronous on the SDK looper, and only to receivers registered at this moment.
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
  }

  private DetectionSource getSource() {
    // If there is no transition or transition type, the source is Auto.
    return transition == null || transition.transitionType == null
        ? DetectionSource.Auto : transition.transitionType;
  }
}
