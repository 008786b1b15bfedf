/*
 * Turns each speed estimate into a HighFreqGps record, built from the GPS point that toGps merges
 * with the estimated speed and smoothed position. It saves every record to the DataStore and
 * broadcasts it when the estimator asks.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;

import java.util.Locale;

public class HighFreqGpsListener implements SpeedEstimator.SpeedEstimateListener {
    public final DataStore store;

    public HighFreqGpsListener(DataStore store) {
        this.store = store;
    }

    /**
     * High frequency points are always saved, with no storage flag check, and broadcast only when
     * asked to.
     */
    @Override
    public void onSpeedEstimate(LocationPoint locationPoint, boolean broadcast) {
        final GPS result = LocationUpdateManager.toGps(locationPoint);
        // toGps first adds the estimator's values, so the record is built from a point that
        // already carries the estimated speed and smoothed coordinates.
        final HighFreqGps GPS = new HighFreqGps.Builder(result).build();
        SdkLogger.verbose("LocationUpdateManager", "processEstimatedSpeed", String.format(Locale.US,
                "highFreqGPS: ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                GPS.timestamp,
                GPS.latitude,
                GPS.longitude,
                GPS.rawSpeed,
                GPS.smoothedLatitude,
                GPS.smoothedLongitude,
                GPS.estimatedSpeed));
        final DataStore store = this.store;
        store.save(GPS);
        if (broadcast) {
            // This action differs from "com.gallevo.sdk.GPS", which is the action
            // EventDetectorManager.onReceive handles. High-frequency points therefore do not reach
            // its detectors.
            store.broadcast(GPS, "com.gallevo.sdk.HighFreqGps");
        }
    }
}
