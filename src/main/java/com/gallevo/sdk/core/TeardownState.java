/*
 * The teardown state of the trip state machine: every motion, GPS, activity, mode and manual drive
 * callback returns this same state, so the machine stays here. onEvent cancels the pending task
 * and releases resources according to the state carried by the event, ending a maybe-drive as a
 * trip or stopping and saving an active drive, then stopping location updates.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * State for Teardown state.
 */
public class TeardownState extends DriveState {
    public TeardownState(TripStateMachine machine) {
        super(UserState.TEARDOWN, machine, 4);
    }

    @Override
    public UserState getInitialState() {
        return info.state;
    }

    @Override
    public UserState getState() {
        return info.state;
    }

    @Override
    public UserState onMotion(Motion motion) {
        return info.state;
    }

    @Override
    public void onEvent(DriveAction driveEvent, TripManager tripManager, TaskHandle taskHandle) {
        // The pending task is cancelled before the switch, so this happens even for START and for
        // unlisted states.
        taskHandle.cancelTask(-1);
        switch (driveEvent.state) {
            case START:
                // Teardown before any state ran returns early and does not release location updates.
                reportIllegalTransition(driveEvent.state);
                return;
            case MAYBE_IN_DRIVE:
                // A maybe-drive is ended with the current time and the reason "Teardown" rather
                // than saved as an active drive.
                tripManager.endTripForMaybeInDrive(
                        Clock.now(), "Teardown");
                tripManager.stopBackgroundTask();
                break;
            case HIGH_POWER_READY_FOR_DRIVE:
                // Nothing to end here; control falls through to stopping location updates.
                break;
            case IN_DRIVE:
            case DRIVE_ENDING:
            case DRIVE_ENDING_BY_WALKING:
            case MANUAL_DRIVE:
                tripManager.stopAndSaveActiveDrive("Teardown");
                tripManager.stopBackgroundTask();
                break;
            // Unlisted states return here, so location updates are released only after MAYBE_IN_DRIVE,
            // HIGH_POWER_READY_FOR_DRIVE and the drive states.
            default:
                return;
        }
        tripManager.stopLocationUpdates();
    }

    @Override
    public UserState onDetectionMode(GallevoDriveDetectionMode mode) {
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
    public UserState onStartManualDrive(String driverId) {
        return info.state;
    }
}
