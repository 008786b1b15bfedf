/*
 * Checks, under Robolectric, that activity recognition reaches the SDK's stored last activity.
 * With the recognition permission granted and a stored set-up, the manager starts updates on the
 * SDK's handler. The Play Services feed then delivers two detected activities, and the test waits
 * until the preferences hold the recognized result.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.RecognizedActivity;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.PlayServicesFeed;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityManagerTest {

  /** The SDK keeps process-wide state in statics: none of it outlives the test. */
  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  /** Recognized activities reach the SDK's activity receiver, which records the latest one. */
  @Test
  public void recognizedActivitiesReachTheActivityReceiver() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    SdkTestState.reset();
    SdkTestState.storeSetUpState(app, GallevoDriveDetectionMode.INSURANCE);
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(app);
    UserActivityManager manager = ServiceFactories.factory.createUserActivityManager(app);

    ZdHandlers.post(app, manager::startActivityUpdates);
    SdkTestState.runUntil(() -> manager.updatesActive);
    // In Play Services, type 0 is IN_VEHICLE and type 3 is STILL, so the 80-confidence vehicle
    // entry outranks the 20-confidence still one and both assertions expect it.
    PlayServicesFeed.activity(Arrays.asList(new DetectedActivity(3, 20),
        new DetectedActivity(0, 80)));
    SdkTestState.runUntil(() -> prefs.getLastActivity() != null);

    RecognizedActivity last = prefs.getLastActivity();
    assertNotNull(last);
    assertEquals(80, last.getInVehicleConfidence());
    assertEquals(0, last.getMostProbableActivity().getType());
  }
}
