// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognition: the
// entry point of activity recognition.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {
  public static final Api<Void> API = new Api<>();
  public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
