/*
 * Requests fused location updates from Google Play services, filters each fix and passes it to a
 * SpeedEstimator, whose listener decides what is stored or broadcast. The two factories pair the
 * same manager with either the standard GPS listener or the high-frequency listener.
 * onLocationClientReady registers this object for updates on the ZdHandlers looper.
 * removeLocationUpdates resets the estimator and unregisters, and updateRequest restarts updates
 * when the priority changes. lastLocationTimestamp carries over between fixes, so each accepted
 * fix is at least as new as the one before.
 */
package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.GPS;

/**
 * The {@code LocationUpdateManager} receives location updates and passes them on to a
 * {@link SpeedEstimator} which estimates speed and smoothed positions.
 */
public class LocationUpdateManager extends BaseLocationManager implements LocationListener {
    /**
     * updateRequest replaces this, and onLocationClientReady reads it when updates are registered.
     */
    public LocationRequest locationRequest;
    // Number of milliseconds of the most recent encountered GPS update.
    // Used to discard updates which appear out of order.
    public long lastLocationTimestamp;
    /**
     * Shared by every fix and reset each time updates are removed.
     */
    public SpeedEstimator speedDispatcher;

    public static LocationUpdateManager createStandard(Context context, DataStore store,
                                                       LocationRequest locationRequest) {
        SpeedEstimator gpsDispatcher = new SpeedEstimator(new GpsDataListener(store));
        return new LocationUpdateManager(context, locationRequest, gpsDispatcher);
    }

    public static LocationUpdateManager createHighFreq(Context context, DataStore store,
                                                       LocationRequest locationRequest) {
        SpeedEstimator gpsDispatcher = new SpeedEstimator(new HighFreqGpsListener(store));
        return new LocationUpdateManager(context, locationRequest, gpsDispatcher);
    }

    public LocationUpdateManager(Context context, LocationRequest locationRequest,
                                 SpeedEstimator speedDispatcher) {
        super(context);
        this.locationRequest = locationRequest;
        this.speedDispatcher = speedDispatcher;
    }

    /**
     * Builds a new GPS from the raw fix in locationPoint.gps plus the estimator's speed and
     * smoothed coordinates. locationPoint is only read. Both GpsDataListener and
     * HighFreqGpsListener call this.
     */
    public static GPS toGps(LocationPoint locationPoint) {
        GPS GPS = locationPoint.gps;
        GPS.Builder gpsBuilder = new GPS.Builder();
        gpsBuilder.timestamp = GPS.timestamp;
        gpsBuilder.altitude = GPS.altitude;
        gpsBuilder.latitude = GPS.latitude;
        gpsBuilder.longitude = GPS.longitude;
        gpsBuilder.course = GPS.course;
        gpsBuilder.horizontalAccuracy = GPS.horizontalAccuracy;
        gpsBuilder.rawSpeed = GPS.rawSpeed;
        // These come from speed estimator.
        gpsBuilder.estimatedSpeed(locationPoint.estimatedSpeed);
        gpsBuilder.smoothedLatitude(locationPoint.smoothedLatitude);
        gpsBuilder.smoothedLongitude(locationPoint.smoothedLongitude);

        GPS = gpsBuilder.build();
        return GPS;
    }

    @Override
    public void onLocationClientReady() {
        final LocationRequest locationRequest = this.locationRequest;
        SdkLogger.debug("LocationUpdateManager", "handleStart", "Location request interval " + locationRequest.getInterval() +
                ", fastest " + locationRequest.getFastestInterval() + " power=" +
                locationRequest.getPriority());

        final GoogleApiClient apiClient = this.apiClient;
        // With no client the start is only logged and reported. No updates are requested and
        // nothing retries here.
        if (apiClient == null) {
            final String message =
                    "IllegalState: GoogleApiClient null when starting location updates";
            SdkLogger.debug("LocationUpdateManager", "handleStart", message);
            ExceptionLogger.reportMessage(message);
        } else {
            // A failed pending result is only logged by GooglePlayApiHelper and is not returned to
            // the caller.
            GooglePlayApiHelper.logResultOnFailure(
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            apiClient,
                            locationRequest,
                            this,
                            ZdHandlers.getLooper()
                    ),
                    "LocationUpdateManager:requestLocationUpdates");
        }
    }

    @Override
    public void removeLocationUpdates() {
        // The reset runs before the null check, so the estimator is cleared even when there is no
        // client.
        speedDispatcher.reset();
        final GoogleApiClient apiClient = this.apiClient;
        if (apiClient == null) {
            final String message = "IllegalState: GoogleApiClient null when " +
                    "stopping location updates";
            SdkLogger.debug("LocationUpdateManager", "handleStop", message);
            ExceptionLogger.reportMessage(message);
        } else {
            GooglePlayApiHelper.logResultOnFailure(
                    LocationServices.FusedLocationApi.removeLocationUpdates(
                            apiClient,
                            this
                    ),
                    "LocationUpdateManager:removeLocationUpdates");
            SdkLogger.debug("LocationUpdateManager", "handleStop", "Stopped location updates");
        }
    }

    /**
     * Update the current request.
     */
    public void updateRequest(final LocationRequest request) {
        // Without a client the new request is dropped, not stored.
        if (apiClient == null) {
            return;
        }
        // Only a change of priority is applied, so a request with the same priority but a shorter
        // interval leaves locationRequest as it was. When connected, stop and start re-register
        // updates with the new request. Otherwise the request is only stored, and
        // onLocationClientReady reads it later.
        if (request.getPriority() != this.locationRequest.getPriority()) {
            if (apiClient.isConnected()) {
                stop();
                this.locationRequest = request;
                start();
            } else {
                this.locationRequest = request;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onLocationChanged(Location location) {
        GallevoUtil.assertOnExecutorThread();
        // Fixes that arrive while updates are inactive are dropped.
        if (!updatesActive) {
            return;
        }
        // Converts the elapsed realtime of the fix to milliseconds of wall time.
        final long locationTimeElapsed;
        final long locationTimeElapsedNs = location.getElapsedRealtimeNanos();
        // Nanoseconds are divided by 1,000,000, so 5,000,000,000 ns becomes 5,000 ms of elapsed
        // time. That value is then mapped to wall-clock milliseconds.
        locationTimeElapsed = Clock.elapsedToWallTime(locationTimeElapsedNs / 1000000L);
        final long now = Clock.now();

        // Take now = 10,000 and lastLocationTimestamp = 8,500. A fix at 8,400 is out of order and
        // 10,100 is in the future. A fix at 8,500 passes, since equal times are allowed and it is
        // 1,500 ms old. With last = 0, a fix at 7,900 still fails because it is 2,100 ms old.
        if ((locationTimeElapsed < lastLocationTimestamp) || (locationTimeElapsed > now)
                || ((now - locationTimeElapsed) > 2000)) {
            // Discard updates that are out of order, in the future or older than two seconds.
            return;
        }

        // Only accepted fixes move this bound, so a rejected fix cannot block later ones.
        lastLocationTimestamp = locationTimeElapsed;
        final GPS.Builder builder = new GPS.Builder();
        builder.timestamp = locationTimeElapsed;
        // Altitude, bearing and accuracy are cut to int. Bearing, accuracy and raw speed are set
        // only when the fix has them; otherwise the builder's defaults stay.
        builder.altitude = (int) location.getAltitude();
        builder.latitude = (location.getLatitude());
        builder.longitude = (location.getLongitude());
        if (location.hasBearing()) {
            builder.course = (int) location.getBearing();
        }
        if (location.hasAccuracy()) {
            builder.horizontalAccuracy = (int) location.getAccuracy();
        }
        if (location.hasSpeed()) {
            builder.rawSpeed = location.getSpeed();
        }
        speedDispatcher.processGps(builder.build());
        SdkLogger.verbose("LocationUpdateManager", "onLocationChanged", location.toString());
    }
}
