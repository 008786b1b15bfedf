/*
 * Re-arms the wakeup alarm on every broadcast it receives, whether or not the app is initialized.
 * handleIntent calls WakeupAlarmManager directly when already on the SDK handler looper, and
 * otherwise posts that call there, so the alarm is always set on that thread.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.core.ReceiverService;
import com.gallevo.sdk.core.WakeupAlarmManager;
import com.gallevo.sdk.core.ZdHandlers;

/**
 * Will set up the next wakeup alarm
 */
public class WakeupReceiver extends ReceiverService {

  @Override
  public void onGallevoReceive(
      final Context context, final Intent intent, boolean appInitialized) {
    handleIntent(context, intent);
  }

  @Override
  public void handleIntent(final Context context, Intent intent) {
    // The application context is used both for the direct call and inside the posted runnable.
    final Context appContext = context.getApplicationContext();
    if (Looper.myLooper() == ZdHandlers.getLooper()) {
      WakeupAlarmManager.getInstance().setAlarm(appContext);
    } else {
      ZdHandlers.post(context, new Runnable() {
        @Override
        public void run() {
          WakeupAlarmManager.getInstance().setAlarm(appContext);
        }
      });
    }
  }

}
