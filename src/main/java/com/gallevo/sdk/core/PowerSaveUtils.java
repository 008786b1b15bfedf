/*
 * Reports whether general battery saver or location power-save mode is on, answering false on API
 * levels that predate each setting.
 */
package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class PowerSaveUtils {

  @SuppressLint("NewApi")
  public static boolean isLocationPowerSaveOn(Context context) {
    if (!AndroidApiHelper.isAtLeastPie()) {
      return false;
    }
    PowerManager pm =
        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // Any location mode other than LOCATION_MODE_NO_CHANGE counts as on.
    return pm.getLocationPowerSaveMode() != PowerManager.LOCATION_MODE_NO_CHANGE;
  }

  public static boolean isPowerSaveOn(Context context) {
    if (AndroidApiHelper.isAtLeastLollipop()) {
      PowerManager pm =
          (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      return pm.isPowerSaveMode();
    } else {
      return false;
    }
  }
}
