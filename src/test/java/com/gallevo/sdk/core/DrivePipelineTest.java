/*
 * Drives the SDK from a stored set-up state with auto detection started. An activity result and a
 * stream of fused locations move the trip state machine from MAYBE_IN_DRIVE to IN_DRIVE, and at
 * walking pace to DRIVE_ENDING_BY_WALKING, after which time alone ends the drive. The helpers read
 * the state through the SDK singleton's trip manager and keep only the recorded broadcasts
 * addressed to the app's receiver. A second test stores a partial trip with a recent GPS point and
 * the flag saying one exists, then checks that the next SDK broadcast resumes it.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;
import com.galrizo.boomrangdriver.MyGallevoBroadcastReceiver;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.PlayServicesFeed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The trip state machine behind a stored set-up state, fed what the device senses (activity
 * results and locations through the Play services stand-in, motion from the sensors), and the
 * app's receiver told of the drive.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivePipelineTest {
  private Application app;
  /**
   * Latitude of the last fix; each fix moves it north by the distance its speed covers, so
   * successive fixes agree with the speed they report.
   */
  private double latitude = 48.0;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    SdkTestState.reset();
    SdkTestState.startAutoDetection(app, AutoStartMode.Default);
  }

  @After
  public void tearDown() {
    // Stops tracking before the reset, so a drive still sampling sensors does not spill into the
    // next test.
    EventDetectionTest.stopTracking();
    SdkTestState.reset();
  }

  /**
   * Only broadcasts whose explicit component is the app's receiver count; implicit broadcasts with
   * the same action are left out.
   */
  private List<Intent> sentToTheApp() {
    List<Intent> intents = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (new ComponentName(app, MyGallevoBroadcastReceiver.class).equals(intent.getComponent())) {
        intents.add(intent);
      }
    }
    return intents;
  }

  private boolean sentToTheApp(String action) {
    return sentToTheApp().stream().anyMatch(intent -> action.equals(intent.getAction()));
  }

  private UserState state() {
    TripManager tracker = GallevoImpl.sInstance.getTripManager();
    // Null when the SDK has no trip manager, which the first test takes as the drive having ended.
    return tracker == null ? null : tracker.stateMachine.currentState.getState();
  }

  /** A fix 5 s after the last, heading north at the speed. */
  private void fix(float speed) throws InterruptedException {
    // Advancing the clock first gives each fix an elapsed-realtime stamp 5 s after the previous
    // one.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    Location location = new Location("fused");
    // Moves north by the distance covered in 5 s: at 15 m/s that is 75 m, about 0.000674 degrees.
    location.setLatitude(latitude += speed * 5 / 111_195.0);
    location.setLongitude(11.0);
    location.setSpeed(speed);
    location.setAccuracy(5f);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    PlayServicesFeed.location(location);
    // The main looper delivers the location, then the SDK thread runs the processing that delivery
    // posted.
    shadowOf(Looper.getMainLooper()).idle();
    SdkTestState.idleSdkThread();
  }

  @Test
  public void activityLocationsAndMotionTakeADriveToItsEndAndTheAppHearsOfIt() throws Exception {
    // One activity result, type 0 at confidence 90, as the first sign of a possible drive.
    PlayServicesFeed.activity(Arrays.asList(new DetectedActivity(0, 90)));
    SdkTestState.runUntil(() -> state() == UserState.MAYBE_IN_DRIVE);
    assertEquals(UserState.MAYBE_IN_DRIVE, state());
    // Twenty fixes at 15 m/s span 100 s, enough for the state machine to confirm the drive.
    for (int i = 0; i < 20; i++) {
      fix(15);
    }
    assertEquals(UserState.IN_DRIVE, state());
    // The trip's timestamp finds it in the store once the drive has ended.
    long start = GallevoImpl.sInstance.getTripManager().activeDrive.trip.timestamp;
    // Walking pace after driving: the drive may be ending.
    for (int i = 0; i < 5 && state() == UserState.IN_DRIVE; i++) {
      fix(1.5f);
    }
    assertEquals(UserState.DRIVE_ENDING_BY_WALKING, state());
    // No more fixes: the motion samples after the walking timeout end the drive.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    // Waits for both the trip manager to be gone and the drive end broadcast, since either could
    // come first.
    SdkTestState.runUntil(() -> state() == null && sentToTheApp("com.gallevo.sdk.drive_end"));

    DataStore store = GallevoImpl.sInstance.getDataStore();
    Trip trip = store.findByTimestamp(Trip.class, start);
    assertEquals("WalkingDetector", trip.tripEndReason);
    assertEquals(DetectionSource.GoogleActivity, trip.tripStartReason);
    assertTrue(sentToTheApp("com.gallevo.sdk.drive_start"));
    assertTrue(sentToTheApp("com.gallevo.sdk.drive_end"));
    // The app's receiver (through the manifest) handled both: nothing is left to replay.
    shadowOf(Looper.getMainLooper()).idle();
    SdkTestState.idleSdkThread();
    // The callback store's query lists callbacks still awaiting delivery; none left means both
    // broadcasts were taken as handled.
    try (Cursor pending = store.database.rawQuery(store.callbackStore.SELECT_SQL, null)) {
      assertEquals(0, pending.getCount());
    }
  }

  @Test
  public void aDriveLeftByAnEndedProcessIsResumedAndTheAppHearsOfIt() throws Exception {
    DataStore store = GallevoImpl.getInstance(app).getDataStore();
    PartialTrip partialTrip = new PartialTrip();
    // Started a minute ago with its last GPS point 10 s ago, so the resume time differs from the
    // drive start.
    partialTrip.timestamp = Clock.now() - 60_000;
    partialTrip.trackingId = "";
    partialTrip.sessionId = "";
    partialTrip.tripStartReason = DetectionSource.GoogleActivity;
    store.savePartialTrip(partialTrip);
    GPS.Builder gps = new GPS.Builder();
    gps.timestamp = Clock.now() - 10_000;
    gps.latitude = latitude;
    gps.longitude = 11.0;
    gps.horizontalAccuracy = 5;
    gps.rawSpeed = 15;
    store.insert(gps.estimatedSpeed(15).build());
    GallevoSharedPreferences.getInstance(app).setPartialTripExists(true);

    // Any broadcast of the SDK's receivers, here an activity result, picks the drive up again.
    PlayServicesFeed.activity(Arrays.asList(new DetectedActivity(0, 90)));
    SdkTestState.runUntil(() -> sentToTheApp("com.gallevo.sdk.drive_resume"));

    assertEquals(UserState.IN_DRIVE, state());
    // The resumed drive keeps the partial trip's timestamp instead of starting a new trip.
    assertEquals(partialTrip.timestamp,
        GallevoImpl.sInstance.getTripManager().activeDrive.trip.timestamp);
    Intent resume = sentToTheApp().stream()
        .filter(intent -> "com.gallevo.sdk.drive_resume".equals(intent.getAction()))
        .findFirst().get();
    DriveResumeInfo info = resume.getParcelableExtra("data");
    // The drive id is the partial trip's timestamp as a string, and the resume time is that of the
    // stored GPS point.
    assertEquals(String.valueOf(partialTrip.timestamp), info.driveId);
    assertEquals(gps.timestamp, info.resumeTimeMillis);
  }
}
