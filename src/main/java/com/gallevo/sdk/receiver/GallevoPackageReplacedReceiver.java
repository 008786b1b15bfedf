/*
 * Reacts to this app's own package being replaced by moving the work onto the SDK handler thread
 * and later rechecking the SDK setup. onReceive hands the receiver, the context and a pending
 * broadcast result to a PackageReplacedTask. checkSdkConfig tears the SDK down if the default
 * intent service or the default notification provider is not in use. If the stored config schema
 * version is unsupported, it starts the trip service and launches a config fetch. Otherwise it
 * starts the SDK services.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.core.PackageReplacedTask;
import com.gallevo.sdk.core.SdkConfigFetcher;
import com.gallevo.sdk.core.SdkLogger;
import com.gallevo.sdk.core.ZdHandlers;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.GallevoSharedPreferences;
import com.gallevo.sdk.core.GallevoUtil;

/**
 * Receiver for package replace receiver
 * This restores the SDK connections if it was enabled
 */
public class GallevoPackageReplacedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, Intent intent) {
    // Null intents and any action other than ACTION_MY_PACKAGE_REPLACED are ignored.
    if (intent == null ||
        !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      return;
    }
    // goAsync keeps the broadcast open after onReceive returns. The PendingResult goes to the
    // task, which has to finish it.
    final PendingResult result = goAsync();
    SdkLogger.debug(GallevoPackageReplacedReceiver.class.getSimpleName(), "onReceive",
        "Received package updated intent");
    ZdHandlers.post(context, new PackageReplacedTask(this, context, result));
  }

  public void checkSdkConfig(Context context) {
    final Context appContext = context.getApplicationContext();
    GallevoImpl gallevo = GallevoImpl.getInstance(appContext);
    // Without an SDK instance no check or restart happens.
    if (gallevo != null) {
      final GallevoSharedPreferences prefs = gallevo.getSharedPreferences();
      // Each failed check tears the SDK down and returns, so the later steps run only when both
      // defaults are in use.
      if (!prefs.isUsingDefaultAppIntentService()) {
        SdkLogger.error(
            GallevoPackageReplacedReceiver.class.getSimpleName(),
            "checkSdkConfigSchemaVersionAndSetupConnections",
            "Unable to instantiate GallevoBroadcastReceiver class. Tearing down the sdk."
        );
        gallevo.teardown(context);
        return;
      }

      if (!prefs.shouldUseDefaultNotificationProvider(context)) {
        SdkLogger.error(
            GallevoPackageReplacedReceiver.class.getSimpleName(),
            "checkSdkConfigSchemaVersionAndSetupConnections",
            "Unable to instantiate GallevoNotificationProvider class. Tearing down the sdk."
        );
        gallevo.teardown(context);
        return;
      }

      // Returning here means startServices is not called in the same pass when the schema version
      // is unsupported. The fetcher receives this receiver and the application context.
      if (!GallevoUtil.hasSupportedSchemaVersion(prefs)) {
        SdkLogger.debug(
            GallevoPackageReplacedReceiver.class.getSimpleName(),
            "checkSdkConfigSchemaVersionAndSetupConnections",
            "SdkConfig schema version invalid, starting trip service"
        );
        GallevoUtil.startTripService(context, 4);
        gallevo.getScheduler().launch(new SdkConfigFetcher(this, appContext));
        return;
      }

      gallevo.startServices();
    }
  }
}
