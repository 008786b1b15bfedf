/*
 * Re-arms the SDK setup alarm on every broadcast it gets, whether or not the app is initialized.
 * handleIntent sets the alarm directly when already on the SDK handler looper, and in every case
 * also posts a task that sets it on that handler thread.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.core.ReceiverService;
import com.gallevo.sdk.core.ZdHandlers;
import com.gallevo.sdk.core.GallevoUtil;

/**
 * SetupReceiver sets up the setup alarm.
 */
public class SetupReceiver extends ReceiverService {

  public SetupReceiver() {
  }

  @Override
  public void onGallevoReceive(
      final Context context, final Intent intent, boolean appInitialized) {
    handleIntent(context, intent);
  }

  @Override
  public void handleIntent(Context context, Intent intent) {
    // The posted task keeps the application context rather than the context passed to the
    // receiver.
    final Context appContext = context.getApplicationContext();
    if (Looper.myLooper() == ZdHandlers.getLooper()) {
      GallevoUtil.setSetupAlarm(appContext);
    }

    ZdHandlers.post(appContext, new Runnable() {
      @Override
      public void run() {
        GallevoUtil.setSetupAlarm(appContext.getApplicationContext());
      }
    });
  }

}
