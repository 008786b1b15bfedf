/*
 * Registers the SDK by forwarding the configuration, receiver class, notification provider class
 * and result listener to GallevoImpl.setupWithCallback with the application context; it is
 * synchronized, so concurrent calls run one at a time.
 */
package com.gallevo.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class GallevoInitializer {

  public static synchronized void register(
      Context context,
      GallevoConfiguration configuration,
      Class<? extends GallevoBroadcastReceiver> receiverClass,
      Class<? extends NotificationProvider> notificationProvider,
      ResultListener2 resultListener) {
    com.gallevo.sdk.core.GallevoImpl
        .setupWithCallback(
            context.getApplicationContext(),
            configuration,
            receiverClass,
            notificationProvider,
            resultListener);
  }

}
