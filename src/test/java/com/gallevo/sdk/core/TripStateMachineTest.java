/*
 * Drives a TripManager through its user states by feeding GPS points and activity results built in
 * the test, with Robolectric's system clock advanced by hand so each step is five seconds of
 * simulated time. Points go through SpeedEstimator and GpsDataListener into one DataStore, also
 * installed as DataStore.instance; activity results go out as store broadcasts. Each helper idles
 * the SDK thread before returning, so state() and store queries see every transition the input
 * caused. The tests cover confirmed, ending, displacement-started, manual, timed-out and resumed
 * drives, checking the Trip each one stores.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.google.android.gms.location.PlayServicesFeed;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The trip state machine as the SDK runs it: a TripManager on the SDK looper, fed locations
 * through the speed estimator and GpsDataListener and activity results through the store's
 * broadcast, both reaching it by DataPointReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class TripStateMachineTest {

  /**
   * Simulated time between consecutive points; at 15 m/s one step moves 75 m.
   */
  private static final long STEP_MILLIS = 5000;
  /**
   * Converts each step's distance in metres into a change of latitude in degrees.
   */
  private static final double METERS_PER_DEGREE = 111320.0;

  private Context context;
  private DataStore store;
  private Scheduler scheduler;
  private TripManager tripManager;
  private SpeedEstimator locations;
  /**
   * Current northward position; each point moves it forward, so it carries over from one call to
   * the next within a test.
   */
  private double latitude = 37.0;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    store = new DataStore(context, "driver-1");
    DataStore.instance = store;
    scheduler = new Scheduler();
    locations = new SpeedEstimator(new GpsDataListener(store));
    // Built through onSdkLooper so construction runs on the SDK looper, like the calls the tests
    // make on the manager later.
    onSdkLooper(() -> tripManager = new TripManager(context, store, scheduler,
        GallevoDriveDetectionMode.AUTO_ON, AutoStartMode.Default));
  }

  @After
  public void tearDown() {
    // The manager and scheduler are shut down on the SDK looper before DataStore.instance is
    // cleared and the store closed.
    onSdkLooper(() -> {
      tripManager.release();
      scheduler.shutdown(1000);
    });
    DataStore.instance = null;
    store.close();
  }

  /**
   * Posts to the SDK handler and then idles that thread, so the runnable has run before this
   * returns and the assertions that follow see its effects.
   */
  private static void onSdkLooper(Runnable runnable) {
    ZdHandlers.handler.post(runnable);
    SdkTestState.idleSdkThread();
  }

  private UserState state() {
    return tripManager.stateMachine.currentState.getState();
  }

  /**
   * One fix STEP_MILLIS after the last one, heading north at the speed.
   */
  private void fix(double speed) {
    // The clock moves first so the point's timestamp, read from Clock.now(), is the new time.
    // Example: speed 15 gives 15 * 5000 / 1000 = 75 m, or 75 / 111320 ≈ 0.00067 degrees north.
    ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MILLIS));
    latitude += speed * STEP_MILLIS / 1000 / METERS_PER_DEGREE;
    GPS.Builder builder = new GPS.Builder();
    builder.timestamp = Clock.now();
    builder.latitude = latitude;
    builder.longitude = -122.0;
    // 10 m accuracy marks the point as accurate; the point the ending test expects to be ignored
    // uses 100 m.
    builder.horizontalAccuracy = 10;
    builder.rawSpeed = speed;
    locations.processGps(builder.build());
    SdkTestState.idleSdkThread();
  }

  private void activity(int type, int confidence) {
    RecognizedActivity activity = new RecognizedActivity();
    activity.timestamp = Clock.now();
    activity.generatedAtTimestamp = Clock.now();
    // A JSON array holding one activity with the given type and confidence.
    activity.activity = "[{\"type\":" + type + ",\"confidence\":" + confidence + "}]";
    store.broadcast(activity, "com.gallevo.sdk.RecognizedActivity");
    SdkTestState.idleSdkThread();
  }

  private void start(UserState state, String trackingId, DetectionSource source) {
    onSdkLooper(() -> tripManager.start(state, trackingId, new ActivityTransition(source)));
  }

  /**
   * From a suspected drive, fixes at driving speed confirm it; returns the drive's start time.
   */
  private long enterDrive() {
    start(UserState.MAYBE_IN_DRIVE, null, DetectionSource.GoogleActivity);
    // Taken before any point is fed, so it lies 15 s before the point that confirms the drive; the
    // confirmed trip must start at this time.
    long suspectedAt = Clock.now();
    // Two points at 15 m/s leave the state at MAYBE_IN_DRIVE; the third one turns it into
    // IN_DRIVE.
    fix(15);
    fix(15);
    assertEquals(UserState.MAYBE_IN_DRIVE, state());
    fix(15);
    assertEquals(UserState.IN_DRIVE, state());
    return suspectedAt;
  }

  private Trip onlyTrip() {
    List<Trip> trips = store.getTrips(0, Long.MAX_VALUE, -1);
    assertEquals(1, trips.size());
    return trips.get(0);
  }

  @Test
  public void fedLocationsTakeADriveFromSuspectedToItsStoredEnd() {
    long start = enterDrive();
    assertEquals(start, tripManager.activeDrive.trip.timestamp);
    assertNotNull(store.findByTimestamp(PartialTrip.class, start));

    // Five minutes of driving (60 steps of 5 s); lastMoving is the timestamp of the last moving
    // point, which the stored trip must use as its end.
    for (int i = 0; i < 60; i++) {
      fix(15);
    }
    long lastMoving = Clock.now();
    // Stationary points until the drive leaves IN_DRIVE, capped at 200 steps (1000 s) so a stuck
    // state fails the assertion instead of looping.
    for (int i = 0; i < 200 && state() == UserState.IN_DRIVE; i++) {
      fix(0);
    }

    assertEquals(UserState.END, state());
    assertNull(tripManager.activeDrive);
    Trip trip = onlyTrip();
    assertEquals(start, trip.timestamp);
    assertEquals(lastMoving, trip.timestampEnd);
    assertEquals("LowDisplacement", trip.tripEndReason);
    assertEquals(DetectionSource.GoogleActivity, trip.tripStartReason);
    assertTrue(trip.isValid);
    assertEquals(Trip.TripState.ENDED, trip.state);
    // Ending the drive stores a Trip and removes the PartialTrip that was saved when the drive was
    // confirmed.
    assertNull(store.findByTimestamp(PartialTrip.class, start));
  }

  @Test
  public void activityEndsTheDriveUnlessTheFixesShowItGoesOn() {
    enterDrive();
    // An activity result moves the drive into DRIVE_ENDING. Four accurate driving points do not
    // bring it back, a 100 m accuracy point in between changes nothing, and the fifth accurate
    // point returns it to IN_DRIVE.
    activity(2, 80);
    assertEquals(UserState.DRIVE_ENDING, state());
    fix(15);
    fix(15);
    fix(15);
    fix(15);
    // Inaccurate fixes do not count, whatever their speed.
    ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MILLIS));
    GPS.Builder inaccurate = new GPS.Builder();
    inaccurate.timestamp = Clock.now();
    inaccurate.latitude = latitude;
    inaccurate.horizontalAccuracy = 100;
    inaccurate.rawSpeed = 15;
    locations.processGps(inaccurate.build());
    SdkTestState.idleSdkThread();
    assertEquals(UserState.DRIVE_ENDING, state());
    fix(15);
    assertEquals(UserState.IN_DRIVE, state());

    activity(2, 80);
    assertEquals(UserState.DRIVE_ENDING, state());
    // At standstill, up to 70 steps (350 s) are allowed for DRIVE_ENDING to time out into END,
    // stored with the DriveTimeout reason.
    for (int i = 0; i < 70 && state() == UserState.DRIVE_ENDING; i++) {
      fix(0);
    }
    assertEquals(UserState.END, state());
    assertEquals("DriveTimeout", onlyTrip().tripEndReason);
  }

  @Test
  public void withoutActivityRecognitionADisplacementStartsTheDriveFromTheFixesBeforeIt() {
    start(UserState.HIGH_POWER_READY_FOR_DRIVE, null, DetectionSource.NoActivityDisplacement);
    // Points at 10 m/s move 50 m per step; the loop stops at the step that starts the drive, after
    // at most 100 steps (500 s).
    for (int i = 0; i < 100 && state() == UserState.HIGH_POWER_READY_FOR_DRIVE; i++) {
      fix(10);
    }

    assertEquals(UserState.IN_DRIVE, state());
    Trip trip = tripManager.activeDrive.trip;
    assertEquals(DetectionSource.NoActivityDisplacement, trip.tripStartReason);
    // The start lies more than a minute before the last point and the distance exceeds 1000 m, so
    // the trip was dated back over earlier points rather than starting at the moment of detection.
    assertTrue(trip.timestamp < Clock.now() - 60_000);
    // The fixes since the drive's start were handed over to it.
    assertTrue(tripManager.activeDrive.totalDistance > 1000);
  }

  /**
   * Runs what is due on every looper: Play services' connection callbacks, then the SDK's.
   */
  private static void idleAll() {
    // Three rounds over all loopers let work that one looper posts onto another during a round
    // still run before this returns.
    for (int i = 0; i < 3; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
  }

  @Test
  public void manualDriveRecordsTheDevicesFixesUnderItsTrackingIdUntilStopped() {
    // Fine and background location are granted so the manual drive can request locations from Play
    // services.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    start(UserState.MANUAL_DRIVE, "trk-1", DetectionSource.Manual);
    assertEquals(UserState.MANUAL_DRIVE, state());
    // Lets the Play services connection callbacks run before any location is pushed.
    idleAll();
    for (int i = 0; i < 2; i++) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MILLIS));
      Location location = new Location("fused");
      // The assignment inside the call also moves the latitude field 50 m north for each location.
      location.setLatitude(latitude += 50 / METERS_PER_DEGREE);
      location.setLongitude(-122.0);
      location.setAccuracy(10);
      location.setSpeed(10);
      // Locations enter through the Play services feed here, not through SpeedEstimator, so they
      // reach the drive by the SDK's own location request.
      PlayServicesFeed.location(location);
      idleAll();
    }
    // Stopping on the SDK looper ends the drive with the ManualStop reason; both pushed locations
    // must be stored within the trip's span.
    onSdkLooper(() -> tripManager.stateMachine.stopManualDrive());

    assertEquals(UserState.END, state());
    Trip trip = onlyTrip();
    assertEquals("trk-1", trip.trackingId);
    assertEquals(2, store.getGpsPoints(trip.timestamp, trip.timestampEnd, -1).size());
    assertEquals("ManualStop", trip.tripEndReason);
    assertEquals(DetectionSource.Manual, trip.tripStartReason);
    assertTrue(trip.isValid);
  }

  @Test
  public void suspectedDriveWithoutDrivingFixesTimesOut() {
    start(UserState.MAYBE_IN_DRIVE, null, DetectionSource.GoogleActivity);
    // A single 1 m/s point does not confirm the drive; advancing the clock by
    // DefaultDelays.delaySeconds and idling lets the suspicion time out, leaving no stored trip.
    fix(1);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(DefaultDelays.delaySeconds));
    SdkTestState.idleSdkThread();

    assertEquals(UserState.END, state());
    assertTrue(store.getTrips(0, Long.MAX_VALUE, -1).isEmpty());
  }

  @Test
  public void partialTripIsResumedWhenRecentAndEndedWhenStale() {
    // A PartialTrip stamped now, followed by two 12 m/s points, is resumed, and the drive keeps
    // the partial trip's timestamp as its start.
    PartialTrip recent = new PartialTrip();
    recent.timestamp = Clock.now();
    recent.trackingId = "";
    recent.sessionId = "";
    recent.tripStartReason = DetectionSource.GoogleActivity;
    store.savePartialTrip(recent);
    fix(12);
    fix(12);
    start(UserState.PARTIAL_TRIP, null, DetectionSource.GoogleActivity);
    assertEquals(UserState.IN_DRIVE, state());
    assertEquals(recent.timestamp, tripManager.activeDrive.trip.timestamp);
    // Stopping the manager stores the resumed trip with the Teardown reason.
    onSdkLooper(() -> tripManager.stop());
    assertEquals("Teardown", onlyTrip().tripEndReason);

    // A copy with a new timestamp and one point, followed by 20 minutes without input, so this
    // partial trip is old by the time a new manager starts.
    PartialTrip stale = new PartialTrip(recent);
    stale.timestamp = Clock.now();
    store.savePartialTrip(stale);
    fix(12);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
    // A new TripManager is built because the previous one was stopped. Starting it from
    // PARTIAL_TRIP ends the old partial trip at once, storing it with the PartialTrip reason and
    // removing the partial record.
    onSdkLooper(() -> tripManager = new TripManager(context, store, scheduler,
        GallevoDriveDetectionMode.AUTO_ON, AutoStartMode.Default));
    start(UserState.PARTIAL_TRIP, null, DetectionSource.GoogleActivity);
    assertEquals(UserState.END, state());
    Trip ended = store.findTrip(stale.timestamp, stale.timestamp);
    assertEquals("PartialTrip", ended.tripEndReason);
    assertNull(store.findByTimestamp(PartialTrip.class, stale.timestamp));
  }
}
