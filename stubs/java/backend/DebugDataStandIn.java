// Not part of the SDK: stands in for the debug-data endpoint
// (https://sdk-api.example/v1/debug_data and its northwind twin), which receives the SDK's log
// files, metrics and diagnostics as {type, key, value} items, one object or an array of them,
// plain or gzip-encoded JSON. Each item is kept as one line of debug_data/<type>.jsonl.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class DebugDataStandIn implements HttpHandler {
  private final File dir;

  DebugDataStandIn(File dir) {
    this.dir = dir;
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      BackendStandIns.respond(exchange, 405, "text/plain", null);
      return;
    }
    JSONArray items;
    try {
      Object json = new JSONTokener(BackendStandIns.bodyText(exchange)).nextValue();
      if (json instanceof JSONObject) {
        items = new JSONArray().put(json);
      } else if (json instanceof JSONArray) {
        items = (JSONArray) json;
      } else {
        throw new JSONException("not an object or array");
      }
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        if (!item.getString("type").matches("\\w+") || !item.has("key") || !item.has("value")) {
          throw new JSONException("item " + i + " is not a {type, key, value}");
        }
      }
    } catch (JSONException e) {
      BackendStandIns.respondJson(exchange, 400, JSONObject.quote(e.getMessage()));
      return;
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      BackendStandIns.append(new File(dir, item.optString("type") + ".jsonl"), item.toString());
    }
    BackendStandIns.respondJson(exchange, 200, "{\"stored\":" + items.length() + "}");
  }
}
