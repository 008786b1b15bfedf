/*
 * Builds metric records as JSON. buildCommonJson gathers the driver, application, device, timezone
 * and time-range fields from shared preferences. logValue pairs that common object with one named
 * value and inserts it into the debug store as a TripInternalData entry.
 */
package com.gallevo.sdk.core;

import android.os.Build;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsBuilder {
    public final DebugDataStore eventLogger;
    public DebugDataStore.DebugEntry pendingEvent;
    public final GallevoSharedPreferences session;

    public MetricsBuilder(DebugDataStore eventLogger, GallevoSharedPreferences session) {
        this.eventLogger = eventLogger;
        this.session = session;
    }

    /**
     * A JSONException stops filling at the failing key, and the partial object is still returned.
     */
    public static JSONObject buildCommonJson(GallevoSharedPreferences sharedPrefs, long timestamp, long timestampEnd) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("driverId", sharedPrefs.getDriverId());
            jSONObject.put("applicationId", GallevoUtil.getSdkKeyFromConfig(sharedPrefs.getSdkConfig()).applicationId);
            jSONObject.put("timestamp", timestamp);
            jSONObject.put("timestampEnd", timestampEnd);
            jSONObject.put("buildNumber", "android-6.0.0");
            jSONObject.put("version", 1);
            jSONObject.put("deviceType", Build.MANUFACTURER + "-" + Build.MODEL);
            jSONObject.put("deviceVersion", AndroidApiHelper.osVersion);
            jSONObject.put("timezone", TimeZone.getDefault().getID());
        } catch (JSONException unused) {
        }
        return jSONObject;
    }

    public void logValue(String name, long value) {
        // A single value has no duration, so the same instant is used as both start and end.
        long now = Clock.now();
        JSONObject common = buildCommonJson(this.session, now, now);
        JSONObject values = new JSONObject();
        try {
            values.put(name, value);
            // When the value cannot be put, nothing is inserted.
            this.eventLogger.insert(new DebugDataStore.DebugEntry("TripInternalData", common, values, -1L));
        } catch (JSONException unused) {
        }
    }
}
