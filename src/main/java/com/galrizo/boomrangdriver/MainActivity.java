/*
 * Connects a Dart method channel to the Gallevo drive-tracking SDK and to the Play in-app update
 * check. configureFlutterEngine installs one handler, and onMethodCall dispatches each call by its
 * method name. It checks the required arguments and either replies with an error at once or hands
 * the Result to an instance method. That method's asynchronous callback then completes the Result
 * through a static helper. Apart from the channel name, the activity keeps no fields, so every
 * pending request lives only in its captured Result.
 */
package com.galrizo.boomrangdriver;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.DriverAttributes;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugins.GeneratedPluginRegistrant;

/**
 * Flutter activity that bridges one method channel to the Fairmatic (Gallevo) SDK and the Play
 * in-app update check; every call is answered exactly once through its Result.
 */
public final class MainActivity extends FlutterActivity {

  /**
   * Dart must open a MethodChannel with this exact name, or its calls never reach this handler.
   */
  private final String channelName = "com.galrizo.boomerangdriver/fairmatic";

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // Registers the generated plugins before the custom channel is built on the same engine's
    // binary messenger.
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    // The lambda passes the activity into the static dispatcher, so the dispatcher can reach
    // instance methods that need getContext().
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName).setMethodCallHandler(
      (call, result) -> onMethodCall(this, call, result)
    );
  }

  /**
   * For example, "startDriveWithPeriod3" with trackingId "b42" calls startPeriod3("b42", result),
   * and the same call without trackingId answers MISSING_TRACKING_ID. Any method name that is not
   * matched answers notImplemented.
   */
  private static void onMethodCall(MainActivity activity, MethodCall call,
      Result result) {
    if ("initializeFairmaticSDK".equals(call.method)) {
      String driverId = call.argument("driverId");
      String driverFirstName = call.argument("driverFirstName");
      String driverLastName = call.argument("driverLastName");

      // All three names are required, and a null in any one, even driverLastName, produces the
      // MISSING_DRIVER_ID error.
      if (driverId != null && driverFirstName != null && driverLastName != null) {
        activity.initializeFairmatic(driverId, driverFirstName, driverLastName, result);
      } else {
        result.error("MISSING_DRIVER_ID", "Please provide a value for the driverId argument. It's required by Fairmatic", null);
      }

    } else if ("startDriveWithPeriod1".equals(call.method)) {
      activity.startPeriod1(result);

    } else if ("startDriveWithPeriod2".equals(call.method) || "startDriveWithPeriod3".equals(call.method)) {
      String trackingId = call.argument("trackingId");

      if (trackingId != null) {
        if ("startDriveWithPeriod2".equals(call.method)) {
          activity.startPeriod2(trackingId, result);
        } else {
          activity.startPeriod3(trackingId, result);
        }

      } else {
        result.error("MISSING_TRACKING_ID", "Please provide a value for the trackingId argument. It's required by Fairmatic, and should usually be the bookingId.", null);
      }

    } else if ("stopPeriod".equals(call.method)) {
      activity.stopPeriod(result);

    } else if ("checkForUpdate".equals(call.method)) {
      // A new manager is created for each check, and the Result is completed later by one of the
      // two task listeners.
      AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity.getContext());
      Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
      // A failed lookup is reported as an error so the Dart caller's future always completes.
      task.addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> onCheckForUpdateResult(result, appUpdateInfo));
      task.addOnFailureListener((Exception e) -> result.error("UNABLE_TO_CHECK_FOR_UPDATE", e.getMessage(), null));

    } else {
      result.notImplemented();
    }
  }

  private static void onCheckForUpdateResult(Result result, AppUpdateInfo appUpdateInfo) {
    Log.e("appUpdateInfo", appUpdateInfo.toString());
    // The value is true only when an update is available and the immediate flow is allowed, so an
    // update that allows only the flexible flow returns false to Dart.
    boolean shouldUpdate = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
      appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
    if (shouldUpdate) {
      Log.e("appUpdateInfo","Update available");
    } else {
      Log.e("appUpdateInfo", "Update not available");
    }
    result.success(shouldUpdate);
  }

  private void initializeFairmatic(String driverId, String driverFirstName, String driverLastName, Result result) {
    DriverAttributes driverAttributes = new DriverAttributes();
    // Full name of the driver
    driverAttributes.setFullName(driverFirstName + ' ' + driverLastName);

    GallevoConfiguration gallevoConfiguration = new GallevoConfiguration(
        "YOUR_FAIRMATIC_SDK_KEY", driverId, GallevoDriveDetectionMode.INSURANCE );

    gallevoConfiguration.setDriverAttributes(driverAttributes);

    // Setup completes asynchronously, and the Result is answered only inside the callback. The
    // receiver class given here has empty handlers for every drive event.
    Gallevo.setup(
      getContext(),
      gallevoConfiguration,
      MyGallevoBroadcastReceiver.class,
      MyGallevoNotificationProvider.class,
      (gallevoResult) -> onFairmaticInitResult(result, gallevoResult)
    );
  }

  /**
   * Only isSuccess is consulted here, and any SDK message is dropped in favour of a fixed error
   * text.
   */
  private static void onFairmaticInitResult(Result result, com.gallevo.sdk.Result gallevoResult) {
    if (gallevoResult.isSuccess()) {
      result.success(true);
    } else {
      result.error("UNABLE_TO_INIT", "Unable to initialize the Fairmatic SDK", null);
    }
  }

  private void startPeriod1(Result result) {
    Gallevo.startDriveWithPeriod1(getContext(), (gallevoResult) -> onStartPeriod1Result(result, gallevoResult) );
  }

  /**
   * Any non-null message counts as failure, whatever isSuccess says. Without a message, Dart
   * receives isSuccess itself, which may be false.
   */
  private static void onStartPeriod1Result(Result result, com.gallevo.sdk.Result gallevoResult) {
    String errorMessage = gallevoResult.getMessage();

    if (errorMessage != null) {
      result.error("UNABLE_TO_START_PERIOD_1", errorMessage, null);
    } else {
      result.success(gallevoResult.isSuccess());
    }
  }

  private void startPeriod2(String trackingId, Result result) {
    Gallevo.startDriveWithPeriod2(getContext(), trackingId, (gallevoResult) -> onStartPeriod2Result(result, gallevoResult) );
  }

  /**
   * Uses the same message-first rule as period 1, with its own error code.
   */
  private static void onStartPeriod2Result(Result result, com.gallevo.sdk.Result gallevoResult) {
    String errorMessage = gallevoResult.getMessage();

    if (errorMessage != null) {
      result.error("UNABLE_TO_START_PERIOD_2", errorMessage, null);
    } else {
      result.success(gallevoResult.isSuccess());
    }
  }

  private void startPeriod3(String trackingId, Result result) {
    Gallevo.startDriveWithPeriod3(getContext(), trackingId, (gallevoResult) -> onStartPeriod3Result(result, gallevoResult) );
  }

  /**
   * Uses the same message-first rule, reported under the period 3 code.
   */
  private static void onStartPeriod3Result(Result result, com.gallevo.sdk.Result gallevoResult) {
    String errorMessage = gallevoResult.getMessage();

    if (errorMessage != null) {
      result.error("UNABLE_TO_START_PERIOD_3", errorMessage, null);
    } else {
      result.success(gallevoResult.isSuccess());
    }
  }

  /**
   * Needs only the context, and its callback follows the same message-first mapping.
   */
  private void stopPeriod(Result result) {
    Gallevo.stopPeriod(getContext(), (gallevoResult) -> onStopPeriodResult(result, gallevoResult) );
  }

  private static void onStopPeriodResult(Result result, com.gallevo.sdk.Result gallevoResult) {
    String errorMessage = gallevoResult.getMessage();

    if (errorMessage != null) {
      result.error("UNABLE_TO_STOP_PERIOD", errorMessage, null);
    } else {
      result.success(gallevoResult.isSuccess());
    }
  }
}
