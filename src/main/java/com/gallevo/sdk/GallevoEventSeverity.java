package com.gallevo.sdk;

/**
 * This enum defines the possible severity values for an event.
 */
public enum GallevoEventSeverity {
    /**
     * Severity is not available.
     */
    NOT_AVAILABLE(0),

    /**
     * Low severity.
     */
    LOW(1),

    /**
     * High severity.
     */
    HIGH(2);

    /**
     * NOT_AVAILABLE is 0; a larger value means a more severe event.
     */
    GallevoEventSeverity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public final int value;
}
