/*
 * Runs the log cleanup once for the current driver id and once for a null id, and stops at the
 * first outcome that is not SUCCESS. Only then does it read the stored SdkConfig and, for each
 * registered data class, work out a cutoff timestamp and delete that class's rows from time 0 up
 * to it. The cutoff is the later of the two retention limits, then lowered to the upload watermark
 * and to just before the first unanalyzed trip. The job is checked for cancellation before each
 * class.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.services.GallevoWorker;

import java.util.ArrayList;

import kotlinx.coroutines.Job;

/**
 * The daily cleanup: prunes the log files of the current driver and of no driver, then deletes the
 * stored data points past their retention. Data of a type enabled for upload is kept until it has
 * been uploaded, and nothing from the first trip not yet analyzed on is deleted.
 */
public class CleanUpTask {
    private static final String TAG = "CleanUpTask";
    public final Context context;
    public final DataStore dataStore;

    public CleanUpTask(Context context, DataStore dataStore) {
        this.context = context;
        this.dataStore = dataStore;
    }

    public GallevoWorker.TaskOutcome runJob(Job job) {
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
        // The null entry covers logs with no driver. A failed or cancelled log pass returns before
        // any data point is deleted.
        for (String driverId : new String[]{prefs.getDriverId(), null}) {
            GallevoWorker.TaskOutcome outcome =
                    new LogFileCleanUpTask(context, driverId).cleanUp(driverId, job);
            if (outcome != GallevoWorker.TaskOutcome.SUCCESS) {
                return outcome;
            }
        }

        SdkConfig sdkConfig = prefs.getSdkConfig();
        // Log cleanup has already succeeded here, so a missing store or datastore config still
        // counts as success.
        if (dataStore == null || sdkConfig == null || sdkConfig.datastoreConfig == null) {
            return GallevoWorker.TaskOutcome.SUCCESS;
        }
        DatastoreConfig config = sdkConfig.datastoreConfig;
        long now = Clock.now();
        // All trips from 0 to now, with no limit (-1), in ascending start order. This makes the
        // first unanalyzed trip found below the earliest one.
        ArrayList<Trip> trips = dataStore.getTrips(0L, now, -1);
        // -1 stands for every trip being analyzed, so no trip bound is applied below.
        long firstUnanalyzed = -1;
        for (Trip trip : trips) {
            if (trip.state != Trip.TripState.ANALYZED) {
                firstUnanalyzed = trip.timestamp;
                break;
            }
        }
        ClientSnapshot snapshot = dataStore.getClientSnapshot();
        TripRetentionCalculator calculator = new TripRetentionCalculator(context, dataStore);
        for (Class<? extends DataPoint> clazz : DataTypeRegistry.dataClasses) {
            // Classes handled before a cancel stay pruned; the rest wait for the next run.
            if (job.isCancelled()) {
                return GallevoWorker.TaskOutcome.FAILURE;
            }
            DataType dataType = DataTypeRegistry.toDataType(clazz);
            // The snapshot and the driver record describe the store itself.
            if (dataType == null || clazz == ClientSnapshot.class || clazz == Driver.class) {
                continue;
            }
            // Takes the later of the two limits. For example, with now=1000 and a non-trip
            // retention of 300, the first limit is 700; against a trip cutoff of 500, the result
            // is 700.
            long cutoff = Math.max(
                    now - TripRetentionCalculator.getNonTripRetentionMillis(config, clazz),
                    calculator.getTripCutoffTimestamp(trips, config, clazz, firstUnanalyzed));
            if (isUploaded(sdkConfig.upload, dataType)) {
                // Keeps points that are not yet uploaded. For example, a cutoff of 700 and a
                // watermark of 650 give 650.
                cutoff = Math.min(cutoff, snapshot.getUploadWatermark(dataType));
            }
            if (firstUnanalyzed != -1) {
                // The minus 1 is needed because delete's range includes its end. This keeps the
                // point stamped at the trip's start.
                cutoff = Math.min(cutoff, firstUnanalyzed - 1);
            }
            // A cutoff of 0 or below deletes nothing.
            if (cutoff > 0) {
                int deleted = dataStore.delete(clazz, 0L, cutoff);
                SdkLogger.debug(TAG, "runJob", "Deleted %d %s points up to %d", deleted,
                        clazz.getSimpleName(), cutoff);
            }
        }
        return GallevoWorker.TaskOutcome.SUCCESS;
    }

    /**
     * A type counts as uploaded when any enabled entry names it. A null config or a null list
     * means none.
     */
    private static boolean isUploaded(UploadSdkConfig upload, DataType dataType) {
        if (upload == null || upload.enabledTypesUploadConfig == null) {
            return false;
        }
        for (DataTypeUploadConfig config : upload.enabledTypesUploadConfig) {
            if (config.dataType == dataType) {
                return true;
            }
        }
        return false;
    }
}
