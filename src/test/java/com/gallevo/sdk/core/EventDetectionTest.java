/*
 * Checks that a drive recorded through a TripManager turns location and sensor input into stored
 * driving events, using only the detectors the stored SDK config enables. Static helpers, several
 * shared with other tests, store the set-up state and a config whose event detection section is
 * written and read back through Thrift's binary protocol, build GPS fixes along a line north of
 * 37.0, -122.0, and start a drive directly. Speeding, hard braking, phone use and taps are fed
 * straight to the listeners; the collision test runs the whole SDK against a local backend and
 * follows the event to the app's broadcast and the upload queue.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import backend.BackendStandIns;

import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.AccidentRawAccelerometer;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.TripTrail;
import com.galrizo.boomrangdriver.MyGallevoBroadcastReceiver;

import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

/**
 * Event detection on a drive, behind a stored set-up state: the trip manager joins the trip
 * processor, the detectors the stored config enables and the native callback.
 */
@RunWith(StandInRunner.class)
public class EventDetectionTest {
  /**
   * A fixed epoch-millisecond start, so event timestamps can be compared exactly.
   */
  static final long START = 1_700_000_000_000L;
  /** Metres per degree of latitude. */
  static final double METRES_PER_DEGREE = 111_195.0;

  /**
   * Root for the local backend in the collision test, which writes its upload queue under it.
   */
  @Rule public TemporaryFolder kept = new TemporaryFolder();

  BackendStandIns backend;
  Context context;

  @Before
  public void setUp() {
    SdkTestState.reset();
    context = drivingDevice();
  }

  @After
  public void tearDown() {
    stopTracking();
    // Only the collision test starts a backend; the others leave it null.
    if (backend != null) {
      backend.stop();
    }
    SdkTestState.closeSdk();
  }

  /** Stops a drive left running: it would go on sampling the sensors into the next tests. */
  static void stopTracking() {
    TripManager tracker =
        GallevoImpl.sInstance == null ? null : GallevoImpl.sInstance.getTripManager();
    if (tracker != null) {
      // The stop runs on the SDK's handler thread, and idling that thread makes it finish before
      // the caller goes on.
      ZdHandlers.handler.post(tracker::stop);
      SdkTestState.idleSdkThread();
    }
  }

  static void addSensor(Context context, int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    shadowOf(sensor).setMaximumRange(39.2f);
    // Once registered with the shadow sensor manager, the sensor is returned by getDefaultSensor,
    // as the collision test relies on.
    shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
  }

  /** The device a drive needs: a GPS receiver and an accelerometer. */
  static Context drivingDevice() {
    Context context = RuntimeEnvironment.getApplication();
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    addSensor(context, Sensor.TYPE_ACCELEROMETER);
    return context;
  }

  /** The last broadcast sent to the app with the action, or null. */
  static Intent lastBroadcast(String action) {
    Intent last = null;
    // Scans every broadcast, not only those to the app's receiver, and overwrites on each match so
    // the latest one wins.
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        last = intent;
      }
    }
    return last;
  }

  /** The stored set-up state of the SDK for driver-1, with the app's receiver as callback. */
  static GallevoImpl provisionSdk(Context context) {
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    prefs.setDriverId("driver-1");
    prefs.setConfiguration(
        new GallevoConfiguration("sdk-key", "driver-1", GallevoDriveDetectionMode.AUTO_ON));
    prefs.setAppIntentService(MyGallevoBroadcastReceiver.class);
    prefs.setSdkSetupInternally(true);
    // Called after the preferences are written, so an instance created here starts with them in
    // place.
    return GallevoImpl.getInstance(context);
  }

  /** The stored SDK config with these detectors enabled, as the backend's config holds them. */
  static void provisionDetectors(Context context, EnabledEventDetector... detectors)
      throws IOException {
    provisionConfig(context, null, detectors);
  }

  /** The same, with a trip detection section. */
  static void provisionConfig(Context context, AutoStartConfig tripDetection,
      EnabledEventDetector... detectors) throws IOException {
    Credentials.SdkKeyBuilder key = new Credentials.SdkKeyBuilder();
    key.applicationId = "application-1";
    SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
    config.sdkKey = SdkTestState.sdkKey(key.build());
    config.eventDetection = eventDetection(detectors);
    // May be null, as provisionDetectors passes it, leaving the config without a trip detection
    // section.
    config.tripDetection = tripDetection;
    // Upload settings at their builder defaults.
    config.upload = new UploadSdkConfig.UploadSdkConfigBuilder().build();
    // The whole config goes into the preferences as one serialized value.
    GallevoSharedPreferences.getInstance(context).setSdkConfigBytes(
        SdkConfigTest.toBytes(config.build()));
  }

  /** The event detection section enabling these detectors, as the backend's config holds it. */
  static EventDetectionSdkConfig eventDetection(EnabledEventDetector... detectors)
      throws IOException {
    // Writes a V3Config by hand with a single field, then reads it back with the generated
    // adapter, so the detector map passes through the binary wire form instead of being set on a
    // builder.
    BufferTransport buffer = new BufferTransport();
    Protocol protocol = new BinaryProtocol(buffer);
    protocol.writeStructBegin("V3Config");
    // Field id 1 with Thrift type code 13, a map.
    protocol.writeFieldBegin("enabled_detectors_map", 1, (byte) 13);
    // Keys are strings (type 11) and values structs (type 12); the size is the detector count,
    // zero when none are passed.
    protocol.writeMapBegin((byte) 11, (byte) 12, detectors.length);
    for (EnabledEventDetector detector : detectors) {
      // Each entry is keyed by the detector's own id.
      protocol.writeString(detector.eventDetectorId);
      EnabledEventDetector.ADAPTER.write(protocol, detector);
    }
    protocol.writeMapEnd();
    protocol.writeFieldEnd();
    // The field stop marks the end of the struct's fields for the reader.
    protocol.writeFieldStop();
    protocol.writeStructEnd();
    EventDetectionSdkConfig.Builder event = new EventDetectionSdkConfig.Builder();
    // The BufferTransport reads back the bytes just written, so one protocol object serves for
    // both writing and reading.
    event.v3Config = V3Config.ADAPTER.read(protocol);
    return event.build();
  }

  /**
   * prod decides whether the event counts as production: getEvents with true returns only those,
   * as the speeding test shows.
   */
  static EnabledEventDetector detector(String id, DrivingEvent type, boolean prod) {
    EnabledEventDetector.Builder builder = new EnabledEventDetector.Builder();
    builder.detectorId = id;
    builder.eventType = type;
    builder.isProd = prod;
    return builder.build();
  }

  /** A fix heading north from 37.0, -122.0 after the given distance. */
  static GPS fix(long timestamp, double metres, double speed) {
    GPS.Builder builder = new GPS.Builder();
    builder.timestamp = timestamp;
    // Example: 1000 m gives 37.0 + 0.008993, about 37.008993.
    builder.latitude = 37.0 + metres / METRES_PER_DEGREE;
    builder.longitude = -122.0;
    builder.rawSpeed = speed;
    builder.horizontalAccuracy = 5;
    // Smoothed position and estimated speed equal the raw values.
    builder.estimatedSpeed(speed).smoothedLatitude(builder.latitude).smoothedLongitude(-122.0);
    return builder.build();
  }

  /** Starts recording a drive, as the trip state machine does, for the stored set-up state. */
  static TripManager startDrive(Context context, DataStore sdkStore, long start) {
    // Built directly rather than through the state machine; the caller must release it, as every
    // test here does after its drive.
    TripManager tripManager = new TripManager(context, sdkStore, null,
        GallevoDriveDetectionMode.AUTO_ON, AutoStartMode.Default);
    tripManager.startNewActiveDrive("", start, DetectionSource.Auto);
    return tripManager;
  }

  @Test
  public void speedingAndAHardBrakeOnADriveAreStoredWithTheirConfiguredProdFlags() throws Exception {
    DataStore sdkStore = provisionSdk(context).getDataStore();
    provisionDetectors(context, detector("hard_brake_v1", DrivingEvent.HardBrake, true),
        detector("speeding_v1", DrivingEvent.OverSpeeding, false));
    TripManager tripManager = startDrive(context, sdkStore, START);

    // 25 s at 40 m/s (above 75 mph), a brake at 5 m/s^2 down to 15 m/s, then 10 s at 15 m/s.
    double metres = 0;
    long t = START;
    double speed = 40;
    // Fixes from START to START+24000, each 40 m further on, ending at 1000 m.
    for (int i = 0; i < 25; i++, t += 1000) {
      tripManager.onGps(fix(t, metres += speed, speed));
    }
    // The last 40 m/s fix, at START+24000 and 1000 m, is where the brake starts.
    long brakeStart = t - 1000;
    // Speeds 35, 30, 25, 20 and 15 at START+25000 to START+29000, a 5 m/s drop each second.
    while (speed > 15) {
      speed -= 5;
      tripManager.onGps(fix(t, metres += speed, speed));
      t += 1000;
    }
    // START+29000, the first fix at 15 m/s.
    long brakeEnd = t - 1000;
    for (int i = 0; i < 10; i++, t += 1000) {
      tripManager.onGps(fix(t, metres += speed, speed));
    }
    // The drive is stopped and saved with a reason before the events are read; tripActive is
    // checked false at the end.
    tripManager.stopAndSaveActiveDrive("DriveTimeout");
    tripManager.release();

    // false returns events whatever their prod flag; true, further down, returns only prod ones.
    List<Event> events = sdkStore.getEvents(START, t, -1, false);
    assertEquals(2, events.size());
    Event speeding = events.get(0);
    assertEquals(DrivingEvent.OverSpeeding, speeding.eventType);
    assertEquals("speeding_v1", speeding.eventDetectorId);
    assertFalse(speeding.prod);
    // Speeding opens at the first fix, since 40 m/s (about 89 mph) is over the 75 mph limit from
    // the start.
    assertEquals(START, speeding.timestamp);
    assertEquals(75.0, new JSONObject(speeding.data).getDouble("speed_limit_mph"), 0.1);
    Event brake = events.get(1);
    assertEquals(DrivingEvent.HardBrake, brake.eventType);
    assertTrue(brake.prod);
    assertEquals(brakeStart, brake.timestamp);
    assertEquals(brakeEnd, brake.timestampEnd);
    assertEquals(37.0 + 1000 / METRES_PER_DEGREE, brake.latitudeStart, 1e-6);
    assertEquals(Collections.singletonList(brake), sdkStore.getEvents(START, t, -1, true));
    List<TripTrail> trail = sdkStore.getTripTrails(START, t, -1);
    assertTrue(trail.size() > 5);
    assertTrue(trail.get(0).isSpeedLimitPoint);
    assertFalse(tripManager.tripProcessor.tripActive);
  }

  @Test
  public void handlingThePhoneWhileDrivingIsAPhoneUseEvent() throws Exception {
    // A gyroscope on top of the accelerometer that drivingDevice provides.
    addSensor(context, Sensor.TYPE_GYROSCOPE);
    DataStore sdkStore = provisionSdk(context).getDataStore();
    provisionDetectors(context, detector("sdk_phoneuse_v1", DrivingEvent.PhoneUse, true));
    TripManager tripManager = startDrive(context, sdkStore, START);
    // Motion samples go straight to this listener, while each GPS fix reaches the SDK both stored
    // and broadcast.
    MotionDataListener motionListener = new MotionDataListener(sdkStore);

    // Five minutes at 15 m/s; from 60 s to 90 s the phone is turned back and forth in the hand at
    // 20 degrees a second, its roll crossing the ±180 degree boundary.
    for (int second = 0; second <= 300; second++) {
      long t = START + second * 1000L;
      GPS gps = fix(t, second * 15.0, 15);
      sdkStore.save(gps);
      sdkStore.broadcast(gps, "com.gallevo.sdk.GPS");
      // Handling covers seconds 60 to 89, thirty samples.
      boolean handling = second >= 60 && second < 90;
      // The rate flips between 0.6 and -0.6 each second, zero outside handling.
      double gyro = handling ? (second % 2 == 0 ? 0.6 : -0.6) : 0;
      // A triangle wave over 20 s: second 60 gives 0, 65 gives 100, 70 gives 200 and 80 gives 0
      // again.
      double degrees = handling ? 20 * (10 - Math.abs((second - 60) % 20 - 10)) : 0;
      // Angles above 180 wrap to negative: 200 at second 70 becomes -160, between neighbours at
      // 180, so roll crosses the boundary.
      double roll = Math.toRadians(degrees > 180 ? degrees - 360 : degrees);
      motionListener.onMotion(new Motion(0, 0, 9.8, gyro, gyro, gyro, roll, 0, 0.1,
          0, 0, 0, 1, false, t));
      // Lets the SDK thread process this second's fix and sample before the next.
      SdkTestState.idleSdkThread();
    }
    tripManager.release();

    List<Event> events = sdkStore.getEvents(START, START + 300_000, -1, true);
    assertEquals(1, events.size());
    Event phoneUse = events.get(0);
    assertEquals(DrivingEvent.PhoneUse, phoneUse.eventType);
    assertEquals("sdk_phoneuse_v1", phoneUse.eventDetectorId);
    // Detection may lag the start of handling by up to 10 s, and the end may fall up to 10 s after
    // handling stops.
    assertTrue(phoneUse.timestamp >= START + 60_000 && phoneUse.timestamp < START + 70_000);
    assertTrue(phoneUse.timestampEnd > START + 90_000 && phoneUse.timestampEnd <= START + 100_000);
    // Rebuilds the fix of the event's start second; integer division drops any sub-second part, so
    // this matches only when the event starts on a whole-second fix.
    assertEquals(fix(phoneUse.timestamp, (phoneUse.timestamp - START) / 1000 * 15.0, 15).latitude,
        phoneUse.latitudeStart, 1e-9);
  }

  @Test
  public void screenTapsWhileDrivingArePhoneTapEventsOnePerEpisode() throws Exception {
    // Settings.canDrawOverlays reports true for the app in this test.
    ShadowSettings.setCanDrawOverlays(true);
    DataStore sdkStore = provisionSdk(context).getDataStore();
    provisionDetectors(context, detector("sdk_phone_tap_v1", DrivingEvent.PhoneTap, true));
    // Taken from Clock.now, which the one-second idle at the end of each loop advances, so second
    // k falls at start + k * 1000.
    long start = Clock.now();
    TripManager tripManager = startDrive(context, sdkStore, start);
    PhoneScreenTapListener listener = new PhoneScreenTapListener(context);

    // Taps at 5, 7 and 9 s and at 30 s while driving at 10 m/s; one at 45 s after stopping at 40 s.
    for (int second = 0; second <= 50; second++) {
      // Speed is 0 from second 40, and as metres are second times speed, the position goes back to
      // 37.0.
      double speed = second < 40 ? 10 : 0;
      GPS gps = fix(Clock.now(), second * speed, speed);
      sdkStore.broadcast(gps, "com.gallevo.sdk.GPS");
      SdkTestState.idleSdkThread();
      if (second == 5 || second == 7 || second == 9 || second == 30 || second == 45) {
        // A single ACTION_DOWN at 100, 200, with no view passed.
        listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        SdkTestState.idleSdkThread();
      }
      // Advances one second of main-looper time, running what the listener scheduled within it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
    tripManager.release();

    List<Event> taps = sdkStore.getEvents(start, Clock.now(), -1, true);
    // Taps at 5, 7 and 9 s form one episode, 30 s a second, and the tap at 45 s, after stopping,
    // gives none.
    assertEquals(2, taps.size());
    assertEquals(DrivingEvent.PhoneTap, taps.get(0).eventType);
    assertEquals(3, new JSONObject(taps.get(0).data).getInt("num_taps"));
    assertEquals(start + 5_000, taps.get(0).timestamp);
    assertEquals(start + 9_000, taps.get(0).timestampEnd);
    assertEquals(1, new JSONObject(taps.get(1).data).getInt("num_taps"));
    assertEquals(start + 30_000, taps.get(1).timestamp);
  }

  @Test
  public void aCollisionOnADriveIsStoredReportedToTheAppAndItsSummaryUploaded() throws Exception {
    // Serves stubs/data and writes what it receives, the upload queue included, under the
    // temporary folder.
    backend = BackendStandIns.start(new File("stubs/data"), kept.getRoot());
    SdkTestState.plugIn(context);
    SdkTestState.storeSetUpState(context, GallevoDriveDetectionMode.INSURANCE);
    SdkConfig.SdkConfigBuilder config =
        UploaderTaskTest.config(UploaderTaskTest.QUEUE, DataType.AccidentSummary);
    config.eventDetection = eventDetection(detector("collision_v1", DrivingEvent.Accident, true));
    config.schemaVersion = 3;
    GallevoSharedPreferences.getInstance(context).setSdkConfigBytes(
        SdkConfigTest.toBytes(config.build()));

    // A manual drive (period 3) at 20 m/s, as the device reports it.
    TripManager tracker = SdkTestState.startManualDriveWithAFix(context, 37.0, -122.0, 20f);
    // The drive's timestamp comes back below as the warning id.
    long start = tracker.activeDrive.trip.timestamp;

    // The accelerometer at rest, 60 m/s^2 (about 6 g) for 50 ms, then at rest for 1.25 s.
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    long nanos = SystemClock.elapsedRealtimeNanos();
    // 150 samples 10 ms apart, 1.5 s in all; samples 20 to 24 carry the spike on x, with gravity
    // on z throughout.
    for (int i = 0; i < 150; i++) {
      float x = i >= 20 && i < 25 ? 60f : 0f;
      shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(accelerometer).setValues(new float[] {x, 0f, 9.8f})
          .setTimestamp(nanos + i * 10_000_000L).build());
    }
    File queue = new File(kept.getRoot(), "sqs/gallevo");
    // A file in the queue folder means the accident summary was uploaded, the last step of the
    // chain.
    SdkTestState.runUntil(() -> queue.list() != null && queue.list().length > 0);

    DataStore sdkStore = GallevoImpl.sInstance.getDataStore();
    List<Event> accidents = sdkStore.getEventsOfType(start, Long.MAX_VALUE, DrivingEvent.Accident, -1);
    assertEquals(1, accidents.size());
    Event accident = accidents.get(0);
    assertTrue(accident.prod);
    // Built from the event's timestamp and the driver id; the same id is stored in the event's
    // data and sent as the warning's details.
    String accidentId = EventManagerUtil.buildAccidentId(accident.timestamp,
        GallevoSharedPreferences.getInstance(context).getDriverId());
    assertEquals(accidentId, new JSONObject(accident.data).getString("accidentId"));
    // Raw accelerometer data within 10 s either side of the accident is kept.
    assertFalse(sdkStore.getDataPoints(AccidentRawAccelerometer.class, accident.timestamp - 10_000,
        accident.timestamp + 10_000, -1).isEmpty());

    Intent report = lastBroadcast("com.gallevo.sdk.accident");
    DriveWarning warning = report.getParcelableExtra("data");
    // The report is addressed to the app's receiver class.
    assertEquals(MyGallevoBroadcastReceiver.class.getName(), report.getComponent().getClassName());
    assertEquals(String.valueOf(start), warning.warningId);
    assertEquals(accident.timestamp, warning.timestampMillis);
    assertEquals(GallevoAccidentConfidence.HIGH, warning.confidence);
    assertEquals(accidentId, warning.details);

    List<DataPacket> packets = UploaderTaskTest.sentPackets(kept.getRoot());
    assertEquals(1, packets.size());
    assertEquals(DataType.AccidentSummary, packets.get(0).dataType);
  }
}
