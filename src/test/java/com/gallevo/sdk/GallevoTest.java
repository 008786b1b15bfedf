/*
 * Robolectric tests of the public setup and insurance-period calls. Each test calls a static
 * Gallevo method with a callback that stores its Result in an AtomicReference, waits on it through
 * SdkTestState.await, then checks the Result together with the saved preferences, the setup flag
 * and the instance. SdkTestState.reset runs before and after every test. Two tests seed a finished
 * setup with storeSetUpState instead of going through authentication, and one starts a backend
 * that writes into a temporary folder.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.GallevoSharedPreferences;
import com.gallevo.sdk.core.SdkTestState;
import com.gallevo.sdk.core.TripBoundary;
import com.gallevo.sdk.core.TripPeriod;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.galrizo.boomrangdriver.MyGallevoBroadcastReceiver;
import com.galrizo.boomrangdriver.MyGallevoNotificationProvider;

import backend.BackendStandIns;

import java.io.File;
import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class GallevoTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Run here and again in tearDown, so a setup saved by one test cannot make isSdkSetup true, or
    // leave an instance, for the next test.
    SdkTestState.reset();
  }

  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  @Test
  public void setupEndsInTheLicenceRefusal() throws Exception {
    File store = folder.newFolder("store");
    // The backend is started with the stubs/data folder and the temporary store folder; the check
    // on auth/attempts.jsonl below expects one line there for each authentication attempt.
    BackendStandIns backend = BackendStandIns.start(new File("stubs/data"), store);
    try {
      GallevoConfiguration configuration = new GallevoConfiguration("any-sdk-key",
          SdkTestState.DRIVER_ID, GallevoDriveDetectionMode.INSURANCE);
      AtomicReference<Result> answer = new AtomicReference<>();
      // The callback only stores the Result in answer, so the test must wait on answer before it
      // asserts anything.
      Gallevo.setup(app, configuration, MyGallevoBroadcastReceiver.class,
          MyGallevoNotificationProvider.class, answer::set);

      Result result = SdkTestState.await(answer);
      assertEquals(ErrorCode.INVALID_SDK_KEY, result.getError());
      // A refused key must leave nothing behind: one attempt recorded, no setup flag and no
      // instance.
      assertEquals(1, Files.readAllLines(new File(store, "auth/attempts.jsonl").toPath()).size());
      assertFalse(GallevoImpl.isSdkSetup(app));
      assertNull(GallevoImpl.getInstance(app));
    } finally {
      // Placed in finally so the backend stops even when an assertion fails.
      backend.stop();
    }
  }

  @Test
  public void setupOfTheStoredAccountSkipsTheLicenceCheck() throws Exception {
    // Seeds the state of a finished setup in INSURANCE mode; setup is then called again with
    // another key and mode.
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    GallevoConfiguration configuration = new GallevoConfiguration("stored-sdk-key",
        SdkTestState.DRIVER_ID, GallevoDriveDetectionMode.AUTO_OFF);

    AtomicReference<Result> answer = new AtomicReference<>();
    Gallevo.setup(app, configuration, MyGallevoBroadcastReceiver.class,
        MyGallevoNotificationProvider.class, answer::set);

    // No backend runs here: the answer comes without the authentication.
    assertTrue(SdkTestState.await(answer).isSuccess());
    // The new configuration's mode is still saved even though authentication was skipped, so
    // INSURANCE becomes AUTO_OFF.
    assertEquals(GallevoDriveDetectionMode.AUTO_OFF,
        GallevoSharedPreferences.getInstance(app).getDriveDetectionMode());
    assertTrue(GallevoImpl.isSdkSetup(app));
  }

  @Test
  public void setupRefusesBadInputBeforeTheLicenceCheck() throws Exception {
    // Each row holds a configuration, a provider class and the expected error: a driver id with a
    // space, a driver id of 65 'd' characters (the char array starts as 65 '\0' that replace turns
    // into 'd'), an empty SDK key, and a null provider.
    Object[][] cases = {
        {new GallevoConfiguration("key", "driver 1", GallevoDriveDetectionMode.INSURANCE),
            MyGallevoNotificationProvider.class, ErrorCode.INVALID_DRIVER_ID},
        {new GallevoConfiguration("key", new String(new char[65]).replace('\0', 'd'),
            GallevoDriveDetectionMode.INSURANCE),
            MyGallevoNotificationProvider.class, ErrorCode.INVALID_DRIVER_ID},
        {new GallevoConfiguration("", "driver-1", GallevoDriveDetectionMode.INSURANCE),
            MyGallevoNotificationProvider.class, ErrorCode.INVALID_SDK_KEY},
        {new GallevoConfiguration("key", "driver-1", GallevoDriveDetectionMode.INSURANCE),
            null, ErrorCode.NOTIFICATION_PROVIDER_ERROR},
    };
    for (Object[] c : cases) {
      AtomicReference<Result> answer = new AtomicReference<>();
      @SuppressWarnings("unchecked")
      Class<? extends NotificationProvider> provider = (Class<? extends NotificationProvider>) c[1];
      // No backend is started in this test, so each expected error has to come from the input
      // checks alone.
      Gallevo.setup(app, (GallevoConfiguration) c[0], MyGallevoBroadcastReceiver.class, provider,
          answer::set);
      assertEquals(c[2], SdkTestState.await(answer).getError());
    }
    // After all four refusals, none of them may have left the SDK marked as set up.
    assertFalse(GallevoImpl.isSdkSetup(app));
  }

  @Test
  public void insurancePeriodStartsAndStopsBehindSetup() throws Exception {
    // Starting a period needs an SDK that is already set up, so that state is seeded here.
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(app);

    AtomicReference<Result> started = new AtomicReference<>();
    Gallevo.startDriveWithPeriod1(app, started::set);
    assertTrue(SdkTestState.await(started).isSuccess());
    // Period1 is saved and the effective mode reads AUTO_ON, although the mode seeded above is
    // INSURANCE.
    assertEquals(TripPeriod.Period1, prefs.getInsurancePeriod());
    assertEquals(GallevoDriveDetectionMode.AUTO_ON, prefs.getEffectiveDriveDetectionMode());

    AtomicReference<Result> stopped = new AtomicReference<>();
    Gallevo.stopPeriod(app, stopped::set);
    assertTrue(SdkTestState.await(stopped).isSuccess());
    assertNull(prefs.getInsurancePeriod());
    // Stopping clears the period, and the effective mode drops back to AUTO_OFF.
    assertEquals(GallevoDriveDetectionMode.AUTO_OFF, prefs.getEffectiveDriveDetectionMode());

    // Reads every InsurancePeriodEvent from 0 to Long.MAX_VALUE with limit -1, which these tests
    // use to mean all rows. The start is expected first, then the end, and the end carries the
    // period it closed.
    List<InsurancePeriodEvent> events = GallevoImpl.getInstance(app).getDataStore()
        .getDataPoints(InsurancePeriodEvent.class, 0, Long.MAX_VALUE, -1);
    assertEquals(2, events.size());
    assertEquals(TripBoundary.Start, events.get(0).boundary);
    assertEquals(TripBoundary.End, events.get(1).boundary);
    assertEquals(TripPeriod.Period1, events.get(1).period);
  }
}
