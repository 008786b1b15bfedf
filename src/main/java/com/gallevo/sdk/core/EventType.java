package com.gallevo.sdk.core;

/**
 * Event types of the native detector. value is the code stored in a native event; nativeName is
 * the name the native library knows the type by.
 */
public enum EventType {
    Unknown(0),
    Collision(1),
    NearCollision(2),
    PhoneUse(3),
    HardBrake(4),
    OverSpeeding(5),
    AggressiveAcceleration(6),
    StopSignViolation(7),
    DeviceInMount(8),
    PhoneTap(9),
    HardTurn(10);

    public final int value;

    public final String nativeName;

    EventType(int i) {
        this.value = i;
        // The native name is the constant's name, so renaming a constant changes what the native
        // library is told.
        this.nativeName = name();
    }

    /**
     * Unknown values, including negatives, throw IllegalArgumentException.
     */
    public static EventType fromValue(int i) {
        EventType[] eventTypeArr = EventType.class.getEnumConstants();
        // Fast path while each constant's value equals its position, as 0 to 10 do now; the loop
        // covers any gap.
        if (i < eventTypeArr.length && i >= 0 && eventTypeArr[i].value == i) {
            return eventTypeArr[i];
        }
        for (EventType eventType : eventTypeArr) {
            if (eventType.value == i) {
                return eventType;
            }
        }
        throw new IllegalArgumentException("No enum " + String.valueOf(EventType.class) + " with value " + i);
    }
}
