/*
 * Decides when an upload for a data type may run, given its upload config and the current device
 * state.
 */
package com.gallevo.sdk.core;

import java.util.EnumSet;
import java.util.Set;

public final class TrackingTimes {
    public static final Set<DataType> TRACKING_SOURCES = EnumSet.of(DataType.GPS, DataType.Motion);

    // True when the Wi-Fi and charging requirements that apply are both met.
    public static boolean checkCondition(boolean onlyOnWifi, boolean onlyWhenCharging, DeviceState deviceState) {
        // With onlyOnWifi false this is true regardless of the connection type.
        boolean wifiSatisfied = !onlyOnWifi || deviceState.unmetered;
        if (onlyWhenCharging) {
            return wifiSatisfied && deviceState.charging;
        }
        return wifiSatisfied;
    }

    /**
     * Returns -1 when no upload is allowed now, Clock.now() when the Wi-Fi and charging conditions
     * hold, and for debug-only uploads the debug timestamp. For GPS or Motion on charging,
     * unmetered devices with a non-negative feedback timestamp, the later of the two is used:
     * debug 100 and feedback 250 give 250.
     */
    public static long computeDeadline(DataTypeUploadConfig dataTypeUploadConfig, DeviceState deviceState) {
        if (!deviceState.networkConnected || dataTypeUploadConfig.dataType == null) {
            return -1L;
        }
        if (dataTypeUploadConfig.onlyOnDebugUpload) {
            long defaultDeadline = deviceState.debugTimestamp;
            Long scheduledTime = deviceState.feedbackTimestamp;
            return (!TRACKING_SOURCES.contains(dataTypeUploadConfig.dataType) || scheduledTime.longValue() < 0 || !deviceState.charging || !deviceState.unmetered) ? defaultDeadline : Math.max(scheduledTime.longValue(), defaultDeadline);
        } else if (checkCondition(dataTypeUploadConfig.onlyOnWifi, dataTypeUploadConfig.onlyWhenCharging, deviceState)) {
            return Clock.now();
        } else {
            return -1L;
        }
    }
}
