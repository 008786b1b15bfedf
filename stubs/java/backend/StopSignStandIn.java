// Not part of the SDK: stands in for the stop-sign grid endpoint
// (https://sdk-api.example/v1/stop_signs?pt=<lon>,<lat>). It holds stop signs
// (stop_signs.json) and answers those of the one-degree cell around pt as a JSON array string,
// encrypted (JNCryptor format, 1000 iterations) with the X-Request-Token header as password:
// {"data": "<base64>"}. A request without token or with a malformed pt gets 400.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StopSignStandIn implements HttpHandler {
  private final JSONArray stopSigns;

  StopSignStandIn(File dataset) throws IOException {
    this.stopSigns = BackendStandIns.dataset(dataset, "stop_signs");
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String token = exchange.getRequestHeaders().getFirst("X-Request-Token");
    String[] pt = String.valueOf(BackendStandIns.query(exchange).get("pt")).split(",");
    double lon;
    double lat;
    try {
      lon = Double.parseDouble(pt[0]);
      lat = Double.parseDouble(pt[1]);
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
      lon = lat = Double.NaN;
    }
    if (token == null || token.isEmpty() || pt.length != 2 || Double.isNaN(lat) || Double.isNaN(lon)) {
      BackendStandIns.respond(exchange, 400, "text/plain", null);
      return;
    }
    try {
      JSONArray inCell = new JSONArray();
      for (int i = 0; i < stopSigns.length(); i++) {
        JSONObject sign = stopSigns.getJSONObject(i);
        if (Math.floor(sign.getDouble("latitude")) == Math.floor(lat)
            && Math.floor(sign.getDouble("longitude")) == Math.floor(lon)) {
          inCell.put(sign);
        }
      }
      byte[] encrypted = new AES256JNCryptor(1000).encryptData(
          inCell.toString().getBytes(StandardCharsets.UTF_8), token.toCharArray());
      BackendStandIns.respondJson(exchange, 200,
          new JSONObject().put("data", Base64.getEncoder().encodeToString(encrypted)));
    } catch (JSONException | CryptorException e) {
      throw new IllegalStateException(e);
    }
  }
}
