package com.gallevo.sdk.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.DriveSegment;
import com.gallevo.sdk.DriverAttributes;
import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;

import java.util.Collections;
import java.util.List;

/**
 * The SDK instance of a set-up driver. It creates and wires the SDK's managers and is rebuilt
 * from the stored preferences alone, since after a restart it is created without setupDriver.
 * Every method runs on the SDK looper unless noted.
 */
public class ProductionGallevoSdk extends GallevoImpl {

  private static final String TAG = "ProductionGallevoSdk";

  /**
   * Command given to the trip service for a manual drive (an automatic start gives 4).
   */
  private static final int MANUAL_DRIVE_COMMAND = 2;

  public final Context appContext;
  public final GallevoSharedPreferences prefs;
  public final Scheduler scheduler;
  public final SettingsManager settings;
  public final ServiceStateMonitor eventStore;
  public final UserActivityManager activityManager;
  public final NoPowerLocationUpdateManager noPowerManager;
  public DataStore dataStore;
  public MetricsBuilder metrics;
  public SdkEventReceiver sdkEventReceiver;
  public FilterHolder filterHolder = new FilterHolder();
  public SensorAvailability sensorAvailability;

  /**
   * The tracker of the current detection episode; null while the SDK is idle.
   */
  public TripManager tripManager;

  public static ProductionGallevoSdk create(Context context) {
    return new ProductionGallevoSdk(context.getApplicationContext());
  }

  public ProductionGallevoSdk(Context appContext) {
    this.appContext = appContext;
    // Shared static context, set before any manager below is built.
    GallevoUtil.appContext = appContext;
    this.prefs = GallevoSharedPreferences.getInstance(appContext);
    this.scheduler = new Scheduler();
    // Must come before SettingsManager, which takes the metrics this call creates.
    openDataStore(prefs.getDriverId());
    this.settings = new SettingsManager(prefs, metrics, scheduler);
    this.eventStore = new ServiceStateMonitor(appContext, prefs, settings);
    this.activityManager = ServiceFactories.factory.createUserActivityManager(appContext);
    this.noPowerManager = ServiceFactories.factory.createNoPowerLocationUpdateManager(appContext);
  }

  /**
   * Opens the central store of the driver and what writes into it.
   */
  private void openDataStore(String driverId) {
    // The old receiver is unregistered and the old store closed before the new driver's store
    // replaces them.
    if (sdkEventReceiver != null) {
      sdkEventReceiver.unregister(LocalBroadcaster.getInstance(appContext));
    }
    if (dataStore != null) {
      dataStore.close();
    }
    dataStore = DataStore.getInstance(appContext, driverId);
    // Also published as the static instance, so both refer to the same store.
    DataStore.instance = dataStore;
    metrics = new MetricsBuilder(dataStore.debugDataStore, prefs);
    sdkEventReceiver = new SdkEventReceiver(appContext, dataStore);
  }

  @Override
  public void setupDriver(String applicationId, GallevoConfiguration settings, String androidId,
      SensorAvailability sensorAvailability) {
    this.sensorAvailability = sensorAvailability;
    // A different stored driver reopens the store; SettingsManager is then handed the new metrics,
    // since it still holds the old ones.
    if (!prefs.getDriverId().equals(dataStore.driverId)) {
      openDataStore(prefs.getDriverId());
      this.settings.diagnostics = metrics;
    }
    // The driver row names the account the store's data is uploaded for.
    dataStore.insert(new Driver(applicationId, settings.getDriverId(), Clock.now()));
    updateDriverAttributes(settings.getDriverAttributes());
  }

  @Override
  public SettingsManager getSettings() {
    return settings;
  }

  @Override
  public Result teardown(Context context) {
    SdkLogger.debug(TAG, "teardown", "Tearing down the SDK");
    // The tracker is stopped first, before the alarms, jobs and service it relies on are
    // cancelled.
    if (tripManager != null) {
      tripManager.stop();
      tripManager = null;
    }
    activityManager.stopActivityUpdates();
    noPowerManager.stop();

    // Without the setup alarm's PendingIntent isSdkSetup reports false.
    PendingIntent setupIntent = GallevoUtil.createSetupPendingIntent(appContext);
    ((AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE)).cancel(setupIntent);
    // Cancelling the PendingIntent itself, not only the alarm, is what makes the setup check fail
    // afterwards.
    setupIntent.cancel();
    WakeupAlarmManager.getInstance().cancelAlarm(appContext);
    WorkScheduler.getInstance(appContext).cancelAll();
    GallevoUtil.stopTripService(appContext);

    // The receiver is unregistered and the scheduler shut down before the store is closed, so
    // their writes come before the close.
    sdkEventReceiver.unregister(LocalBroadcaster.getInstance(appContext));
    scheduler.shutdown(5000L);
    dataStore.close();
    GallevoUtil.flushAll();
    prefs.clear();
    // Clearing the instance also makes the task posted by cleanup skip syncDetection.
    sInstance = null;
    return Result.success();
  }

  /**
   * Stops what only a drive needs while no drive is recorded.
   */
  @Override
  public void pauseTracking() {
    // While a drive is recorded nothing is stopped.
    if (tripManager != null && tripManager.activeDrive == null) {
      tripManager.stopBackgroundTask();
    }
  }

  /**
   * Arms the setup and wake-up alarms and starts the drive detection the stored mode asks for.
   * Calling it again changes nothing that already runs.
   */
  @Override
  public void startServices() {
    GallevoUtil.setSetupAlarm(appContext);
    WakeupAlarmManager.getInstance().setAlarm(appContext);
    syncDetection();
    // A manual drive that ran when the process ended goes on.
    String trackingId = prefs.getTrackingId();
    // Resumed only when no partial trip is stored and no drive is active, so an existing drive is
    // not started twice.
    if (trackingId != null && !prefs.isPartialTripExists()
        && (tripManager == null || tripManager.activeDrive == null)) {
      startSessionInternal(appContext, trackingId);
    }
  }

  /**
   * Starts or stops the detection inputs after the effective detection mode and the auto start
   * mode of the config.
   */
  public final void syncDetection() {
    boolean autoOn = prefs.getEffectiveDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON;
    AutoStartMode autoStartMode = getAutoStartMode();
    // With AUTO_ON, activity updates run unless the mode is NoGoogleActivityRecognitionMode;
    // FallbackNoPowerLocation adds no-power location updates; every other case stops each input.
    if (autoOn && autoStartMode != AutoStartMode.NoGoogleActivityRecognitionMode) {
      activityManager.startActivityUpdates();
    } else {
      activityManager.stopActivityUpdates();
    }
    if (autoOn && autoStartMode == AutoStartMode.FallbackNoPowerLocation) {
      noPowerManager.start();
    } else {
      noPowerManager.stop();
    }
    // Without activity recognition the trip machinery is started directly, but only when no
    // tracker exists, so a running episode is not restarted.
    if (autoOn && autoStartMode == AutoStartMode.NoGoogleActivityRecognitionMode
        && tripManager == null) {
      scheduleTask(4, UserState.HIGH_POWER_READY_FOR_DRIVE, null,
          new ActivityTransition(DetectionSource.NoActivityDisplacement));
    }
  }

  private AutoStartMode getAutoStartMode() {
    SdkConfig sdkConfig = prefs.getSdkConfig();
    // A missing config passes null, leaving the choice to the default.
    return GallevoUtil.getAutoStartModeOrDefault(sdkConfig == null ? null : sdkConfig.tripDetection);
  }

  @Override
  public void stopServices() {
    // The trip service keeps running while a tracker exists.
    if (tripManager == null) {
      GallevoUtil.stopTripService(appContext);
    }
    // With auto detection on, the detection inputs keep running.
    if (prefs.getEffectiveDriveDetectionMode() != GallevoDriveDetectionMode.AUTO_ON) {
      activityManager.stopActivityUpdates();
      noPowerManager.stop();
    }
  }

  @Override
  public void resumeServices() {
    startServices();
  }

  @Override
  public void stopTracking() {
    if (tripManager != null) {
      tripManager.stopLocationUpdates();
    }
    GallevoUtil.stopTripService(appContext);
  }

  @Override
  public UserActivityManager getUserActivityManager() {
    return activityManager;
  }

  @Override
  public DataStore getDataStore() {
    return dataStore;
  }

  @Override
  public ServiceStateMonitor getServiceStateMonitor() {
    return eventStore;
  }

  @Override
  public DriveSegment getActiveTrip() {
    if (tripManager == null || tripManager.activeDrive == null) {
      return null;
    }
    return tripManager.activeDrive.lastSnapshot;
  }

  @Override
  public Scheduler getScheduler() {
    return scheduler;
  }

  @Override
  public FilterHolder getFilterHolder() {
    return filterHolder;
  }

  @Override
  public Context getAppContext() {
    return appContext;
  }

  @Override
  public GallevoSharedPreferences getSharedPreferences() {
    return prefs;
  }

  @Override
  public void setFilterHolder(FilterHolder filterHolder) {
    this.filterHolder = filterHolder;
  }

  /**
   * Called when a detection episode has ended: the tracker is dropped, and detection that runs
   * without pause starts again.
   */
  @Override
  public void cleanup() {
    if (tripManager != null) {
      tripManager.release();
      tripManager = null;
    }
    GallevoUtil.stopTripService(appContext);
    // Posted, since the ending state machine is still in its transition.
    ZdHandlers.post(appContext, new Runnable() {
      @Override
      public void run() {
        // Skipped when teardown ran or another instance replaced this one before the post ran.
        if (sInstance == ProductionGallevoSdk.this) {
          syncDetection();
        }
      }
    });
  }

  @Override
  public NoPowerLocationUpdateManager getNoPowerLocationUpdateManager() {
    return noPowerManager;
  }

  @Override
  public TripManager getTripManager() {
    return tripManager;
  }

  /**
   * Keeps the attributes in the stored configuration.
   */
  @Override
  public void updateDriverAttributes(DriverAttributes driverAttributes) {
    GallevoConfiguration configuration = prefs.getConfiguration();
    // Without a stored configuration the attributes are dropped.
    if (configuration != null) {
      configuration.setDriverAttributes(driverAttributes);
      prefs.setConfiguration(configuration);
    }
  }

  @Override
  public MetricsBuilder getMetricsCollector() {
    return metrics;
  }

  /**
   * Starts a manual drive tagged with the id.
   */
  @Override
  public Result startSessionInternal(Context context, String sessionId) {
    // Stored first so startServices can resume this drive after a restart.
    prefs.setTrackingId(sessionId);
    scheduleTask(MANUAL_DRIVE_COMMAND, UserState.MANUAL_DRIVE, sessionId,
        new ActivityTransition(DetectionSource.Manual));
    return Result.success();
  }

  /**
   * Ends the manual drive.
   */
  @Override
  public Result stopInsurancePeriodInternal(Context context) {
    if (prefs.getTrackingId() == null) {
      return Result.failure(ErrorCode.NO_MANUAL_DRIVE, "No manual drive is in progress.");
    }
    // Cleared before stopping, so a later startServices does not resume the drive.
    prefs.setTrackingId(null);
    if (tripManager != null) {
      tripManager.stateMachine.stopManualDrive();
    }
    return Result.success();
  }

  /**
   * Starts the trip machinery in the state, keeping the process alive with the trip service.
   */
  @Override
  public void scheduleTask(int task, UserState state, String tripId,
      ActivityTransition activityTransition) {
    // The service is started on every call; the tracker is created once and reused.
    GallevoUtil.startTripService(appContext, task);
    if (tripManager == null) {
      // Detection mode and auto start mode are read only when the tracker is created.
      tripManager = new TripManager(appContext, dataStore, scheduler,
          prefs.getEffectiveDriveDetectionMode(), getAutoStartMode());
    }
    tripManager.start(state, tripId, activityTransition);
  }

  /**
   * Closes the insurance period, if one is open.
   */
  @Override
  public Result closeInsurancePeriod() {
    TripPeriod period = prefs.getInsurancePeriod();
    if (period != null) {
      // The end event is built from the stored period, so it is inserted before the period is
      // cleared.
      dataStore.insert(new InsurancePeriodEvent(period, Clock.now(), TripBoundary.End));
      dataStore.setInsurancePeriodActive(false);
      prefs.setInsurancePeriod(null);
    }
    return Result.success();
  }

  @Override
  public void setSessionId(String sessionId) {
    if (tripManager != null && tripManager.activeDrive != null) {
      tripManager.activeDrive.trip.sessionId = sessionId;
    }
  }

  @Override
  public List<String> getDriverIds(String sessionIds) {
    // The argument is ignored; the list holds only the stored driver id.
    return Collections.singletonList(prefs.getDriverId());
  }

  /**
   * Stores the mode in the configuration and applies the resulting effective mode.
   */
  @Override
  public Result applyDriveDetectionMode(Context context, GallevoDriveDetectionMode mode) {
    GallevoConfiguration configuration = prefs.getConfiguration();
    if (configuration == null) {
      return Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot set the drive detection mode before setup.");
    }
    // The requested mode is stored, but the broadcast carries the effective mode, which may
    // differ.
    configuration.setDriveDetectionMode(mode);
    prefs.setConfiguration(configuration);
    Intent intent = new Intent("com.gallevo.sdk.DriveDetectionMode");
    intent.putExtra("DRIVE_DETECTION_MODE_EXTRA_KEY", prefs.getEffectiveDriveDetectionMode());
    LocalBroadcaster.getInstance(appContext).sendBroadcast(intent);
    syncDetection();
    return Result.success();
  }

  /**
   * Reports a mock accident of the given confidence at the current place of the drive, as a
   * detected one would be reported.
   */
  @Override
  public Result applyAccidentConfidence(Context context,
      GallevoAccidentConfidence accidentConfidence) {
    SensorAvailability sensors =
        sensorAvailability == null ? SensorAvailability.detect(appContext) : sensorAvailability;
    if (!EventManagerUtil.isSupportedOnDevice(DrivingEvent.Accident, sensors, appContext)) {
      return Result.failure(ErrorCode.ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_DEVICE,
          "Accident detection is not available on this device.");
    }
    if (!isAccidentDetectionEnabled()) {
      return Result.failure(ErrorCode.ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_APPLICATION,
          "Accident detection is not enabled for this application.");
    }
    // A mock accident needs an active drive whose current segment has a location.
    DriveSegment drive = getActiveTrip();
    if (drive == null || drive.location == null) {
      return Result.failure(ErrorCode.MOCK_ACCIDENT_ERROR,
          "A mock accident needs a drive in progress with a known location.");
    }
    Event event = EventManagerUtil.createMockAccidentEvent(Clock.now(), accidentConfidence,
        drive.location);
    DriveWarning accident =
        CollisionEventHandler.createAccidentReport(appContext, event, drive.timestampMillis);
    ((SdkCallbackManager) GallevoUtil.getCallbackManager()).accident(appContext, accident);
    return Result.success();
  }

  private boolean isAccidentDetectionEnabled() {
    SdkConfig sdkConfig = prefs.getSdkConfig();
    if (sdkConfig == null || sdkConfig.eventDetection == null) {
      return false;
    }
    for (EnabledEventDetector detector : GallevoUtil.getEventsToUpload(sdkConfig.eventDetection)) {
      if (detector.eventType == DrivingEvent.Accident) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Result submitEventFeedback(EventFeedback feedback) {
    dataStore.insert(feedback);
    prefs.setFeedbackTimestamp(Clock.now());
    return Result.success();
  }

  @Override
  public Result submitTripFeedback(TripFeedback feedback) {
    dataStore.insert(feedback);
    prefs.setFeedbackTimestamp(Clock.now());
    return Result.success();
  }

  @Override
  public void setForegroundState(Context context, int inactive) {
  }
}
