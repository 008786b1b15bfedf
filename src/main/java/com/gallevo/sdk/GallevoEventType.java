package com.gallevo.sdk;

/**
 * This enum defines the possible values for event type.
 */
public enum GallevoEventType {
    HARD_BRAKE(0),

    AGGRESSIVE_ACCELERATION(1),

    PHONE_HANDLING(2),

    SPEEDING(3),

    COLLISION(4),

    HARD_TURN(5),

    /**
     * Phone screen interaction.
     */
    PHONE_SCREEN_INTERACTION(6),

    /**
     * Stop sign violation.
     */
    STOP_SIGN_VIOLATION(7);

    /**
     * Values are fixed per constant, so new types must take a new number rather than reuse one.
     */
    GallevoEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public final int value;
}
