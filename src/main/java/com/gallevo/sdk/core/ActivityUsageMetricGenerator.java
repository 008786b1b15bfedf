/*
 * Reports, on demand, how many recognized-activity data points from the last 24 hours fell inside
 * recorded trips and how many fell outside. Nothing is accumulated from intents: toJson recomputes
 * both counts from the DataStore on every call, and handleIntent and reset do nothing.
 */
package com.gallevo.sdk.core;

import android.content.Intent;

import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUsageMetricGenerator extends ServiceCallbacks {

  public static final List<String> METRIC_NAMES =
      Collections.singletonList("recognized_activity_usage");

  public DataStore dataStore;

  public ActivityUsageMetricGenerator(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override
  public void handleIntent(Intent intent) {
  }

  @Override
  public void reset() {
  }

  @Override
  public JSONObject toJson() {
    long episodeEndTime = Clock.now();
    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the window is the day ending now.
    long episodeStartTime = episodeEndTime - 24 * 60 * 60 * 1000;

    int numRecognizedActivityReceived = dataStore.queryDataPoints(RecognizedActivity.class,
        episodeStartTime, episodeEndTime, -1).size();

    List<Trip> trips = dataStore.queryTrips(episodeStartTime, episodeEndTime, -1);
    int numRecognizedActivityinTrip = 0;

    for (Trip trip : trips) {
      List<RecognizedActivity> recognizedActivities = dataStore.queryDataPoints(
              RecognizedActivity.class, trip.timestamp, trip.timestampEnd, -1);
      numRecognizedActivityinTrip += recognizedActivities.size();
    }

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("InTripNumPoints", numRecognizedActivityinTrip);
      // Out-of-trip is the total minus the in-trip sum; e.g. 50 points in the window with trips
      // holding 30 and 10 gives InTrip 40 and OutOfTrip 10.
      jsonObject.put("OutOfTripNumPoints", numRecognizedActivityReceived
          - numRecognizedActivityinTrip);
      return jsonObject;
    } catch (JSONException e) {
      SdkLogger.debug("ActivityUsageMetricGenerator", "finalizeMetric", "Error creating Recognized " +
              "Activity Usage Metric in finalize: %s", e.getMessage());
      // Null is returned when the JSON cannot be built.
      return null;
    }
  }

  @Override
  public List<String> getEventNames() {
    return METRIC_NAMES;
  }

  @Override
  public MetricType getMetricType() {
    return MetricType.RecognizedActivityUsage;
  }
}
