package com.gallevo.sdk.core;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationSettingsChecker {
  public static boolean isLocationEnabled(final Context context) {
    // From API 28 the system reports location on or off directly.
    if (AndroidApiHelper.isAtLeastPie()) {
      final LocationManager locationManager =
              (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      return locationManager.isLocationEnabled();
    } else {
      // This is Deprecated in API 28
      @SuppressWarnings("deprecation")
      int locationMode = Settings.Secure.LOCATION_MODE_OFF;
      try {
        // This is Deprecated in API 28
        @SuppressWarnings("deprecation")
        final int fetchedLocationMode = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE);
        // If the setting is missing, the mode stays off and the result is false.
        locationMode = fetchedLocationMode;
      } catch (Settings.SettingNotFoundException e) {
        // do nothing
      }
      // Below API 28, any mode other than off counts as enabled.
      return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
  }

}
