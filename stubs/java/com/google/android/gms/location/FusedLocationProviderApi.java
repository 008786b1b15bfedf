// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi:
// it keeps the listeners and PendingIntents that ask for location updates; PlayServicesFeed hands
// them the locations of the device.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

  /** Where a listener is called: the looper it asked for, in the app of its client. */
  static final class ListenerRegistration {
    final Context context;
    final Looper looper;

    ListenerRegistration(Context context, Looper looper) {
      this.context = context;
      this.looper = looper;
    }
  }

  final Map<LocationListener, ListenerRegistration> listeners = new LinkedHashMap<>();
  final Map<PendingIntent, Context> pendingIntents = new LinkedHashMap<>();

  /**
   * The request is ignored, so every fed fix is delivered; Play services paces fixes by the
   * request's interval.
   */
  public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
      LocationRequest request, LocationListener listener, Looper looper) {
    listeners.put(listener, new ListenerRegistration(client.getContext(),
        looper != null ? looper : Looper.getMainLooper()));
    return new PendingResult<>(new Status(0));
  }

  public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
      LocationRequest request, PendingIntent callbackIntent) {
    pendingIntents.remove(callbackIntent);
    pendingIntents.put(callbackIntent, client.getContext());
    return new PendingResult<>(new Status(0));
  }

  public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
      LocationListener listener) {
    listeners.remove(listener);
    return new PendingResult<>(new Status(0));
  }

  public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
      PendingIntent callbackIntent) {
    pendingIntents.remove(callbackIntent);
    return new PendingResult<>(new Status(0));
  }
}
