/*
 * Tracks whether location sensing can run and reacts to changes in the location setting, the
 * location permission and stored preferences. Changes that matter lead to a full settings check
 * through SettingsManager, and a newly granted permission leads to resuming services through
 * GallevoImpl.
 */
package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;

public class ServiceStateMonitor {

  /**
   * Shared by every instance; while true, isActive reports active without checking permission or
   * the location setting.
   */
  public static boolean sensorsEnabled;
  public boolean enabled;
  public GallevoSharedPreferences preferences;
  public SettingsManager controller;

  public ServiceStateMonitor(Context context,
                             GallevoSharedPreferences preferences,
                             SettingsManager controller) {
    // This field holds what isLocationEnabled reported, and onLocationSettingChanged compares
    // against that same call.
    this.enabled = LocationSettingsChecker.isLocationEnabled(context);
    this.preferences = preferences;
    this.controller = controller;
  }

  @SuppressLint("inlinedApi")
  public boolean isActive(Context context) {
    if (sensorsEnabled) {
      return true;
    }
    if (!AndroidApiHelper.hasLocationPermissionOrMissingManifestPermission(context)) {
      return false;
    }
    return LocationSettingsChecker.isLocationEnabled(context);
  }

  public void onLocationSettingChanged(Context context) {
    boolean locationEnabled = LocationSettingsChecker.isLocationEnabled(context);

    // enabled caches the last reading, so only a real flip runs the settings check and repeated
    // callbacks with the same value do nothing.
    if (enabled == locationEnabled) {
      // No change in state
      return;
    }
    enabled = locationEnabled;

    // Perform the settings check to notify all the relevant listeners.
    controller.maybeExecuteCompleteSettingsCheck(context, null);
  }

  public void onPermissionGranted(Context context) {
    if (!AndroidApiHelper.hasLocationPermissionOrMissingManifestPermission(context)) {
      return;
    }

    // Nothing happens when preferences already record the permission as granted, which also covers
    // repeated grant callbacks.
    if (preferences.isLocationPermissionGranted()) {
      return;
    }

    GallevoImpl instance = GallevoImpl.getInstance(context);
    if (instance == null) {
      return;
    }


    // Services are resumed first and tracking is then paused, in that order.
    instance.resumeServices();
    instance.pauseTracking();
  }

  public void onPreferenceChanged(Context context) {
    boolean hasPermission = AndroidApiHelper.hasLocationPermissionOrMissingManifestPermission(context);

    // The stored permission is rewritten only when it disagrees with the actual one, and services
    // resume only when it becomes granted; the settings check below runs in every case.
    if (preferences.isLocationPermissionGranted() != hasPermission) {
      preferences.setLocationPermissionState(hasPermission);
      if (preferences.isLocationPermissionGranted()) {
        GallevoImpl instance = GallevoImpl.getInstance(context);

        instance.resumeServices();
      }
    }
    // Perform the settings check to notify all the relevant listeners.
    controller.maybeExecuteCompleteSettingsCheck(context, null);
  }

}
