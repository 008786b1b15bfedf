package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * State for Teardown state.
 */
public class TeardownState extends DriveState {
    /**
     * Teardown state; motion, GPS, activity, mode changes and manual starts leave the state
     * unchanged.
     */
    public TeardownState(TripStateMachine machine) {
        super(UserState.TEARDOWN, machine, 4);
    }

    @Override
    public UserState getState() {
        return info.state;
    }

    @Override
    public UserState processMotion(Motion motion) {
        return info.state;
    }

    @Override
    public void handleEvent(DriveEvent driveEvent, TripManager tripManager, TaskHandle taskHandle) {
        // Any pending task is cancelled first, for every event type, including ones that then hit
        // the default branch.
        taskHandle.cancelTask(-1);
        switch (driveEvent.type) {
            case CRASH_RECOVERED:
                // Crash recovery returns early and does not release location updates.
                handleEventType(driveEvent.type);
                return;
            case TIMEOUT:
                tripManager.endTripForMaybeInDrive(
                        Clock.now(), "Teardown");
                tripManager.stopBackgroundTask();
                break;
            case STOP:
                break;
            case FETCH_TRIP_SUMMARY:
            case EXPLICIT_STOP:
            case USER_2W_FEEDBACK:
            case RIDE_END:
                tripManager.stopAndSaveActiveDrive("Teardown");
                tripManager.stopBackgroundTask();
                break;
            // Unlisted events return here, so location updates are released only for TIMEOUT, STOP
            // and the drive-ending events.
            default:
                return;
        }
        tripManager.releaseLocationUpdates();
    }

    @Override
    public UserState setDetectionMode(GallevoDriveDetectionMode mode) {
        return info.state;
    }

    @Override
    public UserState processRecognizedActivity(RecognizedActivity activity) {
        return info.state;
    }

    @Override
    public UserState processGPS(GPS gps) {
        return info.state;
    }

    @Override
    public UserState startManualDrive(String driverId) {
        return info.state;
    }
}
