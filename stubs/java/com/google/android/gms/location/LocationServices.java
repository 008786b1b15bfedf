// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the entry
// points of the fused location provider and of the location settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
  public static final Api<Void> API = new Api<>();
  public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
  public static final SettingsApi SettingsApi = new SettingsApi();
}
