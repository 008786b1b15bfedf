package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stop-sign grid of a drive's cell, not cached yet, is fetched from the grid server, kept, and
 * its signs are checked during the drive.
 */
@RunWith(RobolectricTestRunner.class)
public class StopSignGridTest {
  static final long START = EventDetectionTest.START;

  @Rule public SdkTestState.BackendStore backend = new SdkTestState.BackendStore();

  private Context context;

  @Before
  public void setUp() throws Exception {
    SdkTestState.reset();
    context = EventDetectionTest.drivingDevice();
  }

  @After
  public void tearDown() {
    SdkTestState.closeSdk();
  }

  @Test
  public void aSignOnlyTheGridServerKnowsIsPassedWithoutStopping() throws Exception {
    DataStore store = EventDetectionTest.provisionSdk(context).getDataStore();
    EventDetectionTest.provisionDetectors(context,
        EventDetectionTest.detector("stop_sign_v1", DrivingEvent.StopSignViolation, true));
    TripManager tripManager = EventDetectionTest.startDrive(context, store, START);
    StopSignGridTable grids = new StopSignGridTable(context, store.database, "driver-1");

    // One minute north at 15 m/s; the server's sign of this cell stands at 500 m. The first fix
    // starts the fetch of the cell's grid.
    StopSignGrid cell = new StopSignGrid(EventDetectionTest.fix(START, 0, 15), "driver-1");
    for (int second = 0; second <= 60; second++) {
      // 15 m further each second, so the sign at 500 m is passed about 33 s in (500 / 15 = 33.3).
      // That lies inside the 30 to 37 s window asserted below.
      GPS gps = EventDetectionTest.fix(START + second * 1000L, second * 15.0, 15);
      store.save(gps);
      store.broadcast(gps, "com.gallevo.sdk.GPS");
      SdkTestState.idleSdkThread();
      // The grid is stored asynchronously. Each fix waits up to 4 s (400 × 10 ms) for it, and the
      // idle after that runs what the fetch posted back.
      for (int i = 0; i < 400 && grids.getPoint(cell) == null; i++) {
        Thread.sleep(10);
      }
      SdkTestState.idleSdkThread();
    }
    tripManager.release();

    assertNotNull(grids.getPoint(cell));
    List<Event> events = store.getEvents(START, START + 60_000, -1, true);
    assertEquals(1, events.size());
    Event violation = events.get(0);
    assertEquals(DrivingEvent.StopSignViolation, violation.eventType);
    assertEquals("stop_sign_v1", violation.eventDetectorId);
    assertTrue(violation.timestamp > START + 30_000 && violation.timestampEnd < START + 37_000);
  }
}
