// Not part of the Google Play services API: the device side of the location and activity
// recognition stand-ins. A test or the start feeds it what the device senses, and it hands each
// item to every listener and PendingIntent registered with LocationServices.FusedLocationApi or
// ActivityRecognition.ActivityRecognitionApi, as Play services does on a device. Registrations
// made by an earlier app (an earlier Robolectric test) are dropped, as a new process has none.
package com.google.android.gms.location;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayServicesFeed {

  private PlayServicesFeed() {
  }

  /**
   * Delivers a fix: onLocationChanged on each listener's looper, and each PendingIntent sent with
   * the fix under Android's LocationManager key. A fix without an elapsed-realtime stamp is
   * stamped now.
   */
  public static void location(Location location) {
    if (location.getElapsedRealtimeNanos() == 0) {
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    }
    FusedLocationProviderApi api = LocationServices.FusedLocationApi;
    Map<LocationListener, FusedLocationProviderApi.ListenerRegistration> listeners;
    Map<PendingIntent, Context> pendingIntents;
    synchronized (api) {
      api.listeners.values().removeIf(registration -> !ofCurrentApp(registration.context));
      api.pendingIntents.values().removeIf(context -> !ofCurrentApp(context));
      listeners = new LinkedHashMap<>(api.listeners);
      pendingIntents = new LinkedHashMap<>(api.pendingIntents);
    }
    for (Map.Entry<LocationListener, FusedLocationProviderApi.ListenerRegistration> entry
        : listeners.entrySet()) {
      LocationListener listener = entry.getKey();
      new Handler(entry.getValue().looper)
          .post(() -> listener.onLocationChanged(new Location(location)));
    }
    Intent fillIn = new Intent();
    fillIn.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
    send(pendingIntents, fillIn);
  }

  /**
   * Sends the activities, recognized now, to each PendingIntent registered for activity updates.
   */
  public static void activity(List<DetectedActivity> probableActivities) {
    ActivityRecognitionResult result = new ActivityRecognitionResult(probableActivities,
        System.currentTimeMillis(), SystemClock.elapsedRealtime());
    ActivityRecognitionApi api = ActivityRecognition.ActivityRecognitionApi;
    Map<PendingIntent, Context> pendingIntents;
    synchronized (api) {
      api.pendingIntents.values().removeIf(context -> !ofCurrentApp(context));
      pendingIntents = new LinkedHashMap<>(api.pendingIntents);
    }
    Intent fillIn = new Intent();
    fillIn.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
    send(pendingIntents, fillIn);
  }

  private static boolean ofCurrentApp(Context context) {
    return context.getApplicationContext() == ActivityThread.currentApplication();
  }

  private static void send(Map<PendingIntent, Context> pendingIntents, Intent fillIn) {
    for (Map.Entry<PendingIntent, Context> entry : pendingIntents.entrySet()) {
      try {
        entry.getKey().send(entry.getValue(), 0, fillIn);
      } catch (PendingIntent.CanceledException e) {
        // A cancelled PendingIntent is dropped, as Play services drops it.
        removeCancelled(entry.getKey());
      }
    }
  }

  private static void removeCancelled(PendingIntent pendingIntent) {
    synchronized (LocationServices.FusedLocationApi) {
      LocationServices.FusedLocationApi.pendingIntents.remove(pendingIntent);
    }
    synchronized (ActivityRecognition.ActivityRecognitionApi) {
      ActivityRecognition.ActivityRecognitionApi.pendingIntents.remove(pendingIntent);
    }
  }
}
