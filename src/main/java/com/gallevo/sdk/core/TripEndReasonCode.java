package com.gallevo.sdk.core;

/**
 * Trip end reasons as the native trip processor knows them; code is the value passed to it.
 */
public enum TripEndReasonCode {
    /**
     * Codes follow declaration order, so reordering or inserting constants changes the values
     * passed to the native processor.
     */
    OTHER,
    MANUAL,
    WALKING,
    TIMEOUT;

    public final int code;

    /**
     * Assigned in declaration order: OTHER 0, MANUAL 1, WALKING 2, TIMEOUT 3.
     */
    private TripEndReasonCode() {
        this.code = ordinal();
    }
}
