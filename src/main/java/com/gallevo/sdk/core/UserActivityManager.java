/*
 * Drives activity-recognition updates that arrive as broadcasts to UserActivityReceiver.
 * startActivityUpdates connects a new client, the task posted by onConnected then requests updates
 * every 60000 ms with a shared PendingIntent and sets updatesActive, and stopActivityUpdates
 * removes them and clears client, intent and flag. Callbacks wake waiters on
 * GallevoImpl.activityConnectionLock. startRequested and restartPending let syncActivityUpdates
 * wait for a pending connection: restartPending is consumed on connect by running
 * syncActivityUpdates again, and on failure by giving up without a retry.
 */
package com.gallevo.sdk.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionApi;
import com.gallevo.sdk.receiver.UserActivityReceiver;

public class UserActivityManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
  public Context appContext;

  public GoogleApiClient apiClient;

  public PendingIntent pendingIntent;

  /**
   * Set by reconnect and syncActivityUpdates; cleared when the connect task finds no connected
   * client, when a deferred sync fails to connect, and when syncActivityUpdates stops or cancels
   * updates.
   */
  public boolean startRequested = false;

  public boolean updatesActive;

  public boolean restartPending;

  public UserActivityManager(Context context)
  {
    this.appContext = context.getApplicationContext();
  }

  public static GoogleApiClient getApiClient(UserActivityManager manager)
  {
    return manager.apiClient;
  }

  public static boolean setStartRequested(UserActivityManager manager, boolean value)
  {
    manager.startRequested = value;
    return value;
  }

  /**
   * The intent is created once, with FLAG_UPDATE_CURRENT, and reused until stop clears it.
   */
  public static PendingIntent getOrCreatePendingIntent(UserActivityManager manager) {
		if (manager.pendingIntent == null){
			manager.pendingIntent = manager.createPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return manager.pendingIntent;
	}

  public static boolean setUpdatesActive(UserActivityManager manager, boolean value)
  {
    manager.updatesActive = value;
    return value;
  }

  public static boolean isRestartPending(UserActivityManager manager)
  {
    return manager.restartPending;
  }

  public static boolean setRestartPending(UserActivityManager manager, boolean value)
  {
    manager.restartPending = value;
    return value;
  }

  public static Context getAppContext(UserActivityManager manager)
  {
    return manager.appContext;
  }

  public static void stopUpdatesNow(UserActivityManager manager)
  {
    manager.stopActivityUpdates();
  }

  public static void scheduleRetry(UserActivityManager manager)
  {
    // Posts a DelayedRunnable for this manager to run after 60000 ms, one minute later.
    ZdHandlers.postDelayed(manager.appContext, new DelayedRunnable(manager), 60000L);
  }

  public static void retryIfStartRequested(UserActivityManager manager)
  {
    if (manager.startRequested) {
      manager.startActivityUpdates();
    }
  }

  /**
   * Drops the current client and its request, then connects again and re-requests updates.
   */
  public void reconnect()
  {
    // Stopping first removes the old request and clears pendingIntent; startRequested is set
    // before connecting so syncActivityUpdates defers rather than stopping the new client
    // mid-connect.
    stopActivityUpdates();
    startRequested = true;
    startActivityUpdates();
  }

  public final PendingIntent createPendingIntent(int flags)
  {
    Context context = this.appContext;
    // Request code 0 and the same explicit Intent each time, so every call and
    // getExistingPendingIntent refer to one matching PendingIntent.
    return PendingIntent.getBroadcast(context, 0, new Intent(context, UserActivityReceiver.class), flags);
  }

  public final boolean startActivityUpdates()
  {
    // Must run on the thread assertOnExecutorThread expects; each call builds a new client,
    // replacing any existing one.
    GallevoUtil.assertOnExecutorThread();
    apiClient = new GoogleApiClient.Builder(appContext)
			  .addApi(ActivityRecognition.API)
			  .addConnectionCallbacks(this)
			  .addOnConnectionFailedListener(this)
			  .build();
    // The connection is asynchronous and its outcome arrives in onConnected or onConnectionFailed,
    // so true only means a connect was started.
    apiClient.connect();
    SdkLogger.debug("UserActivityManager", "doStartActivityUpdates",
        "Connecting for Activity Updates");
    return true;
  }

  public final void stopActivityUpdates()
  {
    // Without a client this does nothing, and the thread check applies only when there is one.
    if (apiClient != null) {
      GallevoUtil.assertOnExecutorThread();
      if (apiClient.isConnected()) {
        ActivityRecognitionApi activityRecognitionApi = ActivityRecognition.ActivityRecognitionApi;
        GoogleApiClient client = apiClient;
        // Removal must name the same PendingIntent as the request; a recreated one matches because
        // it has the same request code and Intent.
        if (pendingIntent == null) {

        	pendingIntent = createPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);

        }
				GooglePlayApiHelper.logResultOnFailure(activityRecognitionApi.removeActivityUpdates(client, pendingIntent), "UserActivityManager.removeActivityUpdates");
      }
      // Disconnect and reset happen even when the client never connected.
      apiClient.disconnect();
      apiClient = null;
      pendingIntent = null;
      this.updatesActive = false;
      SdkLogger.debug("UserActivityManager", "doStopActivityUpdates", "Stopped Activity Updates");
    }
  }

  @Override
  public void onConnected(Bundle connectionHint)
  {
    ZdHandlers.post(this.appContext, new Runnable()
			{
				@Override
				public void run() {
					// The client was stopped or replaced before this task ran, so the start is
					// dropped.
					if ((apiClient == null) || (!apiClient.isConnected())) {
						startRequested = false;
						return;
					}
					SdkLogger.debug("UserActivityManager", "run", "Connected for activity updates");

					PendingIntent requestIntent = getOrCreatePendingIntent(UserActivityManager.this);
					GooglePlayApiHelper.logResultOnFailure(
							ActivityRecognition.ActivityRecognitionApi
									.requestActivityUpdates(apiClient, 60000, requestIntent),
							"UserActivityManager.requestActivityUpdates");
					updatesActive = true;
					// A syncActivityUpdates call waited for this connection; running it now stops
					// the updates just requested.
					if (restartPending) {
						restartPending = false;
						syncActivityUpdates();
					}
				}
			});
      // Wakes threads waiting on activityConnectionLock for the connection result; it fires before the posted task
      // has run.
      synchronized (GallevoImpl.activityConnectionLock) {
          GallevoImpl.activityConnectionLock.notifyAll();
      }
  }

  @Override
  public void onConnectionFailed(final ConnectionResult connectionResult)
  {
    ZdHandlers.post(this.appContext, new Runnable()
    {
      @Override
      public void run()
      {
        SdkLogger.debug("UserActivityManager", "run",
				getClass().getName() + ": Connection to UserActivity services failed: " + connectionResult.toString());
				ExceptionLogger.report(new RuntimeException(
						"Activity Detector Connection Failed - " + connectionResult.toString()));
				stopUpdatesNow(UserActivityManager.this);

				// The connect served only a deferred sync, so it gives up without a retry.
				if (restartPending) {
					restartPending = false;
					startRequested = false;
					return;
				}

				scheduleRetry(UserActivityManager.this);
      }
    });
    synchronized (GallevoImpl.activityConnectionLock) {
        GallevoImpl.activityConnectionLock.notifyAll();
    }

  }

  @Override
  public void onConnectionSuspended(final int suspendReason)
  {
    ZdHandlers.post(this.appContext, new Runnable()
    {
      @Override
      public void run() {
				GooglePlayApiHelper.onConnectionSuspended(appContext, "UserActivityClient",
						Clock.now(), suspendReason);
      }
    });
  }

  public final PendingIntent getExistingPendingIntent()
  {
    Context context = this.appContext;
    // With FLAG_NO_CREATE this returns null when no matching PendingIntent exists and never
    // creates one.
    return PendingIntent.getBroadcast(context, 0, new Intent(context, UserActivityReceiver.class), PendingIntent.FLAG_NO_CREATE);
  }

  // Stops activity updates; without a client it connects first and stops once connected.
  public void syncActivityUpdates()
  {
    // A start is still connecting; the sync is deferred until onConnected runs it again.
    if (this.startRequested && !this.updatesActive) {
      this.restartPending = true;
      return;
    }
    if (apiClient == null) {
      // Without permission no client is built; cancelling the existing PendingIntent stops further
      // broadcasts to the receiver.
      if (!AndroidApiHelper.hasActivityRecognitionPermission(appContext)) {
					SdkLogger.debug("UserActivityManager", "stopActivityUpdates",
							"Activity permission denied, cancelling pending intent to stop updates.");
					PendingIntent existingIntent = getExistingPendingIntent();

					if (existingIntent != null) {
						existingIntent.cancel();
					} else {
						SdkLogger.debug("UserActivityManager", "stopActivityUpdates",
								"No pending intent found for cancelling updates.");
					}
					startRequested = false;
					pendingIntent = null;
					updatesActive = false;
          return;
      }
      // With permission it connects only to stop: onConnected requests updates, sets
      // updatesActive, clears restartPending and calls this method again, which now passes the
      // first check and reaches stopActivityUpdates.
      this.restartPending = true;
      this.startRequested = true;
      startActivityUpdates();
      return;
    }
    // Cleared first so retryIfStartRequested does not restart updates that are being stopped.
    this.startRequested = false;
    stopActivityUpdates();
  }
}
