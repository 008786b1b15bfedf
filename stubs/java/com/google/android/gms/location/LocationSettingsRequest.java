// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest: the
// location requests whose needs the settings check is asked about.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
  final List<LocationRequest> locationRequests;

  private LocationSettingsRequest(List<LocationRequest> locationRequests) {
    this.locationRequests = locationRequests;
  }

  public static final class Builder {
    private final List<LocationRequest> locationRequests = new ArrayList<>();

    public Builder addLocationRequest(LocationRequest request) {
      locationRequests.add(request);
      return this;
    }

    public LocationSettingsRequest build() {
      return new LocationSettingsRequest(Collections.unmodifiableList(locationRequests));
    }
  }
}
