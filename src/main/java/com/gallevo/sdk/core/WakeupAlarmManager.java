package com.gallevo.sdk.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.receiver.WakeupReceiver;

/**
 * Schedules a wakeup alarm that sends a broadcast to the WakeupReceiver.
 * The alarm fires after 5 minutes while a location tracker is active and
 * after 15 minutes otherwise.
 */
public class WakeupAlarmManager {
    public static WakeupAlarmManager instance;
    private static final String TAG = "WakeupAlarmManager";
    public final Object lock = new Object();

    /**
     * Lazy singleton with no synchronization, so concurrent first calls may create more than one
     * instance.
     */
    public static WakeupAlarmManager getInstance() {
        if (instance == null) {
            instance = new WakeupAlarmManager();
        }
        return instance;
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        synchronized (lock) {
            SdkLogger.debug(TAG, "unsetAlarm", "Stopping alarm");
            Intent gallevoIntent = new Intent(context, WakeupReceiver.class);
            // Uses the same request code, intent and flags as setAlarm, so this matches and
            // cancels the PendingIntent scheduled there.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, gallevoIntent, 0);
            alarmManager.cancel(alarmIntent);
        }
    }

    public void setAlarm(Context context) {
        GallevoImpl gallevo = GallevoImpl.getInstance(context);
        if (gallevo == null) {
            return;
        }

        boolean isGallevoActive = gallevo.getTripManager() != null;
        // stop the alarm if the permission is provisional and no location tracker is active
        if (AndroidApiHelper.isPermissionProvisional() && !isGallevoActive) {
            cancelAlarm(context);
            return;
        }

        // wakeupInterval is 5 minutes while a location tracker is active, else 15 minutes.
        long wakeupInterval = isGallevoActive ?
                300000L : 900000L;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        synchronized (lock) {
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, WakeupReceiver.class), 0);
            // Cancels any earlier alarm first so that only one wakeup is pending at a time.
            alarmManager.cancel(alarmIntent);

            // ELAPSED_REALTIME_WAKEUP: wakes up the device when the alarm goes off.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + wakeupInterval,
                    alarmIntent);
            SdkLogger.debug(TAG, "setAlarm", "Setting alarm for " + wakeupInterval);
        }
    }


}
