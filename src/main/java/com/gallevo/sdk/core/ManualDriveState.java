package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.LinkedList;

/**
 * State where Manual Drive is created.
 */
public class ManualDriveState extends DriveState {

  public DistanceTracker driveTracker;
  public boolean startReasonSaved = false;

  /**
   * Begins in the high-power ready-for-drive state; the trailing 4 is passed to DriveState
   * unchanged.
   */
  public ManualDriveState(DriveContext info) {
    super(TripState.HIGH_POWER_READY_FOR_DRIVE, info, 4);
  }

  @Override
  public TripState onEnd() {
    reportIllegalState("Manual Drive end cannot be called in state: " + info.currentState.name());
    return info.currentState;
  }

  @Override
  public TripState processMotion(Motion motion) {
    return info.currentState;
  }

  @Override
  public TripState processRecognizedActivity(RecognizedActivity activity) {
    return info.currentState;
  }

  @Override
  public void onEnter(DriveAction action, TripManager tripManager,
                      TaskHandle taskHandle) {
    int ordinal = action.type.ordinal();
    // Entering state: replaces data collection with a new distance tracker and location updates at
    // the value 100.
    if (ordinal == 0) {
      tripManager.stopDataCollection();
      driveTracker = new DistanceTracker(Clock.now());
      tripManager.startLocationUpdates(100);
    } else if (ordinal == 1 || ordinal == 2 || ordinal == 4
        || ordinal == 7 || ordinal == 8 || ordinal == 9) {
      // Error states
      reportIllegalState("Illegal state transition");
    }
  }

  @Override
  public TripState startManualDrive(String eventSource) {
    return TripState.MANUAL_DRIVE;
  }

  @Override
  public TripState processGps(GPS gps) {
    // driveTracker is created only on enter action 0, so GPS must not arrive before that.
    driveTracker.addGps(gps);
    // Moving more than 500 m from the start promotes the manual drive to IN_DRIVE.
    if (driveTracker.getMaxDistance() > 500.0) {
      long maxDistanceTimestamp = driveTracker.maxDistanceTimestamp;
      // The estimated start is the window length before the farthest fix; -1 when no farthest
      // timestamp has been recorded.
      long maybeTripStart = maxDistanceTimestamp > 0L
          ? maxDistanceTimestamp - driveTracker.windowSeconds * 1000
          : -1L;

      // Keeps the first start reason and timestamp even if this runs again.
      if (!startReasonSaved) {
        startReasonSaved = true;

        info.tripData.attributes.put("kMaybeTripStartTimestamp", maybeTripStart);
        info.tripData.attributes.put("kTripStartReason",
            DetectionSource.NoActivityDisplacement.value);
      }
      return TripState.IN_DRIVE;
    }
    return info.currentState;
  }

  @Override
  public void onAction(DriveAction action, TripManager tripManager) {
    int ordinal = action.type.ordinal();
    LinkedList<GPS> allGps;
    // Action 4 replays the buffered fixes; actions 7, 8 and 9 call replay with null; any other
    // action does nothing.
    if (ordinal != 4) {
      if (ordinal != 7 && ordinal != 8 && ordinal != 9) {
        return;
      }
      allGps = null;
    } else {
      allGps = driveTracker.gpsBuffer.getAll();
    }
    tripManager.replayGpsData(allGps);
  }

  @Override
  public TripState setDetectionMode(GallevoDriveDetectionMode detectionMode) {
    // Only detection mode ordinal 1 ends the manual drive; other modes leave the state as it is.
    if (detectionMode.ordinal() != 1) {
      return info.currentState;
    }
    return TripState.END;
  }
}
