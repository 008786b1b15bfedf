package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.ArrayList;

public class DriveEndingState extends DriveState2 {

    /**
     * 5 mph expressed in m/s.
     */
    private static final double WALKING_SPEED_MPS = 2.2351999282836914 /* 5miles per hour */;

    public ArrayList<Double> speedSamples;
    public GPS lastGps;
    public long driveStartTime;
    public int inVehicleCount;

    public DriveEndingState(DriveContext context) {
        super(TripState.DRIVE_ENDING, context, 0);
        speedSamples = new ArrayList<Double>(32);
        driveStartTime = -1;
        inVehicleCount = 0;
        // The timeout window is measured in seconds from the moment this state is created.
        driveStartTime  = Clock.now() / 1000;
    }

    @Override
    public TripState getStateType() {
        return info.type;
    }

    @Override
    public TripState onMotion(Motion motion) {
        if (TripEventTracker.instance.isWalkingDetected()) {
            return TripState.DRIVE_ENDING_BY_WALKING;
        }
        return info.type;
    }

    @Override
    public void onStateEvent(DriveEvent driveEvent, TripRecorder tripRecorder, TaskHandle taskHandle) {
        // Branches on enum ordinals, so reordering the event-type enum changes which events are
        // handled.
        switch (driveEvent.type.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                handleEvent(driveEvent.type);
                break;
            // ignore everything else
            default:
                break;
        }
    }

    @Override
    public TripState onDriveDetectionMode(GallevoDriveDetectionMode mode) {
        // Only mode ordinal 1 ends the trip; this depends on the order of the enum constants.
        if (mode.ordinal() != 1) {
            return info.type;
        }
        info.tripData.attributes.put("kTripEndReason", "AutoOff");
        return TripState.END;
    }

    @Override
    public TripState onRecognizedActivity(RecognizedActivity activity) {
        long now =  activity.generatedAtTimestamp / 1000;

        com.google.android.gms.location.c_2 mostProbableActivity = activity.getMostProbableActivity();

        // activity types 2 (on foot) and 1 (on bicycle)
        if (2 == mostProbableActivity.k()
            || 1 == mostProbableActivity.k()) {
            // Ending for walking needs confidence above 50 and more than 150 s spent in this
            // state.
            if (mostProbableActivity.j() > 50 && now - driveStartTime > 150) {
                info.tripData.attributes.put("kTripEndReason", "WalkingActivity");
                return TripState.END;
            }
        }

        if (activity.getInVehicleConfidence() >= 90) {
            inVehicleCount++;
        }

        // Three high-confidence in-vehicle readings, which need not be consecutive, return the
        // state to IN_DRIVE.
        if (inVehicleCount >= 3) {
            // reset counter and move to IN_DRIVE state again
            inVehicleCount = 0;
            return TripState.IN_DRIVE;
        }

        return checkTimeout(now);
    }

    @Override
    public TripState onGpsUpdate(GPS location) {
        if (!TripEventTracker.instance.isValidTrip()) {
            info.tripData.attributes.put("kTripEndReason", "InvalidTrip");
            return TripState.END;
        }

        if (TripEventTracker.instance.hasLowDisplacement()) {
            info.tripData.attributes.put("kTripEndReason", "LowDisplacement");
            return TripState.END;
        }

        if (TripEventTracker.instance.isWalkingDetected()) {
            return TripState.DRIVE_ENDING_BY_WALKING;
        }

        // Fixes with accuracy worse than 65 are neither stored nor counted, but can still trigger
        // the timeout.
        if (location.horizontalAccuracy > 65) {
            return checkTimeout(location.timestamp / 1000);
        }

        lastGps = location;
        speedSamples.add(location.estimatedSpeed);

        int counter = 0;
        // Samples accumulate for the whole state, so five fixes at walking speed or faster, not
        // necessarily consecutive, resume the drive.
        for (Double sp : speedSamples) {
            if (sp >= WALKING_SPEED_MPS) {
                counter += 1;
            }
        }
        if (counter >= 5) {
            // switch to correct regime
            return TripState.IN_DRIVE;
        } else {
            return checkTimeout(lastGps.timestamp / 1000);
        }
    }

    @Override
    public TripState onManualStart(String drivePurpose) {
        info.tripData.attributes.put("kTripEndReason", "ManualStart");
        return TripState.MANUAL_DRIVE;
    }

    public final TripState checkTimeout(long now) {
        if (now - driveStartTime > DefaultDelays.delaySeconds) {
            info.tripData.attributes.put("kTripEndReason", "DriveTimeout");
            return TripState.END;
        } else {
            return  info.type;
        }
    }
}
