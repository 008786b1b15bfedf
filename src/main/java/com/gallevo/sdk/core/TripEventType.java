/*
 * Trip event kinds, each with a fixed integer code equal to its declaration position.
 */
package com.gallevo.sdk.core;

public enum TripEventType {
    TRIP_START            (0),
    ACCIDENT              (1),
    TRIP_END              (2),
    TRIP_ANALYZED         (3);

    public final int code;

    TripEventType(int code) {
        this.code = code;
    }
};
