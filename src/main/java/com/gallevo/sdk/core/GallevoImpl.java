/*
 * Implements the public entry points of a trip-tracking SDK on top of an abstract engine whose
 * concrete instance is a lazily created, process-wide singleton. Setup checks Google Play services
 * and validates the configuration. Outside testing mode it then authenticates over the network and
 * derives a hashed driver id. It stores the settings in the preference store, and only then
 * creates the instance and starts its services. Most asynchronous calls wrap their work in a
 * CallbackTask, which postCallback runs on the thread of ZdHandlers.handler before posting the
 * Result through a main handler. Two preference flags gate the whole flow: the internal flag lets
 * getInstance create the instance, and the external flag marks setup as finished for isSdkReady.
 */
package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import com.gallevo.sdk.DriveSegment;
import com.gallevo.sdk.DriverAttributes;
import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.NotificationProvider;
import com.gallevo.sdk.ReportCallback;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.ResultListener;
import com.gallevo.sdk.ResultListener2;
import com.gallevo.sdk.TripState;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.receiver.SetupReceiver;
import com.gallevo.sdk.services.TripService;
import com.google.android.gms.common.GoogleApiAvailability;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance methods come from the testing or production subclass chosen in getInstance. The
 * static methods are the public operations, and they look that instance up again on every call
 * instead of keeping a reference.
 */
public abstract class GallevoImpl {

  /**
   * Carries the Result of setupInBackgroundThread back to setup, which then chooses between
   * teardown on failure and the post-setup broadcasts on success.
   */
  static class SetupResult {
    public SetupResult(Result result) {
      this.result = result;
    }

    public Result result;
  }

  /**
   * Unit of work for postCallback. getResult runs on the thread of ZdHandlers.handler, and its
   * Result is then handed to mCallback through the main handler. mCallback may be null, as
   * reportEvent passes, and in that case the result is dropped.
   */
  public static abstract class CallbackTask {
    public CallbackTask(ResultListener2 callback, ContextWorkerFactory messageHandler) {
      mCallback = callback;
    }

    public CallbackTask(ResultListener2 callback) {
      mCallback = callback;
    }

    public abstract Result getResult();
    public ResultListener2 mCallback;
  }

  /**
   * In testing mode setupInBackgroundThread passes a null application id and an empty androidId
   * here, because no authentication takes place.
   */
  public abstract void setupDriver(String applicationId, GallevoConfiguration settings,
      String androidId, SensorAvailability sensorAvailability);

  public abstract SettingsManager getSettings();

  public abstract Result teardown(Context context);

  public abstract void pauseTracking();

  public abstract void startServices();

  public abstract void stopServices();

  public abstract void resumeServices();

  public abstract void stopTracking();

  public abstract UserActivityManager getUserActivityManager();

  public abstract DataStore getDataStore();

  public abstract ServiceStateMonitor getServiceStateMonitor();

  public abstract DriveSegment getActiveTrip();

  public abstract Scheduler getScheduler();

  public abstract FilterHolder getFilterHolder();

  public abstract Context getAppContext();

  public abstract GallevoSharedPreferences getSharedPreferences();

  public abstract void setFilterHolder(FilterHolder filterHolder);

  public abstract void cleanup();

  public abstract NoPowerLocationUpdateManager getNoPowerLocationUpdateManager();

  public abstract TripManager getTripManager();

  public abstract void updateDriverAttributes(DriverAttributes driverAttributes);

  public abstract MetricsBuilder getMetricsCollector();

  public abstract Result startSessionInternal(Context context, String sessionId);

  public abstract Result stopInsurancePeriodInternal(Context context);

  public abstract void scheduleTask(int task, UserState state, String tripId,
      ActivityTransition activityTransition);

  public abstract Result closeInsurancePeriod();
  public abstract void setSessionId(String sessionId);
  public abstract List<String> getDriverIds(String sessionIds);
  public abstract Result applyDriveDetectionMode(Context context, GallevoDriveDetectionMode detectionMode);
  public abstract Result applyAccidentConfidence(Context context, GallevoAccidentConfidence accidentConfidence);
  public abstract Result submitEventFeedback(EventFeedback feedback);
  public abstract Result submitTripFeedback(TripFeedback feedback);
  public abstract void setForegroundState(Context context, int inactive);

  public static final Object sLock1 = new Object();
  public static final Object sLock2 = new Object();
  public static final Object activityConnectionLock = new Object();
  public static final Object locationConnectionLock = new Object();

  /**
   * Process-wide engine instance. getInstance is the only method here that assigns it: it creates
   * the instance when the internal setup flag is set and clears it otherwise. getGallevoState and
   * setupInBackgroundThread read the field directly.
   */
  @SuppressLint("StaticFieldLeak")
  public static GallevoImpl sInstance;

  /**
   * Returns a boolean indicating if the SDK is properly setup.
   */
  public static boolean isSdkReady(Context context) {
    // All four checks read stored preferences only, so the answer survives process restarts. The
    // external setup flag is the last value setupInBackgroundThread writes, so a setup that
    // stopped part-way reads as not ready.
    GallevoSharedPreferences preferenceStore = GallevoSharedPreferences.getInstance(context);

    return preferenceStore.isSdkSetupExternally()
        && GallevoUtil.hasSupportedSchemaVersion(preferenceStore)
        && preferenceStore.shouldUseDefaultNotificationProvider(context)
        && preferenceStore.isUsingDefaultAppIntentService();
  }

  /**
   * Check whether setup was successful and mandatory dependencies are
   * kept alive. Return true if they are.
   */
  public static boolean isSdkSetup(Context context) {
    // Testing mode bypasses both the preference checks and the pending-intent check and defers to
    // the testing implementation.
    if (ConnectivityUtil.isTestingMode(context)) {
      return TestingGallevoSdk.isSDKSetup(context);
    } else {
      if (isSdkReady(context)) {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a new PendingIntent,
        // so the lookup cannot recreate what it tests for. It matches only a PendingIntent with
        // request code 0 and an equal SetupReceiver intent.
        Context applicationContext = context.getApplicationContext();
        // The setup alarm is alive if its pending intent still exists
        return PendingIntent.getBroadcast(applicationContext, 0,
            new Intent(applicationContext, SetupReceiver.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
      }
      return false;
    }
  }

  public static Result sendDebugReport(final Context context) {
    SdkLogger.debug(
        "GallevoImpl", "sendDebugReport", "GallevoImpl: sendDebugReport");

    // The debug timestamp is stored synchronously before returning, but the upload is only
    // scheduled later on the posted runnable. Success therefore means the request was queued, not
    // that any data was sent.
    final long now = Clock.now();
    final GallevoSharedPreferences preferenceStore = GallevoSharedPreferences.getInstance(context);
    if (isSdkSetup(context) && preferenceStore != null) {
      preferenceStore.setDebugTimestamp(now);

      ZdHandlers.post(context, new Runnable() {
        @Override
        public void run() {
        // The instance is looked up again inside the runnable because it may be gone by the time
        // the runnable runs. In that case neither the metric nor the upload happens.
        GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
        if (gallevoImpl != null) {
          PublicApiMetricGenerator.sendPublicApiEvent(context, "uploadAllDebugDataAndLogs");
          GallevoUtil.scheduleUpload(context, gallevoImpl.getScheduler());
        }
        }
      });

      return Result.success();
    } else {
      return Result.failure(ErrorCode.SDK_NOT_SETUP, "Cannot call send debug report before setup.");
    }
  }

  public static Result stopInsurancePeriod(Context context) {
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    // Drive detection is switched to AUTO_OFF first. A missing instance and a failed switch both
    // produce the same SDK_NOT_SETUP failure.
    if (gallevoImpl == null ||
        !gallevoImpl.applyDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_OFF).isSuccess()) {
      Result result = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call stopInsurancePeriod before setup.");
      GallevoUtil.maybeLogResultForUser(result);
      return result;
    }
    GallevoSharedPreferences gallevoSharedPreferences =
        GallevoSharedPreferences.getInstance(context);
    // getGallevoState returns null when setup is incomplete, and that also skips the internal
    // stop.
    TripState gallevoState = getGallevoState(context);
    // The internal stop runs only when a trip is active and a tracking id exists. closeInsurancePeriod always
    // runs after it.
    if (gallevoState != null && gallevoState.started &&
        gallevoSharedPreferences.getTrackingId() != null) {
      Result result = gallevoImpl.stopInsurancePeriodInternal(context);
      if (!result.isSuccess()) {
        return result;
      }
    }
    // The result of closeInsurancePeriod becomes the result of this method, so a period is closed
    // even when no trip was running.
    return gallevoImpl.closeInsurancePeriod();
  }

  public static Result startInsurancePeriod(Context context,
      TripPeriod periodId,
      String trackingId) {
    // The instance is checked here as well as in stopInsurancePeriod, so a missing instance fails
    // before any stop is attempted.
    GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
    if (gallevoImpl == null) {
      Result result = Result.failure(ErrorCode.SDK_NOT_SETUP,
          "Cannot call startInsurancePeriod before setup.");
      GallevoUtil.maybeLogResultForUser(result);
      return result;
    }
    // Any current period is stopped first, and that leaves drive detection in AUTO_OFF. Example:
    // starting Period2 ends with detection still off, while Period1 with a null trackingId
    // switches it back to AUTO_ON below.
    Result stopInsurancePeriodResult = stopInsurancePeriod(context);
    if (!stopInsurancePeriodResult.isSuccess()) {
      return stopInsurancePeriodResult;
    }
    if(periodId == TripPeriod.Period1 && trackingId == null) {
      Result applyDriveDetectionModeResult = gallevoImpl.applyDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_ON);
      if(!applyDriveDetectionModeResult.isSuccess()){
        return applyDriveDetectionModeResult;
      }
    }

    // The period is persisted, a Start boundary event stamped with the current clock is inserted,
    // and the data store is flagged active. All three happen only after every failure branch, so a
    // failed call leaves no start event behind.
    gallevoImpl.getSharedPreferences().setInsurancePeriod(periodId);
    SdkLogger.debug("GallevoImpl", "startInsurancePeriod",
        "Starting insurance period with id : " + periodId.name());

    gallevoImpl.getDataStore().insert(new InsurancePeriodEvent(
        periodId,
        Clock.now(),
        TripBoundary.Start
    ));
    gallevoImpl.getDataStore().setInsurancePeriodActive(true);
    return Result.success();
  }

  /**
   * Performs the validation, authentication and initialization work of setup.
   * Called only from {@link #setup}.
   */
  private static SetupResult setupInBackgroundThread(Context context,
      GallevoConfiguration settings,
      Class appIntentService,
      Class notificationProvider) {
    GallevoImpl gallevoImpl;
    GallevoSharedPreferences preferenceStore;
    // Stays null in testing mode, where no authentication happens, so setupDriver then receives a
    // null application id.
    Credentials sdkKey = null;
    // Remains empty unless the ANDROID_ID lookup runs outside testing mode. The value is also
    // hashed into the driver id.
    String androidId = "";
    Result result;

    SdkLogger.debug("GallevoImpl",
        "setup",
        "Setup running on thread %s",
        Thread.currentThread().getName());

    // 0: Google Play services available, 2: service version update required
    if (!(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0)) {
      // Availability is queried a second time to separate the update-required case from every
      // other non-zero code.
      if (2 ==
          GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)) {
        result = Result.failure(ErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
            "Cannot setup northwind SDK as Google Play Services version installed" +
            " on device needs to be updated.");
      } else {
        result = Result.failure(ErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE,
            "Cannot setup Northwind SDK as Google Play services is not available on" +
            " this device.");
      }
      GallevoUtil.maybeLogResultForUser(result);
      return new SetupResult(result);
    }

    // The order of these checks decides which error is reported: null configuration, empty driver
    // id, disallowed characters, length over 64, then an empty SDK key. Only the first failure is
    // returned. Example: a 70-character id that also contains a disallowed character fails on the
    // character check, not on the length.
    if (settings == null) {
      result =
          Result.failure(ErrorCode.GALLEVO_CONFIGURATION_ERROR,
              "Cannot perform this operation as GallevoConfiguration is null");
    } else if (settings.getDriverId() == null || "".equals(settings.getDriverId())) {
      result =
          Result.failure(
              ErrorCode.INVALID_DRIVER_ID,
              "Invalid value supplied for driver id. It should be a non null, non empty string"
                  + " which uniquely identifies this driver for this application");
    } else if (!GallevoUtil.isSafeUrlParam(settings.getDriverId())) {
      result = Result.failure(ErrorCode.INVALID_DRIVER_ID,
          "Not a valid driver Id, cannot continue. Please look at Gallevo.isValidInputParameter(String) for list of disallowed characters in driverId");
    } else if (settings.getDriverId().length() > 64) {
      result =
          Result.failure(ErrorCode.INVALID_DRIVER_ID,
              "driverId cannot be longer than 64 characters.");
    } else if (settings.getSdkKey() == null || "".equals(settings.getSdkKey())) {
      result = Result.failure(ErrorCode.INVALID_SDK_KEY,
          "Not a valid sdk key, cannot continue. To get your key, please sign up at https://developers.northwind.example.." +
          "  If you have already signed up, ensure that you are using the SDK key from your account and not the Analytics API key for SDK setup.");
    } else {
      result = Result.success();
    }

    if (!result.isSuccess()) {
      GallevoUtil.maybeLogResultForUser(result);
      return new SetupResult(result);
    }

    preferenceStore =
        GallevoSharedPreferences.getInstance(context);
    GallevoConfiguration preSetupConfig =
        preferenceStore.getConfiguration();

    // Return success early if setup has already been done for this config set.
    if (isSdkReady(context) &&
        preSetupConfig != null &&
        GallevoUtil.isSameAccount(preSetupConfig, settings)) {
      SdkLogger.info("GallevoImpl",
          "setupInBackgroundThread",
          "Northwind is already setup for this driver Id.");

      // The receiver and notification provider classes are stored again even on this fast path, so
      // the classes passed to the latest setup call take effect.
      preferenceStore.setAppIntentService(appIntentService);
      preferenceStore.setNotificationProviderClass(notificationProvider);

      // getInstance may create the instance here. The next line reads the same singleton field
      // that getInstance assigns.
      GallevoImpl instance = getInstance(context);

      // Individual setting changes that are allowed after SDK setup
      gallevoImpl = GallevoImpl.sInstance;
      Result detectionModeResult = null;
      // In this branch only the detection mode and the driver attributes are applied in place.
      if (settings
          .getDriveDetectionMode() != preSetupConfig.getDriveDetectionMode()) {
        detectionModeResult = gallevoImpl
            .applyDriveDetectionMode(context, settings.getDriveDetectionMode());
        // A failed mode change returns before the driver attributes are updated and before
        // services start.
        if (!detectionModeResult.isSuccess()) {
          return new SetupResult(detectionModeResult);
        }
      }
      if (!settings.getDriverAttributes().equals(preSetupConfig.getDriverAttributes())) {
        gallevoImpl.updateDriverAttributes(
            settings.getDriverAttributes());
      }

      // With no mode change the result defaults to success, so every fast-path call that gets this
      // far starts services.
      if (detectionModeResult == null) {
        detectionModeResult = Result.success();
      }
      if (detectionModeResult != null && detectionModeResult.isSuccess()) {
        instance.startServices();
      }

      return new SetupResult(detectionModeResult == null ? Result.success() : detectionModeResult);
    }

    // A ready SDK given a different configuration has its old instance torn down, or flushAll is
    // called when there is no instance. Execution then falls through to a full setup.
    if (isSdkReady(context) &&
        preSetupConfig != null &&
        !settings.equals(preSetupConfig)) {
      SdkLogger.info("GallevoImpl",
          "setupInBackgroundThread",
          "Northwind is setup already with a different configuration." +
              " Tearing it down and re-initializing");

      GallevoImpl instance = getInstance(context);
      if (instance != null) {
        SdkLogger.debug("GallevoImpl", "setupInBackgroundThread", "Setup called with a different configuration");
        instance.teardown(context);
      } else {
        GallevoUtil.flushAll();
      }
    }

    // Testing mode skips the ANDROID_ID lookup, authentication and driver-id hashing entirely.
    if (!ConnectivityUtil.isTestingMode(context)) {
      androidId = Settings.Secure.getString(
          context.getContentResolver(), Settings.Secure.ANDROID_ID);
      GallevoAuthenticateResponse authenticateResponse =
          GallevoAuthenticateResponse.create(context,
              preferenceStore,
              settings,
              androidId);
      // A null response and HTTP 401 or 403 are all treated as a bad SDK key. Any other status
      // except 200 is reported below as a network problem.
      if (authenticateResponse == null ||
          authenticateResponse.statusCode == 401 || authenticateResponse.statusCode == 403) {
        result = Result.failure(
            ErrorCode.INVALID_SDK_KEY,
            "Not a valid sdk key, cannot continue. To get your key, please sign up at https://developers.northwind.example.." +
            "  If you have already signed up, ensure that you are using the SDK key from your account and not the Analytics API key for SDK setup.");
        GallevoUtil.maybeLogResultForUser(result);
        return new SetupResult(result);
      }

      if (authenticateResponse.statusCode != 200) {
        result = Result.failure(ErrorCode.NETWORK_NOT_AVAILABLE,
            "Cannot setup on device as network connectivity is unavailable" +
                " or is flaky. Northwind setup requires network connectivity." +
                " Try again after connecting the device to a reliable network." +
                " Contact support@northwind.example if problem persists.");
        GallevoUtil.maybeLogResultForUser(result);
        return new SetupResult(result);
      }

      // The parsed config must contain all four sections and a second key that decodes. Unlike the
      // neighbouring failures, this one is returned without maybeLogResultForUser.
      final SdkConfig sdkConfig =
          GallevoUtil.parseSdkConfig(authenticateResponse.sdkConfig);
      if (sdkConfig == null ||
          sdkConfig.eventDetection == null ||
          sdkConfig.tripDetection == null ||
          sdkConfig.misc == null ||
          sdkConfig.upload == null ||
          sdkConfig.sdkKey2 == null ||
          GallevoUtil.decodeSdkKey(sdkConfig.sdkKey2) == null) {
        result = Result.failure(ErrorCode.GALLEVO_SDK_ERROR,
            "Unable to parse binary network response. Please contact support@" +
                "northwind.example if issue persists.");
        return new SetupResult(result);
      }

      sdkKey = GallevoUtil.decodeSdkKey(sdkConfig.sdkKey2);
      if (sdkKey == null) {
        result = Result.failure(ErrorCode.INVALID_SDK_KEY,
            "Unable to parse SDK key. Please contact support@northwind" +
            ".example if issue persists.");
        GallevoUtil.maybeLogResultForUser(result);
        return new SetupResult(result);
      }

      String packageName = context.getPackageName();
      String applicationId = sdkKey.applicationId;
      String userDriverId = settings.getDriverId();

      // The stored driver id hashes the application id, the user's driver id, ANDROID_ID and the
      // package name. The same user id therefore yields different stored ids on different devices
      // or in different apps.
      String hashStr = computeDriverId(applicationId, userDriverId, androidId, packageName);
      if (hashStr == null || "".equals(hashStr)) {
        result = Result.failure(ErrorCode.GALLEVO_SDK_ERROR,
            String.format("Driver Id could not be computed. Driver id: %s",
                settings.getDriverId()));
        GallevoUtil.maybeLogResultForUser(result);
        return new SetupResult(result);
      }
      SdkLogger.debug("GallevoImpl",
          "setupInBackgroundThread",
          String.format("Created new id : %s", hashStr));
      // The driver id and the authentication response are stored only after every check has
      // passed.
      preferenceStore.setDriverId(hashStr);
      preferenceStore.setAuthenticateResponse(authenticateResponse);
    }

    // Now, initial checks completed. Save the required settings and services
    preferenceStore.setAppIntentService(appIntentService);
    preferenceStore.setNotificationProviderClass(notificationProvider);
    preferenceStore.setConfiguration(settings);

    if (GallevoImpl.sInstance != null && !preferenceStore.isSdkSetupInternally()) {
      SdkLogger.debug("GallevoImpl",
          "setupInBackgroundThread",
          "Northwind instance is not null even though this is a new " +
              "setup call");
    }
    // This flag must be set before getInstance runs. getInstance creates the instance only when
    // the flag is true; otherwise it clears the field and returns null.
    preferenceStore.setSdkSetupInternally(true);

    gallevoImpl = getInstance(context);

    // sdkKey is null in testing mode, hence the null guard on the application id.
    gallevoImpl.setupDriver(sdkKey == null ? null : sdkKey.applicationId,
        settings,
        androidId,
        SensorAvailability.detect(context));
    gallevoImpl.startServices();

    // Set last, because isSdkReady and isSdkSetup read this flag. The SDK therefore reports ready
    // only after setupDriver and startServices have run.
    preferenceStore.setSdkSetupExternally(true);
    SdkLogger.info("GallevoImpl",
        "setupInBackgroundThread",
        "Northwind is setup.");
    result = Result.success();

    return new SetupResult(result);
  }

  /**
   * Feeds the four strings into one SHA-1 digest in a fixed order. It then Base64-encodes only the
   * first 9 of the 20 digest bytes with URL-safe, no-wrap flags, giving a 12-character id. If the
   * algorithm is unavailable, the error is logged and null is returned, which
   * setupInBackgroundThread turns into a GALLEVO_SDK_ERROR failure.
   */
  private static String computeDriverId(String applicationId,
      String userDriverId,
      String androidId,
      String packageName) {
    String driverId = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
      messageDigest.update(applicationId.getBytes(StandardCharsets.UTF_8));
      messageDigest.update(userDriverId.getBytes(StandardCharsets.UTF_8));
      messageDigest.update(androidId.getBytes(StandardCharsets.UTF_8));
      messageDigest.update(packageName.getBytes(StandardCharsets.UTF_8));
      driverId =
          Base64.encodeToString(messageDigest.digest(), 0, 9, Base64.NO_WRAP | Base64.URL_SAFE)
              .replaceAll("=", "-");
    } catch (NoSuchAlgorithmException e) {
      SdkLogger.debug("PublicAPIUtility", "computeDriverId",
          GallevoUtil.class.getName() + ":Invalid algorithm for computing digest", e);
    }
    return driverId;
  }

  /**
   * Synchronous setup that must be called on the executor thread, as assertOnExecutorThread
   * checks.
   */
  public static Result setup(final Context context,
      final GallevoConfiguration settings,
      final Class appIntentService,
      final Class notificationProvider) {
    Result result = null;
    GallevoUtil.assertOnExecutorThread();

    // The platform-version and notification-provider checks run before any other work. They return
    // without the teardown that later failures trigger.
    if (!AndroidApiHelper.isAtLeastLollipop()) {
      result = Result.failure(ErrorCode.ANDROID_VERSION_NOT_SUPPORTED,
          UnsupportedSdkMessage.UNSUPPORTED_SDK_MESSAGE);
    } else if (notificationProvider == null && ConnectivityUtil.isNotificationProviderRequired(context)) {
      result = Result.failure(ErrorCode.NOTIFICATION_PROVIDER_ERROR,
          "Notification Provider is required for Northwind SDK setup");
    }

    if (result != null) {
      GallevoUtil.maybeLogResultForUser(result);
      return result;
    }

    SetupResult setupResult = setupInBackgroundThread(
        context, settings, appIntentService, notificationProvider);
    // On failure, any instance created during the attempt is torn down. getInstance returns an
    // instance only if the internal flag was set; when it returns null, flushAll runs instead.
    if (!setupResult.result.isSuccess()) {
      // Make sure cleanup has been done if setup failed
      GallevoImpl instance = GallevoImpl.getInstance(context);
      if (instance != null) {
        switch (setupResult.result.getError()) {
          case NOTIFICATION_PROVIDER_ERROR:
          SdkLogger.debug("GallevoImpl",
              "setup",
              String.format("NotificationProvider: %s",
                  notificationProvider == null
                      ? "null"
                      : notificationProvider.getName()));
            break;

          case INVALID_DRIVER_ID:
            SdkLogger.debug("GallevoImpl",
                "setup",
                String.format("Passed userId: %s", settings.getDriverId()));
            break;

          case INVALID_SDK_KEY:
            // Only whether the key was null is logged, never its value.
            SdkLogger.debug("GallevoImpl",
                "setup",
                String.format("Passed sdkKey: %s",
                    settings.getSdkKey() == null ? "null" : "<redacted>"));
            break;

          default:
            SdkLogger.debug("GallevoImpl",
                "setup",
                String.format("Setup task failed with error code: %s",
                    setupResult.result.getError()));
        }
        SdkLogger.debug("GallevoImpl", "setup", String.format("Setup failed: %s",
            setupResult.result.getMessage()));
        instance.teardown(context);
      } else {
        GallevoUtil.flushAll();
      }
    } else {
      // On success the two intents are broadcast locally first. The setup metric and PostSetupTask
      // are then queued through ZdHandlers.post, after which the result is returned.
      LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(context);
      localBroadcaster.sendBroadcast(new Intent("com.gallevo.sdk.LOCATION_SETTINGS"));
      localBroadcaster.sendBroadcast(new Intent("com.gallevo.sdk.LOCATION_PERMISSION"));
      PublicApiMetricGenerator.sendPublicApiEvent(context, "setup");
      ZdHandlers.post(context, new PostSetupTask(context));
    }
    return setupResult.result;
  }
  /**
   * This setter and most of the calls below wrap their work in a task and hand it to postCallback.
   * They return at once and report through the callback on the main handler.
   */
  public static void setAccidentConfidence(
      final Context context,
      final GallevoAccidentConfidence accidentConfidence,
      ResultListener2 callback) {
    CallbackTask callbackTask = new SetAccidentConfidenceTask(
        callback,
        accidentConfidence,
        context);
    postCallback(callbackTask);
  }
  public static void setDriveDetectionMode(
      final Context context,
      final GallevoDriveDetectionMode mode,
      ResultListener2 callback) {
    CallbackTask callbackTask = new SetDriveDetectionModeTask(
        callback,
        context,
        mode);
    postCallback(callbackTask);
  }
  public static void fetchGallevoState(final Context context,
      final ResultListener listener) {
    // The state is read on the thread of ZdHandlers.handler and handed to the listener through the
    // main handler, even when it is null because setup is incomplete.
    final Handler handler = GallevoUtil.createMainHandler();
    final Runnable task = new Runnable() {
      @Override
      public void run() {
        final TripState tripState = getGallevoState(context);

        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onResult(tripState);
          }
        });
      }
    };

    // Message.obtain with a Runnable makes that runnable the message's callback, so sendToTarget
    // runs it on the handler's thread.
    Message.obtain(ZdHandlers.handler, task).sendToTarget();

    ZdHandlers.post(context, new Runnable() {
      @Override
      public void run() {
      PublicApiMetricGenerator.sendPublicApiEvent(context, "getGallevoState");
      }
    });
  }
  /**
   * Only records a public API metric for the given period; this method starts no drive itself. Any
   * period other than the three listed returns without sending an event.
   */
  public static void startDriveWithPeriod(
      final Context context,
      final TripPeriod period) {
    String emtEventType = null;

    switch (period) {
      case Period1:
        emtEventType = "startDriveWithPeriod1";
        break;

      case Period2:
        emtEventType = "startDriveWithPeriod2";
        break;

      case Period3:
        emtEventType = "startDriveWithPeriod3";
        break;

      default:
        // support only Period1, Period2 and Period3
        return;
    }

    PublicApiMetricGenerator.sendPublicApiEvent(context, emtEventType);
  }
  public static void startDriveWithPeriodCallback(final Context context,
      TripPeriod period,
      ResultListener2 callback) {
    CallbackTask callbackTask = new StartPeriodTask(
        callback,
        context, period);
    postCallback(callbackTask);
  }
  public static void stopPeriodCallback(final Context context, ResultListener2 callback) {
    CallbackTask callbackTask = new StopPeriodTask(callback, context);
    postCallback(callbackTask);
  }
  public static void setupWithCallback(Context context,
      GallevoConfiguration settings,
      Class<? extends GallevoBroadcastReceiver> appIntentServiceClass,
      Class<? extends NotificationProvider> notificationProviderClass,
      ResultListener2 callback) {

    CallbackTask callbackTask = new ContextWorkerFactory(
        callback, context, settings, appIntentServiceClass, notificationProviderClass);

    postCallback(callbackTask);
  }
  public static void teardownSdk(final Context context, ResultListener2 callback) {
    CallbackTask callbackTask = new StopManualDriveTask(
        callback,
        context);
    postCallback(callbackTask);
  }
  public static void reportEvent(final Context context,
      String eventId,
      long timestamp,
      GallevoEventType eventType,
      boolean isAccident) {
    // The null callback means the outcome of this feedback task is never reported back to the
    // caller.
    CallbackTask callbackTask = new AddEventFeedbackTask(
        null, eventId, timestamp, isAccident, eventType, context);
    postCallback(callbackTask);
  }
  public static void sendEventFeedback(final Context context,
      String eventId,
      com.gallevo.sdk.transport.TransportMode transportationMode) {
    // As with reportEvent, the null callback leaves the caller with no result.
    CallbackTask callbackTask = new AddDriveFeedbackTask(
        null, eventId, transportationMode, context);
    postCallback(callbackTask);
  }
  public static void startDriveWithSession(final Context context,
      String sessionId,
      TripPeriod period,
      ResultListener2 callback) {
    CallbackTask callbackTask = new StartDriveWithSessionTask(
        callback, period, sessionId, context);
    postCallback(callbackTask);
  }

  public static void startSessionAsync(final Context context,
      String sessionId,
      ResultListener2 callback) {
    CallbackTask callbackTask = new StartDriveTask(
        callback, sessionId, context);
    postCallback(callbackTask);
  }

  /**
   * falseTrip is cleared first, so only INVALID ends with it set, and INVALID leaves
   * transportationMode as it was. Only CAR_DRIVER and CAR_PASSENGER set travelerMode, so CAR keeps
   * any earlier traveler value. Example: CAR_PASSENGER gives Car with the Passenger role and
   * falseTrip false.
   */
  public static void setTransportationMode(TripFeedback feedback,
      com.gallevo.sdk.transport.TransportMode transportationMode) {
    feedback.falseTrip = false;
    switch (transportationMode) {
      case CAR:
        feedback.transportationMode = TransportMode.Car;
        break;

      case CAR_DRIVER:
        feedback.travelerMode = DriveRole.Driver;
        feedback.transportationMode = TransportMode.Car;
        break;

      case CAR_PASSENGER:
        feedback.travelerMode = DriveRole.Passenger;
        feedback.transportationMode = TransportMode.Car;
        break;

      case BUS:
        feedback.transportationMode = TransportMode.Bus;
        break;

      case TRAIN:
        feedback.transportationMode = TransportMode.Train;
        break;

      case FOOT:
        feedback.transportationMode = TransportMode.OnFoot;
        break;

      case BICYCLE :
        feedback.transportationMode = TransportMode.Bicycle;
        break;

      case MOTORCYCLE:
        feedback.transportationMode = TransportMode.Motorcycle;
        break;

      case FLIGHT:
        feedback.transportationMode = TransportMode.Flight;
        break;

      case TRANSIT:
        feedback.transportationMode = TransportMode.Transit;
        break;

      case OTHER:
        feedback.transportationMode = TransportMode.Other;
        break;

      case INVALID:
        feedback.falseTrip = true;
        break;

      case NOT_CAR:
        feedback.transportationMode = TransportMode.NotCar;
        break;

      // Reached only by a value not listed above. A null mode fails earlier, when the switch
      // itself throws a NullPointerException.
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Work happens in two hops. getResult runs on the thread of ZdHandlers.handler, and its result
   * is then posted through the handler from createMainHandler. That handler is created on the
   * calling thread before anything is queued.
   */
  public static void postCallback(final CallbackTask task) {
    final Handler handler = GallevoUtil.createMainHandler();

    final Runnable runnable = new Runnable() {

      @Override
      public void run() {
        final Result result = task.getResult();
        boolean success = handler.post(new Runnable() {
          @Override
          public void run() {
            ResultListener2 resultListener2 = task.mCallback;
            if (resultListener2 != null) {
              resultListener2.onResult(result);
            }
          }
        });

        // Handler.post returns false when the target looper is exiting. The result is then lost
        // and the failure is only logged.
        if (!success) {
          SdkLogger.debug("GallevoImpl",
              "run",
              "Failed to post result to app handler %s",
              handler.getLooper().getThread().getName());
        }
      }
    };
    Message.obtain(ZdHandlers.handler, runnable).sendToTarget();
  }

  public static void resetSdkCallback(Context context,
      ResultListener2 callback) {
    CallbackTask callbackTask = new ResetSdkTask(callback, context);
    postCallback(callbackTask);
  }

  public static void uploadDebugData(Context context,
      ResultListener2 callback) {
    // This method and the two below each post their named task through postCallback; the work
    // itself is done in that task's getResult.
    CallbackTask callbackTask = new TeardownFromExternalMessage(callback, context);
    postCallback(callbackTask);
  }

  public static void fetchDriveInfo(Context context, ResultListener2 callback) {
    CallbackTask callbackTask = new TeardownFromPublicApi(callback, context);
    postCallback(callbackTask);
  }

  public static void fetchDeviceInfo(Context context, ResultListener2 callback) {
    CallbackTask callbackTask = new FetchDeviceInfoTask(callback, context);
    postCallback(callbackTask);
  }

  public static void getGallevoSettings(final Context context, ReportCallback callback) {
    // The report callback is wrapped in MainThreadCallback. It reaches
    // maybeExecuteCompleteSettingsCheck only when an instance exists; without one, nothing is ever
    // called back.
    final MainThreadCallback mainCallback = new MainThreadCallback(callback);
    ZdHandlers.post(context, new Runnable() {
      @Override
      public void run() {
      GallevoImpl gallevoImpl =  getInstance(context);
      if(gallevoImpl != null) {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "getGallevoSettings");
        gallevoImpl.getSettings().maybeExecuteCompleteSettingsCheck(context, mainCallback);
      }
      }
    });
  }

  public static Result startSession(final Context context,
      String sessionId) {
    Result statusResult = null;
    GallevoImpl gallevoImpl;
    final GallevoSharedPreferences preferenceStore =
        GallevoSharedPreferences.getInstance(context);

    // Setup is checked first, so an SDK that is not set up reports SDK_NOT_SETUP even for an
    // invalid id. The metric is posted for every call that passes this check, whether the id is
    // valid or not.
    if (!isSdkSetup(context) || preferenceStore == null) {
      statusResult = Result.failure(ErrorCode.SDK_NOT_SETUP, "Cannot call startSession before setup.");
    } else {
      ZdHandlers.post(context, new Runnable() {
        @Override
        public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "startSession");
        }
      });

      // Validation runs before truncation. Example: an 80-character id made only of allowed
      // characters is accepted and stored as its first 64 characters.
      if (sessionId == null || "".equals(sessionId)) {
        statusResult = Result.failure(ErrorCode.INVALID_SESSION_ID,
            "Session id cannot be null or empty.");
      } else if (!GallevoUtil.isSafeUrlParam(sessionId)) {
        statusResult = Result.failure(ErrorCode.INVALID_SESSION_ID, "Not a valid session id. Please look at Gallevo.isValidInputParameter(String) for list of disallowed characters in session id.");
      } else {
          // Limit the session id to 64 characters
          sessionId = sessionId.substring(0, Math.min(sessionId.length(), 64));
        SdkLogger.debug("GallevoImpl", "startSession",
            String.format("Starting session with id : %s", sessionId));
        // The id is persisted in preferences. Only in testing mode is it also pushed to the
        // instance directly.
        preferenceStore.setSessionId(sessionId);

        if (ConnectivityUtil.isTestingMode(context)) {
          gallevoImpl = getInstance(context);
          if (gallevoImpl != null) {
            gallevoImpl.setSessionId(sessionId);
          }
        }
        statusResult = Result.success();
      }
    }

    if (!statusResult.isSuccess()) {
      GallevoUtil.maybeLogResultForUser(statusResult);
    }
    return statusResult;
  }

  public static Result stopSession(final Context context) {
    Result result;

    final GallevoSharedPreferences preferenceStore =
        GallevoSharedPreferences.getInstance(context);

    if (!isSdkSetup(context) || preferenceStore == null) {
      result = Result.failure(ErrorCode.SDK_NOT_SETUP, "Cannot call stopSession before setup.");
    } else {
      SdkLogger.debug("GallevoImpl", "stopSession", "Stopping session");
      ZdHandlers.post(context, new Runnable() {
        @Override
        public void run() {
        PublicApiMetricGenerator.sendPublicApiEvent(context, "stopSession");
        }
      });
      // Clearing the stored id ends the session. As in startSession, the instance is updated
      // directly only in testing mode.
      preferenceStore.setSessionId(null);
      if (ConnectivityUtil.isTestingMode(context)) {
        GallevoImpl gallevoImpl = getInstance(context);
        if (gallevoImpl != null) {
          gallevoImpl.setSessionId(null);
        }
      }
      result = Result.success();
    }

    if (!result.isSuccess()) {
      GallevoUtil.maybeLogResultForUser(result);
    }
    return result;
  }

  public static void uploadAllGallevoData(final Context context,
      final GallevoConfiguration configuration,
      final NotificationContainer notificationContainer,
      final ResultListener2 resultListener) {
    // These validation failures call resultListener synchronously on the caller's thread, unlike
    // the coroutine path below.
    if (configuration == null) {
      resultListener.onResult(Result.failure(ErrorCode.GALLEVO_CONFIGURATION_ERROR,
          "Cannot perform this operation as GallevoConfiguration is null"));
      return;
    }

    if (notificationContainer == null) {
      resultListener.onResult(Result.failure(ErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR,
          "Cannot upload GallevoData on device as GallevoNotificationContainer is null."));
      return;
    }

    final String driverId = configuration.getDriverId();
    final String sdkKey = configuration.getSdkKey();

    final FileUploader fileUploader = new FileUploader(context.getApplicationContext(),
        driverId, sdkKey, notificationContainer, resultListener);
    // Flag shared between the upload coroutine and its completion handler
    Ref.BooleanRef uploadResultRef = new Ref.BooleanRef();
    uploadResultRef.element = false;
    // The uploader service is started before the coroutine is launched. FileUploadJob and
    // FileUploadCompletionHandler share uploadResultRef, which starts false. invokeOnCompletion
    // runs the handler whenever the job ends, including on failure or cancellation.
    GallevoUtil.startFileUploaderService(fileUploader.context, 1, fileUploader.notificationContainer);
    BuildersKt.launch(fileUploader.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        new FileUploadJob(fileUploader, uploadResultRef, null))
        .invokeOnCompletion(new FileUploadCompletionHandler(fileUploader, uploadResultRef));
  }

  public static void instrumentTeardownApi(final Context context) {
    GallevoSharedPreferences preferenceStore = GallevoSharedPreferences.getInstance(context);
    // Reads the stored configuration rather than the instance, so this works without a live
    // instance. Only the stored SDK key is needed.
    GallevoConfiguration configuration = preferenceStore.getConfiguration();

    if (configuration == null) {
      SdkLogger.debug("GallevoImpl", "instrumentTeardownApi",
          "Skipping teardown instrumentation. Northwind configuration is null.");
      return;
    }

    String sdkKey = configuration.getSdkKey();

    JSONArray sdkMetrics;
    try {
      // Builds a one-element array. Its entry has type SdkMetric, a key made of the common fields
      // plus the metric type, and a value of teardown with total 1.
      sdkMetrics = new JSONArray();
      long now = Clock.now();
      JSONObject metricKey = MetricsBuilder.buildCommonJson(preferenceStore, now, now);
      metricKey.put("metricType", MetricType.PublicApiInstrumentation.value);

      JSONObject metricData = new JSONObject();
      JSONObject teardownMetric = new JSONObject();
      teardownMetric.put("total", 1);

      metricData.put("teardown", teardownMetric);

      JSONObject dataPoint = new JSONObject();
      dataPoint.put("type", "SdkMetric");
      dataPoint.put("key", metricKey);
      dataPoint.put("value", metricData);

      sdkMetrics.put(dataPoint);
    } catch (JSONException ex) {
      // A JSON failure is reported and the metric is dropped; nothing is retried.
      ExceptionLogger.report(ex);
      SdkLogger.debug("GallevoImpl", "instrumentTeardownApi",
          "Skipping teardown instrumentation. Unable to create json: %s", ex.getMessage());
      return;
    }

    // Without a network connection the metric is skipped without any log entry.
    if (GallevoUtil.isNetworkConnected(context)) {
      String url = "https://sdk-api.northwind.example/v1/debug_data?encoding_format=json";

      MetricType requestType = MetricType.PublicApiInstrumentation;
      ((HttpFunctions.HttpProviderImpl) HttpFunctions.provider).post(requestType.toString(),
          context,
          url,
          sdkMetrics,
          sdkKey,
          5000);
    }
  }

  /**
   * Retrieves the {@code GallevoImpl} instance associated with this application. If sdk has been setup
   * internally, create and return the instance.
   */
  public synchronized static GallevoImpl getInstance(final Context context) {
    GallevoSharedPreferences preferenceStore = GallevoSharedPreferences.getInstance(context);
    // The method is synchronized on the class, so concurrent callers cannot create two instances.
    // When the internal flag is off the field is cleared, so a later setup starts from a fresh
    // instance.
    if (preferenceStore.isSdkSetupInternally()) {
      if (sInstance == null) {
        if (ConnectivityUtil.isTestingMode(context)) {
          sInstance = new TestingGallevoSdk(context);
        } else {
          sInstance = ProductionGallevoSdk.create(context);
        }
      }
    } else {
      sInstance = null;
    }
    return sInstance;
  }

  public static GallevoSharedPreferences getPreferenceStore(final Context context) {
    return GallevoSharedPreferences.getInstance(context);
  }

  public static TripState getGallevoState(final Context context) {

    // Returns null both before setup and when no configuration is stored. stopInsurancePeriod
    // treats null as no active trip.
    if (!isSdkSetup(context)) {
      return null;
    }
    final TripState gallevoState = new TripState();

    GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);

    GallevoConfiguration settings = preferences == null ? null : preferences.getConfiguration();
    if (settings == null) {
      return null;
    }
    gallevoState.settings = settings;

    preferences = GallevoSharedPreferences.getInstance(context);
    if (preferences == null) {
      return null;
    }

    // enabled mirrors the static TripService.isRunning flag. started is true only when an existing
    // instance has an active trip. sInstance is read directly, so this call never creates an
    // instance.
    gallevoState.enabled = TripService.isRunning;

    GallevoImpl gallevoImpl = sInstance;
    gallevoState.started = (gallevoImpl != null && gallevoImpl.getActiveTrip() != null);

    return gallevoState;
  }

  public static void initializeServices(final Context context) {
    // Run this on the SDK executor.
    ZdHandlers.post(context, new Runnable() {
      @Override
      public void run() {
        // Setup is checked again inside the runnable because state can change before it runs.
        // GallevoUtil.initialize is called only when no instance exists, while startSdk and the
        // power-save log run on every call made after setup.
        if (isSdkSetup(context)) {
          if (GallevoImpl.sInstance == null) {
            GallevoUtil.initialize(context);
          }
          ReceiverService.startSdk(context);

          GallevoUtil.maybeLogPowerSaveMode(context);
        }
      }
    });
  }
}
