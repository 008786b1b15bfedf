/*
 * Requests speed limits for one trip from a remote service. The request body carries the trip
 * start timestamp, the driver id, query points built by TripHelper from the data store, and the
 * trip trail. It is posted with the SDK key, and the raw response bytes come back to the caller.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripTrail;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedLimitFetcher {
    /**
     * Returns the payload on 200 and an empty array on 204. Returns null on cancel, after three
     * other statuses, or when the request JSON cannot be built.
     */
    public byte[] getSpeedLimits(DataStore dataStore, Trip trip, Context context, List<TripTrail> list, kotlinx.coroutines.Job cancelSignal) {
        GallevoSharedPreferences instance = GallevoSharedPreferences.getInstance(context);
        String apiKey = instance.getConfiguration().getSdkKey();
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("timestamp", trip.timestamp);
            jSONObject.put("driver_id", instance.getDriverId());
            // The query points cover the trip from its start to its end timestamp.
            List buildSpeedLimitQueries = TripHelper.buildSpeedLimitQueries(dataStore, trip.timestamp, trip.timestampEnd, list);
            JSONArray jSONArray = new JSONArray();
            Iterator it = buildSpeedLimitQueries.iterator();
            while (it.hasNext()) {
                jSONArray.put(((SpeedLimitPoint) it.next()).toJson());
            }
            jSONObject.put("speed_limit_query_points", jSONArray);
            JSONArray trail = new JSONArray();
            for (TripTrail tripTrail : list) {
                trail.put(tripTrail.toJson());
            }
            jSONObject.put("trail", trail);
            // up to three attempts; any status other than 200 or 204 is retried
            for (int i = 0; i < 3; i++) {
                // Checked before each attempt, so a cancel stops further requests but not one
                // already in flight.
                if (cancelSignal.isCancelled()) {
                    return null;
                }
                TaggedBytes post = ((HttpFunctions.HttpProviderImpl) HttpFunctions.provider).post("speedLimit", context, "https://api.telematics.example/v2/posted_speed_limit", jSONObject, apiKey);
                if (post.statusCode == 200) {
                    return post.payload;
                }
                if (post.statusCode == 204) {
                    // An empty array means the call succeeded with no content, unlike null, which
                    // means failure.
                    return new byte[0];
                }
            }
        } catch (JSONException e) {
            SdkLogger.error("SpeedLimitFetcher", "getSpeedLimits", "getSpeedLimit error:" + e.getMessage());
        }
        return null;
    }
}
