/*
 * Enumerates transport modes, including car roles, public transit kinds and the catch-all values
 * INVALID, NOT_CAR and OTHER.
 */
package com.gallevo.sdk.transport;

public enum TransportMode {
    CAR,

    CAR_DRIVER,

    CAR_PASSENGER,

    TRAIN,

    BUS,

    BICYCLE,

    FOOT,

    MOTORCYCLE,

    TRANSIT,

    FLIGHT,

    INVALID,

    NOT_CAR,

    OTHER
}
