/*
 * Handles the manual-drive user state: onEvent starts, resumes, ends or saves drives on the trip
 * manager according to the ordinal of the event's state. onGps reports the drive start through the
 * callback manager on the first fix, and onStopManualDrive records an end reason and returns END,
 * while other inputs keep the current state.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

public class ManualDriveState extends DriveState {
  /* The tracking ID of the manual drive. */
  public String trackingId;

  /* True until the drive start has been reported on the first GPS point. */
  public boolean driveActive = true;

  public TripManager tripContext;

  public ManualDriveState(String trackingId, TripStateMachine tripFSM, TripManager tripManager) {
    super(UserState.MANUAL_DRIVE, tripFSM, 0);
    this.trackingId = trackingId;
    // Kept because onGps receives no trip manager of its own.
    this.tripContext = tripManager;
  }

  @Override
  public UserState getInitialState() {
    return info.state;
  }

  @Override
  public void onEvent(DriveAction event, TripManager tripManager, TaskHandle taskHandle) {
    // Ordinals 0 and 3 just start a new manual drive under trackingId; 2 first ends a possible
    // in-drive trip and 4 to 6 first stop and save the active drive with its stored end reason,
    // both then starting one; 1 resumes the active drive; 8 and 9 are reported as illegal;
    // anything else does nothing.
    switch (event.state.ordinal()) {
      case 0:
      case 3:
        break;

      case 1:
        tripManager.resumeActiveDrive();
        // Cleared so onGps reports no start for a resumed drive.
        driveActive = false;
        return;

      case 2:
        tripManager.endTripForMaybeInDrive(Clock.now(), "ManualStart");
        break;

      case 4:
      case 5:
      case 6:
        tripManager.stopAndSaveActiveDrive((String) event.stateData.attributes.get("kTripEndReason"));
        taskHandle.cancelTask(-1);
        break;

      case 8:
      case 9:
        reportIllegalTransition(event.state);
        return;

      default:
        return;
    }
    tripManager.startNewActiveDrive(trackingId, null, DetectionSource.Manual);
  }

  @Override
  public UserState onStartManualDrive(String trackingId) {
    SdkLogger.debug("ManualDriveState", "processStartOfManualDrive",
        "Manual trip with tracking Id " + trackingId + " already in progress");
    return UserState.MANUAL_DRIVE;
  }

  @Override
  public UserState onMotion(Motion motion) {
    return info.state;
  }

  @Override
  public UserState onGps(GPS gps) {
    if (driveActive) {
      TripManager tripManager = this.tripContext;
      Context context = tripManager.context;
      Trip trip = tripManager.activeDrive.trip;
      GallevoUtil.getCallbackManager().driveStart(context, trip, gps);
      driveActive = false;
    }
    return info.state;
  }

  @Override
  public UserState onRecognizedActivity(RecognizedActivity recognizedActivity) {
    return info.state;
  }

  @Override
  public UserState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
    return info.state;
  }

  @Override
  public UserState onStopManualDrive() {
    info.stateData.attributes.put("kTripEndReason", "ManualStop");
    return UserState.END;
  }
}
