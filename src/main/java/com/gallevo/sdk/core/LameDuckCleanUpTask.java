/*
 * Cleans up storage left behind by drivers other than the current one. scheduleCleanUp packs the
 * driver ids into work Data as one comma-joined string; when the work runs, runCleanUpTask splits
 * them back and calls runJob for each in turn, stopping at the first outcome that is not SUCCESS.
 * runJob first uploads the driver's data if a driver record yields an uploader, then checks for
 * data newer than each type's upload watermark, and deletes the driver's database and folder when
 * nothing is pending or a network is available.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.services.GallevoWorker;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import kotlinx.coroutines.Job;

public class LameDuckCleanUpTask {
    private static final String TAG = "LameDuckCleanUpTask";
    private static final String DRIVER_ID_BUNDLE_KEY = "driver_ids_bundle_key";
    /**
     * Constraints come from the LAME_DUCK_WATERMARK job type and are passed to every scheduled
     * cleanup.
     */
    public static final Constraints constraints =
            WorkScheduler.JobType.LAME_DUCK_WATERMARK.getRequiredConstraints();

    /** Data types whose pending data is checked before the cleanup. **/
    public static final EnumSet<DataType> uploadedTypes =
            EnumSet.copyOf(DataTypeRegistry.dataTypes);

    public String driverId;

    public Context context;

    public LameDuckCleanUpTask(Context context, String driverId) {
        this.context = context;
        this.driverId = driverId;
    }

    public static GallevoWorker.TaskOutcome runCleanUpTask(Context context,
                                                           @Nullable Data parameters,
                                                           Job future) {
        String driverIds[] = null;
        if (parameters != null) {
            String driverIdsStr = parameters.getString(DRIVER_ID_BUNDLE_KEY);
            // For example "a,b" becomes {"a", "b"}; an empty string gives an empty array, which
            // leads to SUCCESS with no work done.
            driverIds = TextUtils.split(driverIdsStr, ",");
        }
        return runCleanUpTask(context, driverIds, future);
    }

    public static GallevoWorker.TaskOutcome runCleanUpTask(Context context,
                                                           String[] driverIds,
                                                           Job future) {
        if (driverIds == null) {
            SdkLogger.debug(TAG, "runCleanUpTask", "Couldn't fetch the driver id for lame duck task.");
            return GallevoWorker.TaskOutcome.FAILURE;
        }

        // Ids run in order and a FAILURE or RETRY from one stops the rest, so a list that contains
        // the current driver halts at that id.
        for (String driverId: driverIds) {
            GallevoWorker.TaskOutcome taskOutcome = new LameDuckCleanUpTask(context, driverId)
                    .runJob(future);
            if (taskOutcome != GallevoWorker.TaskOutcome.SUCCESS) {
                return taskOutcome;
            }
        }
        return GallevoWorker.TaskOutcome.SUCCESS;
    }

    public static void scheduleCleanUp(WorkScheduler scheduler,
                                       List<String> abandonedDriverIds) {
        if (abandonedDriverIds.isEmpty()) { return; }
        // Ids are joined with commas, so an id must not contain a comma to come back intact from
        // the split in runCleanUpTask.
        Data parameters = new Data.Builder()
                .putString(DRIVER_ID_BUNDLE_KEY, TextUtils.join(",", abandonedDriverIds))
                .build();
        scheduler.scheduleWork("gallevo_lame_duck", 3600,
                constraints, parameters, false);
    }

    public GallevoWorker.TaskOutcome runJob(Job future) {
        SdkLogger.debug(TAG, "runJob", "lameDuckCleanUpTask running");

        GallevoSharedPreferences gallevoSharedPreferences =
                GallevoSharedPreferences.getInstance(context);

        if (gallevoSharedPreferences.getDriverId().equals(driverId)) {
            // The current driver is not cleaned up.
            return GallevoWorker.TaskOutcome.FAILURE;
        }
        DataStore dataStore = DataStore.getInstance(context, driverId);
        // The uploader is null when the store has no driver record; the upload is then skipped and
        // the cleanup continues.
        Uploader sqsUploader = getUploader(dataStore, driverId, gallevoSharedPreferences);

        // Upload the data.
        if (sqsUploader != null) {
            UploaderTask uploaderTask = new UploaderTask(context, driverId, dataStore, sqsUploader);
            GallevoWorker.TaskOutcome outcome = uploaderTask.runJob(future);
            if (outcome != GallevoWorker.TaskOutcome.SUCCESS) {
                // A failed upload is returned as RETRY so the database is kept for a later run.
                return GallevoWorker.TaskOutcome.RETRY;
            }
        }

        SdkConfig config = gallevoSharedPreferences.getSdkConfig();
        boolean noPendingData = true;
        if (config.upload != null && config.upload.enabledTypesUploadConfig != null) {
            ClientSnapshot lastSnapshot = dataStore.getClientSnapshot();
            long now = Clock.now();
            DataPointFetcher fetcher = new DataPointFetcher(dataStore, config);

            List<DataTypeUploadConfig> enabledTypesUploadConfig = config.upload.enabledTypesUploadConfig;

            // We verify that all the enabledTypesUploadConfig that we shall upload have been sent
            for (DataTypeUploadConfig typeUploadConfig : enabledTypesUploadConfig) {
                // Cancellation is checked once per type and returns RETRY, leaving the database in
                // place.
                if(future.isCancelled()) {
                    return GallevoWorker.TaskOutcome.RETRY;
                }
                final DataType dataType = typeUploadConfig.dataType;
                if (!uploadedTypes.contains(dataType)
                        || dataType == DataType.ClientSnapshot) {
                    continue;
                }
                long lastTS = lastSnapshot.getUploadWatermark(dataType);
                // Asks for at most one point after the watermark up to now; one is enough to show
                // that the type still has data to send.
                List<?> points = fetcher.fetch(dataType, lastTS + 1, now, 1);
                if (!points.isEmpty()) {
                    noPendingData = false;
                    break;
                }
            }
        }

        // With a network available the data is deleted even if points are still pending; SUCCESS
        // is returned in both branches, so pending data with no network leaves the database in
        // place yet ends the job.
        if (noPendingData || ConnectivityUtil.isNetworkAvailable(context)) {
            // if there is no pending data or there is n/w, delete the database and
            // the driver folder associated with this driver.
            String dbPath = dataStore.database.getPath();
            dataStore.close();
            SdkLogger.debug(TAG, "runJob", "Deleting DB: " + dbPath);

            // A failed database delete is reported but does not stop the folder deletion or change
            // the outcome.
            if (!context.deleteDatabase(DataStore.getDatabaseName(driverId))) {
                ExceptionLogger.report(new RuntimeException("Could not delete lame-duck DB: " + dbPath
                        + " driverId: " + driverId));
            }

            File baseDir = LogFileManager.getBaseDir(context, driverId);
            if (baseDir.exists()) {
                boolean success = GallevoUtil.deleteRecursively(baseDir);
                if (!success) {
                    SdkLogger.warn(TAG, "runJob", "Unable to delete Driver Folder " + driverId);
                }
            }
        }
        return GallevoWorker.TaskOutcome.SUCCESS;
    }

    @Nullable
    private Uploader getUploader(DataStore dataStore, String driverId,
                                    GallevoSharedPreferences gallevoSharedPreferences) {
        Credentials sdkKey = GallevoUtil.getSdkKeyFromConfig(gallevoSharedPreferences.getSdkConfig());
        // Uses the first driver record from time 0 to now for the application and user ids, with
        // AWS credentials taken from the SDK key in the stored config.
        List<Driver> visibleDrivers = dataStore.getDrivers(0L, Clock.now(),
                1 /* limit */);
        Uploader sqsUploader = null;
        if (visibleDrivers.isEmpty()) {
            SdkLogger.debug(TAG, "getUploader", MessageUtil.concat(
                    "No driver point; skipping upload and cleaning db for: ", driverId));
        } else {
            Driver visibleDriver = visibleDrivers.get(0);
            BasicAWSCredentials credentials = new BasicAWSCredentials(
                    sdkKey.awsAccessKey, sdkKey.awsSecretKey);
            sqsUploader = Uploader.createInstance(
                    visibleDriver.applicationId, driverId, visibleDriver.userId, sdkKey,
                    credentials);
        }
        return sqsUploader;
    }
}
