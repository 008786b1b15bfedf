/*
 * Decides, one incoming event at a time, whether a drive that may be ending should END, go back to
 * IN_DRIVE or switch to MANUAL_DRIVE. Returning info.state keeps this state. The motion, activity
 * and GPS handlers fall through to checkWalkingTimeout when nothing else decides, and that method
 * measures time from startTimestamp, which is set at construction. Every path to END or
 * MANUAL_DRIVE first records a kTripEndReason attribute.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.ArrayList;

/**
 * State entered while a drive may be ending because the user is walking.
 * The trip ends once the walking timeout has passed; repeated in-vehicle activity
 * or high GPS speeds bring it back to IN_DRIVE.
 */
public class DriveEndingByWalkingState extends DriveState {
    /**
     * Holds every GPS speed received in this state and is never trimmed. As a result, onGps counts
     * fast readings across the whole stay, not only consecutive ones.
     */
    public ArrayList<Double> speeds = new ArrayList<>(32);
    public int inVehicleCount = 0;
    public long startTimestamp = 0;
    public GPS lastGps = null;

    public DriveEndingByWalkingState(TripStateMachine stateMachine) {
        super(UserState.DRIVE_ENDING_BY_WALKING, stateMachine, 4);
        // Sets the base for the walking timeout. checkWalkingTimeout treats this value and the
        // event timestamps as milliseconds.
        startTimestamp = Clock.now();
    }

    @Override
    public UserState getInitialState() {
        return info.state;
    }

    @Override
    public UserState onMotion(final Motion event) {
        return checkWalkingTimeout(event.timestamp);
    }

    @Override
    public void onEvent(DriveAction payload, TripManager tripWriter,
                       TaskHandle taskHandle) {
        // Several ordinals are reported as illegal transitions, two call cancelTask(60), and any
        // other ordinal is ignored. This handler never changes the state.
        switch (payload.state.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
                reportIllegalTransition(payload.state);
                break;
            case 4:
            case 5:
                taskHandle.cancelTask(60);
                break;
            default:
                break;
        }
    }

    @Override
    public UserState onDetectionMode(
            final GallevoDriveDetectionMode detectionMode) {
        // Only mode ordinal 1 ends the trip; any other mode keeps this state.
        if (detectionMode.ordinal() != 1) {
            return info.state;
        }
        info.stateData.attributes.put("kTripEndReason", "AutoOff");
        return UserState.END;
    }

    @Override
    public UserState onRecognizedActivity(final RecognizedActivity event) {
        if (event.getInVehicleConfidence() >= 90) {
            ++inVehicleCount;
        }
        // The readings that reach 90 need not be consecutive. Example: confidences 95, 40, 92, 90
        // bring the count to 3 on the fourth reading, which resets it and returns IN_DRIVE.
        if (inVehicleCount >= 3) {
            inVehicleCount = 0;
            return UserState.IN_DRIVE;
        }
        return checkWalkingTimeout(event.generatedAtTimestamp);
    }

    @Override
    public UserState onGps(final GPS event) {
        // Both trip-end checks run before the fix is stored. So InvalidTrip takes priority over
        // LowDisplacement, and both take priority over a high speed.
        if (!sink.tripProcessor.isTripEndStateOn()) {
            info.stateData.attributes.put("kTripEndReason", "InvalidTrip");
            return UserState.END;
        }

        if (sink.tripProcessor.isTripEndCandidate()) {
            info.stateData.attributes.put("kTripEndReason", "LowDisplacement");
            return UserState.END;
        }

        lastGps = event;
        speeds.add(Double.valueOf(event.estimatedSpeed));
        int fastCount = 0;
        for (double speed : speeds) {
            if (speed >= DriveEndingState.WALKING_SPEED_MPS) {
                ++fastCount;
            }
        }
        // Three fixes at or above WALKING_SPEED_MPS at any point in this stay return IN_DRIVE,
        // even when slow fixes lie between them.
        if (fastCount >= 3) {
            return UserState.IN_DRIVE;
        }
        return checkWalkingTimeout(lastGps.timestamp);
    }

    public final UserState checkWalkingTimeout(long timestamp) {
        TripProcessor detector = sink.tripProcessor;
        // native check whether the user is likely walking rather than driving
        boolean userLikelyWalking;
        // For an inactive trip the native check is skipped and walking counts as false, which
        // selects the fixed 60-second delay.
        if (detector.tripActive) {
            userLikelyWalking = cdetectorlibJNI.s9cad45b_s71a2322(detector.swigCPtr, detector);
        } else {
            detector.maybeLogError("Cannot determine for inactive trip");
            userLikelyWalking = false;
        }
        long delay;
        if (userLikelyWalking) {
            delay = DefaultDelays.delaySeconds;
        } else {
            delay = 60L;
        }
        // Example: with startTimestamp 10000 and no walking, the window is 60000 ms. An event at
        // 70000 ends the trip with WalkingDetector, while one at 69999 keeps this state.
        if (timestamp - startTimestamp >= delay * 1000L) {
            info.stateData.attributes.put("kTripEndReason", "WalkingDetector");
            return UserState.END;
        }
        return info.state;
    }

    @Override
    public UserState onStartManualDrive(final String optionalTripId) {
        info.stateData.attributes.put("kTripEndReason", "ManualStart");
        return UserState.MANUAL_DRIVE;
    }
}
