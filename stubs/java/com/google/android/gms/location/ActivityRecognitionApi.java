// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionApi: it
// keeps the PendingIntents that ask for activity updates; PlayServicesFeed sends them the
// activities the device recognizes.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityRecognitionApi {
  final Map<PendingIntent, Context> pendingIntents = new LinkedHashMap<>();

  /**
   * detectionIntervalMillis is ignored, so updates come whenever PlayServicesFeed is fed, not
   * paced by the interval as in Play services.
   */
  public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client,
      long detectionIntervalMillis, PendingIntent callbackIntent) {
    pendingIntents.remove(callbackIntent);
    pendingIntents.put(callbackIntent, client.getContext());
    return new PendingResult<>(new Status(0));
  }

  public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
      PendingIntent callbackIntent) {
    pendingIntents.remove(callbackIntent);
    return new PendingResult<>(new Status(0));
  }
}
