/*
 * Trip start kinds, each given a sequence number (0, 1, 2 in declaration order) from a shared
 * counter in the constructor.
 */
package com.gallevo.sdk.core;

public enum TripStartType {
    UNKNOWN,
    MANUAL,
    AUTO;
    
    public final int sequence;

    /**
     * The counter sits in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields.
     */
    private static class Counter {
        public static int next = 0;
    }

    private TripStartType() {
        this.sequence = Counter.next;
        Counter.next++;
    }
}
