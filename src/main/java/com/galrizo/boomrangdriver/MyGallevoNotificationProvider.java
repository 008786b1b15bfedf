package com.galrizo.boomrangdriver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.NotificationProvider;

/**
 * Gives the SDK the notifications it shows while its trip service runs in the foreground: one
 * while it checks whether a drive started, one while a drive is recorded. Tapping either opens
 * MainActivity. The SDK creates this class by name, so it keeps a public no-argument constructor.
 */
public final class MyGallevoNotificationProvider implements NotificationProvider {

  /**
   * Creating a channel with an existing id again does not change the importance the channel
   * already has.
   */
  private static final String CHANNEL_ID = "drive_detection";

  /**
   * Distinct non-zero ids: startForeground refuses id 0, and distinct ids keep the two
   * notifications apart.
   */
  private static final int MAYBE_IN_DRIVE_NOTIFICATION_ID = 1001;

  private static final int IN_DRIVE_NOTIFICATION_ID = 1002;

  public MyGallevoNotificationProvider() {
  }

  @Override
  public NotificationContainer getMaybeInDriveNotificationContainer(Context context) {
    return new NotificationContainer(MAYBE_IN_DRIVE_NOTIFICATION_ID,
        buildNotification(context, "Detecting possible drive"));
  }

  @Override
  public NotificationContainer getInDriveNotificationContainer(Context context) {
    return new NotificationContainer(IN_DRIVE_NOTIFICATION_ID,
        buildNotification(context, "Drive in progress"));
  }

  private static Notification buildNotification(Context context, String text) {
    // Request code 0 and the same intent give both notifications one shared PendingIntent;
    // FLAG_IMMUTABLE is required on recent Android versions.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder;
    // Notification channels exist from Android O on; older versions build the notification without
    // one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // IMPORTANCE_LOW shows the notification without sound.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Drive detection",
          NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }
    // setOngoing keeps the user from swiping the notification away while the service runs.
    return builder
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setContentText(text)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .build();
  }
}
