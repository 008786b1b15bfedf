/*
 * Causes listed in warnings and errors; parcels carry them by constant name, so renaming a
 * constant breaks reading of names written before the rename.
 */
package com.gallevo.sdk;

import android.annotation.TargetApi;
import android.os.Build;

public enum FailureReason {
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  POWER_SAVER_MODE_ENABLED,

  @TargetApi(28)
  BACKGROUND_RESTRICTION_ENABLED,

  LOCATION_PERMISSION_DENIED,
  LOCATION_SETTINGS_ERROR,
  WIFI_SCANNING_DISABLED,
  GOOGLE_PLAY_CONNECTION_ERROR,
  GOOGLE_PLAY_SETTINGS_ERROR,
  ACTIVITY_RECOGNITION_PERMISSION_DENIED,

  @TargetApi(android.os.Build.VERSION_CODES.M)
  OVERLAY_PERMISSION_DENIED
}
