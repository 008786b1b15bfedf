/*
 * Records one GPS fix of a trip as latitude, longitude, course and the inherited timestamp, plus a
 * flag marking speed-limit points. getTripTrailPoint builds an instance from a GPS reading. The
 * trail is serialized either through asMapForUpload, which strips the flag, or through toJson,
 * which writes only four fields.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a point in a trip. The collection of trip trails of a trip provide
 * information on the GPS fix made while taking the trip.
 */
public class TripTrail extends DataPoint {

  public static final String LOG_TAG = "TripTrail";

  public double latitude;

  public double longitude;

  public int course;

  public boolean isSpeedLimitPoint;

  public TripTrail() {
  }

  /**
   * Copies only timestamp, coordinates and course, so isSpeedLimitPoint stays false until it is
   * set separately.
   */
  public static TripTrail getTripTrailPoint(GPS point) {
    TripTrail tripTrail = new TripTrail();
    tripTrail.timestamp = point.timestamp;
    tripTrail.latitude = point.latitude;
    tripTrail.longitude = point.longitude;
    tripTrail.course = point.course;
    return tripTrail;
  }

  @Override
  public int uploadSizeBytes() {
    return 28;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    // The speed limit point flag is internal and is not uploaded.
    Map<String, Object> mapRepresentation = super.asMapForUpload();
    mapRepresentation.remove("isSpeedLimitPoint");
    return mapRepresentation;
  }

  @Override
  public boolean equals(Object o) {
    // instanceof also accepts subclasses and returns false for null.
    if (!(o instanceof TripTrail))
      return false;
    else {
      TripTrail p = (TripTrail) o;
      return (super.equals(p) &&
          p.latitude == this.latitude &&
          p.longitude == this.longitude &&
          p.course == this.course &&
          p.isSpeedLimitPoint == this.isSpeedLimitPoint);
    }
  }

  @Override
  public int hashCode() {
    // XOR of the component hashes is order-insensitive, so swapping the latitude and longitude
    // values gives the same hash.
    return super.hashCode() ^
        Double.valueOf(this.latitude).hashCode() ^
        Double.valueOf(this.longitude).hashCode() ^
        Integer.valueOf(this.course).hashCode() ^
        Boolean.valueOf(this.isSpeedLimitPoint).hashCode();
  }

  public JSONObject toJson() {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("latitude", latitude);
      jsonObject.put("longitude", longitude);
      jsonObject.put("timestamp", timestamp);
      jsonObject.put("course", course);
      return jsonObject;
    } catch (JSONException e) {
      // Returns null instead of throwing, so callers of toJson must check for null.
      return null;
    }
  }
}
