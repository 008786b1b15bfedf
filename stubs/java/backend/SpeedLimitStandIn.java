// Not part of the SDK: stands in for the posted-speed-limit endpoint
// (https://api.telematics.example/v2/posted_speed_limit). It holds road segments with their
// posted limits (speed_limits.json); each query point is matched to the nearest segment within
// 30 m whose direction is within 45 degrees of the point's bearing. It answers the matched limits
// in km/h, each from its query point's timestamp, or 204 when no point matched. Requests are kept in
// speed_limit/requests.jsonl.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SpeedLimitStandIn implements HttpHandler {
  private static final double MAX_DISTANCE_M = 30;
  private static final double MAX_HEADING_DIFFERENCE = 45;

  private final JSONArray segments;
  private final File requests;

  SpeedLimitStandIn(File dataset, File dir) throws IOException {
    this.segments = BackendStandIns.dataset(dataset, "segments");
    this.requests = new File(dir, "requests.jsonl");
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String body = BackendStandIns.bodyText(exchange);
    JSONArray limits = new JSONArray();
    try {
      JSONArray points = new JSONObject(body).getJSONArray("speed_limit_query_points");
      for (int i = 0; i < points.length(); i++) {
        JSONObject point = points.getJSONObject(i);
        JSONObject segment = match(point.getDouble("latitude"), point.getDouble("longitude"),
            point.optDouble("bearing", -1));
        if (segment != null) {
          limits.put(new JSONObject()
              .put("timestamp", point.getLong("timestamp"))
              .put("speed_limit_kph", segment.getDouble("speed_limit_kph")));
        }
      }
    } catch (JSONException e) {
      BackendStandIns.respondJson(exchange, 400, JSONObject.quote(e.getMessage()));
      return;
    }
    BackendStandIns.append(requests, body);
    if (limits.length() == 0) {
      BackendStandIns.respond(exchange, 204, "application/json", null);
    } else {
      BackendStandIns.respondJson(exchange, 200, "{\"speed_limits\":" + limits + "}");
    }
  }

  /** The nearest matching segment, or null. A negative bearing matches any direction. */
  private JSONObject match(double lat, double lon, double bearing) throws JSONException {
    JSONObject best = null;
    double bestDistance = MAX_DISTANCE_M;
    // Local plane around the point: x east, y north, in metres.
    double metresPerDegLat = BackendStandIns.distance(lat, lon, lat + 1, lon);
    double metresPerDegLon = BackendStandIns.distance(lat, lon, lat, lon + 1);
    for (int i = 0; i < segments.length(); i++) {
      JSONObject segment = segments.getJSONObject(i);
      JSONObject from = segment.getJSONObject("from");
      JSONObject to = segment.getJSONObject("to");
      double ax = (from.getDouble("longitude") - lon) * metresPerDegLon;
      double ay = (from.getDouble("latitude") - lat) * metresPerDegLat;
      double bx = (to.getDouble("longitude") - lon) * metresPerDegLon;
      double by = (to.getDouble("latitude") - lat) * metresPerDegLat;
      double dx = bx - ax;
      double dy = by - ay;
      double lengthSquared = dx * dx + dy * dy;
      double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
      double distance = Math.hypot(ax + t * dx, ay + t * dy);
      double heading = Math.toDegrees(Math.atan2(dx, dy));
      double difference = Math.abs(((bearing - heading) % 180 + 180) % 180);
      boolean headingMatches = bearing < 0
          || Math.min(difference, 180 - difference) <= MAX_HEADING_DIFFERENCE;
      if (distance <= bestDistance && headingMatches) {
        best = segment;
        bestDistance = distance;
      }
    }
    return best;
  }
}
