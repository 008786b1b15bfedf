/*
 * Reconnects activity recognition and stops SDK services when the device seems idle.
 * runResetConnections posts a ResetConnectionsTask to the ZdHandlers thread and blocks on lock
 * until something notifies it, unless the static resetInProgress flag is set.
 * maybeSetupPendingIntents, given the GallevoImpl, decides from the drive detection mode, the
 * auto-start mode and the age of the last recognized activity whether to reconnect and stop a
 * fallback manager before calling stopServices.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.services.GallevoWorker;

import java.util.concurrent.TimeUnit;

/**
 * Resets connections if the last recognized activity is older than recentActivityTimeoutMillis.
 */
public class ResetConnectionsJob {
  private static final String TAG = "ResetConnectionsTask";

  public static final long recentActivityTimeoutMillis = TimeUnit.MINUTES.toMillis(15);

  /**
   * Static, so it is shared by every instance; while true, runResetConnections returns without
   * posting a task.
   */
  public static boolean resetInProgress = false;

  /**
   * Monitor the caller waits on; the posted ResetConnectionsTask receives this job, which gives it
   * access to this object.
   */
  public final Object lock = new Object();
  public Context context;

  public ResetConnectionsJob(Context context) {
    this.context = context;
  }

  /**
   * Returns SUCCESS on every path, including when a reset is already in progress or the wait is
   * interrupted.
   */
  public GallevoWorker.TaskOutcome runResetConnections(kotlinx.coroutines.Job taskInfo) {
    SdkLogger.debug(TAG, "runJob", "resetConnectionsTask running");

    if (resetInProgress) {
      return GallevoWorker.TaskOutcome.SUCCESS;
    }

    synchronized (lock) {
      ZdHandlers.post(context, new ResetConnectionsTask(this, taskInfo));
      try {
        // Blocks the calling thread until notify is called on lock. An interrupt ends the wait
        // silently and still reports SUCCESS.
        lock.wait();
      } catch (InterruptedException ignored) {
      }
    }

    return GallevoWorker.TaskOutcome.SUCCESS;
  }

  /**
   * When the effective mode is not AUTO_ON, this only calls stopServices. In
   * NoGoogleActivityRecognitionMode, an existing TripManager returns early without stopping
   * services. In other auto-start modes, a last activity at most 15 minutes old also returns
   * early. For example, an activity from 10 minutes ago returns, while one from 20 minutes ago, or
   * none at all, leads to reconnect and then stopServices.
   */
  public final void maybeSetupPendingIntents(GallevoImpl gallevo) {
    GallevoSharedPreferences sharedPrefs = gallevo.getSharedPreferences();
    if (sharedPrefs.getEffectiveDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
      final AutoStartMode autoStartMode =
          GallevoUtil.getAutoStartModeOrDefault(sharedPrefs.getSdkConfig().tripDetection);
      if (autoStartMode == AutoStartMode.NoGoogleActivityRecognitionMode) {
        if (gallevo.getTripManager() != null) {
          SdkLogger
              .debug(TAG, "maybeSetupPendingIntents",
                  "TripManager in already running in " + "NoGoogleActivityRecognitionMode");
          return;
        } else {
          SdkLogger.debug(TAG, "maybeSetupPendingIntents",
              "Setting up pending intents to run TripManager " + "in NoGoogleActivityRecognitionMode");
        }
      } else {
        final long currentTime = Clock.now();
        final DataPoint previousActivity = sharedPrefs.getLastActivity();

        // The boundary is inclusive: an activity exactly 15 minutes old still counts as recent.
        if (previousActivity != null &&
            (currentTime - previousActivity.timestamp <= recentActivityTimeoutMillis)) {
          // We have a recent activity, don't need to do any work.
          return;
        } else {
          SdkLogger.debug(TAG, "maybeSetupPendingIntents",
              "No recent recognizedActivity, reconnecting");
        }
        gallevo.getUserActivityManager().reconnect();
        // Also stop the trip tracker when in the no power location fallback mode.
        if (GallevoUtil.getAutoStartModeOrDefault(sharedPrefs.getSdkConfig().tripDetection) ==
            AutoStartMode.FallbackNoPowerLocation) {
          gallevo.getNoPowerLocationUpdateManager().stop();
        }
      }
    }
    gallevo.stopServices();
  }

}
