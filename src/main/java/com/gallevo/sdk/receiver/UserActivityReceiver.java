/*
 * Handles Google activity-recognition results: each result syncs the clock and becomes a
 * RecognizedActivity. The activity is saved to preferences as the last activity unless its tilting
 * confidence is 100, and it is stored in the DataStore on the SDK handler thread. With auto
 * detection on and the app not initialized, handleIntent scores in-vehicle confidence against the
 * previous activity and checks permissions and location or sensors. It then passes the resulting
 * TripCheckState to maybeStartTrip on the handler thread. maybeStartTrip broadcasts the activity
 * locally when the SDK is ready, or schedules a MAYBE_IN_DRIVE transition when both trip flags
 * hold. The static dispatch methods are how posted runnables call back into the instance.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.core.ActivityTransition;
import com.gallevo.sdk.core.AndroidApiHelper;
import com.gallevo.sdk.core.AutoStartMode;
import com.gallevo.sdk.core.Clock;
import com.gallevo.sdk.core.DetectionSource;
import com.gallevo.sdk.core.DataStore;
import com.gallevo.sdk.core.LocalBroadcaster;
import com.gallevo.sdk.core.LocationSettingsChecker;
import com.gallevo.sdk.core.ReceiverService;
import com.gallevo.sdk.core.SdkLogger;
import com.gallevo.sdk.core.ServiceStateMonitor;
import com.gallevo.sdk.core.UserActivityTask;
import com.gallevo.sdk.core.UserState;
import com.gallevo.sdk.core.ZdHandlers;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.GallevoSharedPreferences;
import com.gallevo.sdk.core.GallevoUtil;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * UserActivityReceiver listens to user recognized activities using
 * GoogleActivityRecognition
 */
public class UserActivityReceiver extends ReceiverService {

  public static void dispatchActivity(
      UserActivityReceiver receiver, Context context, RecognizedActivity activity) {
    receiver.storeActivity(context, activity);
  }

  public static void dispatchTripCheck(
      UserActivityReceiver receiver, Context context, TripCheckState tripCheckState) {
    receiver.maybeStartTrip(context, tripCheckState);
  }

  @Override
  public void onGallevoReceive(final Context context, Intent intent, boolean appInitialized) {
    Context appContext = context.getApplicationContext();
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(appContext);

    final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
    Clock.syncTime(result.getTime());
    final RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(result);
    // Without auto mode the activity is only recorded and stored. An initialized app also
    // broadcasts it locally. Otherwise the trip-check path runs with the application context.
    if (!isAutoModeEnabled(prefs)) {
      recordActivity(appContext, activity);
      postActivityUpdate(appContext, activity);
    } else if (appInitialized) {
      recordActivity(appContext, activity);
      broadcastActivity(context, activity);
      postActivityUpdate(appContext, activity);
    } else {
      handleIntent(context.getApplicationContext(), intent);
    }
  }

  /**
   * On the handler looper the activity is stored at once. From any other thread the store is
   * posted, so DataStore writes run on that thread.
   */
  public final void postActivityUpdate(final Context context, final RecognizedActivity activity) {
    if (Looper.myLooper() == ZdHandlers.getLooper()) {
      storeActivity(context, activity);
    } else {
      ZdHandlers.post(context, new Runnable() {
        @Override
        public void run() {
          UserActivityReceiver.dispatchActivity(UserActivityReceiver.this, context, activity);
        }
      });
    }
  }

  /**
   * Auto mode needs AUTO_ON and any auto-start mode except NoGoogleActivityRecognitionMode.
   */
  public final boolean isAutoModeEnabled(GallevoSharedPreferences prefs) {
    return prefs.getEffectiveDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
        GallevoUtil.getAutoStartModeOrDefault(
            prefs.getSdkConfig().tripDetection) != AutoStartMode.NoGoogleActivityRecognitionMode;
  }

  /**
   * Snapshot carried from handleIntent to maybeStartTrip. When shouldProcess is false,
   * handleIntent stops after recording.
   */
  public static class TripCheckState {
    public boolean shouldProcess;
    public RecognizedActivity previousActivity;
    public RecognizedActivity currentActivity;
    public boolean vehicleStarted;
    public boolean canAutoStart;

    public TripCheckState(
        boolean shouldProcess, RecognizedActivity previousActivity,
        RecognizedActivity currentActivity,
        boolean vehicleStarted, boolean canAutoStart) {
      this.shouldProcess = shouldProcess;
      this.previousActivity = previousActivity;
      this.currentActivity = currentActivity;
      this.vehicleStarted = vehicleStarted;
      this.canAutoStart = canAutoStart;
    }
  }

  @Override
  public void handleIntent(final Context context, Intent intent) {
    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
    final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
    Clock.syncTime(result.getTime());
    final RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(result);

    TripCheckState tripCheckState;
    if (!isAutoModeEnabled(prefs)) {
      recordActivity(context, activity);
      postActivityUpdate(context, activity);
      tripCheckState = new TripCheckState(false, null, null, false, false);
    } else {
      // The previous activity is read before recordActivity overwrites it with the current one.
      RecognizedActivity previousActivity = prefs.getLastActivity();
      boolean vehicleStarted = false;
      // Check only most recent activities
      if (Clock.now() - activity.generatedAtTimestamp <= 120000L) {
        // Only activities generated within 120000 ms of now are scored. A confidence of 48 or more
        // starts a trip on its own. Otherwise a previous activity that is not later and less than
        // 300000 ms older scores previous + 2×current. Previous 40 with current 40 gives 120,
        // which starts a trip; current 30 gives 100, which does not.
        int inVehicleConfidence = activity.getInVehicleConfidence();
        // if the main event is very high confidence in-vehicle
        if (inVehicleConfidence >= 48) {
          vehicleStarted = true;
        } else if (previousActivity != null) {
          // current confidence is not very high.
          // look back at previous event, if present
          // weigh the latest event twice against the previous one.
          // if the combined score >= 120: auto trip possible. else drop the event.
          if ((previousActivity.generatedAtTimestamp <= activity.generatedAtTimestamp) &&
              (activity.generatedAtTimestamp - previousActivity.generatedAtTimestamp <
                  300000L)) {
            int previousInVehicleConfidence = previousActivity.getInVehicleConfidence();
            // A previous confidence of -1 is never scored.
            if (previousInVehicleConfidence != -1) {
              int weightedInVehicleConfidence = previousInVehicleConfidence + 2 * inVehicleConfidence;
              if (weightedInVehicleConfidence >= 120) {
                vehicleStarted = true;
              }
            }
          }
        }
      }

      // Recorded after scoring, so the next result treats this one as its previous activity.
      recordActivity(context, activity);

      boolean canAutoStart = false;
      // Auto start needs the required permissions plus either location enabled or sensors enabled.
      if (AndroidApiHelper.hasRequiredPermissions(context) &&
          (LocationSettingsChecker.isLocationEnabled(context) ||
              ServiceStateMonitor.sensorsEnabled)) {
        canAutoStart = true;
      }
      tripCheckState =
          new TripCheckState(true, previousActivity, activity, vehicleStarted, canAutoStart);
    }

    if (!tripCheckState.shouldProcess) {
      return;
    }
    // Off the looper, a likely trip with the SDK not ready and auto start allowed first starts the
    // trip service, then posts a UserActivityTask. Every other case posts a plain dispatch to
    // maybeStartTrip.
    if (Looper.myLooper() == ZdHandlers.getLooper()) {
      maybeStartTrip(context, tripCheckState);
    } else {
      Runnable task;
      if (tripCheckState.vehicleStarted && !isSdkReady(context) && tripCheckState.canAutoStart) {
        GallevoUtil.startTripService(context, 4);
        task = new UserActivityTask(this, context, tripCheckState);
      } else {
        final TripCheckState state = tripCheckState;
        task = new Runnable() {
          @Override
          public void run() {
            UserActivityReceiver.dispatchTripCheck(UserActivityReceiver.this, context, state);
          }
        };
      }
      ZdHandlers.post(context, task);
    }
  }

  public final void recordActivity(Context context, RecognizedActivity activity) {
    // Activities with tilting confidence exactly 100 are not kept as the last activity, so they
    // never become the previous activity in scoring.
    if (activity.getTiltingConfidence() != 100) {
      GallevoSharedPreferences.getInstance(context).setLastActivity(activity);
    }
  }

  public final void maybeStartTrip(final Context context, TripCheckState tripCheckState) {
    // When the SDK is ready only a local broadcast is sent. When it is not, a transition is
    // scheduled only if both canAutoStart and vehicleStarted hold.
    if (isSdkReady(context)) {
      broadcastActivity(context, tripCheckState.currentActivity);
    } else {
      if (tripCheckState.canAutoStart && tripCheckState.vehicleStarted) {
        SdkLogger.debug("UserActivityReceiver", "maybeStartTrip", "Detected potential auto trip");
        RecognizedActivity previousActivity = tripCheckState.previousActivity;
        RecognizedActivity currentActivity = tripCheckState.currentActivity;
        GallevoImpl gallevo = GallevoImpl.getInstance(context);
        if (gallevo != null) {
          final ActivityTransition transition =
              new ActivityTransition(DetectionSource.GoogleActivity, previousActivity,
                  currentActivity);

          gallevo.scheduleTask(
              4, UserState.MAYBE_IN_DRIVE, null, transition);
          if (gallevo.getTripManager() == null) {
            gallevo.scheduleTask(
                4, UserState.MAYBE_IN_DRIVE, null, transition);
          }
          // Records the current activity's generation time on the trip manager.
          gallevo.getTripManager().lastActivityTimestamp = currentActivity.generatedAtTimestamp;
        }
      }
    }
    // The activity is stored in every branch, through the looper-aware path.
    postActivityUpdate(context, tripCheckState.currentActivity);
  }

  /**
   * Without an SDK instance the activity is not persisted. When it is, the save is flushed at
   * once.
   */
  public final void storeActivity(Context context, RecognizedActivity activity) {
    GallevoImpl gallevo = GallevoImpl.getInstance(context);
    if (gallevo == null) {
      return;
    }
    DataStore dataStore = gallevo.getDataStore();
    dataStore.saveActivity(activity);
    dataStore.flush(true);
  }

  /**
   * Sends the activity as a parcelable extra in an in-process broadcast with the
   * RecognizedActivity action.
   */
  public final void broadcastActivity(Context context, RecognizedActivity activity) {
    Intent intent = new Intent("com.gallevo.sdk.RecognizedActivity")
        .putExtra("DATA_POINT_EXTRA_KEY", activity);
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
  }
}
