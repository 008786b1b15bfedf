/*
 * Builds and sends one accident summary for a trip when the result callback fires, passing the
 * coroutine Job it receives on to the uploader. It returns early when uploading is disabled or
 * either collaborator is missing. It then looks up the AccidentSummary entry in the stored upload
 * configuration to get a deadline. A summary holding the trip and its events and trail between
 * trip start and uploadTime is sent only if the trip began at or before that deadline, with up to
 * three attempts.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the accident summary of a trip, trying at most three times.
 */
public class AccidentUploadTask implements ResultCallback {

    public final Context context;
    public Trip trip;
    public long uploadTime;
    public DataStore dataStore;
    public Uploader uploader;

    public AccidentUploadTask(Context context, DataStore store, Trip trip, long uploadTime, Uploader uploader) {
        this.context = context;
        this.trip = trip;
        this.uploadTime = uploadTime;
        this.dataStore = store;
        this.uploader = uploader;
    }

    @Override
    public void onResult(Object result) {
        // The result must be a Job; any other object makes this cast throw before any of the
        // checks below run.
        kotlinx.coroutines.Job job = (kotlinx.coroutines.Job) result;

        if (ConnectivityUtil.isUploadDisabled(context)) {
            SdkLogger.debug("AccidentUploadTask", "run", "Upload disabled in manifest");
            return;
        }

        if (dataStore == null || uploader == null) {
            SdkLogger.debug("AccidentUploadTask",
                    "run",
                    "Couldn't complete AccidentUploadTask as datastore or uploader is NULL.");
            return;
        }

        // Stays -1 when there is no upload config or no AccidentSummary entry, so a trip that
        // started at or after time zero fails the deadline check and nothing is sent.
        long lastUploadAccidentsOlderThan = -1L;

        // Get the SdkConfig used for uploading data.
        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        UploadSdkConfig uploadConfig = sdkConfig.upload;
        if (uploadConfig != null && uploadConfig.enabledTypesUploadConfig != null) {
            DeviceState deviceState = DeviceState.getState(context, uploadConfig);
            for (DataTypeUploadConfig dataTypeUploadConfig :
                    uploadConfig.enabledTypesUploadConfig) {
                if (dataTypeUploadConfig.dataType == DataType.AccidentSummary) {
                    lastUploadAccidentsOlderThan = TrackingTimes.computeDeadline(
                            dataTypeUploadConfig, deviceState);
                    break;
                }
            }
        }

        // Only upload when the trip started no later than the accident upload deadline.
        if (trip.timestamp <= lastUploadAccidentsOlderThan) {
            long timeSlice = uploadTime;
            AccidentSummary accidentSummary = new AccidentSummary();
            accidentSummary.timestamp = timeSlice;
            accidentSummary.trip = trip;
            // Both queries span from trip start up to uploadTime, the same instant stamped on the
            // summary.
            accidentSummary.events = dataStore.queryEvents(trip.timestamp, timeSlice, -1, false);
            accidentSummary.tripTrail = dataStore.getTripTrails(trip.timestamp, timeSlice, -1);

            List uploadList = new ArrayList<>(1);
            uploadList.add(accidentSummary);

            int tryCount = 0;

            // Stops at the first positive watermark; after three results of zero or less the
            // summary is dropped without further retry or logging.
            while (tryCount < 3) {
                ++tryCount;
                long watermark = uploader.uploadDataPoints(uploadList, job);
                if (watermark > 0) {
                    break;
                }
            }
        }
    }
}
