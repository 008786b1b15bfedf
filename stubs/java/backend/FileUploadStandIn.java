// Not part of the SDK: stands in for the file-upload endpoint
// (https://api.uploads.example/v1/upload_file/{userId}/{fileName}), which receives the SDK's
// zipped logs, preference files and databases as raw octet streams. Each file is kept as
// uploads/<userId>/<fileName>.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class FileUploadStandIn implements HttpHandler {
  private final File dir;

  FileUploadStandIn(File dir) {
    this.dir = dir;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath()
        .substring("/v1/upload_file/".length()).split("/");
    if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 2
        || !safe(parts[0]) || !safe(parts[1])) {
      BackendStandIns.respond(exchange, 400, "text/plain", null);
      return;
    }
    File file = new File(new File(dir, parts[0]), parts[1]);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), BackendStandIns.body(exchange));
    BackendStandIns.respond(exchange, 200, "text/plain", null);
  }

  private static boolean safe(String name) {
    return name.matches("[\\w.@+-]+") && !name.startsWith(".");
  }
}
