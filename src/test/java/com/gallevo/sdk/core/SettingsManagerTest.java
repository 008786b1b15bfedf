/*
 * Checks the SDK's device-settings report twice in one test. First, Robolectric shadows turn
 * location off and power saving on while no location permission is held. Then they grant the
 * permissions and restore both settings. Each check goes through GallevoImpl.getGallevoSettings
 * and drives the SDK's threads until the callback answers.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;

import com.gallevo.sdk.DiagnosticsReport;
import com.gallevo.sdk.FailureReason;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.WarningInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

  /** The SDK keeps process-wide state in statics: none of it outlives the test. */
  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  /**
   * Asks for a report and drives the SDK's threads through SdkTestState.runUntil until the
   * callback has stored one. The AtomicReference carries the answer out of the lambda, and
   * assertNotNull fails the test if none arrived.
   */
  private static DiagnosticsReport check(Application app) throws InterruptedException {
    AtomicReference<DiagnosticsReport> answer = new AtomicReference<>();
    GallevoImpl.getGallevoSettings(app, answer::set);
    SdkTestState.runUntil(() -> answer.get() != null);
    assertNotNull("the settings check answered", answer.get());
    return answer.get();
  }

  /**
   * Scans only the report's warnings, not its errors; an empty list yields false.
   */
  private static boolean reports(DiagnosticsReport report, FailureReason reason) {
    for (WarningInfo problem : report.warnings) {
      if (problem.type == reason) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each request is answered with the device's settings as they are now: errors (permission,
   * location settings through Play services) and warnings (power saving), and the app is told.
   */
  @Test
  public void settingsCheckAnswersEachRequestWithTheCurrentSettings() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Reset before storing the set-up state as well, so the check starts from the stored
    // INSURANCE-mode state alone.
    SdkTestState.reset();
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
    shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
    shadowOf(app.getSystemService(PowerManager.class))
        .setLocationPowerSaveMode(PowerManager.LOCATION_MODE_NO_CHANGE);

    DiagnosticsReport report = check(app);
    assertTrue(reports(report, FailureReason.LOCATION_PERMISSION_DENIED));
    assertTrue(reports(report, FailureReason.GOOGLE_PLAY_SETTINGS_ERROR));
    // Power saving is expected as the first entry of errors, while the permission and Play
    // settings reasons are looked up among warnings.
    assertEquals(FailureReason.POWER_SAVER_MODE_ENABLED, report.errors.get(0).reason);
    Intent told = EventDetectionTest.lastBroadcast("com.gallevo.sdk.settings");
    assertTrue(told.getBooleanExtra("data", false) && told.getBooleanExtra("warning", false));

    // With fine and background location granted, location on and power saving off, the same
    // request must come back with both lists empty.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
    report = check(app);
    assertTrue(report.warnings.isEmpty() && report.errors.isEmpty());
  }
}
