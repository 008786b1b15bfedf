package com.gallevo.sdk.core;

import static com.gallevo.sdk.core.EventDetectionTest.METRES_PER_DEGREE;
import static com.gallevo.sdk.core.EventDetectionTest.detector;
import static com.gallevo.sdk.core.EventDetectionTest.drivingDevice;
import static com.gallevo.sdk.core.EventDetectionTest.lastBroadcast;
import static com.gallevo.sdk.core.EventDetectionTest.provisionConfig;
import static com.gallevo.sdk.core.EventDetectionTest.provisionSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;

import java.util.List;

import kotlinx.coroutines.JobKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A drive recorded by the trip manager, then analysed by the upload job's first step: classified
 * by the driver/passenger server, replayed against the posted speed limits of the speed-limit
 * server, scored by the detector's scorer and reported to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TripAnalysisTest {
  /** Hill Street in the speed-limit dataset: northbound along -122.42, posted 32 km/h. */
  static final double LONGITUDE = -122.42;

  @Rule public SdkTestState.BackendStore backend = new SdkTestState.BackendStore();

  Context context;
  DataStore store;

  @Before
  public void setUp() throws Exception {
    SdkTestState.reset();
    context = drivingDevice();
    // The battery broadcast is sticky, so DeviceState, read when the analysis starts, finds the
    // device plugged in.
    SdkTestState.plugIn(context);
    store = provisionSdk(context).getDataStore();
    DvpConfig.DvpConfigBuilder dvp = new DvpConfig.DvpConfigBuilder();
    dvp.enabled = true;
    // DVP is enabled, so the analysis asks the driver/passenger server (see the DetectorInfo check
    // below).
    dvp.requireFeatures = true;
    AutoStartConfig.Builder tripDetection = new AutoStartConfig.Builder();
    tripDetection.dvpConfig = dvp.build();
    // Only the hard-braking and speeding detectors are enabled. Phone use is not, so its rating
    // below is NA.
    provisionConfig(context, tripDetection.build(),
        detector("hard_brake_v1", DrivingEvent.HardBrake, true),
        detector("speeding_v1", DrivingEvent.OverSpeeding, true));
  }

  @After
  public void tearDown() {
    SdkTestState.closeSdk();
  }

  static GPS fix(long timestamp, double latitude) {
    GPS.Builder builder = new GPS.Builder();
    builder.timestamp = timestamp;
    builder.latitude = latitude;
    builder.longitude = LONGITUDE;
    // 15 m/s both raw and estimated, and smoothed positions equal to the raw ones, so no filtering
    // step changes the speed or the track.
    builder.rawSpeed = 15;
    builder.horizontalAccuracy = 5;
    builder.estimatedSpeed(15).smoothedLatitude(latitude).smoothedLongitude(LONGITUDE);
    return builder.build();
  }

  /** Records a drive north along Hill Street at 15 m/s (54 km/h), two minutes long. */
  Trip recordDrive(long start) {
    TripManager tripManager = new TripManager(context, store, null,
        GallevoDriveDetectionMode.AUTO_ON, AutoStartMode.Default);
    tripManager.startNewActiveDrive("", start, DetectionSource.Auto);
    // Fixes alone: the motion sampler runs on the wall clock (5 Hz), and a sample of the idle
    // phone landing in the drive would count as a mounted phone.
    tripManager.motionManager.stopMotionUpdates();
    tripManager.motionManager = null;
    for (int second = 0; second <= 120; second++) {
      // 15 m of latitude per second; over 120 s that is 1800 m north along one longitude.
      GPS gps = fix(start + second * 1000L, 37.7605 + second * 15.0 / METRES_PER_DEGREE);
      store.save(gps);
      tripManager.onGps(gps);
    }
    tripManager.stopAndSaveActiveDrive("DriveTimeout");
    tripManager.release();
    // The trip is found by its start timestamp.
    return store.findByTimestamp(Trip.class, start);
  }

  @Test
  public void aDriveIsAnalysedAgainstPostedLimitsScoredAndReportedToTheApp() throws Exception {
    // An hour back, so the two-minute drive lies wholly in the past. At 15 m/s (54 km/h, about
    // 33.6 mph) the drive stays under 75 mph but above the posted 32 km/h.
    long start = Clock.now() - 3_600_000L;
    Trip trip = recordDrive(start);
    // Below 75 mph throughout, so the drive itself found no speeding.
    assertEquals(0, store.getEvents(start, trip.timestampEnd, -1, false).size());

    // The upload job's worker thread waits for each trip's analysis on the SDK thread.
    TripAnalyzerTask syncer = new TripAnalyzerTask(context, store, JobKt.Job(null));
    UploadSdkConfig upload = GallevoSharedPreferences.getInstance(context).getSdkConfig().upload;
    // analyzeTrips blocks until the SDK thread has analysed each trip, so it runs on a thread of
    // its own here.
    Thread worker = new Thread(() -> syncer.analyzeTrips(DeviceState.getState(context, upload),
        new DvpPredictionFetcher(), new SpeedLimitFetcher()));
    worker.start();
    // A bounded wait, so a hang fails on the assertion below instead of stalling the suite.
    worker.join(30_000);
    assertFalse("the analysis never released the upload job", worker.isAlive());
    // Runs what the analysis left posted on the SDK thread before the store is read.
    SdkTestState.idleSdkThread();

    Trip analysedTrip = store.findByTimestamp(Trip.class, start);
    assertEquals(Trip.TripState.ANALYZED, analysedTrip.state);
    // The driver/passenger model of the classify server: no mount, so a passenger.
    assertEquals(TripType.Passenger, analysedTrip.tripTypeV2);
    List<DetectorInfo> detectors = store.getDataPoints(DetectorInfo.class, start, start, -1);
    assertTrue(detectors.stream().anyMatch(d -> "dvp-threshold-1".equals(d.modelId)
        && d.modelEnvironment == EndpointRole.Server));
    List<SpeedLimitDataPoint> limits = store.getSpeedLimitDataPoints(start, start, 1);
    // One posted-limit point for the drive, from the speed-limit server.
    assertEquals(1, limits.size());
    List<Event> events = store.getEvents(start, trip.timestampEnd, -1, true);
    assertEquals(1, events.size());
    assertEquals(DrivingEvent.OverSpeeding, events.get(0).eventType);
    // 32 km/h / 1.609344 = 19.88 mph posted. Driving at 33.6 mph is over it, which makes exactly
    // one OverSpeeding event.
    assertEquals(32 / 1.609344, new JSONObject(events.get(0).data).getDouble("speed_limit_mph"),
        0.01);

    TripInsight insight = store.getTripInsights(start, start, 1).get(0);
    assertEquals(SignalLevel.FIVE, insight.hardBrakeRating);
    assertEquals(SignalLevel.ONE, insight.overSpeedingRating);
    assertEquals(SignalLevel.NA, insight.phoneUseRating);
    assertEquals(50.0, insight.gallevoScore, 1e-9);

    Intent analyzed = lastBroadcast("com.gallevo.sdk.drive_analyzed");
    // The broadcast's data is the trip's start timestamp.
    assertEquals(start, analyzed.getLongExtra("data", -1));
  }
}
