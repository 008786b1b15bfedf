package com.galrizo.boomrangdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.core.GallevoSharedPreferences;
import com.gallevo.sdk.core.SdkTestState;
import com.gallevo.sdk.core.TripPeriod;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import backend.BackendStandIns;
import dartside.DartChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's jobs, called over its method channel as the Dart side calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The app's own name of its first channel method. */
  private static final String INITIALIZE = "initializeFairmaticSDK";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private DartChannel channel;

  @Before
  public void setUp() throws Exception {
    // The reset comes before openChannel so that the new activity starts from empty SDK state.
    SdkTestState.reset();
    channel = AppStart.openChannel();
  }

  @After
  public void tearDown() {
    // Clears the flag that the update test sets, so later tests are offered no update.
    AppUpdateManagerFactory.setUpdateAvailableForTest(false);
    SdkTestState.reset();
  }

  private DartChannel.Reply call(String method, Map<String, ?> arguments) throws Exception {
    DartChannel.Reply reply = channel.invokeMethod(method, arguments);
    // Replies arrive through the main looper, so it must be run until this reply is answered.
    SdkTestState.awaitOnMainLooper(reply::isAnswered);
    return reply;
  }

  /**
   * A null driverId is stored as a null value in the map, which the initialize handler answers
   * with MISSING_DRIVER_ID.
   */
  private static Map<String, String> driver(String driverId) {
    Map<String, String> arguments = new HashMap<>();
    arguments.put("driverId", driverId);
    arguments.put("driverFirstName", "Ann");
    arguments.put("driverLastName", "Lee");
    return arguments;
  }

  @Test
  public void initializeAnswersUnableToInitAfterTheLicenceRefusal() throws Exception {
    BackendStandIns backend =
        BackendStandIns.start(new File("stubs/data"), folder.newFolder("store"));
    try {
      assertEquals("UNABLE_TO_INIT", call(INITIALIZE, driver("driver-1")).getErrorCode());
    } finally {
      backend.stop();
    }
  }

  @Test
  public void initializeWithoutADriverIdIsRefusedByTheApp() throws Exception {
    assertEquals("MISSING_DRIVER_ID", call(INITIALIZE, driver(null)).getErrorCode());
  }

  @Test
  public void period2StartsADriveTaggedWithTheTrackingId() throws Exception {
    // With a stored INSURANCE set-up, the period call passes the setup check that stopPeriod fails
    // in the before-setup test.
    SdkTestState.storeSetUpState(RuntimeEnvironment.getApplication(),
        GallevoDriveDetectionMode.INSURANCE);
    Map<String, String> arguments = new HashMap<>();
    arguments.put("trackingId", "booking-7");

    DartChannel.Reply reply = call("startDriveWithPeriod2", arguments);

    assertEquals(Boolean.TRUE, reply.getValue());
    GallevoSharedPreferences prefs =
        GallevoSharedPreferences.getInstance(RuntimeEnvironment.getApplication());
    assertEquals(TripPeriod.Period2, prefs.getInsurancePeriod());
    assertEquals("booking-7", prefs.getTrackingId());
  }

  @Test
  public void period3WithoutATrackingIdIsRefusedByTheApp() throws Exception {
    assertEquals("MISSING_TRACKING_ID",
        call("startDriveWithPeriod3", new HashMap<String, String>()).getErrorCode());
  }

  @Test
  public void periodCallsBeforeSetupAnswerTheSdkError() throws Exception {
    DartChannel.Reply reply = call("stopPeriod", null);
    assertEquals("UNABLE_TO_STOP_PERIOD", reply.getErrorCode());
    assertEquals("Cannot call stopPeriod before setup.", reply.getErrorMessage());
  }

  @Test
  public void checkForUpdateAnswersWhetherAnImmediateUpdateIsOffered() throws Exception {
    // The update manager offers no update until setUpdateAvailableForTest(true) is called.
    assertEquals(Boolean.FALSE, call("checkForUpdate", null).getValue());
    AppUpdateManagerFactory.setUpdateAvailableForTest(true);
    assertEquals(Boolean.TRUE, call("checkForUpdate", null).getValue());
  }

  @Test
  public void anyOtherMethodIsNotImplemented() throws Exception {
    assertTrue(call("shareTrip", null).isNotImplemented());
  }
}
