package com.gallevo.sdk.core;

import com.gallevo.sdk.DriveInfo;

import java.util.HashMap;
import java.util.Map;

public interface DriveInfoCallbacks {

    /**
     * Callbacks live in a static map keyed by timestamp, driver id and event type, shared across
     * the process.
     */
    static final class DriveInfoMap {

        public static final Map<EventKey, DriveInfo> callbacks = new HashMap<EventKey, DriveInfo>();
        public static final DriveInfoMap INSTANCE = new DriveInfoMap();

        public final void saveCallback(long timestamp, String driverId, TripEventType callbackType,
                                  DriveInfo callback) {
            Logger.d("DriveInfoMap", "set", "Saving " + callbackType  + " callback for driverId: "
                    + driverId + " and trip timestamp:" + timestamp);
            EventKey key = new EventKey(timestamp, driverId, callbackType);
            // A second save with the same key replaces the earlier callback.
            callbacks.put(key, callback);
        }

        public final void removeCallback(long timestamp, String driverId,
                            TripEventType callbackType) {
            Logger.d("DriveInfoMap", "remove", "Deleting " + callbackType + " callback for driverId: "
                    + driverId + " and trip timestamp:" + timestamp);
            EventKey key = new EventKey(timestamp, driverId, callbackType);
            callbacks.remove(key);
        }

        public static final DriveInfo getCallback(long timestamp, String driverId,
                                                  TripEventType callbackType) {
            EventKey key = new EventKey(timestamp, driverId, callbackType);
            // Returns null when no callback was saved for this key.
            return callbacks.get(key);
        }
    }
}
