// Not part of the SDK: stands in for the Amazon SQS queue the SDK's uploader sends its data
// packets to (AWS JSON 1.0 protocol, POST / with X-Amz-Target). It handles SendMessage: each
// message body is kept as sqs/<queue name>/<sequence>.txt and answered with its MD5 and an id, as
// the AWS client checks. Signatures are not verified. Other actions and bodies over 256 KiB get
// 400 with an AWS error document.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class SqsStandIn implements HttpHandler {
  private static final int MAX_MESSAGE_BYTES = 256 * 1024;
  private final File dir;

  SqsStandIn(File dir) {
    this.dir = dir;
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
    try {
      JSONObject request = new JSONObject(BackendStandIns.bodyText(exchange));
      if (!"AmazonSQS.SendMessage".equals(target)) {
        error(exchange, "AWS.SimpleQueueService.UnsupportedOperation", "Unsupported: " + target);
        return;
      }
      String queueUrl = request.getString("QueueUrl");
      String body = request.getString("MessageBody");
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      if (bytes.length > MAX_MESSAGE_BYTES) {
        error(exchange, "InvalidParameterValue", "Message must be shorter than 262144 bytes.");
        return;
      }
      String queue = queueUrl.substring(queueUrl.lastIndexOf('/') + 1);
      if (!queue.matches("[\\w-]+")) {
        error(exchange, "AWS.SimpleQueueService.NonExistentQueue", "No such queue: " + queueUrl);
        return;
      }
      File queueDir = new File(dir, queue);
      queueDir.mkdirs();
      String[] kept = queueDir.list();
      File file = new File(queueDir,
          String.format(Locale.US, "%08d.txt", kept == null ? 0 : kept.length));
      // Written beside the queue and moved in, so that a kept message appears whole.
      File part = new File(dir, queue + ".part");
      Files.write(part.toPath(), bytes);
      Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
      JSONObject answer = new JSONObject()
          .put("MD5OfMessageBody", md5(bytes))
          .put("MessageId", UUID.randomUUID().toString());
      BackendStandIns.respond(exchange, 200, "application/x-amz-json-1.0",
          answer.toString().getBytes(StandardCharsets.UTF_8));
    } catch (JSONException e) {
      error(exchange, "InvalidParameterValue", String.valueOf(e.getMessage()));
    }
  }

  private static void error(HttpExchange exchange, String type, String message) throws IOException {
    String json = "{\"__type\":" + JSONObject.quote(type) + ",\"message\":"
        + JSONObject.quote(message) + "}";
    BackendStandIns.respond(exchange, 400, "application/x-amz-json-1.0",
        json.getBytes(StandardCharsets.UTF_8));
  }

  private static String md5(byte[] bytes) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
      return String.format(Locale.US, "%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
