package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public class TripEndState extends DriveState2 {

  public TripEndState(DriveContext driveContext) {
    // The state is fixed at END; every on* callback below returns it unchanged, so once here no
    // input moves the trip to another state.
    super(TripState.END, driveContext, 4);
  }

  @Override public TripState getDefaultState() {
    return this.info.state;
  }

  @Override public TripState onMotion(Motion motion) {
    return this.info.state;}

  @Override public TripState onDriveDetectionMode(GallevoDriveDetectionMode mode) {
    return this.info.state;}

  @Override public TripState onRecognizedActivity(RecognizedActivity activity) {
    return this.info.state;}

  @Override public TripState onGps(GPS gps) {
    return this.info.state;}

  @Override public TripState onStringEvent(String stringEvent) {
    return this.info.state;}

  @Override public void handleEvent(DriveState2.DriveEvent event, TripRecorder driveRecorder,
      TaskHandle taskHandle) {
    // May be null when the event carries no end reason; it is passed on as is.
    String tripEndReason = (String) event.payload.extras.get("kTripEndReason");
    // Pending work is cancelled before any event-specific cleanup runs.
    taskHandle.cancelTask(-1);
    switch (event.type.ordinal()) {
      case 0:
      case 9:
        handleCommonEvent(event.type);
        break;
      case 1:
        // After recovering the partial trip this case falls through on purpose, so it also saves
        // and stops like cases 4 to 7.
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
      // This path ends the trip with the "FalseDetection" reason instead of the payload's reason.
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
    // Cleanup runs after every event type, including the default, when an instance exists.
    GallevoImpl sInstance = GallevoImpl.sInstance;
    if (sInstance != null) {
      sInstance.cleanup();
    }
  }
}
