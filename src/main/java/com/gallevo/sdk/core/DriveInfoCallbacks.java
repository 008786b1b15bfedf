/*
 * Interface for the drive lifecycle callbacks the SDK delivers: drive start, resume, end and
 * analysis, accidents and settings changes, plus dispatching and replaying stored callbacks. The
 * nested DriveInfoMap keeps one static map of DriveInfo keyed by EventKey, built from a trip
 * timestamp, a driver id and a TripEventType. Saving under an existing key replaces the stored
 * callback, removing deletes it, and a lookup returns null when nothing is stored.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;

import java.util.HashMap;
import java.util.Map;

public interface DriveInfoCallbacks {

    void driveStart(Context context, Trip trip, GPS lastGPS);

    void driveResume(Context context, Trip trip, Event resumeEvent);

    void driveEnd(Context context, long tripId, String driverId);

    void driveAnalyzed(Context context, long tripId, String driverId);

    void accident(Context context, DriveWarning accidentInfo);

    void settings(Context context, boolean isSdkEnabled, boolean isWarningEnabled);

    /**
     * Called once the app's receiver has handled the intent, so it is not replayed.
     */
    void dispatchIntent(Intent intent);

    /**
     * Sends again the callbacks stored and not yet handled by the app.
     */
    void broadcastPendingCallbacks(Context context);

    static final class DriveInfoMap {

        /**
         * This map is static, so INSTANCE, any other DriveInfoMap and the static getCallback all
         * share the same entries.
         */
        public static final Map<EventKey, DriveInfo> callbacks = new HashMap<EventKey, DriveInfo>();
        public static final DriveInfoMap INSTANCE = new DriveInfoMap();

        public final void saveCallback(long timestamp, String driverId, TripEventType callbackType,
                                  DriveInfo callback) {
            SdkLogger.debug("DriveInfoMap", "set", "Saving " + callbackType  + " callback for driverId: "
                    + driverId + " and trip timestamp:" + timestamp);
            EventKey key = new EventKey(timestamp, driverId, callbackType);
            // A second save for the same timestamp, driver and type overwrites the previous
            // callback.
            callbacks.put(key, callback);
        }

        public final void removeCallback(long timestamp, String driverId,
                            TripEventType callbackType) {
            SdkLogger.debug("DriveInfoMap", "remove", "Deleting " + callbackType + " callback for driverId: "
                    + driverId + " and trip timestamp:" + timestamp);
            EventKey key = new EventKey(timestamp, driverId, callbackType);
            callbacks.remove(key);
        }

        public static final DriveInfo getCallback(long timestamp, String driverId,
                                                  TripEventType callbackType) {
            EventKey key = new EventKey(timestamp, driverId, callbackType);
            // Returns null when no callback was saved for this key or when it has already been
            // removed.
            return callbacks.get(key);
        }
    }
}
