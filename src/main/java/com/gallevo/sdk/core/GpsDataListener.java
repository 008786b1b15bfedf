package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

import java.util.Locale;

public class GpsDataListener implements SpeedEstimator.SpeedEstimateListener {
    public final DataStore store;

    public GpsDataListener(DataStore store) {
        this.store = store;
    }

    /**
     * Converts the estimate to a GPS point, stores it only when GPS storage is enabled, and
     * broadcasts it only when asked to.
     */
    @Override
    public void onSpeedEstimate(LocationPoint locationPoint, boolean broadcast) {
        final GPS GPS = LocationUpdateManager.toGps(locationPoint);
        SdkLogger.verbose("LocationUpdateManager", "processEstimatedSpeed", String.format(Locale.US,
                "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                GPS.timestamp,
                GPS.latitude,
                GPS.longitude,
                GPS.rawSpeed,
                GPS.smoothedLatitude,
                GPS.smoothedLongitude,
                GPS.estimatedSpeed));
        final DataStore store = this.store;
        if (store.gpsStorageEnabled) {
            store.save(GPS);
        }
        // The broadcast does not depend on the storage flag, so points are broadcast even when not
        // saved.
        if (broadcast) {
            store.broadcast(GPS, "com.gallevo.sdk.GPS");
        }
    }
}
