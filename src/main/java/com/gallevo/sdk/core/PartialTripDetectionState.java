/*
 * Drive state for a partial trip. Motion, detection-mode, recognized-activity and GPS inputs each
 * return the current state unchanged, so the only transition it offers is a manual drive start.
 * Its exit and event hooks do nothing.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public class PartialTripDetectionState extends DriveState {

  public PartialTripDetectionState(TripStateMachine machine) {
    // Registers this state with the machine as PARTIAL_TRIP and passes 4 to the DriveState
    // constructor.
    super(UserState.PARTIAL_TRIP, machine, 4);
  }

  @Override
  public UserState getInitialState() {
    return info.state;
  }

  @Override
  public UserState onMotion(Motion motion) {
    return info.state;
  }

  @Override
  public UserState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
    return info.state;
  }

  @Override
  public UserState onRecognizedActivity(RecognizedActivity activity) {
    return info.state;
  }

  @Override
  public UserState onGps(GPS gps) {
    return info.state;
  }

  @Override
  public UserState onStartManualDrive(String manualDriverId) {
    // The one input that moves the machine out of this state; the driver id argument is not used.
    return UserState.MANUAL_DRIVE;
  }

  @Override
  public void onExit(DriveAction driveAction, TripManager tripManager) {
    // no-op
  }

  @Override
  public void onEvent(DriveAction driveAction, TripManager tripManager, TaskHandle taskHandle) {
    // no-op
  }
}
