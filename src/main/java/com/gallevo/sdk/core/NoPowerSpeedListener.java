/*
 * Turns each speed estimate into a GPS point that carries the estimator's speed and smoothed
 * position. It hands that point straight to the no-power receiver's trip detection, with no
 * storage or broadcast. The point is built as in LocationUpdateManager.toGps, but here the builder
 * fields are assigned directly instead of through setters.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;

import java.util.Locale;

/**
 * Speed estimate listener for the no power location update receiver.
 */

public class NoPowerSpeedListener implements SpeedEstimator.SpeedEstimateListener {
    public final NoPowerLocationUpdateReceiver receiver;

    public NoPowerSpeedListener(NoPowerLocationUpdateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onSpeedEstimate(LocationPoint locationPoint, boolean broadcast) {
        // The broadcast flag is not read, so every estimate goes to trip detection.
        GPS GPS = locationPoint.gps;
        // Copy the location update according to the estimated location.
        GPS.Builder gpsBuilder = new GPS.Builder();
        gpsBuilder.timestamp = GPS.timestamp;
        gpsBuilder.altitude = GPS.altitude;
        gpsBuilder.latitude = GPS.latitude;
        gpsBuilder.longitude = GPS.longitude;
        gpsBuilder.course = GPS.course;
        gpsBuilder.horizontalAccuracy = GPS.horizontalAccuracy;
        gpsBuilder.rawSpeed = GPS.rawSpeed;
        // These come from speed estimator.
        gpsBuilder.estimatedSpeed = locationPoint.estimatedSpeed;
        gpsBuilder.smoothedLatitude = locationPoint.smoothedLatitude;
        gpsBuilder.smoothedLongitude = locationPoint.smoothedLongitude;

        // The local GPS now refers to the new point, and locationPoint.gps is left as received.
        GPS = gpsBuilder.build();

        SdkLogger.verbose("NoPowerLocationUpdateReceiver", "processEstimatedSpeed", String.format(Locale.US,
                "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                GPS.timestamp,
                GPS.latitude,
                GPS.longitude,
                GPS.rawSpeed,
                GPS.smoothedLatitude,
                GPS.smoothedLongitude,
                GPS.estimatedSpeed));

        // Passes the receiver held by this listener to the static trip detection entry point,
        // together with the new point.
        NoPowerLocationUpdateReceiver.doTripDetection(receiver, GPS);
    }
}
