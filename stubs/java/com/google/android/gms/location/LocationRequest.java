// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: what a
// location request asks for, with the real defaults (balanced power, one hour, fastest a sixth of
// the interval).
package com.google.android.gms.location;

public final class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
  public static final int PRIORITY_NO_POWER = 105;

  private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
  private long interval = 3600000L;

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public LocationRequest setInterval(long millis) {
    // A negative interval is kept here; Play services throws IllegalArgumentException.
    this.interval = millis;
    return this;
  }

  public int getPriority() {
    return priority;
  }

  public long getInterval() {
    return interval;
  }

  public long getFastestInterval() {
    return interval / 6;
  }
}
