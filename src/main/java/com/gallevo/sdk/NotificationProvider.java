package com.gallevo.sdk;

import android.content.Context;

/**
 * Use this interface to provide a foreground notification that SDK needs to use for general functioning
 *
 */
public interface NotificationProvider {
    /**
     * Both methods return the ID and notification the SDK should post in foreground for the
     * matching drive phase.
     */
    NotificationContainer getMaybeInDriveNotificationContainer(Context context);

    NotificationContainer getInDriveNotificationContainer(Context context);
}
