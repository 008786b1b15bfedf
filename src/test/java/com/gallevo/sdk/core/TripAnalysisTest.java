package com.gallevo.sdk.core;

import static com.gallevo.sdk.core.EventDetectionTest.METRES_PER_DEGREE;
import static com.gallevo.sdk.core.EventDetectionTest.addSensor;
import static com.gallevo.sdk.core.EventDetectionTest.detector;
import static com.gallevo.sdk.core.EventDetectionTest.lastBroadcast;
import static com.gallevo.sdk.core.EventDetectionTest.provisionConfig;
import static com.gallevo.sdk.core.EventDetectionTest.provisionSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Looper;

import backend.BackendStandIns;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;

import java.io.File;
import java.util.List;

import kotlinx.coroutines.JobKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A drive recorded by the trip manager, then analysed by the upload job's first step: classified
 * by the driver/passenger server, replayed against the posted speed limits of the speed-limit
 * server, scored by the detector's scorer and reported to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TripAnalysisTest {
  /** Hill Street in the speed-limit dataset: northbound along -122.42, posted 32 km/h. */
  static final double LONGITUDE = -122.42;

  @Rule public TemporaryFolder kept = new TemporaryFolder();

  Context context;
  BackendStandIns backend;
  DataStore store;

  @Before
  public void setUp() throws Exception {
    SdkTestState.reset();
    context = RuntimeEnvironment.getApplication();
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    addSensor(context, Sensor.TYPE_ACCELEROMETER);
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    backend = BackendStandIns.start(new File("stubs/data"), kept.getRoot());
    store = provisionSdk(context).getInsurancePeriodManager();
    DvpConfig.DvpConfigBuilder dvp = new DvpConfig.DvpConfigBuilder();
    dvp.enabled = true;
    dvp.requireFeatures = true;
    AutoStartConfig.Builder tripDetection = new AutoStartConfig.Builder();
    tripDetection.dvpConfig = dvp.build();
    provisionConfig(context, tripDetection.build(),
        detector("hard_brake_v1", DrivingEvent.HardBrake, true),
        detector("speeding_v1", DrivingEvent.OverSpeeding, true));
  }

  @After
  public void tearDown() {
    SdkTestState.idleSdkThread();
    shadowOf(Looper.getMainLooper()).idle();
    backend.stop();
    store.close();
    // Work the SDK left for later (timeouts, checks) must not run in the next test.
    ZdHandlers.dispatchHandler.removeCallbacksAndMessages(null);
    ZdHandlers.handler.removeCallbacksAndMessages(null);
    SdkTestState.reset();
  }

  static GPS fix(long timestamp, double latitude) {
    GPS.Builder builder = new GPS.Builder();
    builder.timestamp = timestamp;
    builder.latitude = latitude;
    builder.longitude = LONGITUDE;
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
    for (int second = 0; second <= 120; second++) {
      GPS gps = fix(start + second * 1000L, 37.7605 + second * 15.0 / METRES_PER_DEGREE);
      store.save(gps);
      tripManager.onGps(gps);
    }
    tripManager.stopAndSaveActiveDrive("DriveTimeout");
    tripManager.release();
    return store.findByTimestamp(Trip.class, start);
  }

  @Test
  public void aDriveIsAnalysedAgainstPostedLimitsScoredAndReportedToTheApp() throws Exception {
    long start = Clock.now() - 3_600_000L;
    Trip trip = recordDrive(start);
    // Below 75 mph throughout, so the drive itself found no speeding.
    assertEquals(0, store.getEvents(start, trip.timestampEnd, -1, false).size());

    // The upload job's worker thread waits for each trip's analysis on the SDK thread.
    TripAnalyzerTask syncer = new TripAnalyzerTask(context, store, JobKt.Job(null));
    UploadSdkConfig upload = GallevoSharedPreferences.getInstance(context).getSdkConfig().upload;
    Thread worker = new Thread(() -> syncer.analyzeTrips(DeviceState.getState(context, upload),
        new DvpPredictionFetcher(), new SpeedLimitFetcher()));
    worker.start();
    worker.join(30_000);
    assertFalse("the analysis never released the upload job", worker.isAlive());
    SdkTestState.idleSdkThread();

    Trip analysedTrip = store.findByTimestamp(Trip.class, start);
    assertEquals(Trip.TripState.ANALYZED, analysedTrip.state);
    // The driver/passenger model of the classify server: no mount, so a passenger.
    assertEquals(TripType.Passenger, analysedTrip.tripTypeV2);
    List<DetectorInfo> detectors = store.getDataPoints(DetectorInfo.class, start, start, -1);
    assertTrue(detectors.stream().anyMatch(d -> "dvp-threshold-1".equals(d.modelId)
        && d.modelEnvironment == EndpointRole.Server));
    List<SpeedLimitDataPoint> limits = store.getSpeedLimitDataPoints(start, start, 1);
    assertEquals(1, limits.size());
    List<Event> events = store.getEvents(start, trip.timestampEnd, -1, true);
    assertEquals(1, events.size());
    assertEquals(DrivingEvent.OverSpeeding, events.get(0).eventType);
    assertEquals(32 / 1.609344, new JSONObject(events.get(0).data).getDouble("speed_limit_mph"),
        0.01);

    TripInsight insight = store.getTripInsights(start, start, 1).get(0);
    assertEquals(SignalLevel.FIVE, insight.hardBrakeRating);
    assertEquals(SignalLevel.ONE, insight.overSpeedingRating);
    assertEquals(SignalLevel.NA, insight.phoneUseRating);
    assertEquals(50.0, insight.gallevoScore, 1e-9);

    Intent analyzed = lastBroadcast("com.gallevo.sdk.drive_analyzed");
    assertEquals(start, analyzed.getLongExtra("data", -1));
  }
}
