/*
 * Runs post-trip analysis on stored trips, one at a time, unless the static disabled flag is set.
 * Trips are read from the TripSummary upload watermark up to now. Each trip not yet ANALYZED is
 * passed to a PostTripAnalyzer while PostTripAnalyzer.LOCK is held. On success the task waits on
 * that lock before moving to the next trip. A failed analysis, an interrupt or a cancel ends the
 * run, leaving the remaining trips for a later run.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.data.Trip;

import java.util.List;

public class TripAnalyzerTask implements Runnable {
    /**
     * Static, so it turns off every instance at once; run checks it before doing any work.
     */
    public static boolean disabled = false;
    public Context context;
    public DataStore dataStore;
    public kotlinx.coroutines.Job cancelSignal;

    public TripAnalyzerTask(Context context, DataStore dataStore, kotlinx.coroutines.Job cancelSignal) {
        this.context = context;
        this.dataStore = dataStore;
        this.cancelSignal = cancelSignal;
    }

    public void analyzeTrips(DeviceState deviceState, DvpPredictionFetcher dvpPredictionFetcher, SpeedLimitFetcher speedLimitFetcher) {
        boolean analyzeTrip;
        // Starts from the TripSummary upload watermark, so only trips at or after that point are
        // considered.
        List<Trip> trips = this.dataStore.getTrips(this.dataStore.getUploadWatermarks().getUploadWatermark(DataType.TripSummary), Clock.now(), -1);
        for (Trip trip : trips) {
            if (this.cancelSignal.isCancelled()) {
                return;
            }
            // Trips already marked ANALYZED are passed over without taking the lock.
            if (trip.state != Trip.TripState.ANALYZED) {
                PostTripAnalyzer postTripAnalyzer = new PostTripAnalyzer();
                // The lock is held across the analyzer call and the wait, and wait releases it so
                // the analyzer side can take it and notify.
                synchronized (PostTripAnalyzer.LOCK) {
                    analyzeTrip = postTripAnalyzer.analyzeTrip(this.context, this.dataStore, trip, deviceState.networkConnected, dvpPredictionFetcher, speedLimitFetcher, this.cancelSignal);
                    if (analyzeTrip) {
                        try {
                            // the analyzer notifies the lock once the trip has been processed
                            PostTripAnalyzer.LOCK.wait();
                            SdkLogger.debug("TripAnalyzerTask", "analyzeTrips", "Post trip analysis succeeded for trip: %d", Long.valueOf(trip.timestamp));
                        } catch (InterruptedException e) {
                            // An interrupt ends the whole run, not just this trip.
                            return;
                        }
                    } else {
                        SdkLogger.debug("TripAnalyzerTask", "analyzeTrips", "Post trip analysis failed for trip: %d", Long.valueOf(trip.timestamp));
                    }
                }
                // Stops at the first failure, so later trips are not tried until the next run.
                if (!analyzeTrip) {
                    return;
                }
            }
        }
    }

    @Override
    public void run() {
        if (!disabled) {
            GallevoSharedPreferences instance = GallevoSharedPreferences.getInstance(this.context);
            // Device state is built with the upload settings from the stored SDK config.
            analyzeTrips(DeviceState.getState(this.context, instance.getSdkConfig().upload), new DvpPredictionFetcher(), new SpeedLimitFetcher());
        }
    }
}
