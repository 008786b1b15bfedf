/*
 * State handler for UserState.IN_DRIVE in the trip state machine. Each input (motion, GPS,
 * recognized activity, detection mode or a manual start) returns the next UserState: IN_DRIVE to
 * stay, or END, DRIVE_ENDING, DRIVE_ENDING_BY_WALKING or MANUAL_DRIVE. When it leaves for END or
 * MANUAL_DRIVE it first records the reason under kTripEndReason in info.stateData attributes.
 * onEvent acts on a DriveAction according to its state: it cancels the pending task, then either
 * resumes the active drive or starts a new one and fires driveStart.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

public class InDriveState extends DriveState {

    public InDriveState(TripStateMachine stateMachine, TaskHandle taskHandle) {
        super(UserState.IN_DRIVE, stateMachine, 0);
    }

    @Override
    public UserState getInitialState() {
        return info.state;
    }

    @Override
    public UserState onMotion(Motion motion) {
        // Checks run in a fixed order: an invalid trip ends first, then low displacement, and only
        // then does walking move to the walking-ending state. Because of this order, an end
        // condition wins over walking. onGps applies the same order.
        if (!sink.tripProcessor.isTripEndStateOn()) {
            info.stateData.attributes.put("kTripEndReason", "InvalidTrip");
            return UserState.END;
        }
        if (sink.tripProcessor.isTripEndCandidate()) {
            info.stateData.attributes.put("kTripEndReason", "LowDisplacement");
            return UserState.END;
        }
        if (sink.tripProcessor.walking) {
            return UserState.DRIVE_ENDING_BY_WALKING;
        }
        return info.state;
    }

    @Override
    public void onEvent(DriveAction event,
                        TripManager recorder,
                        TaskHandle taskHandle) {
        // The branch is chosen by enum ordinal, so reordering UserState changes which case runs.
        // Ordinals 0, 7, 8 and 9 are reported as illegal transitions.
        switch (event.state.ordinal()) {
            case 0:
            case 7:
            case 8:
            case 9:
                reportIllegalTransition(event.state);
                break;
            case 1:
                // Cancels the pending task before resuming the existing active drive.
                taskHandle.cancelTask(DefaultDelays.ZERO_SEC);
                recorder.resumeActiveDrive();
                break;
            case 2:
            case 3: {
                // The start time comes from the stored attribute and falls back to the current
                // clock when it is missing.
                Long timestamp = (Long) event.stateData.attributes.get("kMaybeTripStartTimestamp");
                if (timestamp == null) {
                    timestamp = Clock.now();
                }
                // The detection source falls back to Auto both when the attribute is missing and
                // when findByValue returns null for its value.
                Integer detectionSourceInt = (Integer) event.stateData.attributes.get("kTripStartReason");
                DetectionSource detectionSource = null;
                if (detectionSourceInt != null) {
                    detectionSource = DetectionSource.findByValue(detectionSourceInt);
                }
                if (detectionSource == null) {
                    detectionSource = DetectionSource.Auto;
                }
                // Only for MAYBE_IN_DRIVE, endTripForMaybeInDrive is called with the current time
                // and InvalidTrip before the new drive is started.
                if (event.state.equals(UserState.MAYBE_IN_DRIVE)) {
                    recorder.endTripForMaybeInDrive(Clock.now(), "InvalidTrip");
                }
                recorder.startNewActiveDrive(null, timestamp, detectionSource);
                taskHandle.cancelTask(DefaultDelays.ZERO_SEC);
                // This may be null when no start location was stored; it is passed to driveStart
                // as is.
                GPS startLocation = (GPS) event.stateData.attributes.get("kTripStartLocation");
                Context appContext = recorder.context;
                // Read after startNewActiveDrive, so this is the trip of the drive just started.
                Trip trip = recorder.activeDrive.trip;
                GallevoUtil.getCallbackManager()
                        .driveStart(appContext, trip, startLocation);
                break;
            }
            case 5:
            case 6:
                taskHandle.cancelTask(DefaultDelays.ZERO_SEC);
                break;
            default:
                break;
        }
    }

    @Override
    public UserState onDetectionMode(GallevoDriveDetectionMode detectionMode) {
        // Only detection-mode ordinal 1 ends the trip, with reason AutoOff; every other mode keeps
        // the current state.
        switch (detectionMode.ordinal()) {
            case 1: {
                info.stateData.attributes.put("kTripEndReason", "AutoOff");
                return UserState.END;
            }
            default:
                break;
        }
        return info.state;
    }

    @Override
    public UserState onRecognizedActivity(RecognizedActivity activity) {
        boolean isVehicle;
        // Confidence must be strictly above 25; a value of exactly 25 counts as not in a vehicle
        // and leads to DRIVE_ENDING.
        boolean highConfidence = activity.getInVehicleConfidence() > 25 ? true : false;

        if (!highConfidence) { // Low in-vehicle confidence counts as not in a vehicle
            isVehicle = false;
        } else {
            int activityType = activity.getMostProbableActivity().
                    getType();
            // Only most-probable activity types 0, 3, 4 and 5 keep the drive going; any other type
            // moves to DRIVE_ENDING.
            switch (activityType) {
                case 0:
                case 3:
                case 4:
                case 5:
                    isVehicle = true;
                    break;
                default:
                    isVehicle = false;
            }
        }


        if (isVehicle) {
            return info.state;
        }
        return UserState.DRIVE_ENDING;
    }

    @Override
    public UserState onGps(GPS speedLoc) {
        if (!sink.tripProcessor.isTripEndStateOn()) {
            info.stateData.attributes.put("kTripEndReason", "InvalidTrip");
            return UserState.END;
        }
        if (sink.tripProcessor.isTripEndCandidate()) {
            info.stateData.attributes.put("kTripEndReason", "LowDisplacement");
            return UserState.END;
        }
        if (sink.tripProcessor.walking) {
            return UserState.DRIVE_ENDING_BY_WALKING;
        }
        return info.state;
    }

    @Override
    public UserState onStartManualDrive(String enableReason) {
        // The previous trip is tagged with ManualStart as its end reason before switching to
        // MANUAL_DRIVE.
        info.stateData.attributes.put("kTripEndReason", "ManualStart");
        return UserState.MANUAL_DRIVE;
    }
}
