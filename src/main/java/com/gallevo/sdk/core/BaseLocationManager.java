/*
 * Runs a Google Play services location client for a subclass that supplies onLocationClientReady
 * and removeLocationUpdates. startUpdates builds and connects a client only when location
 * permission is granted, broadcasting the permission state locally, and stopUpdates removes
 * updates, disconnects and drops the client. Connection callbacks post their work through
 * ZdHandlers and wake threads waiting on GallevoImpl.locationConnectionLock. A non-null apiClient
 * means a connection is pending or live, updatesActive marks that onLocationClientReady has run,
 * and stopRequested carries a stop asked for mid-connect until the connection succeeds or fails.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public abstract class  BaseLocationManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  public Context context;

  public GoogleApiClient apiClient;

  /**
   * Set by stop() while a connection is pending; onConnected consumes it by stopping once updates
   * are requested, onConnectionFailed by skipping the retry.
   */
  public boolean stopRequested;

  public boolean updatesActive;

  public BaseLocationManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static boolean isStopRequested(BaseLocationManager manager) {
    return manager.stopRequested;
  }

  public static boolean setStopRequested(BaseLocationManager manager, boolean value) {
    manager.stopRequested = value;
    return value;
  }

  public static void stopUpdatesNow(BaseLocationManager manager) {
    manager.stopUpdates();
  }

  public static void scheduleRetry(BaseLocationManager manager) {
    ZdHandlers.postDelayed(manager.context, new DelayedCallback(manager), 60000L);
  }

  /**
   * Reconnects an existing client; without one, startUpdates builds a new client, which still
   * depends on location permission.
   */
  public static void connectOrStart(BaseLocationManager manager) {
    GoogleApiClient client = manager.apiClient;
    if (client != null) {
      client.connect();
    } else {
      manager.startUpdates();
    }
  }

  @Override public final void onConnectionFailed(final ConnectionResult connectionResult) {
    ZdHandlers.post(context, new Runnable() {
      @Override public void run() {
        SdkLogger.debug(
          "LocationManager",
          "run",
          "%s : Connection to Location client failed: %s",
          getClass().getName(), connectionResult.toString()
        );

        ExceptionLogger.report(new RuntimeException(getClass().getName()
          + ":LocationClient Connection Failed : "
          + connectionResult.toString()));

        // Clears apiClient and updatesActive, so a later startUpdates is not turned away by the
        // failed client.
        stopUpdatesNow(BaseLocationManager.this);

        if (stopRequested) {
          stopRequested = false;
          return;
        }

        scheduleRetry(BaseLocationManager.this);
      }
    });
    // Wakes threads waiting on locationConnectionLock; runs before the posted task.
    synchronized (GallevoImpl.locationConnectionLock) {
        GallevoImpl.locationConnectionLock.notifyAll();
    }
  }

  @Override public final void onConnected(Bundle connectionHints) {
    ZdHandlers.post(context, new Runnable() {
      @Override public void run() {
        // The client may have been stopped or replaced between the callback and this task, so
        // nothing is requested then.
        if ((apiClient == null) || (!apiClient.isConnected())) {
          return;
        }

        SdkLogger.debug(
          "LocationManager",
          "run",
          "%s : connected for location updates",
          getClass().getName()
        );
        onLocationClientReady();
        updatesActive = true;
        // A stop asked for during the connect runs only now, after updatesActive is true, so
        // stop() takes the stopUpdates path instead of deferring again.
        if (stopRequested) {
          stopRequested = false;
          BaseLocationManager.this.stop();
        }
      }
    });
    synchronized (GallevoImpl.locationConnectionLock) {
        GallevoImpl.locationConnectionLock.notifyAll();
    }
  }

  @Override public final void onConnectionSuspended(final int suspendReason) {
    ZdHandlers.post(context, new Runnable() {
      @Override public void run() {
        GooglePlayApiHelper.onConnectionSuspended(context, "LocationClient", Clock.now(), suspendReason);
      }
    });
  }

  public abstract void onLocationClientReady();

  public abstract void removeLocationUpdates();

  /**
   * Does nothing without a client; removeLocationUpdates is called only on a connected client,
   * while disconnect and the state reset happen either way.
   */
  public final void stopUpdates() {
    GallevoUtil.assertOnExecutorThread();
    if (apiClient == null) {
      return;
    }
    if (apiClient.isConnected()) {
      removeLocationUpdates();
    }
    apiClient.disconnect();
    apiClient = null;
    updatesActive = false;
    SdkLogger.debug("LocationManager", "doStop", "Stopping Location Updates");
  }

  /**
   * With updates running it just stops them; otherwise, given permission, it reuses a pending
   * client or builds one without callbacks, waits on the calling thread in blockingConnect, then
   * stopUpdates removes updates only if that connect succeeded.
   */
  public void teardown() {
    if ((apiClient != null) && (updatesActive)) {
      stopUpdates();
      return;
    }

    if (!AndroidApiHelper.hasLocationPermission(context)) {
      return;
    }

    SdkLogger.debug("LocationManager", "teardown", "Blocking connect for Location Updates");
    if (apiClient == null) {
      apiClient = new GoogleApiClient.Builder(context)
        .addApi(LocationServices.API)
        .build();
    }
    apiClient.blockingConnect();
    stopUpdates();
  }

  public boolean start() {
    stopRequested = false;
    return startUpdates();
  }

  public final boolean startUpdates() {
    GallevoUtil.assertOnExecutorThread();
    if (apiClient != null) {
      return false;
    }

    boolean hasLocationPermission = AndroidApiHelper.hasLocationPermission(context);
    Intent intent = new Intent("com.gallevo.sdk.LOCATION_PERMISSION");
    intent.putExtra("LOCATION_PERMISSION_STATE_EXTRA_KEY", hasLocationPermission);
    // The state is broadcast before the permission check, so listeners hear about a denial too.
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);

    if (!hasLocationPermission) {
      return false;
    }

    apiClient = new GoogleApiClient.Builder(context)
      .addApi(LocationServices.API)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .build();
    apiClient.connect();
    SdkLogger.debug("LocationManager", "doStart", "Connecting for Location Updates.");
    return true;
  }

  /**
   * Mid-connect the stop is deferred through stopRequested; with no client, start() runs and the
   * recursive stop() then sees a pending client and defers, so updates stop once connected; if
   * start() fails, nothing happens.
   */
  public void stop() {
    if ((apiClient != null) && (!updatesActive)) {
      stopRequested = true;
      return;
    }

    if (apiClient == null) {
      boolean started = start();
      if (!started) {
        return;
      }
      stop();
      return;
    }

    stopUpdates();
  }
}
