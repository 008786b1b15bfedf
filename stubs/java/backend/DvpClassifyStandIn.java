// Not part of the SDK: stands in for the driver-versus-passenger classifier
// (https://sdk-api.example/sdk/v1/dvp_classify). It classifies a trip from the features the SDK
// sends, by the threshold model in dvp_model.json: the trip type "at_or_above" when the model's
// feature reaches its threshold, else "below". It answers {"dvp_classification": <trip type
// value>, "model_id": <model id>} and keeps each request with its answer in dvp/requests.jsonl.
// A request without the trip's driver, times or the model's feature gets 400.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class DvpClassifyStandIn implements HttpHandler {
  private final JSONObject model;
  private final File requests;

  DvpClassifyStandIn(File dataset, File dir) throws IOException {
    try {
      this.model = new JSONObject(BackendStandIns.read(dataset));
    } catch (JSONException e) {
      throw new IOException("bad dataset " + dataset, e);
    }
    this.requests = new File(dir, "requests.jsonl");
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      JSONObject request = new JSONObject(BackendStandIns.bodyText(exchange));
      request.getString("driver_id");
      request.getLong("timestamp");
      request.getLong("timestamp_end");
      double feature = request.getJSONObject("dvp_features").getDouble(model.getString("feature"));
      int tripType = feature >= model.getDouble("threshold")
          ? model.getInt("at_or_above") : model.getInt("below");
      JSONObject answer = new JSONObject()
          .put("dvp_classification", tripType)
          .put("model_id", model.getString("model_id"));
      BackendStandIns.append(requests,
          new JSONObject().put("request", request).put("answer", answer).toString());
      BackendStandIns.respondJson(exchange, 200, answer);
    } catch (JSONException e) {
      BackendStandIns.respondJson(exchange, 400, JSONObject.quote(e.getMessage()));
    }
  }
}
