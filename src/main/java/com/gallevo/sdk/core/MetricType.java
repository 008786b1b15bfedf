/*
 * Kinds of metric, each carrying a fixed int value that getValue exposes. Values run from 0 to 14
 * in declaration order.
 */
package com.gallevo.sdk.core;

public enum MetricType implements ValueEnum {
    NetworkUsage(0),
    GpsUsage(1),
    RecognizedActivityUsage(2),
    CPU(3),
    Geofence(4),
    InDetectionState(5),
    DistanceFromPreviousTrip(6),
    GeofenceRemoval(7),
    SignificantLocationIgnore(8),
    JobScheduler(9),
    TripStateMachineTransition(10),
    DriveResume(11),
    StorageUsage(12),
    PlayApiClient(13),
    PublicApiInstrumentation(14);
    
    /**
     * Set explicitly per constant rather than taken from the ordinal, so reordering constants
     * keeps each value.
     */
    public final int value;

    private MetricType(int i) {
        this.value = i;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
