/*
 * Subscribes to fused location updates at no-power priority, so the app receives only fixes that
 * other location requests cause, delivered as broadcasts to NoPowerLocationUpdateReceiver.
 * onLocationClientReady starts the subscription and removeLocationUpdates ends it. Both go through
 * the one PendingIntent cached by getPendingIntent, and their results are passed only to the
 * failure logger.
 */
package com.gallevo.sdk.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;

import java.util.concurrent.TimeUnit;

public class NoPowerLocationUpdateManager extends BaseLocationManager {

  public static final long UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);
  public PendingIntent pendingIntent;

  public NoPowerLocationUpdateManager(Context context) {
    super(context);
  }

  @Override
  public void onLocationClientReady() {
    SdkLogger.debug("NoPowerLocationUpdateManager", "handleStart",
                "%s : connected for noPowerLocation updates",
                NoPowerLocationUpdateManager.class.getName());
    PendingResult result = LocationServices.FusedLocationApi.requestLocationUpdates(
        apiClient,
        new LocationRequest().setPriority(LocationRequest.PRIORITY_NO_POWER)
            .setInterval(UPDATE_INTERVAL_MS),
        getPendingIntent()
                                               );
    GooglePlayApiHelper.logResultOnFailure(result,
                                           "NoPowerLocationUpdateManager.requestActivityUpdates");
  }

  @Override
  public void removeLocationUpdates() {
    PendingResult result = LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
                                                                                   getPendingIntent());
    GooglePlayApiHelper.logResultOnFailure(result,
                                           "NoPowerLocationUpdateManager:" +
                                           "removeLocationUpdates"
                                          );
    // Cleared after removal so the next getPendingIntent builds a new one; because it uses the
    // same receiver intent and request code 0, the system treats it as matching the old one.
    pendingIntent = null;
    SdkLogger.debug("NoPowerLocationUpdateManager", "handleStop", "Stopped noPowerLocation updates");
  }

  public final PendingIntent getPendingIntent() {
    if (pendingIntent == null) {
      // FLAG_UPDATE_CURRENT reuses any existing matching broadcast intent and refreshes its extras
      // instead of creating a second one.
      pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,
                                                                        NoPowerLocationUpdateReceiver.class),
                                                 PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pendingIntent;
  }
}
