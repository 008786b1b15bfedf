package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.core.SdkLogger;

/**
 * Foreground service that keeps the process alive during a debug-data upload, showing the
 * notification handed in with the start intent. It is stopped when the upload completes.
 */
public class FileUploaderService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final Notification notification =
        intent == null ? null : intent.getParcelableExtra("gallevoNotification");
    SdkLogger.debug("FileUploaderService", "onStartCommand",
        "FileUploader service started with command %d",
        intent == null ? -1 : intent.getIntExtra("calledFrom", -1));
    // Without a notification the service cannot go to the foreground, so it stops at once instead
    // of running in the background.
    if (notification == null) {
      stopSelf(startId);
      // The system does not restart the service after the process ends; a new upload starts it
      // again.
      return START_NOT_STICKY;
    }
    // The notification id falls back to 0 when the extra is missing.
    startForeground(intent.getIntExtra("gallevoNotificationId", 0), notification);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
