/*
 * Runs a full device-settings diagnosis and reports it three ways: a stored diagnostic row, a
 * broadcast when the error or warning flags flip, and an optional ReportCallback.
 * maybeExecuteCompleteSettingsCheck throttles requests and launches a SettingsCheckTask on the
 * Scheduler. The task's onResult calls collectErrors and collectWarnings, drops ignored Play
 * Services codes, builds a DiagnosticsReport, then records and broadcasts it. collectErrors can
 * block on two five-second Play Services waits, so it belongs off the main thread. The static
 * lastCheckTimeMillis and phoneTapEnabled are shared by all instances.
 */
package com.gallevo.sdk.core;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.gallevo.sdk.DiagnosticsReport;
import com.gallevo.sdk.ErrorInfo;
import com.gallevo.sdk.FailureReason;
import com.gallevo.sdk.GooglePlayConnectionError;
import com.gallevo.sdk.GooglePlaySettingsError;
import com.gallevo.sdk.ReportCallback;
import com.gallevo.sdk.WarningInfo;
import com.gallevo.sdk.GallevoDriveDetectionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

  /**
   * Both lists come from Arrays.asList, so they are fixed-size; contains() compares against the
   * boxed status codes.
   */
  public final List<Integer> ignoredPlayServicesCodes;
  public final List<Integer> ignoredConnectionCodes;

  {
    // Status codes of failed location settings results that are not reported.
    Integer[] playServicesworkaround = {
            8,
            16,
            14,
            10,
            17,
            15,
            13
    };

    ignoredPlayServicesCodes = Arrays.asList(playServicesworkaround);
  }

  {
    // Play Services connection result codes that are not reported.
    Integer[] connectionworkaround = {
            8,
            13,
            15,
            10,
            14
    };

    ignoredConnectionCodes = Arrays.asList(connectionworkaround);
  }

  /**
   * Static, so the one-minute throttle spans all SettingsManager instances.
   */
  public static long lastCheckTimeMillis = 0L;

  /**
   * When true, the overlay check in collectErrors runs even without SYSTEM_ALERT_WINDOW in the
   * manifest.
   */
  public static boolean phoneTapEnabled = false;

  /**
   * Inner class, so it reads the enclosing manager's ignore lists, diagnostics and configProvider.
   */
  class SettingsCheckTask implements ResultCallback<kotlinx.coroutines.Job> {
    public ReportCallback callback;
    public Context context;
    public kotlinx.coroutines.Job job;

    public SettingsCheckTask(Context context, ReportCallback callback) {
      this.context = context;
      this.callback = callback;
    }

    @Override
    public void onResult(kotlinx.coroutines.Job job) {
      // Stored so maybeExecuteCompleteSettingsCheck can tell whether this check is still running.
      this.job = job;
      final List<WarningInfo> rawErrors = collectErrors(context);
      List<WarningInfo> selectedErrors = new ArrayList<>(rawErrors.size());

      for (WarningInfo error : rawErrors) {
        if (error.type == FailureReason.GOOGLE_PLAY_SETTINGS_ERROR) {
          // A filtered settings error is dropped entirely, before reporting, storage and the
          // broadcast flags.
          if (ignoredPlayServicesCodes.contains(
                  ((GooglePlaySettingsError) error).googlePlaySettingsResult.getStatus().getStatusCode())) {
            // ignore this error.
            continue;
          }
        } else if (error.type == FailureReason.GOOGLE_PLAY_CONNECTION_ERROR) {
          if (ignoredConnectionCodes.contains(
                  ((GooglePlayConnectionError) error).connectionResult.getErrorCode())) {
            continue;
          }
        }
        selectedErrors.add(error);
      }

      // Typed ErrorInfo but filled only by the power-saver case. Together with collectErrors, an
      // active power saver lands in exactly one of the two lists, depending on location power
      // save.
      final List<ErrorInfo> warnings = collectWarnings(context);
      final DiagnosticsReport settings = new DiagnosticsReport(
              selectedErrors, warnings);
      // Diagnostic storage happens only when a MetricsBuilder with an event logger exists; the
      // broadcast and callback below run regardless.
      if (getDiagnostics(SettingsManager.this) != null) {
        MetricsBuilder metrics = getDiagnostics(SettingsManager.this);
        if (metrics.eventLogger != null) {
          long now = Clock.now();
          // The latest stored row is queried only once and then cached in pendingEvent, so later
          // checks compare against memory.
          if (metrics.pendingEvent == null) {
            // Load the latest stored settings diagnostic.
            DebugDataStore table = metrics.eventLogger;
            // Selects the newest SdkDiagnostic row whose key JSON contains the settings
            // diagnosticType, ordered by timestamp descending with limit 1.
            List<DebugDataStore.DebugEntry> entries = table.readEntries(table.database.query(false, "debugData",
                    new String[]{"type", "key", "value", "timestamp"}, "type=? AND key LIKE ?",
                    new String[]{"SdkDiagnostic",
                            MessageUtil.newStringBuilder("%\"diagnosticType\":")
                                    .append(String.valueOf(DiagnosticType.GallevoSettings.getValue()))
                                    .append("%").toString()}, null, null, "timestamp desc", "1"));
            metrics.pendingEvent = entries.isEmpty() ? null : entries.get(0);
          }
          JSONObject settingsJson = new JSONObject();
          JSONArray errorsJson = new JSONArray();
          JSONArray warningsJson = new JSONArray();
          // report.warnings holds the WarningInfo items, the type collectErrors produces; they
          // become the stored errors array.
          Iterator<WarningInfo> iterator = settings.warnings.iterator();
          while (iterator.hasNext()) {
            SettingType settingType;
            // The mapping goes by FailureReason ordinal, so reordering that enum silently changes
            // which SettingType is stored.
            switch (iterator.next().type.ordinal()) {
              case 0:
                settingType = SettingType.PowerSaverMode;
                break;
              case 1:
                settingType = SettingType.BackgroundRestriction;
                break;
              case 2:
                settingType = SettingType.LocationPermission;
                break;
              case 3:
              // Two different reasons share the LocationSettings type, so the array may hold
              // duplicate values.
              case 6:
                settingType = SettingType.LocationSettings;
                break;
              case 4:
                settingType = SettingType.WifiScanning;
                break;
              case 5:
                settingType = SettingType.PlayServicesConnectionError;
                break;
              case 7:
                settingType = SettingType.ActivityRecognitionPermission;
                break;
              case 8:
                settingType = SettingType.OverlayPermission;
                break;
              // continue here advances the while loop, so unmapped reasons are skipped rather than
              // stored.
              default:
                continue;
            }
            errorsJson.put(settingType.getValue());
          }
          for (ErrorInfo warning : settings.errors) {
            // Only reasons with ordinal 0 are stored, each as PowerSaverMode.
            if (warning.reason.ordinal() != 0) {
              continue;
            }
            warningsJson.put(SettingType.PowerSaverMode.getValue());
          }
          try {
            settingsJson.put("errors", errorsJson);
            settingsJson.put("warnings", warningsJson);
          } catch (JSONException e) {
          }
          // Store a new entry when the settings changed or the last one is a day old.
          DebugDataStore.DebugEntry lastEntry = metrics.pendingEvent;
          // The comparison is on the serialized JSON text, so identical settings in the same order
          // never create a duplicate row within a day. Example: a row 90,000,000 ms old is
          // replaced even if its text matches.
          if (lastEntry == null || now - lastEntry.timestamp >= 86400000L
                  || !lastEntry.getValueText().equals(settingsJson.toString())) {
            DiagnosticType diagnosticType = DiagnosticType.GallevoSettings;
            JSONObject keyJson = MetricsBuilder.buildCommonJson(metrics.session, now, now);
            try {
              keyJson.put("diagnosticType", diagnosticType.getValue());
            } catch (JSONException e) {
            }
            // The key carries session info and the diagnosticType, which matches the LIKE pattern
            // used by the query above.
            DebugDataStore.DebugEntry entry = new DebugDataStore.DebugEntry("SdkDiagnostic", keyJson, settingsJson, -1L);
            metrics.eventLogger.insert(entry);
            // Caching the new entry keeps the next comparison from hitting the database.
            metrics.pendingEvent = entry;
          }
        }
      }
      // Runs on every check, even when no callback was given.
      sendSettingsBroadcastIfChanged(context, settings);
      if (callback != null) {
        SdkLogger.debug("SettingsCheckRunnable", "run",
                "Gallevo settings fetched by application.");
        GallevoUtil.logGallevoSettings(settings);
        callback.onComplete(settings);
      }
    }
  }

  /**
   * Replaced on each launch; the previous task is not cancelled here.
   */
  public SettingsCheckTask checkTask;
  public Scheduler taskRunner;
  public GallevoSharedPreferences configProvider;

  public MetricsBuilder diagnostics;

  public SettingsManager(GallevoSharedPreferences configProvider, MetricsBuilder diagnostics,
                         Scheduler taskRunner) {
    this.configProvider = configProvider;
    this.taskRunner = taskRunner;
    this.diagnostics = diagnostics;
  }

  /**
   * Builds the WarningInfo list in a fixed order: power saver, background restriction, location
   * permission, activity recognition, at most one Play Services result, then overlay.
   */
  public final List<WarningInfo> collectErrors(Context context) {
    List<WarningInfo> errors = new ArrayList<>();

    // Reported here only when location power save is also on; otherwise collectWarnings reports
    // it.
    if (PowerSaveUtils.isPowerSaveOn(context) &&
            PowerSaveUtils.isLocationPowerSaveOn(context)) {
      errors.add(new WarningInfo(FailureReason.POWER_SAVER_MODE_ENABLED));
    }

    // isBackgroundRestricted exists from API 28, hence the version guard.
    if (AndroidApiHelper.isAtLeastPie()) {
      final ActivityManager activityManager = context.getSystemService(
              ActivityManager.class);
      if (activityManager.isBackgroundRestricted()) {
        errors.add(new WarningInfo(
                FailureReason.BACKGROUND_RESTRICTION_ENABLED));
      }
    }
    if (!AndroidApiHelper.hasLocationPermission(context)) {
      errors.add(new WarningInfo(
              FailureReason.LOCATION_PERMISSION_DENIED));
    }

    AutoStartMode autoStartMode =
            GallevoUtil.getAutoStartModeOrDefault(configProvider.getSdkConfig().tripDetection);
    // Activity recognition matters only when detection is automatic and the mode relies on Google
    // activity recognition.
    if (configProvider.getEffectiveDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON
            && autoStartMode != AutoStartMode.NoGoogleActivityRecognitionMode
            && !AndroidApiHelper.hasActivityRecognitionPermission(context)) {
      errors.add(new WarningInfo(
              FailureReason.ACTIVITY_RECOGNITION_PERMISSION_DENIED));
    }

    WarningInfo playServiceCheckResult = null;
    // A cached warning from GooglePlayApiHelper skips the whole connection and settings check.
    if (GooglePlayApiHelper.hasWarning) {
      playServiceCheckResult = GooglePlayApiHelper.warningInfo;
    } else {
      // The main-thread call is only reported, not refused: the blocking calls below still run and
      // can stall the UI for up to ten seconds.
      if (Looper.getMainLooper() == Looper.myLooper()) {
        // log an exception.
        ExceptionLogger.report(
                new IllegalStateException("GooglePlayApiHelper#checkIsHighAccuracyLocationEnabledSync" +
                        " called on main thread"));
      }

      GoogleApiClient apiClient = new GoogleApiClient
              .Builder(context)
              .addApi(LocationServices.API)
              .build();
      ConnectionResult connectionResult =
              apiClient.blockingConnect(5L, TimeUnit.SECONDS);
      // A timed-out or failed connect yields a GooglePlayConnectionError, which onResult may later
      // drop by its code.
      if (!connectionResult.isSuccess() || !apiClient.isConnected()) {
        SdkLogger.debug("GooglePlayApiHelper", "checkIsHighAccuracyLocationEnabledSync",
                GooglePlayApiHelper.class + ":Play services connection failed - " +
                        connectionResult.getErrorCode());
        playServiceCheckResult = new GooglePlayConnectionError(connectionResult);
      } else {
        // Asks whether the current settings satisfy a high-accuracy request; success leaves no
        // Play Services entry.
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest);
        LocationSettingsResult settingsResult = LocationServices.SettingsApi
                .checkLocationSettings(apiClient, builder.build())
                .await(5L, TimeUnit.SECONDS);
        if (!settingsResult.getStatus().isSuccess()) {
          // 8502: the settings change is unavailable.
          if ((settingsResult.getStatus().getStatusCode() == 8502)) {
            // Wifi scanning counts as disabled when wifi is off and either always-available
            // scanning is off or ACCESS_WIFI_STATE isn't granted to check it.
            if (!GallevoUtil.isWifiEnabled(context) && (AndroidApiHelper.hasPermission(context,
                    android.Manifest.permission.ACCESS_WIFI_STATE)
                    ? !((WifiManager) context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE)).isScanAlwaysAvailable()
                    : true)) {
              // WiFi scanning is not enabled in the settings page.
              playServiceCheckResult = new WarningInfo(
                      FailureReason.WIFI_SCANNING_DISABLED);
            } else if (LocationSettingsChecker.isLocationEnabled(context)) {
              // Location is on yet the high-accuracy check failed, so it is reported as a location
              // settings problem.
              playServiceCheckResult = new WarningInfo(
                      FailureReason.LOCATION_SETTINGS_ERROR);
            } else {
              playServiceCheckResult =
                      new GooglePlaySettingsError(settingsResult);
            }
          } else {
            playServiceCheckResult = new GooglePlaySettingsError(settingsResult);
          }
        }
      }
      // Disconnects on both branches after a connect attempt; the cached-warning path never
      // connects.
      apiClient.disconnect();
    }
    if (playServiceCheckResult != null) {
      errors.add(playServiceCheckResult);
    }

    // Without phoneTapEnabled or the manifest permission, no overlay check runs at all.
    if (phoneTapEnabled ||
            AndroidApiHelper.isPermissionInManifest(context, android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
      // phone tap check.
      SdkConfig config = configProvider.getSdkConfig();
      // Falls back to a default EventDetectionSdkConfig when none is configured.
      EventDetectionSdkConfig eventConfig;
      if (config != null && config.eventDetection != null) {
        eventConfig = config.eventDetection;
      } else {
        eventConfig = new EventDetectionSdkConfig.Builder().build();
      }
      if (PhoneScreenTapDetector.hasPhoneTapEvent(eventConfig)) {
        // The overlay error is added only when phone tap is configured and the device doesn't
        // support it.
        if (!PhoneScreenTapDetector.isSupportedOnDevice(context)) {
          errors.add(
                  new WarningInfo(
                          FailureReason.OVERLAY_PERMISSION_DENIED)
          );
        }
      } else {
        SdkLogger.debug("GallevoSettingsManager", "getSettingErrors",
                "No overlay permission in the manifest but PhoneTap enabled in config.");
      }
    }

    return errors;
  }

  public final List<ErrorInfo> collectWarnings(Context context) {
    List<ErrorInfo> warnings = new ArrayList<>();

    // Power saver with location power save off is only a warning.
    if (PowerSaveUtils.isPowerSaveOn(context) &&
            !PowerSaveUtils.isLocationPowerSaveOn(context)) {
      warnings.add(new ErrorInfo(FailureReason.POWER_SAVER_MODE_ENABLED));
    }

    return warnings;
  }

  public final void sendSettingsBroadcastIfChanged(Context context, DiagnosticsReport report) {
    // The errors flag tracks report.warnings (the WarningInfo list), and the warnings flag tracks
    // report.errors.
    boolean errors = !report.warnings.isEmpty();
    boolean warnings = !report.errors.isEmpty();
    // Example: stored flags false/false and one WarningInfo in the report give true/false, so one
    // broadcast is sent and true/false is saved; an identical next check sends nothing.
    if (errors != configProvider.isSettingsErrors() ||
            warnings != configProvider.isSettingsWarnings()) {
      SdkLogger.debug("GallevoSettingsManager", "maybeSendSettingsBroadcast",
              "sending settings broadcast.");
      // do the actual broadcast.
      GallevoUtil.logGallevoSettings(report);
      ((SdkCallbackManager) GallevoUtil.getCallbackManager()).
              settings(context, errors, warnings);
      // Saved only after broadcasting, so the stored flags describe the last broadcast state.
      configProvider.setSettingsErrors(errors);
      configProvider.setSettingsWarnings(warnings);
    }
  }

  /**
   * Static accessor the inner task uses to reach diagnostics.
   */
  public static MetricsBuilder getDiagnostics(SettingsManager settingsManager) {
    return settingsManager.diagnostics;
  }

  public void maybeExecuteCompleteSettingsCheck(Context context,
                                                ReportCallback callback) {
    // With no Scheduler nothing runs and the callback is never invoked.
    if (taskRunner != null) {
      SettingsCheckTask task = this.checkTask;
      if (task != null) {
        kotlinx.coroutines.Job job = task.job;
        // Example: a running task without a callback plus a new request with one launches a second
        // task, so the new callback is served. A request without a callback within 60,000 ms of
        // the last launch is dropped.
        boolean jobActive = job != null && job.isActive();
        // Skip when the existing task already covers this request.
        if ((jobActive
                || ((Clock.now() - lastCheckTimeMillis) <= 60 * 1000L && callback == null))
                && (this.checkTask.callback != null || callback == null)) {
          return;
        }
      }
      SdkLogger.debug("GallevoSettingsManager", "maybeExecuteCompleteSettingsCheck",
              "creating a completeSettingsCheckTask");
      checkTask = new SettingsCheckTask(context, callback);
      taskRunner.launch(checkTask);
      // Stamped at launch, not completion, so the one-minute window starts when the task is
      // queued.
      lastCheckTimeMillis = Clock.now();
    }
  }
}
