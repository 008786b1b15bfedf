/*
 * Builds a native detector-library GPS object from a GPS record, passing its fields to the JNI
 * constructor in a fixed order, with the true flag making the Java wrapper own the native object.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.cdetectorlib.CGps;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;

public class NativeGps extends CGps {
    public NativeGps(GPS gps) {
        super(cdetectorlibJNI.new_saa0c201__SWIG_2(gps.latitude,
                gps.longitude,
                gps.altitude,
                gps.rawSpeed,
                gps.heading,
                gps.course,
                gps.horizontalAccuracy,
                gps.verticalAccuracy,
                gps.timestamp,
                gps.estimatedSpeed), true);
    }
}
