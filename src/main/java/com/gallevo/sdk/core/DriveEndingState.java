/*
 * Decides, while a drive may be ending, whether the trip ends, goes back to driving, moves to the
 * walking-based ending state or stays put, using motion, activity, GPS, detection-mode and
 * manual-start inputs. Each handler returns the next UserState, and returning info.state means no
 * change. Every path to END first writes a reason under the kTripEndReason attribute. Time in the
 * state is measured from stateEnteredSeconds, set at construction. checkTimeout ends the trip once
 * that span passes DefaultDelays.delaySeconds.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class DriveEndingState extends DriveState {

    /**
     * Threshold compared with each accepted fix's estimatedSpeed in onGps.
     */
    static final double WALKING_SPEED_MPS = 2.2351999282836914 /* 5miles per hour */;

    /**
     * Every accepted fix's speed is appended, and the whole list is recounted on each fix, so
     * qualifying speeds need not be consecutive.
     */
    public ArrayList<Double> speedSamples;
    public GPS lastGps;
    public long stateEnteredSeconds;
    /**
     * Counts activity readings with in-vehicle confidence of at least 90 since the state was
     * entered or last reset; the readings need not be consecutive.
     */
    public int inVehicleCount;

    public DriveEndingState(TripStateMachine stateMachine) {
        super(UserState.DRIVE_ENDING, stateMachine, 0);
        speedSamples = new ArrayList<Double>(32);
        stateEnteredSeconds = -1;
        inVehicleCount = 0;
        // Kept in seconds to match the now values, which come from activity and GPS millisecond
        // timestamps divided by 1000.
        stateEnteredSeconds  = Clock.now() / 1000;
    }

    @Override
    public UserState getInitialState() {
        return info.state;
    }

    @Override
    public UserState onMotion(Motion motion) {
        if (sink.tripProcessor.walking) {
            return UserState.DRIVE_ENDING_BY_WALKING;
        }
        return info.state;
    }

    @Override
    public void onEvent(DriveAction driveEvent, TripManager tripRecorder, TaskHandle taskHandle) {
        // The listed ordinals are only reported as illegal transitions; this handler never changes
        // state.
        switch (driveEvent.state.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                reportIllegalTransition(driveEvent.state);
                break;
            // ignore everything else
            default:
                break;
        }
    }

    @Override
    public UserState onDetectionMode(GallevoDriveDetectionMode mode) {
        if (mode.ordinal() != 1) {
            return info.state;
        }
        info.stateData.attributes.put("kTripEndReason", "AutoOff");
        return UserState.END;
    }

    @Override
    public UserState onRecognizedActivity(RecognizedActivity activity) {
        long now =  activity.generatedAtTimestamp / 1000;

        DetectedActivity mostProbableActivity = activity.getMostProbableActivity();

        // activity types 2 (on foot) and 1 (on bicycle)
        if (2 == mostProbableActivity.getType()
            || 1 == mostProbableActivity.getType()) {
            // Ends only if confidence exceeds 50 and more than 150 seconds have passed since
            // entering the state; e.g. entered at 1000 s, a confident on-foot reading at 1120 s
            // falls through to the vehicle and timeout checks.
            if (mostProbableActivity.getConfidence() > 50 && now - stateEnteredSeconds > 150) {
                info.stateData.attributes.put("kTripEndReason", "WalkingActivity");
                return UserState.END;
            }
        }

        if (activity.getInVehicleConfidence() >= 90) {
            inVehicleCount++;
        }

        // Example: in-vehicle confidences 95, 80, 92, 90 reach a count of 3 on the fourth reading,
        // which returns to IN_DRIVE.
        if (inVehicleCount >= 3) {
            // reset counter and move to IN_DRIVE state again
            inVehicleCount = 0;
            return UserState.IN_DRIVE;
        }

        return checkTimeout(now);
    }

    @Override
    public UserState onGps(GPS location) {
        // The checks run in this order, so an invalid trip or low displacement ends the trip even
        // while walking is flagged.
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

        // Fixes with horizontal accuracy above 65 are neither stored nor counted, but they can
        // still trigger the timeout through their own timestamp.
        if (location.horizontalAccuracy > 65) {
            return checkTimeout(location.timestamp / 1000);
        }

        lastGps = location;
        speedSamples.add(location.estimatedSpeed);

        int counter = 0;
        for (Double sp : speedSamples) {
            if (sp >= WALKING_SPEED_MPS) {
                counter += 1;
            }
        }
        // Example: speeds 3.0, 1.0, 2.5, 2.3, 4.0, 2.24 give five at or above the threshold, so
        // the sixth fix returns to IN_DRIVE.
        if (counter >= 5) {
            // switch to correct regime
            return UserState.IN_DRIVE;
        } else {
            return checkTimeout(lastGps.timestamp / 1000);
        }
    }

    @Override
    public UserState onStartManualDrive(String drivePurpose) {
        info.stateData.attributes.put("kTripEndReason", "ManualStart");
        return UserState.MANUAL_DRIVE;
    }

    /**
     * now is in seconds; the trip ends only when strictly more than delaySeconds have passed since
     * the state was entered.
     */
    public final UserState checkTimeout(long now) {
        if (now - stateEnteredSeconds > DefaultDelays.delaySeconds) {
            info.stateData.attributes.put("kTripEndReason", "DriveTimeout");
            return UserState.END;
        } else {
            return  info.state;
        }
    }
}
