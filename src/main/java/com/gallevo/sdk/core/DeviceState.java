/*
 * Takes a one-off snapshot of network, charging and two stored timestamps, logging it before it is
 * returned; a timestamp stays -1 when no value is stored.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Locale;

/**
 * A representation of current state of the device.
 */
public class DeviceState {
    public boolean unmetered;
    public boolean networkConnected;
    public boolean charging;
    public long debugTimestamp = -1;
    public long feedbackTimestamp = -1;

    /**
     * Gets an object representing current state of the device.
     */
    public static DeviceState getState(Context context, UploadSdkConfig uploadSdkConfig) {
        DeviceState state = new DeviceState();
        state.unmetered = GallevoUtil.isUnmeteredNetwork(context);
        state.networkConnected = GallevoUtil.isNetworkConnected(context);

        GallevoSharedPreferences sharedPreferences = GallevoSharedPreferences.getInstance(context);
        Long debugTimestamp = sharedPreferences.getDebugTimestamp();
        state.debugTimestamp = (debugTimestamp == null) ? -1L : debugTimestamp;

        // Registering a null receiver only returns the current sticky battery intent, without
        // subscribing to later changes.
        Intent batteryStatusIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (Intent.ACTION_BATTERY_CHANGED.equals(batteryStatusIntent.getAction())) {
            int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC and USB count as charging, so any other EXTRA_PLUGGED value, including -1
            // when the extra is missing, leaves charging false.
            state.charging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(batteryStatusIntent.getAction())){
            state.charging = true;
        }

        // The feedback timestamp is read only when uploadRawDataOnFeedback is TRUE; false or null
        // leave it at -1.
        Long feedbackTimestamp = (uploadSdkConfig.uploadRawDataOnFeedback == Boolean.TRUE) ? sharedPreferences.getFeedbackTimestamp() : null;
        state.feedbackTimestamp = (feedbackTimestamp == null) ? -1L : feedbackTimestamp;

        SdkLogger.debug("DeviceState", "getState", "Device state %s", state.toString());

        return state;
    }

    @Override
    public String toString() {
        // Example: connected on wifi, not charging, no debug and feedback 5000 give "n/w, wifi, no
        // charging,  no debug, feedback 5000", with two spaces before "no debug".
        return String.format(Locale.US, "%s, %s, %s, %s, %s",
                networkConnected ? "n/w" : "no n/w",
                unmetered ? "wifi" : "no wifi",
                charging ? "charging" : "no charging",
                (debugTimestamp >= 0) ? "debug " + debugTimestamp : " no debug",
                (feedbackTimestamp >= 0) ? "feedback " + feedbackTimestamp : " no feedback");
    }
}
