/*
 * Bundles a trip with its events and trail points into one data point for upload. Upload flattens
 * each part into nested maps under fixed keys. Equality and hashing cover these three fields on
 * top of the DataPoint base state.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccidentSummary extends DataPoint {

  public Trip trip;
  public List<Event> events;

  public List<TripTrail> tripTrail;

  @Override
  public int uploadSizeBytes() {
    // Fixed estimate of 150 KiB (153600 bytes), whatever the number of events or trail points.
    return 150 * 1024;
  }

  public static final String LOG_TAG = "AccidentSummary";

  @Override
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> dataPointMap = new HashMap<String, Object>();

    // trip, events and tripTrail must all be set before upload, because a null value throws a
    // NullPointerException here or in the loops below. Empty lists upload as empty arrays.
    dataPointMap.put("trip", trip.asMapForUpload());
    List<Map<String, Object>> eventMaps = new ArrayList<Map<String, Object>>();
    for(Event event : events) {
      eventMaps.add(event.asMapForUpload());
    }
    dataPointMap.put("events", eventMaps);

    List<Map<String, Object>> trailMaps = new ArrayList<Map<String, Object>>();
    for(TripTrail trail : tripTrail) {
      trailMaps.add(trail.asMapForUpload());
    }
    // The trail list uploads under the key "trail", not "tripTrail".
    dataPointMap.put("trail", trailMaps);
    return dataPointMap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class check means a subclass instance never equals an AccidentSummary.
    if (o == null || AccidentSummary.class != o.getClass()) return false;
    if (!super.equals(o)) return false;

    AccidentSummary that = (AccidentSummary) o;

    // Comparisons are null-safe, so two summaries with the same field null are still equal.
    if (trip != null ? !trip.equals(that.trip) : that.trip != null) return false;
    if (events != null ? !events.equals(that.events) : that.events != null)
      return false;
    return tripTrail != null ? tripTrail.equals(that.tripTrail) : that.tripTrail == null;

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The fields are combined in the same order as in equals, each multiplied in with 31.
    result = 31 * result + (trip != null ? trip.hashCode() : 0);
    result = 31 * result + (events != null ? events.hashCode() : 0);
    result = 31 * result + (tripTrail != null ? tripTrail.hashCode() : 0);
    return result;
  }
}
