// Stand-in for Google Play services' com.google.android.gms.location.SettingsApi: it checks the
// device's location settings (Android's LocationManager) against the requests: location off, or
// GPS off for a high-accuracy request, answers RESOLUTION_REQUIRED (6), as Play services does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

  public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
      LocationSettingsRequest request) {
    LocationManager locationManager =
        (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    boolean satisfied = locationManager.isLocationEnabled();
    for (LocationRequest locationRequest : request.locationRequests) {
      if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
        satisfied &= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      }
    }
    int code = satisfied ? CommonStatusCodes.SUCCESS : CommonStatusCodes.RESOLUTION_REQUIRED;
    return new PendingResult<>(new LocationSettingsResult(new Status(code)));
  }
}
