/*
 * A drive state that stops data collection on entry and watches high-accuracy GPS for
 * displacement. onGps feeds each fix into a DistanceTracker created in onEvent, so onEvent must
 * run before any fix arrives. When the maximum distance exceeds 500 m, it records the start
 * attributes once and moves to IN_DRIVE. On some exits, the tracker's buffered fixes are replayed
 * to the trip manager.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.google.android.gms.location.LocationRequest;

import java.util.LinkedList;

/**
 * State where Manual Drive is created.
 */
public class HighPowerReadyForDriveState extends DriveState {

  public DistanceTracker driveTracker;
  public boolean startReasonSaved = false;

  public HighPowerReadyForDriveState(TripStateMachine info) {
    super(UserState.HIGH_POWER_READY_FOR_DRIVE, info, 4);
  }

  @Override
  public UserState getInitialState() {
    return info.state;
  }

  @Override
  public UserState onStopManualDrive() {
    reportIllegalState("Manual Drive end cannot be called in state: " + info.state.name());
    return info.state;
  }

  @Override
  public UserState onMotion(Motion motion) {
    return info.state;
  }

  @Override
  public UserState onRecognizedActivity(RecognizedActivity activity) {
    return info.state;
  }

  @Override
  public void onEvent(DriveAction action, TripManager tripManager,
                      TaskHandle taskHandle) {
    int ordinal = action.state.ordinal();
    // Ordinal 0 is the only case that creates driveTracker, and every other ordinal leaves it as
    // it was.
    if (ordinal == 0) {
      tripManager.stopDataCollection();
      driveTracker = new DistanceTracker(Clock.now());
      tripManager.startLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY);
    } else if (ordinal == 1 || ordinal == 2 || ordinal == 4
        || ordinal == 7 || ordinal == 8 || ordinal == 9) {
      // Error states
      reportIllegalState("Illegal state transition");
    }
  }

  @Override
  public UserState onStartManualDrive(String eventSource) {
    return UserState.MANUAL_DRIVE;
  }

  @Override
  public UserState onGps(GPS gps) {
    driveTracker.addGps(gps);
    // The 500 m threshold equals DistanceTracker's displacement limit, so this condition matches
    // hasDisplacement.
    if (driveTracker.getMaxDistance() > 500.0) {
      long maxDistanceTimestamp = driveTracker.maxDistanceTimestamp;
      // The estimated start is one window before the farthest fix, and a timestamp of 0 or less
      // gives -1. For example, if windowSeconds is 300 and the maximum is at 1,000,000 ms, the
      // start is 700,000 ms.
      long maybeTripStart = maxDistanceTimestamp > 0L
          ? maxDistanceTimestamp - driveTracker.windowSeconds * 1000
          : -1L;

      // The flag keeps the first start timestamp and reason from being overwritten by later fixes.
      if (!startReasonSaved) {
        startReasonSaved = true;

        info.stateData.attributes.put("kMaybeTripStartTimestamp", maybeTripStart);
        info.stateData.attributes.put("kTripStartReason",
            DetectionSource.NoActivityDisplacement.value);
      }
      return UserState.IN_DRIVE;
    }
    return info.state;
  }

  @Override
  public void onExit(DriveAction action, TripManager tripManager) {
    int ordinal = action.state.ordinal();
    LinkedList<GPS> allGps;
    // Ordinal 4 replays the buffered window, newest first, while ordinals 7, 8 and 9 pass null,
    // and any other ordinal replays nothing.
    if (ordinal != 4) {
      if (ordinal != 7 && ordinal != 8 && ordinal != 9) {
        return;
      }
      allGps = null;
    } else {
      allGps = driveTracker.getPoints();
    }
    tripManager.replayGpsData(allGps);
  }

  @Override
  public UserState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
    if (detectionMode.ordinal() != 1) {
      return info.state;
    }
    return UserState.END;
  }
}
