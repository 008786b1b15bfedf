/*
 * Starts the Play-services fallback location manager on the SDK thread and pushes two fused fixes
 * through PlayServicesFeed. It then checks which of them reach the local "com.gallevo.sdk.GPS"
 * broadcast as GPS data points. One fix is fresh and one is 2.5 s old, so the test shows that only
 * fixes within the 2 s age limit are passed on.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.SystemClock;

import com.gallevo.sdk.data.GPS;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.PlayServicesFeed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdateManagerTest {

  /** The SDK keeps process-wide state in statics: none of it outlives the test. */
  @After
  public void tearDown() {
    SdkTestState.reset();
  }

  /**
   * Builds a fused fix whose age is set through elapsedRealtimeNanos. For example, ageMillis 2500
   * puts it 2.5 s behind SystemClock's elapsed-realtime clock, and that is the clock the age is
   * measured against. Longitude and speed are fixed values.
   */
  private static Location fix(double latitude, long ageMillis) {
    Location location = new Location("fused");
    location.setLatitude(latitude);
    location.setLongitude(13.4);
    location.setSpeed(12f);
    location.setElapsedRealtimeNanos(
        SystemClock.elapsedRealtimeNanos() - TimeUnit.MILLISECONDS.toNanos(ageMillis));
    return location;
  }

  /** Fresh fixes reach the SDK's GPS broadcast; fixes more than 2 s old are dropped. */
  @Test
  public void fusedLocationsReachTheGpsBroadcast() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SdkTestState.reset();
    // Fine and background location are granted before the manager starts; Robolectric grants no
    // permissions by default.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    List<GPS> received = Collections.synchronizedList(new ArrayList<>());
    // Collects the GPS data point carried in each broadcast's extra. The list is synchronized
    // because the receiver and the assertions may run on different threads.
    LocalBroadcaster.getInstance(app).register(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        received.add(intent.getParcelableExtra(DataStore.DATA_POINT_EXTRA_KEY));
      }
    }, new IntentFilter("com.gallevo.sdk.GPS"));
    LocationUpdateManager manager = ServiceFactories.factory.createLocationUpdatesFallback(app,
        DataStore.getInstance(app, SdkTestState.DRIVER_ID),
        new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));

    // start runs on the SDK thread. The wait on updatesActive makes sure a listener is registered
    // before the feed pushes any fix.
    ZdHandlers.post(app, manager::start);
    SdkTestState.runUntil(() -> manager.updatesActive);
    // A fix 0 ms old, inside the limit.
    PlayServicesFeed.location(fix(52.5, 0));
    // A fix 2500 ms old, past the 2000 ms limit, so it must not arrive.
    PlayServicesFeed.location(fix(52.6, 2500));
    SdkTestState.runUntil(() -> !received.isEmpty());
    // Idles the SDK thread once more so that a late second broadcast would be counted before the
    // size is checked.
    SdkTestState.idleSdkThread();

    assertEquals(1, received.size());
    assertNotNull(received.get(0));
    // Latitude 52.5 shows that the single data point came from the fresh fix.
    assertEquals(52.5, received.get(0).latitude, 1e-9);
  }
}
