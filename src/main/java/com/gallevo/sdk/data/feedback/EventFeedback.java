package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.DrivingEvent;

/**
 * Represents a feedback provided by the app on an event that
 * might have been detected by the SDK during a trip.
 */
public class EventFeedback extends DataPoint {
    public static final String LOG_TAG = "EventFeedback";
    /**
     * Timestamp when the event occurred.
     */
    public long eventTimestamp;

    /**
     * The timestamp of the trip which contains the event that is the
     * feedback. This serves to match the feedback to the corresponding
     * trip.
     */
    public long tripTimestamp;

    /**
     * If this is true, the event was a false positive event detected
     * by the SDK.
     */
    public boolean falseEvent;

    /**
     * This is the correct type of the event that was detected.
     */
    public DrivingEvent eventType;

    public String toString() {
        // Shows as eventTimestamp@tripTimestamp eventType falseEvent, for example "1500@1000
        // HardBrake true".
        return eventTimestamp + "@" + tripTimestamp + " " + eventType + " " + falseEvent;
    }

    @Override
    public int uploadSizeBytes() {
        return 32;
    }
}
