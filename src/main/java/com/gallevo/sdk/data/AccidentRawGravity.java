/*
 * A RawGravity subtype for accident data, with empty and copy constructors.
 */
package com.gallevo.sdk.data;

public class AccidentRawGravity extends RawGravity {

    public static final String LOG_TAG = "AccidentRawGravity";

    public AccidentRawGravity() {
        super();
    }

    public AccidentRawGravity(RawGravity rawGravity) {
        super(rawGravity);
    }
}
