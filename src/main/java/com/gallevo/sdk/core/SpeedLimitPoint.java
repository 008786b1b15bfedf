package com.gallevo.sdk.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One speed-limit query point: where and when, how fast the car went (m/s) and its bearing in
 * degrees.
 */
public class SpeedLimitPoint {

  public long timestamp;

  public double speed;

  public double latitude;

  public double longitude;

  public int bearing;

  /**
   * Uses the same five keys as toJson, as a map of boxed values.
   */
  public Object asObjectForUpload() {
    Map<String, Object> map = new HashMap<>();
    map.put("timestamp", timestamp);
    map.put("speed", speed);
    map.put("latitude", latitude);
    map.put("longitude", longitude);
    map.put("bearing", bearing);
    return map;
  }

  /**
   * Returns null on a JSON failure, like TripTrail.toJson.
   */
  public JSONObject toJson() {
    // JSONObject.put rejects a NaN or infinite double, so such a speed or coordinate makes this
    // return null.
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("timestamp", timestamp);
      jsonObject.put("speed", speed);
      jsonObject.put("latitude", latitude);
      jsonObject.put("longitude", longitude);
      jsonObject.put("bearing", bearing);
      return jsonObject;
    } catch (JSONException e) {
      return null;
    }
  }
}
