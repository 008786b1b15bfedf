/*
 * Terminal state of the trip state machine. Every input handler returns the current state, so no
 * motion, GPS, activity, mode or manual-drive input moves out of END. onEvent cancels the pending
 * task, runs the cleanup matching the state carried by the event, then cleans up the GallevoImpl
 * instance if one exists.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public class TripEndState extends DriveState {

  public TripEndState(TripStateMachine driveContext) {
    super(UserState.END, driveContext, 4);
  }

  @Override public UserState getInitialState() {
    return this.info.state;
  }

  @Override public UserState onMotion(Motion motion) {
    return this.info.state;}

  @Override public UserState onDetectionMode(GallevoDriveDetectionMode mode) {
    return this.info.state;}

  @Override public UserState onRecognizedActivity(RecognizedActivity activity) {
    return this.info.state;}

  @Override public UserState onGps(GPS gps) {
    return this.info.state;}

  @Override public UserState onStartManualDrive(String stringEvent) {
    return this.info.state;}

  @Override public void onEvent(DriveAction event, TripManager driveRecorder,
      TaskHandle taskHandle) {
    // Read before the switch and passed on as is; it is null when the attribute is absent.
    String tripEndReason = (String) event.stateData.attributes.get("kTripEndReason");
    taskHandle.cancelTask(-1);
    // Branches on the ordinal, so reordering UserState's constants changes which cleanup runs.
    switch (event.state.ordinal()) {
      case 0:
      case 9:
        reportIllegalTransition(event.state);
        break;
      // Recovers the partial trip, then falls through to the same save and stop steps as 4 to 7.
      case 1:
        driveRecorder.recoverPartialTrip();
        // fallthrough
      case 4:
      case 5:
      case 6:
      case 7:
        driveRecorder.stopAndSaveActiveDrive(tripEndReason);
        driveRecorder.stopBackgroundTask();
        driveRecorder.stopLocationUpdates();
        break;
      // Ends the trip as a false detection at the current time rather than saving it.
      case 2:
        driveRecorder.endTripForMaybeInDrive(
          Clock.now(),
          "FalseDetection"
        );
        driveRecorder.stopBackgroundTask();
        driveRecorder.stopLocationUpdates();
        break;
      case 3:
        driveRecorder.stopLocationUpdates();
        break;
      default:
        break;
    }
    // Runs after every event, including illegal transitions and unmatched ordinals.
    GallevoImpl sInstance = GallevoImpl.sInstance;
    if (sInstance != null) {
      sInstance.cleanup();
    }
  }
}
