package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.DriveRole;
import com.gallevo.sdk.core.TransportMode;

/**
 * The SDK can make certain mistakes in determining the transportation mode
 * or the traveler mode from the sensor data. If you are aware of such a mistake,
 * you can provide such feedback for SDK and algorithm improvement.
 */
public class TripFeedback extends DataPoint {
    public static final String LOG_TAG = "TripFeedback";

    @Override
    public String toString() {
        String description = tripTimestamp + " - " + transportationMode;
        if (travelerMode != null) {
            description += "/" + travelerMode;
        }
        return description;
    }

    /**
     * The timestamp of the trip. This serves to identify the trip the
     * feedback belongs to.
     */
    public long tripTimestamp;
    /**
     * The transportation mode the client expects the trip to have.
     */
    public TransportMode transportationMode;
    /**
     * The traveler mode the client expects the trip to have, or null.
     */
    public DriveRole travelerMode;
    /**
     * Whether the trip was falsely detected.
     */
    public boolean falseTrip;

    @Override
    public int uploadSizeBytes() {
        return 28;
    }
}
