/*
 * Robolectric tests that feed TripProcessor made-up GPS fixes, built with EventDetectionTest's
 * helpers, and then read what it saved. They check the stored events, the turn counts, the
 * trip-end state, the insights and the summary. Each test uses a store for driver-1 on the device
 * that drivingDevice sets up, with SdkTestState reset around it. processor() creates a
 * TripProcessor on that store with the named detectors enabled. The drive and turnRight helpers
 * produce fixed sequences whose timing the assertions depend on.
 */
package com.gallevo.sdk.core;

import static com.gallevo.sdk.core.EventDetectionTest.START;
import static com.gallevo.sdk.core.EventDetectionTest.detector;
import static com.gallevo.sdk.core.EventDetectionTest.drivingDevice;
import static com.gallevo.sdk.core.EventDetectionTest.fix;
import static com.gallevo.sdk.core.EventDetectionTest.provisionDetectors;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.data.DetectorInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the detection and analysis jobs rest on: de-duplication of re-detected events, turn
 * counting, trip validity, scoring and the trip summary's limits.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {
  Context context;
  DataStore store;

  @Before
  public void setUp() {
    SdkTestState.reset();
    context = drivingDevice();
    store = new DataStore(context, "driver-1");
  }

  @After
  public void tearDown() {
    store.close();
    SdkTestState.reset();
  }

  TripProcessor processor(String... detectorIds) {
    TripProcessor processor = TripProcessor.create(store, null, context);
    for (String id : detectorIds) {
      // Every id listed is enabled on the new processor before the test feeds it any fix.
      processor.enableEventDetector(id, true);
    }
    return processor;
  }

  /** 20 s at 40 m/s then a brake to 15 m/s and 5 s more: one speeding stretch, one hard brake. */
  static void drive(TripProcessor processor) {
    // Seconds 0 to 19 run at 40 m/s. From second 20 the speed drops by 5 each second (35, 30, 25,
    // 20) and reaches 15 at second 24, where it holds through second 29. The second argument to
    // fix keeps growing by 40 each second.
    double speed = 40;
    for (int second = 0; second < 30; second++) {
      if (second >= 20 && speed > 15) {
        speed -= 5;
      }
      processor.processGps(fix(START + second * 1000L, second * 40.0, speed));
    }
  }

  @Test
  public void aReplayStoresOnlyTheEventsNotStoredBeforeForTheTrip() {
    TripProcessor live = processor("speeding_v1");
    live.startTrip(START, DetectionSource.Auto, null, false, false, false);
    drive(live);
    live.endTrip(START + 30_000, null, TripStopReason.DriveTimeout);
    // With only speeding_v1 enabled, the live run stores one event.
    assertEquals(1, store.getEvents(START, START + 30_000, -1, false).size());

    // The same trip again (as after a restart, or a post-trip replay), with one more detector.
    TripProcessor replay = processor("speeding_v1", "hard_brake_v1");
    replay.startTrip(START, DetectionSource.Auto, null, false, false, false);
    drive(replay);
    replay.endTrip(START + 30_000, null, TripStopReason.DriveTimeout);

    List<Event> events = store.getEvents(START, START + 30_000, -1, false);
    // The replay adds only the hard brake; the speeding event it finds again is not stored a
    // second time. The two events come back in time order.
    assertEquals(2, events.size());
    assertEquals(DrivingEvent.OverSpeeding, events.get(0).eventType);
    assertEquals(DrivingEvent.HardBrake, events.get(1).eventType);
  }

  /** A right turn of 90 degrees at 10 m/s, over 5 s. */
  static void turnRight(TripProcessor processor) {
    for (int second = 0; second <= 10; second++) {
      GPS gps = fix(START + second * 1000L, second * 10.0, 10);
      // The course is 0 through second 3, then rises by 18 degrees a second (18 at second 4, 90 at
      // second 8) and is held at 90 after that, so the turn lasts from second 3 to second 8.
      gps.course = Math.min(90, Math.max(0, (second - 3) * 18));
      processor.processGps(gps);
    }
  }

  @Test
  public void turnsAreCountedIntoThePartialTripExceptWhenReplaying() {
    PartialTrip partialTrip = new PartialTrip();
    partialTrip.timestamp = START;
    // Saved first, so there is a partial trip at START to hold the turn count.
    store.savePartialTrip(partialTrip);

    TripProcessor live = processor();
    live.startTrip(START, DetectionSource.Auto, null, false, false, false);
    turnRight(live);
    live.endTrip(START + 10_000, null, TripStopReason.DriveTimeout);
    assertEquals(1, store.findByTimestamp(PartialTrip.class, START).numRightTurns);

    TripProcessor replay = processor();
    replay.startTrip(START, DetectionSource.Auto, null, false, false, false);
    // With tripEndFlag set before the fixes, the same turn adds nothing: right turns stay at 1
    // instead of 2, and left turns stay at 0.
    replay.tripEndFlag = true;
    turnRight(replay);
    replay.endTrip(START + 10_000, null, TripStopReason.DriveTimeout);
    PartialTrip stored = store.findByTimestamp(PartialTrip.class, START);
    assertEquals(1, stored.numRightTurns);
    assertEquals(0, stored.numLeftTurns);
  }

  /** The trip-end state after a trip of the given fixes (one a second). */
  boolean tripEndStateOn(double speed, int fixes) {
    TripProcessor processor = processor();
    processor.startTrip(START, DetectionSource.Auto, null, true, false, false);
    for (int second = 0; second < fixes; second++) {
      processor.processGps(fix(START + second * 1000L, second * speed, speed));
    }
    // The trip ends one second after the last fix.
    processor.endTrip(START + fixes * 1000L, null, TripStopReason.DriveTimeout);
    return processor.isTripEndStateOn();
  }

  @Test
  public void aTripIsValidOnlyWhenItMovedFastAndFar() {
    // 1 m/s over 30 fixes is too slow; 10 m/s over 4 fixes covers only 30 m (positions 0 to 30);
    // 10 m/s over 10 fixes covers 90 m and is valid.
    assertFalse(tripEndStateOn(1, 30));
    assertFalse(tripEndStateOn(10, 4));
    assertTrue(tripEndStateOn(10, 10));
  }

  @Test
  public void onlyProductionDetectorsAreScoredAndATripIsScoredOnce() throws Exception {
    // The third argument makes hard_brake_v1 a production detector and rapid_acceleration_v1 not;
    // both are enabled below.
    provisionDetectors(context, detector("hard_brake_v1", DrivingEvent.HardBrake, true),
        detector("rapid_acceleration_v1", DrivingEvent.AggressiveAcceleration, false));
    TripProcessor processor = processor("hard_brake_v1", "rapid_acceleration_v1");
    processor.startTrip(START, DetectionSource.Auto, null, false, false, false);
    drive(processor);
    processor.endTrip(START + 30_000, null, TripStopReason.DriveTimeout);
    Trip trip = new Trip();
    trip.timestamp = START;
    trip.timestampEnd = START + 30_000;
    trip.distance = 100_000;
    // The Trip row covers the span that was driven, with a large distance for the first scoring.
    store.saveDataPoint(trip);

    TripHelper.calculateTripScore(context, trip, store);
    TripInsight insight = store.getTripInsights(START, START, 1).get(0);
    // The production detector gets a rating, and the non-production one stays at NA.
    assertNotEquals(SignalLevel.NA, insight.hardBrakeRating);
    assertEquals(SignalLevel.NA, insight.rapidAccelerationRating);

    // Scoring again with another distance must neither add an insight nor change one: the list
    // still holds only the first.
    trip.distance = 1_000;
    TripHelper.calculateTripScore(context, trip, store);
    assertEquals(Arrays.asList(insight), store.getTripInsights(START, START, -1));
  }

  @Test
  public void theTripSummaryKeepsAccidentsPastTheEventCapAndSplitsTheDetectors() {
    Trip trip = new Trip();
    trip.timestamp = START;
    trip.timestampEnd = START + 3_600_000;
    store.saveDataPoint(trip);
    int cap = new TripSummary().getMaxNumEventsToUpload();
    // cap + 1 HardBrakes at START through START + cap, one more than the summary's cap, then an
    // accident right after them.
    for (int i = 0; i <= cap; i++) {
      store.saveDataPoint(new Event(DrivingEvent.HardBrake, "hard_brake_v1", START + i, START + i,
          true, 1, "{}", 37, -122, 37, -122));
    }
    store.saveDataPoint(new Event(DrivingEvent.Accident, "collision_v1", START + cap + 1,
        START + cap + 1, true, 2, "{\"accidentId\":\"1\"}", 37, -122, 37, -122));
    store.saveDataPoint(new DetectorInfo("hard_brake_v1", START, true));
    store.saveDataPoint(new DetectorInfo("dvp_v1", START, false));

    TripSummary summary = TripHelper.buildTripSummary(trip, store);

    // The summary has cap + 1 events: cap hard brakes, plus the accident last. The accident is
    // kept even though the cap is already full.
    assertEquals(cap + 1, summary.events.size());
    assertEquals(DrivingEvent.Accident, summary.events.get(cap).eventType);
    // DetectorInfo's third argument decides the list: true puts a detector in prodDetectors, false
    // in nonProdDetectors.
    assertEquals(1, summary.prodDetectors.size());
    assertEquals("hard_brake_v1", summary.prodDetectors.get(0).detectorId);
    assertEquals("dvp_v1", summary.nonProdDetectors.get(0).detectorId);
  }

  @Test
  public void theRotationBetweenTwoOrientationsIsAboutTheAxisTurnedAround() {
    PhoneUseDetector detector = new PhoneUseDetector(START, store, true);
    // Half of the 90-degree turn, because a unit quaternion for angle θ has w = cos(θ/2).
    double half = Math.toRadians(45);
    // From upright to a quarter turn about z: w = cos 45, z = sin 45.
    double[] rotation = detector.relativeRotation(new Bounds(1, 0, 0, 0),
        new Bounds(Math.cos(half), 0, 0, Math.sin(half)));
    // The result is read as angle then axis: π/2 about (0, 0, 1).
    assertEquals(Math.PI / 2, rotation[0], 1e-9);
    assertEquals(0, rotation[1], 1e-9);
    assertEquals(0, rotation[2], 1e-9);
    assertEquals(1, rotation[3], 1e-9);
  }
}
