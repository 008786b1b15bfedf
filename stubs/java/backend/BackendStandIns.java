// Not part of the SDK: its backend servers, in place of the hosts the SDK calls (sdk-api.example,
// sdk-api.northwind.example, api.uploads.example, api.example, api.telematics.example and the SQS
// queue host). One HTTPS server on 127.0.0.1:443 routes each request by host and path to the
// stand-in of that endpoint. The JVM reaches it through its hosts file (-Djdk.net.hosts.file) and
// trusts it through javax.net.ssl.trustStore, whose key (made at build time) it serves with.
// What the stand-ins are sent is kept under the store directory; what they answer comes from the
// datasets in the data directory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIns {
  public static final String SDK_API = "sdk-api.example";
  public static final String SDK_API_NORTHWIND = "sdk-api.northwind.example";
  public static final String UPLOADS = "api.uploads.example";
  public static final String GIS = "api.example";
  public static final String TELEMATICS = "api.telematics.example";
  public static final String SQS = "queue.sqs.example";

  private final HttpsServer server;
  private final List<String[]> routes = new ArrayList<>();
  private final List<HttpHandler> handlers = new ArrayList<>();

  private BackendStandIns(HttpsServer server) {
    this.server = server;
  }

  /**
   * Starts every stand-in on 127.0.0.1:443, with datasets read from {@code data} and what is sent
   * kept under {@code store}.
   */
  public static BackendStandIns start(File data, File store)
      throws IOException, GeneralSecurityException {
    store.mkdirs();
    HttpsServer server = bind(new InetSocketAddress("127.0.0.1", 443));
    server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
    BackendStandIns standIns = new BackendStandIns(server);
    HttpHandler auth = new AuthStandIn(new File(store, "auth"));
    HttpHandler debugData = new DebugDataStandIn(new File(store, "debug_data"));
    standIns.route(SDK_API, "/v6/authenticate_sdk", auth);
    standIns.route(SDK_API, "/v1/debug_data", debugData);
    standIns.route(SDK_API_NORTHWIND, "/v1/debug_data", debugData);
    standIns.route(SDK_API, "/v1/stop_signs", new StopSignStandIn(new File(data, "stop_signs.json")));
    standIns.route(SDK_API, "/sdk/v1/dvp_classify",
        new DvpClassifyStandIn(new File(data, "dvp_model.json"), new File(store, "dvp")));
    standIns.route(UPLOADS, "/v1/upload_file/", new FileUploadStandIn(new File(store, "uploads")));
    standIns.route(GIS, "/v4/transit_detection", new TransitStandIn(new File(data, "railway.json")));
    standIns.route(TELEMATICS, "/v2/posted_speed_limit",
        new SpeedLimitStandIn(new File(data, "speed_limits.json"), new File(store, "speed_limit")));
    standIns.route(SQS, "/", new SqsStandIn(new File(store, "sqs")));
    server.createContext("/", standIns::dispatch);
    server.start();
    return standIns;
  }

  /** Waits up to a minute for the port, which another run on this machine may hold for a while. */
  private static HttpsServer bind(InetSocketAddress address) throws IOException {
    for (int attempt = 0; ; attempt++) {
      try {
        return HttpsServer.create(address, 0);
      } catch (BindException e) {
        if (attempt >= 300) {
          throw e;
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }

  public void stop() {
    server.stop(0);
  }

  private void route(String host, String pathPrefix, HttpHandler handler) {
    routes.add(new String[]{host, pathPrefix});
    handlers.add(handler);
  }

  private void dispatch(HttpExchange exchange) throws IOException {
    try {
      String host = exchange.getRequestHeaders().getFirst("Host");
      host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
      String path = exchange.getRequestURI().getPath();
      for (int i = 0; i < routes.size(); i++) {
        if (routes.get(i)[0].equals(host) && path.startsWith(routes.get(i)[1])) {
          handlers.get(i).handle(exchange);
          return;
        }
      }
      respond(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  /** Serves with the key pair of the trust store the JVM is told to trust. */
  private static SSLContext serverContext() throws IOException, GeneralSecurityException {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  // ---- helpers shared by the stand-ins

  /** The request body, un-gzipped when it was sent gzip-encoded. */
  static byte[] body(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  static String bodyText(HttpExchange exchange) throws IOException {
    return new String(body(exchange), StandardCharsets.UTF_8);
  }

  static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> params = new HashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    if (query == null) {
      return params;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  static void respond(HttpExchange exchange, int status, String contentType, byte[] body)
      throws IOException {
    if (body == null || body.length == 0) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  static void respondJson(HttpExchange exchange, int status, Object json) throws IOException {
    respond(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void append(File file, String line) throws IOException {
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file, true)) {
      out.write((line.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
    }
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** The array under {@code key} of a dataset file; a malformed file fails the start. */
  static JSONArray dataset(File file, String key) throws IOException {
    try {
      return new JSONObject(read(file)).getJSONArray(key);
    } catch (JSONException e) {
      throw new IOException("bad dataset " + file, e);
    }
  }

  /** Metres between two points, on a sphere of the earth's mean radius. */
  static double distance(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }
}
