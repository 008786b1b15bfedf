/*
 * Calls the SDK's jobs directly on GallevoImpl and Gallevo after storing an INSURANCE set-up
 * state, then checks the preferences, the SDK singleton and the broadcasts recorded for the app's
 * receiver. The tests cover ending a manual drive and replaying an unhandled callback, session
 * ids, switching to auto detection, the checks a mock accident must pass, the teardown that
 * follows fetching drive info from a local backend, and storing feedback. Each test starts from a
 * reset SDK state, and tearDown resets again.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;

import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.transport.TransportMode;
import com.galrizo.boomrangdriver.MyGallevoBroadcastReceiver;

import backend.BackendStandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's jobs behind a stored set-up state, called on the SDK itself rather than over the
 * app's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class GallevoImplTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    SdkTestState.reset();
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
  }

  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  /**
   * Actions of broadcasts addressed explicitly to the app's receiver, in sending order and with
   * duplicates kept so repeats can be counted.
   */
  private List<String> actionsSentToTheApp() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (new ComponentName(app, MyGallevoBroadcastReceiver.class).equals(intent.getComponent())) {
        actions.add(intent.getAction());
      }
    }
    return actions;
  }

  @Test
  public void aManualDriveEndsWithItsPeriodAndTheAppHearsOfIt() throws Exception {
    SdkTestState.startManualDriveWithAFix(app, 48.1, 11.5, 12f);
    assertTrue(GallevoImpl.getGallevoState(app).started);
    assertTrue(actionsSentToTheApp().contains("com.gallevo.sdk.drive_start"));

    AtomicReference<Result> stopped = new AtomicReference<>();
    Gallevo.stopPeriod(app, stopped::set);
    // The stop is requested through the public API and its result awaited, then the SDK thread is
    // idled to finish the work it posted.
    assertTrue(SdkTestState.await(stopped).isSuccess());
    SdkTestState.idleSdkThread();

    assertFalse(GallevoImpl.getGallevoState(app).started);
    assertNull(GallevoSharedPreferences.getInstance(app).getTrackingId());
    assertNull(GallevoImpl.sInstance.getTripManager());
    List<String> actions = actionsSentToTheApp();
    assertTrue(actions.toString(), actions.contains("com.gallevo.sdk.drive_end"));

    // Handled by the app's receiver, the drive end is not sent again at the next setup...
    shadowOf(Looper.getMainLooper()).idle();
    SdkTestState.idleSdkThread();
    // Dispatch is posted to the SDK's handler and run by idling its thread.
    ZdHandlers.post(app, () -> GallevoUtil.dispatchPendingCallbacks(app));
    SdkTestState.idleSdkThread();
    // Still one: nothing is re-sent for the callback already handled.
    assertEquals(1, Collections.frequency(actionsSentToTheApp(), "com.gallevo.sdk.drive_end"));
    // ...while one the app has not handled is.
    Intent driveEnd = EventDetectionTest.lastBroadcast("com.gallevo.sdk.drive_end");
    // The trip id comes from the drive end's long extra; -1 only when it is missing.
    long tripId = driveEnd.getLongExtra("data", -1);
    // Stores a pending TRIP_END callback for the same trip, with the driver id as JSON, as though
    // the app had not handled it.
    GallevoImpl.sInstance.getDataStore().callbackStore.saveCallback(new EventKey(
        tripId, "{\"driver_id\":\"" + driveEnd.getStringExtra("driver_id") + "\"}",
        TripEventType.TRIP_END));
    ZdHandlers.post(app, () -> GallevoUtil.dispatchPendingCallbacks(app));
    SdkTestState.idleSdkThread();
    // The stored callback is dispatched, giving a second drive end.
    assertEquals(2, Collections.frequency(actionsSentToTheApp(), "com.gallevo.sdk.drive_end"));
  }

  @Test
  public void sessionIdsAreCheckedAndKept() {
    // The id a/b is refused with INVALID_SESSION_ID and nothing further is checked for it.
    assertEquals(ErrorCode.INVALID_SESSION_ID, GallevoImpl.startSession(app, "a/b").getError());
    assertTrue(GallevoImpl.startSession(app, "session-1").isSuccess());
    assertEquals("session-1", GallevoSharedPreferences.getInstance(app).getSessionId());
    // Stopping the session removes the stored id.
    assertTrue(GallevoImpl.stopSession(app).isSuccess());
    assertNull(GallevoSharedPreferences.getInstance(app).getSessionId());
  }

  @Test
  public void autoDetectionAsksPlayServicesForActivityUpdates() throws Exception {
    AtomicReference<Result> answer = new AtomicReference<>();
    GallevoImpl.setDriveDetectionMode(app, GallevoDriveDetectionMode.AUTO_ON, answer::set);
    assertTrue(SdkTestState.await(answer).isSuccess());
    SdkTestState.idleSdkThread();

    assertEquals(GallevoDriveDetectionMode.AUTO_ON,
        GallevoSharedPreferences.getInstance(app).getEffectiveDriveDetectionMode());
    // The cast holds because the SDK instance here is a ProductionGallevoSdk; its activity
    // manager's flag shows updates were started.
    assertTrue(((ProductionGallevoSdk) GallevoImpl.sInstance).activityManager.updatesActive);
  }

  /**
   * Requests a mock accident at HIGH confidence and waits for the answer.
   */
  private Result setAccidentConfidence() throws InterruptedException {
    AtomicReference<Result> answer = new AtomicReference<>();
    GallevoImpl.setAccidentConfidence(app, GallevoAccidentConfidence.HIGH, answer::set);
    return SdkTestState.await(answer);
  }

  @Test
  public void aMockAccidentNeedsTheSensorTheConfigAndADriveAndReachesTheApp() throws Exception {
    // The checks fail in this order: no accelerometer, then no collision detector in the config,
    // then no drive running.
    assertEquals(ErrorCode.ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_DEVICE,
        setAccidentConfidence().getError());
    EventDetectionTest.addSensor(app, Sensor.TYPE_ACCELEROMETER);
    assertEquals(ErrorCode.ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_APPLICATION,
        setAccidentConfidence().getError());
    EnabledEventDetector collision =
        EventDetectionTest.detector("collision_v1", DrivingEvent.Accident, true);
    EventDetectionTest.provisionDetectors(app, collision);
    assertEquals(ErrorCode.MOCK_ACCIDENT_ERROR, setAccidentConfidence().getError());

    // The set-up state is stored again and a drive started, and the collision detector is stored
    // again before the mock accident succeeds.
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    SdkTestState.startManualDriveWithAFix(app, 48.1, 11.5, 12f);
    EventDetectionTest.provisionDetectors(app, collision);
    assertTrue(setAccidentConfidence().isSuccess());
    SdkTestState.runUntil(() -> actionsSentToTheApp().contains("com.gallevo.sdk.accident"));
    Intent accident = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "com.gallevo.sdk.accident".equals(i.getAction())).findFirst().get();
    // The accident broadcast carries the requested confidence.
    assertEquals(GallevoAccidentConfidence.HIGH,
        ((DriveWarning) accident.getParcelableExtra("data")).confidence);
  }

  @Test
  public void teardownThroughThePublicApiClearsTheSdk() throws Exception {
    AtomicReference<Result> started = new AtomicReference<>();
    // A period 1 drive is started first, so the SDK is running when drive info is fetched.
    Gallevo.startDriveWithPeriod1(app, started::set);
    assertTrue(SdkTestState.await(started).isSuccess());
    // Serves stubs/data and writes under the temporary folder; stopped in finally even when an
    // assertion fails.
    BackendStandIns backend = BackendStandIns.start(new File("stubs/data"), folder.getRoot());
    try {
      AtomicReference<Result> answer = new AtomicReference<>();
      GallevoImpl.fetchDriveInfo(app, answer::set);
      assertTrue(SdkTestState.await(answer).isSuccess());
    } finally {
      backend.stop();
    }
    // After the fetch the SDK is no longer set up: no instance, configuration or insurance period
    // is left.
    assertFalse(GallevoImpl.isSdkSetup(app));
    assertNull(GallevoImpl.getInstance(app));
    assertNull(GallevoSharedPreferences.getInstance(app).getConfiguration());
    assertNull(GallevoSharedPreferences.getInstance(app).getInsurancePeriod());
    // The first metrics line records one teardown.
    assertTrue(Files.readAllLines(
        new File(folder.getRoot(), "debug_data/SdkMetric.jsonl").toPath()).get(0)
        .contains("\"teardown\":{\"total\":1}"));
  }

  @Test
  public void feedbackOnAnEventAndATripIsStored() throws Exception {
    // Event 1500 at 1700 ms is reported as a hard brake, then feedback gives car passenger as its
    // transport mode.
    GallevoImpl.reportEvent(app, "1500", 1700L, GallevoEventType.HARD_BRAKE, false);
    GallevoImpl.sendEventFeedback(app, "1500", TransportMode.CAR_PASSENGER);
    SdkTestState.idleSdkThread();

    DataStore store = GallevoImpl.sInstance.getDataStore();
    List<EventFeedback> events = store.getDataPoints(EventFeedback.class, 0, Long.MAX_VALUE, -1);
    // Both kinds of feedback are compared through their toString forms.
    assertEquals("[1700@1500 HardBrake true]", events.toString());
    List<TripFeedback> trips = store.getDataPoints(TripFeedback.class, 0, Long.MAX_VALUE, -1);
    assertEquals("[1500 - Car/Passenger]", trips.toString());
    assertFalse(trips.get(0).falseTrip);
    // Sending feedback records a feedback timestamp.
    assertTrue(GallevoSharedPreferences.getInstance(app).getFeedbackTimestamp() > 0);
  }
}
