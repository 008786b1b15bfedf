// Not part of the SDK: stands in for the transit (railway) grid endpoint
// (https://api.example/v4/transit_detection?node_type=railway&bbox=minLon,minLat,maxLon,maxLat
// &response_type=cartesian). It holds railway nodes (railway.json) and answers those inside the
// box, each with its position and, in cartesian form, its metres east (x) and north (y) of the
// box's south-west corner. A malformed box or another node type gets 400.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TransitStandIn implements HttpHandler {
  private final JSONArray nodes;

  TransitStandIn(File dataset) throws IOException {
    this.nodes = BackendStandIns.dataset(dataset, "nodes");
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = BackendStandIns.query(exchange);
    double[] box = new double[4];
    String[] parts = String.valueOf(query.get("bbox")).split(",");
    boolean valid = parts.length == 4 && "railway".equals(query.get("node_type"))
        && "cartesian".equals(query.get("response_type"));
    for (int i = 0; valid && i < 4; i++) {
      try {
        box[i] = Double.parseDouble(parts[i]);
      } catch (NumberFormatException e) {
        valid = false;
      }
    }
    if (!valid || box[0] >= box[2] || box[1] >= box[3]) {
      BackendStandIns.respond(exchange, 400, "text/plain", null);
      return;
    }
    try {
      JSONArray inBox = new JSONArray();
      for (int i = 0; i < nodes.length(); i++) {
        JSONObject node = nodes.getJSONObject(i);
        double lon = node.getDouble("longitude");
        double lat = node.getDouble("latitude");
        if (lon >= box[0] && lon < box[2] && lat >= box[1] && lat < box[3]) {
          inBox.put(new JSONObject()
              .put("id", node.get("id"))
              .put("latitude", lat)
              .put("longitude", lon)
              .put("x", BackendStandIns.distance(lat, box[0], lat, lon))
              .put("y", BackendStandIns.distance(box[1], lon, lat, lon)));
        }
      }
      BackendStandIns.respondJson(exchange, 200, new JSONObject()
          .put("origin", new JSONObject().put("latitude", box[1]).put("longitude", box[0]))
          .put("nodes", inBox));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
