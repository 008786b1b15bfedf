/*
 * Uploads collected SDK data, the client snapshot and log files, advancing per-type watermarks so
 * each point is sent once. runJob first runs trip analysis, then, unless uploads are disabled,
 * calls uploadData and uploadLogFiles and combines their outcomes. uploadData walks the configured
 * data types, pulling batches through uploadBatches from the last watermark up to a deadline, then
 * sends event data only inside padded time ranges around matching events, then handles the
 * snapshot. uploadBatches saves the snapshot after each successful batch so progress survives a
 * later failure. retryCount is shared by every uploadBatches call of one task, so three failed
 * batches in total end the run with RETRY.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.services.GallevoWorker.TaskOutcome;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

/**
 * Class to upload trip or event data collected by the SDK to the server.
 */
public class UploaderTask {
    // When set, uploads to the backend are skipped.
    public static boolean sdkDisabled = false;

    /**
     * A snapshot copy, so later changes to DataTypeRegistry do not affect which types upload.
     */
    public static final EnumSet<DataType> uploadedTypes = EnumSet.copyOf(DataTypeRegistry.dataTypes);

    /**
     * Padding added before the start and after the end of an event when selecting
     * event data to upload.
     */
    public static final long eventPaddingMillis = TimeUnit.SECONDS.toMillis(12);

    /**
     * Number of failed upload attempts.
     */
    public int retryCount = 0;

    public String driverId;
    public final NetworkMonitor networkMonitor;
    /**
     * Null when uploads are disabled or no SDK key is configured; runJob then uploads only logs
     * and returns RETRY.
     */
    public Uploader uploader;
    public final DataStore dataStore;
    public final GallevoSharedPreferences settings;
    public LogFileUploader logFileUploader;
    public Context context;

    /**
     * Creates the task and, unless uploads are disabled, initializes the uploader.
     * @param context the AndroidContext to use
     */
    public UploaderTask(Context context) {
        this.context = context;
        this.settings = GallevoSharedPreferences.getInstance(context);
        // Uses the shared DataStore instance, where the other constructor takes one as an
        // argument.
        this.dataStore = DataStore.instance;
        this.driverId = settings.getDriverId();

        this.networkMonitor = new NetworkMonitor(context, dataStore.database);
        this.logFileUploader = new LogFileUploader(context, driverId);

        // The uploader is only built when uploads are not disabled. Otherwise it stays null and
        // runJob returns early.
        if (!sdkDisabled) {
            if (!ConnectivityUtil.isUploadDisabled(this.context)) {
                String appKey = settings.getApplicationKey();
                String userId = settings.getConfiguration().getDriverId();
                Credentials sdkKey = GallevoUtil.getSdkKeyFromConfig(settings.getSdkConfig());
                // Without an SDK key no uploader is built, so runJob takes its null-uploader path.
                if (sdkKey == null) {
                    SdkLogger.debug("UploaderTask", "initUploader",
                            "Couldn't initialize the uploader. SDK key is NULL.");
                } else {
                    // The key's access and secret parts become the AWS credentials handed to the
                    // uploader.
                    BasicAWSCredentials credentials =
                            new BasicAWSCredentials(sdkKey.awsAccessKey, sdkKey.awsSecretKey);
                    uploader = Uploader.createInstance(appKey, driverId, userId, sdkKey, credentials);
                }
            }
        }
    }

    /**
     * Creates the task with the given uploader.
     * @param context the AndroidContext to use
     * @param driverId the driverId under which to upload
     * @param dataStore the dataStore containing the underlying entries
     * @param uploader the upload object that will be responsible for the upload
     */
    public UploaderTask(Context context,
            String driverId,
            DataStore dataStore,
            Uploader uploader) {
        // Unlike the first constructor, this one ignores sdkDisabled and the upload setting and
        // uses the given uploader as is.
        this.context = context;
        this.driverId = driverId;
        this.dataStore = dataStore;
        this.uploader = uploader;

        this.networkMonitor = new NetworkMonitor(context, dataStore.database);
        settings = GallevoSharedPreferences.getInstance(context);
        logFileUploader = new LogFileUploader(context, driverId);
    }

    /**
     * Repeats fetch and upload until a fetch returns nothing, the job is cancelled, or retryCount
     * reaches 3; cancellation or three failures give RETRY, anything else SUCCESS. eventTimeRanges
     * is read only when eventData is true, and endTimestamp only when it is false.
     */
    public final TaskOutcome uploadBatches(DataType dataType, DataPointFetcher dataPointFetcher,
            ClientSnapshot clientSnapshot, long endTimestamp, DeviceState deviceState,
            List<TimeRange> eventTimeRanges, Job job, boolean eventData) {

        while (retryCount < 3) {
            if (job.isCancelled()) {
                return TaskOutcome.RETRY;
            }

            List dataPoints = null;
            if (eventData) {
                // Skip ranges already uploaded and trim the first pending one to start after the watermark.
                long eventWatermark = clientSnapshot.getEventDataUploadWatermark(dataType);
                List<TimeRange> pendingRanges = new ArrayList<>();
                int index;
                // Ranges ending at or before the event watermark were already sent; the loop stops
                // at the first range ending later, so it relies on the ranges being in time order.
                for (index = 0; index < eventTimeRanges.size()
                        && eventTimeRanges.get(index).end <= eventWatermark; index++) {
                }
                if (index < eventTimeRanges.size()) {
                    TimeRange first = eventTimeRanges.get(index);
                    // A watermark inside the first pending range trims it: watermark 100 with
                    // range 90 to 150 fetches 101 to 150.
                    pendingRanges.add(new TimeRange(Math.max(eventWatermark + 1, first.start), first.end));
                    index++;
                    if (index < eventTimeRanges.size()) {
                        // Every range after the first pending one is fetched whole.
                        pendingRanges.addAll(eventTimeRanges.subList(index, eventTimeRanges.size()));
                    }
                }
                dataPoints = dataPointFetcher.fetchForRanges(dataType, pendingRanges);
            } else {
                // Fetch data after the last uploaded watermark.
                long startTimestamp = clientSnapshot.getUploadWatermark(dataType) + 1;
                // Regular data resumes one past the upload watermark, so watermark 500 starts the
                // fetch at 501 and ends it at endTimestamp.
                dataPoints = dataPointFetcher.fetch(
                    dataType, startTimestamp, endTimestamp, 10000
                );
            }

            // An empty fetch ends the loop, giving SUCCESS as long as fewer than three failures
            // have happened.
            if (dataPoints.isEmpty()) {
                break;
            }

            long lastWatermark, start = Clock.now();
            // Bytes sent are the change in the uploader's running total across this call.
            long bytesBeforeUpload = uploader.totalBytes;
            lastWatermark = uploader.uploadDataPoints(dataPoints, job);
            long delta = Clock.now() - start;
            // A watermark of zero or less is a failed upload: the failure is broadcast with size
            // 0, and since no watermark moved the same batch is fetched again on the next pass.
            if (lastWatermark <= 0) {
                ++retryCount;
                postNetworkEvent(false, delta, deviceState, 0);
                continue;
            }
            postNetworkEvent(true, delta, deviceState, uploader.totalBytes - bytesBeforeUpload);
            SdkLogger.debug("UploaderTask",
                    "uploadDataAndSaveSnapshot", "Uploader Task: length=" + (uploader.totalBytes - bytesBeforeUpload) + " dataType= upload");

            // Trip latency, from each trip's end to now, is logged only for regular trip uploads.
            if (dataType == DataType.Trip && !eventData) {
                MetricsBuilder metricsBuilder = GallevoImpl.sInstance.getMetricsCollector();
                for (Object obj : dataPoints) {
                    Trip trip = (Trip)obj;
                    long latency = Clock.now() - trip.timestampEnd;
                    metricsBuilder.logValue("tripUploadLatency", latency);
                }
            }

            // The last point's timestamp is saved as the newest one sent, relying on the fetch
            // returning points in time order.
            long lastTimestamp = ((DataPoint) dataPoints.get(dataPoints.size() - 1)).timestamp;
            if (eventData) {
                // Event uploads move only the event watermark, leaving the regular watermark to
                // the non-event path.
                clientSnapshot.setEventDataUploadWatermark(dataType, lastWatermark);
            } else {
                clientSnapshot.setMaxSavedTimestamp(dataType, lastTimestamp);
                clientSnapshot.setUploadWatermark(dataType, lastWatermark);
            }
            clientSnapshot.timestamp = Clock.now();
            // Saving after every batch keeps the advanced watermark if a later batch fails or the
            // job is cancelled.
            dataStore.saveSnapshot(clientSnapshot);
            dataStore.setUploadPending(true);
            SdkLogger.debug("UploaderTask",
                    "uploadDataAndSaveSnapshot", "Updated watermark: " + lastWatermark);
        }

        if (retryCount >= 3) {
            return TaskOutcome.RETRY;
        } else {
            return TaskOutcome.SUCCESS;
        }
    }

    /**
     * Throws InterruptedException when the job is cancelled between data types or before the
     * snapshot step; a non-SUCCESS batch result is returned at once, skipping later types, the
     * snapshot upload and its save.
     */
    public final TaskOutcome uploadData(SdkConfig config, DeviceState deviceState, Job job)
            throws InterruptedException {

        UploadSdkConfig uploadConfig = config.upload;
        DataPointFetcher dataPointFetcher = new DataPointFetcher(dataStore, config);

        ClientSnapshot clientSnapshot = dataStore.getClientSnapshot();
        // Taken before any upload so the closing debug line can report bytes for the whole cycle.
        long bytesBeforeUpload = uploader.totalBytes;

        TaskOutcome result = TaskOutcome.SUCCESS;
        List<DataTypeUploadConfig> enabledTypesUploadConfig
                = uploadConfig.enabledTypesUploadConfig;

        if (enabledTypesUploadConfig != null) {
            for (DataTypeUploadConfig enabledUploadType: enabledTypesUploadConfig) {
                if (job.isCancelled()) {
                    throw new InterruptedException();
                }
                // Types outside the static uploadedTypes set are skipped even when the
                // configuration enables them.
                if (!uploadedTypes.contains(enabledUploadType.dataType)) {
                    continue;
                }
                DataType dataType = enabledUploadType.dataType;
                // ClientSnapshot is left out here because it is handled on its own after all data
                // types.
                if (dataType == null || dataType == DataType.ClientSnapshot) {
                    continue;
                }
                // A non-positive deadline skips the type for this run; a positive one becomes the
                // end timestamp of its fetches.
                long deadline = TrackingTimes.computeDeadline(enabledUploadType, deviceState);
                if (deadline <= 0) {
                    continue;
                }
                result = uploadBatches(dataType, dataPointFetcher, clientSnapshot,
                        deadline, deviceState, null, job, false);
                if (result != TaskOutcome.SUCCESS) {
                    return result;
                }
            }
        }

        EventDataUploadConfig eventDataUploadConfig = uploadConfig.eventDataUploadConfig;
        if (eventDataUploadConfig != null
            && eventDataUploadConfig.eventDetectorIds != null) {
            List<DataTypeUploadConfig> enabledUploadTypes =
                    eventDataUploadConfig.enabledUploadTypes;
            List<String> filterEventDetectorIds =
                    eventDataUploadConfig.eventDetectorIds;

            if (enabledUploadTypes != null && !enabledUploadTypes.isEmpty() &&
                !filterEventDetectorIds.isEmpty()) {
                // Events are searched from the lowest event watermark among the enabled types, so
                // no type misses data; each type then drops ranges it already sent inside
                // uploadBatches.
                long minWatermark = Long.MAX_VALUE;
                for (DataTypeUploadConfig enabledUploadType: enabledUploadTypes) {
                    if (enabledUploadType.dataType == null) {
                        continue;
                    }
                    long watermark = clientSnapshot.getEventDataUploadWatermark(
                        enabledUploadType.dataType);
                    if (minWatermark > watermark) {
                        minWatermark = watermark;
                    }
                }

                List<TimeRange> eventTimeRanges = new ArrayList<>();
                // Events are read only up to the end of the trip findTrip returns for the span
                // from that watermark to now; without such a trip no ranges are built and no event
                // data is uploaded.
                Trip trip = dataStore.findTrip(minWatermark, Clock.now());
                if (trip != null) {
                    BufferIterator<Event> events = new BufferIterator<>(
                        dataStore, Event.class, minWatermark, trip.timestampEnd,
                        2000);

                    TimeRange range = null;
                    while (events.hasNext()) {
                        Event event = events.next();
                        if (!filterEventDetectorIds.contains(event.eventDetectorId)) {
                            continue;
                        }

                        // Each matching event is widened by 12 seconds on both sides: an event
                        // from 100000 to 103000 ms gives 88000 to 115000.
                        long start = event.timestamp - eventPaddingMillis;
                        long end = event.timestampEnd + eventPaddingMillis;
                        // Ranges merge in iteration order: an event starting before the current
                        // range ends and ending later extends it, one starting after the end
                        // closes it and opens a new one, and one inside it changes nothing. For
                        // example 88000 to 115000 followed by 110000 to 130000 becomes 88000 to
                        // 130000.
                        if (range == null) {
                            range = new TimeRange(start, end);
                        }

                        // take union of time ranges
                        if (start < range.end && end > range.end) {
                            range = new TimeRange(range.start, end);
                        } else if (start > range.end) {
                            eventTimeRanges.add(range);
                            range = new TimeRange(start, end);
                        }
                    }

                    // The last open range is added here, since inside the loop a range is only
                    // added when a later one replaces it.
                    if (range != null) {
                        eventTimeRanges.add(range);
                    }
                }

                if (!eventTimeRanges.isEmpty()) {
                    for (DataTypeUploadConfig enabledUploadType: enabledUploadTypes) {
                        // Without a network connection no event data is sent, and each type also
                        // needs its own Wi-Fi and charging conditions met.
                        if (enabledUploadType.dataType == null || !deviceState.networkConnected) {
                            continue;
                        }

                        // Null flags count as false, so an unset condition never blocks the
                        // upload.
                        boolean requiresWifi = Boolean.TRUE.equals(enabledUploadType.onlyOnWifi);
                        boolean requiresCharging = Boolean.TRUE.equals(enabledUploadType.onlyWhenCharging);
                        if (TrackingTimes.checkCondition(requiresWifi, requiresCharging, deviceState)) {
                            // An end timestamp of -1 is passed because event fetches use
                            // ranges.
                            result = uploadBatches(enabledUploadType.dataType, dataPointFetcher,
                                    clientSnapshot, -1, deviceState, eventTimeRanges, job, true);
                            if (result != TaskOutcome.SUCCESS) {
                                return result;
                            }
                        }
                    }
                }
            }
        }

        clientSnapshot.timestamp = Clock.now();
        if (job.isCancelled()) {
            throw new InterruptedException();
        }

        // Upload the client snapshot itself only if it is one of the enabled upload types.
        boolean uploadSnapshot = false;
        List<DataTypeUploadConfig> enabledUploadTypes =
                uploadConfig.enabledTypesUploadConfig;
        if (enabledUploadTypes != null) {
            for (DataTypeUploadConfig enabledUploadType : enabledUploadTypes) {
                if (enabledUploadType.dataType == DataType.ClientSnapshot) {
                    uploadSnapshot = true;
                    break;
                }
            }
        }
        if (uploadSnapshot) {
            // The snapshot upload's result is not checked; the snapshot is saved locally either
            // way.
            uploader.uploadDataPoints(Collections.singletonList(clientSnapshot), job);
        }
        dataStore.saveSnapshot(clientSnapshot);
        dataStore.setUploadPending(true);
        long bytesAfterUpload = uploader.totalBytes;
        SdkLogger.debug("UploaderTask",
                "uploadData", "Uploaded bytes in this cycle: %d", bytesAfterUpload - bytesBeforeUpload);
        return TaskOutcome.SUCCESS;
    }

    /**
     * Runs an upload (network) task and reports its outcome, including whether a failed
     * upload may be retried.
     *
     * @return the combined outcome of the data and log uploads
     */
    public TaskOutcome runJob(Job job) {
        // Trip analysis runs before the upload-disabled check, so it happens even when nothing is
        // uploaded.
        TripAnalyzerTask syncer = new TripAnalyzerTask(context, dataStore, job);
        if (!TripAnalyzerTask.disabled) {
            GallevoSharedPreferences store = GallevoSharedPreferences.getInstance(syncer.context);
            syncer.analyzeTrips(DeviceState.getState(syncer.context, store.getSdkConfig().upload),
                    new DvpPredictionFetcher(), new SpeedLimitFetcher());
        }
        // Returns early when uploads are disabled, mirroring the constructor's condition.
        if (sdkDisabled || ConnectivityUtil.isUploadDisabled(context)) {
            return TaskOutcome.SUCCESS;
        }

        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        UploadSdkConfig uploadConfig = sdkConfig.upload;
        DeviceState deviceState = DeviceState.getState(context, uploadConfig);

        // Without an uploader only log files are attempted.
        if (this.uploader == null) {
            uploadLogFiles(job, sdkConfig, deviceState);
            SdkLogger.debug("UploaderTask",
                    "runJob", "uploader is NULL. Cannot continue uploader task.");
            return TaskOutcome.RETRY;
        }

        TaskOutcome result;
        try {
            SdkLogger.debug("UploaderTask", "runJob", "uploaderTask running for: " + driverId);
            result = uploadData(sdkConfig, deviceState, job);
        } catch (InterruptedException e) {
            return TaskOutcome.FAILURE;
        }

        TaskOutcome logsResult = uploadLogFiles(job, sdkConfig, deviceState);
        // Cancellation during the log upload makes the whole result FAILURE, whatever the data
        // upload returned.
        if (job.isCancelled()) {
            return TaskOutcome.FAILURE;
        }

        return GallevoUtil.combineResult(result, logsResult);
    }

    /**
     * Resets the per-cycle counters, then, when a save level is configured, uploads logs under
     * uploadedBy and, if the base log directory returned for a null id exists, logs with a null
     * uploader id too. No save level counts as SUCCESS and a missing configuration as FAILURE;
     * networkMonitor is updated in every case.
     */
    public final TaskOutcome uploadLogFiles(Job job, SdkConfig sdkConfig,
                                       DeviceState deviceState) {
        LogFileUploader logUploader = logFileUploader;
        SdkLogConfig logConfig = GallevoUtil.getLogConfigOrDefault(sdkConfig);
        logUploader.bytesUploaded = 0;
        logUploader.filesUploaded = 0;
        TaskOutcome logsResult;
        if (logConfig.saveLevel == null) {
            SdkLogger.debug("LogFileUploader", "uploadLogForNonNullAndNullDriverID",
                    "Log's Save Config is not set");
            logsResult = TaskOutcome.SUCCESS;
        } else {
            com.gallevo.sdk.GallevoConfiguration configuration =
                    GallevoSharedPreferences.getInstance(logUploader.context).getConfiguration();
            if (configuration != null) {
                String configDriverId = configuration.getDriverId();
                LogLevel uploadLevel = logConfig.uploadLevel;
                // Map the current log priority to a log level.
                LogLevel currentLevel;
                // Values 2 to 6 match android.util.Log's VERBOSE to ERROR constants; any other
                // value, including ASSERT, falls back to Debug.
                switch (SdkLogger.minLevel) {
                    case 2:
                        currentLevel = LogLevel.Verbose;
                        break;
                    case 3:
                        currentLevel = LogLevel.Debug;
                        break;
                    case 4:
                        currentLevel = LogLevel.Info;
                        break;
                    case 5:
                        currentLevel = LogLevel.Warn;
                        break;
                    case 6:
                        currentLevel = LogLevel.Error;
                        break;
                    default:
                        currentLevel = LogLevel.Debug;
                        break;
                }
                TaskOutcome driverLogsResult = logUploader.uploadLogs(
                        "https://sdk-api.example/v1/debug_data?encoding_format=gzjson",
                        logUploader.uploadedBy, uploadLevel, currentLevel, deviceState, logConfig,
                        configDriverId, job);
                // If the job was cancelled during the first log upload, the second is skipped and
                // the result is FAILURE.
                if (!job.isCancelled()) {
                    File file = LogFileManager.getBaseDir(logUploader.context, null);
                    logsResult = GallevoUtil.combineResult(driverLogsResult,
                            file.exists()
                            ? logUploader.uploadLogs(
                                    "https://sdk-api.example/v1/debug_data?encoding_format=gzjson",
                                    null, uploadLevel, currentLevel, deviceState, logConfig,
                                    configDriverId, job)
                            : TaskOutcome.SUCCESS);
                } else {
                    logsResult = TaskOutcome.FAILURE;
                }
            } else {
                logsResult = TaskOutcome.FAILURE;
            }
        }
        networkMonitor.update(sdkConfig.upload);
        return logsResult;
    }

    /**
     * Broadcasts the outcome of one upload attempt under the action network_event, carrying the
     * time taken, bytes sent and whether the network was unmetered.
     */
    public final void postNetworkEvent(boolean success, long delta, DeviceState deviceState,
                                  long uploadSize) {
        LocalBroadcaster lbm = LocalBroadcaster.getInstance(context);
        JobEvent jobEvent = new JobEvent("upload", success, deviceState.unmetered,
            uploadSize, delta);
        Intent intent = new Intent();
        intent.setAction("network_event");
        intent.putExtra("network_event", jobEvent);
        lbm.sendBroadcast(intent);
    }
}
