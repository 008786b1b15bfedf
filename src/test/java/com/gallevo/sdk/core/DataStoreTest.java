/*
 * Robolectric tests of how DataStore writes and reads back data. They cover trips keyed by start
 * time, partial trips, events filtered by production flag and type, and GPS points by range,
 * accuracy, limit and order. They also cover the client snapshot and byte data after the store is
 * reopened, and the shared per-driver instance. setUp opens a store for driver-1. tearDown clears
 * the static DataStore.instance before closing that store.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

  private Context context;
  private DataStore store;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    store = new DataStore(context, "driver-1");
  }

  @After
  public void tearDown() {
    // Cleared first because onlyTheCurrentDriversStoreIsShared assigns it, so a later getInstance
    // for driver-1 cannot return this closed store.
    DataStore.instance = null;
    store.close();
  }

  /**
   * Builds an ENDED trip, with every field the read-back test checks set to a value it can
   * recognise.
   */
  private static Trip trip(long start, long end) {
    Trip trip = new Trip();
    trip.timestamp = start;
    trip.timestampEnd = end;
    trip.trackingId = "trk";
    trip.insurancePeriod = TripPeriod.Period2;
    trip.tripStartReason = DetectionSource.Manual;
    trip.distance = 1234.5;
    trip.isValid = true;
    trip.state = Trip.TripState.ENDED;
    return trip;
  }

  private static GPS gps(long timestamp, int accuracy) {
    GPS.Builder builder = new GPS.Builder();
    builder.timestamp = timestamp;
    builder.latitude = 37.0;
    builder.horizontalAccuracy = accuracy;
    return builder.build();
  }

  private static Event event(long timestamp, DrivingEvent type, boolean prod) {
    Event event = new Event();
    event.timestamp = timestamp;
    event.eventType = type;
    event.prod = prod;
    return event;
  }

  @Test
  public void tripIsOneRowPerStartTimeAndReadsBackWithItsFields() {
    // The trip at 1000 is saved and then updated to ANALYZED, a partial trip starts at 9000, and a
    // second trip starts at 20000. getTrips(0, 10000) must therefore return one row, the 1000 trip
    // with the update applied, and must not count the partial trip.
    store.saveDataPoint(trip(1000, 5000));
    Trip analyzed = trip(1000, 5000);
    analyzed.state = Trip.TripState.ANALYZED;
    store.updateTrip(analyzed);
    store.savePartialTrip(new PartialTrip(trip(9000, 9000)));
    store.saveDataPoint(trip(20000, 25000));

    List<Trip> trips = store.getTrips(0, 10000, -1);
    assertEquals(1, trips.size());
    Trip read = trips.get(0);
    assertEquals(Trip.TripState.ANALYZED, read.state);
    assertEquals(TripPeriod.Period2, read.insurancePeriod);
    assertEquals(DetectionSource.Manual, read.tripStartReason);
    assertEquals("trk", read.trackingId);
    assertEquals(5000, read.timestampEnd);
    assertEquals(1234.5, read.distance, 0);
    assertTrue(read.isValid);

    // Both trips start inside 0..30000, and the one at 20000 is returned; nothing starts inside
    // 30001..40000.
    assertEquals(20000, store.findTrip(0, 30000).timestamp);
    assertNull(store.findTrip(30001, 40000));
    assertEquals(9000, store.findByTimestamp(PartialTrip.class, 9000).timestamp);
    // A delete whose start equals its end removes the single row at 9000.
    store.delete(PartialTrip.class, 9000, 9000);
    assertNull(store.findByTimestamp(PartialTrip.class, 9000));
  }

  @Test
  public void eventsAreFilteredByProductionAndTypeBeforeTheLimit() {
    // One non-production HardBrake at 100, then production events at 200 (HardBrake), 300
    // (Accident, through addEvent) and 400 (HardBrake).
    store.saveEvent(event(100, DrivingEvent.HardBrake, false));
    store.saveEvent(event(200, DrivingEvent.HardBrake, true));
    store.addEvent(event(300, DrivingEvent.Accident, true));
    store.saveEvent(event(400, DrivingEvent.HardBrake, true));

    assertEquals(4, store.getEvents(0, 1000, -1, false).size());
    // Production only, with a limit of 2: the event at 100 is filtered out before the limit
    // applies, so the result is 200 and 300, not 100 and 200, in rising time.
    List<Event> prod = store.getEvents(0, 1000, 2, true);
    assertEquals(2, prod.size());
    assertEquals(200, prod.get(0).timestamp);
    assertEquals(300, prod.get(1).timestamp);

    // From 150 on, the HardBrakes are 200 and 400, and the Accident at 300 is left out.
    List<Event> brakes = store.getEventsOfType(150, 1000, DrivingEvent.HardBrake, -1);
    assertEquals(2, brakes.size());
    assertEquals(400, brakes.get(1).timestamp);
  }

  @Test
  public void gpsQueriesHonorTheRangeAccuracyLimitAndOrder() {
    // Fixes at 1000, 2000, 3000 and 4000 with horizontal accuracies 10, 100, 65 and 5.
    store.save(gps(1000, 10));
    store.save(gps(2000, 100));
    store.save(gps(3000, 65));
    store.save(gps(4000, 5));

    // Both ends of the range count, so the fixes at 2000 and 3000 both come back.
    List<GPS> inRange = store.getGpsPoints(2000, 3000, -1);
    assertEquals(2, inRange.size());
    // An accuracy of 65 is kept and 100 is not, so 2000 is dropped. The limit of 2 then takes the
    // two oldest that remain, 1000 and 3000, and leaves out 4000.
    List<GPS> accurate = store.getGpsPoints(0, 5000, 2, 65);
    assertEquals(2, accurate.size());
    assertEquals(1000, accurate.get(0).timestamp);
    assertEquals(3000, accurate.get(1).timestamp);
    // DESC with limit 2 takes the two newest fixes, 4000 and then 3000.
    List<GPS> newestFirst = store.getDataPoints(GPS.class, 0, 5000, 2, DataStore.SortOrder.DESC);
    assertEquals(4000, newestFirst.get(0).timestamp);
    assertEquals(3000, newestFirst.get(1).timestamp);
  }

  @Test
  public void snapshotWatermarksAndBlobsSurviveReopeningTheStore() {
    // A store with no saved snapshot reports a watermark of 0.
    assertEquals(0, store.getClientSnapshot().getUploadWatermark(DataType.GPS));
    ClientSnapshot snapshot = new ClientSnapshot();
    snapshot.setUploadWatermark(DataType.GPS, 777);
    store.saveSnapshot(snapshot);
    // The second save replaces the first, so 888 is the value read after the store is reopened.
    snapshot.setUploadWatermark(DataType.GPS, 888);
    store.saveSnapshot(snapshot);
    store.insertDataPoint(new SpeedLimitDataPoint(50, new byte[] {1, 2, 3}));
    store.close();

    // The reopened store for the same driver must read what the closed one wrote: the watermark,
    // and the bytes stored at timestamp 50.
    store = new DataStore(context, "driver-1");
    assertEquals(888, store.getUploadWatermarks().getUploadWatermark(DataType.GPS));
    assertArrayEquals(new byte[] {1, 2, 3},
        store.getSpeedLimitDataPoints(50, 50, 1).get(0).speedLimitData);
  }

  @Test
  public void onlyTheCurrentDriversStoreIsShared() {
    // Set as the shared instance by hand; getInstance and forDriverId must return it only for its
    // own driver id.
    DataStore.instance = store;
    assertSame(store, DataStore.getInstance(context, "driver-1"));
    assertSame(store, DataStore.forDriverId("driver-1"));
    assertNull(DataStore.forDriverId("driver-2"));
    // Another driver gets a separate store, whose trips driver-1's store cannot see. Closing that
    // store leaves the shared instance unchanged.
    DataStore other = DataStore.getInstance(context, "driver-2");
    assertNotSame(store, other);
    other.saveDataPoint(trip(1, 2));
    assertTrue(store.getTrips(0, 10, -1).isEmpty());
    other.close();
    assertSame(store, DataStore.instance);
  }
}
