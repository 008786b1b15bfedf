/*
 * Runs analysis for a finished trip off the main thread. analyzeTrip picks the work a trip needs:
 * invalid or day-old trips get a single posted task, a drive may first be reclassified from a DVP
 * prediction, and speeding analysis may wait on a speed-limit fetch; each chosen step is posted to
 * ZdHandlers, followed by a cleanup task. replayTripData rebuilds a TripProcessor and feeds stored
 * GPS, motion and high-frequency GPS through it, and completeAnalysis marks the trip analyzed and
 * reports it. analyzeTrip sets context and settings, which the other methods read, so it must run
 * first on an instance.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.os.Looper;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTripAnalyzer {

  /**
   * Wakes up all threads waiting on {@link PostTripAnalyzer#LOCK}.
   */
  abstract static class LockReleaser implements StoppableTask {
    public LockReleaser(TripAnalysisTask task) {
    }

    @Override
    public void stop() {
      // notifyAll is only legal while holding LOCK's monitor, so it is called inside the
      // synchronized block.
      synchronized (PostTripAnalyzer.LOCK) {
        PostTripAnalyzer.LOCK.notifyAll();
      }
    }
  }

  private static final String TAG = "PostTripAnalyzer";
  public static final Object LOCK = new Object();
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms; trips that started at least this long ago skip analysis.
   */
  private static final long TIME_ACROSS_ONCE_A_DAY = 24 * 60 * 60 * 1000;

  public Context context;
  public TripProcessor tripProcessor;
  public EventDetectorManager speedingEventDetector;
  public GallevoSharedPreferences settings;
  /**
   * The stream fields stay null unless replayTripData enables their source, and are passed to
   * SensorDataProcessor as they are.
   */
  public GpsBufferIterator<GPS> gpsStream = null;
  public BufferIterator<Motion> motionStream = null;
  public GpsBufferIterator<HighFreqGps> highFreqGpsStream = null;
  public kotlinx.coroutines.Job scope = null;

  public PostTripAnalyzer() {

  }

  /**
   * Analyze the trip
   *
   * @param context    application context
   * @param dataStore  cursor to the {@link DataStore} that has trip data
   * @param trip       the {@link Trip} for which to run analysis
   * @param networkConnected If speed limit data may be fetched for the trip
   * @param dvpPredictionFetcher the dvp prediction fetcher
   * @param speedLimitFetcher the speed limit fetcher
   *
   * @return true if the analysis is finished, false if there is more work left to be done.
   */
  public boolean analyzeTrip(Context context, DataStore dataStore, Trip trip, boolean networkConnected,
      DvpPredictionFetcher dvpPredictionFetcher, SpeedLimitFetcher speedLimitFetcher,
      kotlinx.coroutines.Job scope) {
    // Must run off both the main looper and the ZdHandlers looper; results reach ZdHandlers only
    // through posted tasks.
    GallevoUtil.assertNotOnLooper(Looper.getMainLooper());
    GallevoUtil.assertNotOnLooper(ZdHandlers.getLooper());
    this.context = context.getApplicationContext();
    this.scope = scope;
    settings = GallevoSharedPreferences.getInstance(this.context);

    SdkLogger.debug(TAG, "analyzeTrip", "Post trip analysis for trip: %d", trip.timestamp);

    // Both early exits post one task and report the trip finished without DVP or speeding work;
    // e.g. a valid trip that started 25 hours ago takes the TripDriveTask branch.
    if (!trip.isValid) {
      // Bypass analysis for invalid trip.
      ZdHandlers.post(this.context, new TripAnalysisTask(this, trip, dataStore, context));
      return true;
    } else if (Clock.now() - trip.timestamp >= TIME_ACROSS_ONCE_A_DAY) {
      SdkLogger.debug(TAG, "analyzeTrip", "Marking the trip as analyzed because of timeout");
      ZdHandlers.post(this.context, new TripDriveTask(this, trip, dataStore));
      return true;
    }

    final AutoStartConfig autoStartConfig =
        settings.getSdkConfig().tripDetection;

    boolean updateTrip = false;
    if (autoStartConfig != null && autoStartConfig.dvpConfig != null) {
      // With a limit of 1, only the first additional-info record in the trip's span is checked for
      // DVP features.
      ArrayList<TripAdditionalInfo> tripAdditionalInfoList =
          dataStore.queryDataPoints(TripAdditionalInfo.class, trip.timestamp, trip.timestampEnd,
              /* limit */ 1);
      // Both config flags must be exactly TRUE; a null Boolean counts as off.
      updateTrip = trip.tripTypeV2 == TripType.Drive
          && Boolean.TRUE.equals(autoStartConfig.dvpConfig.enabled)
          && Boolean.TRUE.equals(autoStartConfig.dvpConfig.requireFeatures)
          && !tripAdditionalInfoList.isEmpty() && tripAdditionalInfoList.get(0).tripFeaturesForDvp != null;
    }

    if (updateTrip) {
      // A cancelled scope or an unanswered DVP request returns false before any task is posted, so
      // the trip is reported as unfinished.
      if (this.scope.isCancelled()) {
        return false;
      }
      if (!processDvpResponse(dataStore, trip, dvpPredictionFetcher)) {
        return false;
      }
    }

    SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(this.context).getSdkConfig();
    SensorAvailability sensorAvailability = SensorAvailability.detect(this.context);
    boolean overSpeedingEnabled = false;
    for (EnabledEventDetector enabledEventDetector :
        GallevoUtil.getEventsToUpload(sdkConfig.eventDetection)) {
      if (enabledEventDetector.eventType == DrivingEvent.OverSpeeding) {
        overSpeedingEnabled = true;
        break;
      }
    }

    boolean allTasksDone = false;

    if (overSpeedingEnabled && sensorAvailability.isGpsAvailable()) {

      SdkLogger.debug(TAG, "detectSpeedingEvents", "Performing speeding detection for trip: %d",
          trip.timestamp);

      List<TripTrail> trailPoints = TripHelper.getTripTrail(dataStore, trip.timestamp,
          trip.timestampEnd);

      // An empty trail ends analysis without speeding detection; only the cleanup task is posted.
      if (trailPoints.isEmpty()) {
        SdkLogger.debug(TAG, "detectSpeedingEvents", "No trip trail point found");
        allTasksDone = true;
      } else {
        boolean speedLimitEnabled = false;
        for (EnabledEventDetector enabledEventDetector :
            GallevoUtil.getEventsToUpload(sdkConfig.eventDetection)) {
          // Speed limits are fetched only if an OverSpeeding detector is also reported usable by
          // EventManagerUtil.
          if (enabledEventDetector.eventType == DrivingEvent.OverSpeeding &&
              EventManagerUtil.isDetectorUsable(this.context, enabledEventDetector.eventDetectorId)) {
            speedLimitEnabled = true;
            break;
          }
        }

        if (speedLimitEnabled) {
          // When the scope is cancelled, the network is down or the fetch returns null,
          // allTasksDone stays false and no task is posted, so the method returns false.
          if (!this.scope.isCancelled()) {
            byte[] data = null;
            if (networkConnected) {
              data = speedLimitFetcher.getSpeedLimits(dataStore, trip, this.context, trailPoints, this.scope);
            }

            if (data != null) {
              SdkLogger.debug(TAG, "detectSpeedingEvents", "Data fetched for speed limit query points");
              ZdHandlers.post(this.context, new UploadTask(this, data, dataStore, trip));
              allTasksDone = true;
            }
          }
        } else {
          SdkLogger.debug(TAG, "detectSpeedingEvents", "Posted speed limit is not enabled in sdk config");
          ZdHandlers.post(this.context, new TripDetectionTask(this, dataStore, trip));
          allTasksDone = true;
        }
      }
    } else {
      SdkLogger.debug(TAG, "detectSpeedingEvents", "Overspeeding is not enabled in event detection " +
          "sdk config");
      ZdHandlers.post(this.context, new TripPersistTask(this, dataStore, trip));
      allTasksDone = true;
    }
    if (allTasksDone) {
      ZdHandlers.post(context, new TripCleanupTask(this, dataStore, trip));
      return true;
    }
    return false;
  }

  /**
   * Replay all captured data points and detect speed limit violations
   * @param postedSpeedDataPoint The posted speed limit
   * @param dataStore the datastore
   * @param trip the trip object
   */
  public void applySpeedLimitData(
      byte[] postedSpeedDataPoint, DataStore dataStore,
      Trip trip) {

    // Save speed limits in Datastore
    if (postedSpeedDataPoint != null) {
      // Null speed-limit data is not stored, but the replay still runs with speeding enabled.
      dataStore.insertDataPoint(new SpeedLimitDataPoint(trip.timestamp, postedSpeedDataPoint));
    }

    replayTripData(dataStore, trip, postedSpeedDataPoint, true);
  }

  /**
   * Replay trip data through the event detections
   *
   * @param dataStore the datastore having all the data
   * @param trip the trip to replay
   * @param postedSpeedLimit byte array representation of the {@link SpeedLimitDataPoint}, can be
   *                         null
   */
  public final void replayTripData(DataStore dataStore, Trip trip, byte[] postedSpeedLimit,
      boolean speedingEnabled) {
    // With neither speeding nor high-frequency replay, nothing is replayed and pgrDistance is set
    // to -1.
    if (!speedingEnabled && !isHighFreqEnabled()) {
      trip.pgrDistance = -1;
      return;
    }
    SdkLogger.debug(TAG, "replayDataToTripProcessor", "Replaying data for post trip analysis");

    tripProcessor = TripProcessor.create(dataStore,
        GallevoImpl.getInstance(this.context).getScheduler(), context);

    if (speedingEnabled) {
      SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
      speedingEventDetector = new EventDetectorManager(context, dataStore, sdkConfig, tripProcessor);
      // The detector is started at the trip's start with the posted speed limits before any data
      // is replayed.
      speedingEventDetector.startPostTripSpeedingDetection(trip.timestamp, postedSpeedLimit);

      // Replay data
      gpsStream = new GpsBufferIterator<>(dataStore, trip.timestamp, trip.timestampEnd,
              2000, true, GPS.class);
    }

    if (isHighFreqEnabled()) {
      // Replay HighFreqGps
      highFreqGpsStream = new GpsBufferIterator<>(dataStore, trip.timestamp, trip.timestampEnd,
              2000, true, HighFreqGps.class);

      motionStream = new BufferIterator<>(dataStore, Motion.class, trip.timestamp,
              trip.timestampEnd, 2000);
      // High-frequency GPS and motion are replayed together, and the processor is switched to
      // high-frequency GPS before the trip starts.
      tripProcessor.enableHighFreqGps();
    }

    tripProcessor.startTrip(trip.timestamp, trip.tripStartReason, null,
            false, false, false);

    final SensorDataProcessor sensorDataProcessor = new SensorDataProcessor(null, tripProcessor,
        Collections.<TripDataHandler>emptyList(),
        GallevoUtil.isConsentGranted(GallevoSharedPreferences.getInstance(context).getSdkConfig()));
    // tripEndFlag is true only while the stored data is processed and is cleared before endTrip
    // runs.
    tripProcessor.tripEndFlag = true;
    sensorDataProcessor.process(gpsStream, motionStream, null, highFreqGpsStream);
    tripProcessor.tripEndFlag = false;
    // The end point comes from the GPS stream when speeding replay ran, otherwise from the
    // high-frequency stream, which the early return leaves set when speeding is off and
    // high-frequency replay is enabled.
    tripProcessor.endTrip(trip.timestampEnd, (gpsStream != null)? gpsStream.current : highFreqGpsStream.current,
            TripHelper.parseStopReason(trip.tripEndReason));
    if (isHighFreqEnabled()) {
      double pgrFraction = tripProcessor.getMountStats().getMountFraction();
      // E.g. a mount fraction of 0.25 on a trip distance of 12000 gives a pgrDistance of 3000, in
      // the trip's distance units.
      trip.pgrDistance = pgrFraction * trip.distance;
    } else {
      trip.pgrDistance = -1;
    }

    if (isHighFreqEnabled()) {
      tripProcessor.flushRating();
    }
    if (speedingEnabled) {
      // Speeding detectors are stopped at the trip's end time after the replay has finished.
      speedingEventDetector.stopAll(trip.timestampEnd);
    }


  }

  public final void completeAnalysis(DataStore dataStore, Trip trip) {
    // The state and score are set before updateTrip so the stored trip carries both.
    trip.state = Trip.TripState.ANALYZED;
    TripHelper.calculateTripScore(context, trip, dataStore);
    dataStore.updateTrip(trip);

    String driverId = GallevoSharedPreferences.getInstance(context).getDriverId();



    // Latency runs from trip end to now; a trip analyzed five minutes after it ended logs 300000
    // ms.
    long analysisLatency = Clock.now() - trip.timestampEnd;
    GallevoImpl.getInstance(context).getMetricsCollector().logValue("tripAnalysisLatency", analysisLatency);

    GallevoUtil.getCallbackManager().driveAnalyzed(context, trip.timestamp, driverId);
  }

  private boolean processDvpResponse(DataStore dataStore, Trip trip,
      DvpPredictionFetcher dvpPredictionFetcher) {
    JSONObject response = null;

    try {
      response = dvpPredictionFetcher.getDvpPredictionResponse(context, dataStore, trip);
    } catch (IllegalArgumentException e) {
      return true;
    }

    if (response == null) {
      // Only a null response returns false, leaving the trip unfinished.
      return false;
    }

    try {
      int tripTypeInt = response.getInt("dvp_classification");
      trip.tripTypeV2 = TripType.findByValue(tripTypeInt);
      // The new trip type is saved before model_id is read, so a response missing model_id keeps
      // the new type but records no DetectorInfo.
      dataStore.updateTrip(trip);

      String modelId = response.getString("model_id");
      buildDetectorInfo(dataStore, trip.timestamp, modelId);
    } catch (JSONException e) {
      SdkLogger.debug(TAG, "processDvpResponse", "JsonException: " + e.getMessage());
      // Return true so the trip continues
    }
    return true;
  }

  public final void buildDetectorInfo(DataStore dataStore, long tripTimestamp, String modelId) {
    DetectorInfo detectorInfo =
        new DetectorInfo(cdetectorlibJNI.s609cb12(), tripTimestamp, true);
    detectorInfo.modelEnvironment = EndpointRole.Server;
    detectorInfo.modelId = modelId;
    dataStore.insertDetectorInfo(detectorInfo);
  }

  public final boolean isHighFreqEnabled() {
    SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
    // Needs misc present, computePgrDistance exactly TRUE and consent granted; the consent check
    // reads the settings field, which analyzeTrip sets.
    return sdkConfig.misc != null && Boolean.TRUE.equals(sdkConfig.misc.computePgrDistance) &&
      GallevoUtil.isConsentGranted(settings.getSdkConfig());
  }
}
