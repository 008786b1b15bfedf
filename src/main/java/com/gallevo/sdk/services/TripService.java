package com.gallevo.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.NotificationProvider;
import com.gallevo.sdk.core.ExceptionLogger;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.SdkLogger;

/**
 * Foreground service that keeps the process alive while the SDK looks for or records a drive.
 * The SDK's work runs on its own threads; this service only holds the app's notification, taken
 * from the notification provider named in the start intent.
 */
public class TripService extends Service {

  /**
   * True between onCreate and onDestroy.
   */
  public static volatile boolean isRunning;

  @Override
  public void onCreate() {
    super.onCreate();
    // Volatile, so SDK threads that read isRunning see this write.
    isRunning = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // -1 when there is no intent or no extra; used only for the log line.
    final int calledFrom = intent == null ? -1 : intent.getIntExtra("calledFrom", -1);
    final String providerClassName =
        intent == null ? null : intent.getStringExtra("notificationProviderClassName");
    SdkLogger.debug("TripService", "onStartCommand",
        "Trip service started with command %d", calledFrom);
    if (providerClassName != null) {
      try {
        // The named class must implement NotificationProvider and have a public no-argument
        // constructor; otherwise the catch below handles it.
        final NotificationProvider provider = (NotificationProvider) Class
            .forName(providerClassName).getDeclaredConstructor().newInstance();
        // Read once, so the null check and getActiveTrip use the same instance.
        final GallevoImpl instance = GallevoImpl.sInstance;
        // The in-drive notification replaces the maybe-in-drive one while a drive is recorded.
        final NotificationContainer container =
            instance != null && instance.getActiveTrip() != null
                ? provider.getInDriveNotificationContainer(getApplicationContext())
                : provider.getMaybeInDriveNotificationContainer(getApplicationContext());
        startForeground(container.getNotificationId(), container.getNotification());
      } catch (ReflectiveOperationException | ClassCastException e) {
        ExceptionLogger.report(e);
        // Failures are reported, not rethrown; the service stops itself for this start id.
        stopSelf(startId);
      }
    }
    // Not restarted by the system after the process is killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Cleared before super.onDestroy so isRunning is false once teardown begins.
    isRunning = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
