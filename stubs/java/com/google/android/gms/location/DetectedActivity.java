// Stand-in for Google Play services' com.google.android.gms.location.DetectedActivity: one
// recognized activity type (0 in vehicle, 1 on bicycle, 2 on foot, 3 still, 4 unknown, 5 tilting)
// with its confidence, 0 to 100.
package com.google.android.gms.location;

public class DetectedActivity {
  private final int type;
  private final int confidence;

  public DetectedActivity(int activityType, int confidence) {
    this.type = activityType;
    this.confidence = confidence;
  }

  public int getType() {
    return type;
  }

  public int getConfidence() {
    return confidence;
  }
}
