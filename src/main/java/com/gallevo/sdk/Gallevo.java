package com.gallevo.sdk;

import android.content.Context;

import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.TripPeriod;

/**
 * Public entry points of the SDK. Each call returns at once; the work runs on the SDK's thread
 * and the listener is called once, on the caller's looper (the main looper for a thread without
 * one).
 */
public final class Gallevo {

  /**
   * Not instantiable; every entry point is static.
   */
  private Gallevo() {
  }

  /**
   * Sets the SDK up for the driver of the configuration.
   *
   * @param receiverClass the app's receiver of drive and accident callbacks
   * @param notificationProviderClass the app's provider of the notifications the SDK shows
   */
  public static void setup(Context context, GallevoConfiguration configuration,
      Class<? extends GallevoBroadcastReceiver> receiverClass,
      Class<? extends NotificationProvider> notificationProviderClass,
      ResultListener2 resultListener) {
    // Registration and the reporting of its result are left to GallevoInitializer; this call only
    // forwards.
    GallevoInitializer.register(context, configuration, receiverClass, notificationProviderClass,
        resultListener);
  }

  /**
   * Starts insurance period 1: drives are detected automatically.
   */
  public static void startDriveWithPeriod1(Context context, ResultListener2 resultListener) {
    // Period 1 takes no tracking id, so it goes through the callback path rather than the session
    // one.
    GallevoImpl.startDriveWithPeriodCallback(context, TripPeriod.Period1, resultListener);
  }

  /**
   * Starts insurance period 2 with a drive tagged with the tracking id.
   */
  public static void startDriveWithPeriod2(Context context, String trackingId,
      ResultListener2 resultListener) {
    // Periods 2 and 3 share one path and differ only in the TripPeriod passed.
    GallevoImpl.startDriveWithSession(context, trackingId, TripPeriod.Period2, resultListener);
  }

  /**
   * Starts insurance period 3 with a drive tagged with the tracking id.
   */
  public static void startDriveWithPeriod3(Context context, String trackingId,
      ResultListener2 resultListener) {
    GallevoImpl.startDriveWithSession(context, trackingId, TripPeriod.Period3, resultListener);
  }

  /**
   * Stops the insurance period, ending its drive if one is running.
   */
  public static void stopPeriod(Context context, ResultListener2 resultListener) {
    // The same call stops any period; no period is named.
    GallevoImpl.stopPeriodCallback(context, resultListener);
  }
}
