/*
 * A RawAccelerometer subtype for accident data, with an empty constructor and a copy constructor.
 */
package com.gallevo.sdk.data;

public class AccidentRawAccelerometer extends RawAccelerometer {

    public static final String LOG_TAG = "AccidentRawAccelerometer";

    public AccidentRawAccelerometer() {
        super();
    }

    public AccidentRawAccelerometer(RawAccelerometer rawAccel) {
        super(rawAccel);
    }
}
