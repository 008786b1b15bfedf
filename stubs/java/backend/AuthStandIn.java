// Not part of the SDK: stands in for the SDK-key authentication endpoint
// (https://sdk-api.example/v6/authenticate_sdk), which also serves the SDK config and the kill
// switch. The key check is a licence check: this stand-in records each attempt and always refuses
// it (403), so setup with any key ends in INVALID_SDK_KEY.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthStandIn implements HttpHandler {
  private final File attempts;

  AuthStandIn(File dir) {
    this.attempts = new File(dir, "attempts.jsonl");
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = BackendStandIns.query(exchange);
    JSONObject attempt = new JSONObject();
    try {
      attempt.put("user_id", query.get("user_id"));
      attempt.put("installation_id", query.get("installation_id"));
      attempt.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
      attempt.put("answer", 403);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    BackendStandIns.append(attempts, attempt.toString());
    BackendStandIns.respond(exchange, 403, "text/plain", null);
  }
}
