// Not part of Flutter: the Dart side of a method channel, in place of the Dart app that would call
// MethodChannel.invokeMethod. It sends a method call with its arguments over a channel of an
// engine's messenger and hands back the reply: a value, an error code and message, or
// "not implemented".
package dartside;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class DartChannel {
  private final FlutterEngine engine;
  private final String name;

  public DartChannel(FlutterEngine engine, String name) {
    this.engine = engine;
    this.name = name;
  }

  /** Sends the call; the reply may come later, when the platform side answers. */
  public Reply invokeMethod(String method, Map<String, ?> arguments) {
    Reply reply = new Reply();
    engine.getDartExecutor().getBinaryMessenger().send(name, new MethodCall(method, arguments),
        reply);
    return reply;
  }

  /** The answer to one method call; it can be given only once. */
  public static final class Reply implements MethodChannel.Result {
    private boolean answered;
    private boolean notImplemented;
    private Object value;
    private String errorCode;
    private String errorMessage;

    public synchronized boolean isAnswered() {
      return answered;
    }

    public synchronized Object getValue() {
      return value;
    }

    public synchronized String getErrorCode() {
      return errorCode;
    }

    public synchronized String getErrorMessage() {
      return errorMessage;
    }

    public synchronized boolean isNotImplemented() {
      return notImplemented;
    }

    @Override public synchronized void success(Object result) {
      answer();
      value = result;
    }

    @Override public synchronized void error(String code, String message, Object details) {
      answer();
      errorCode = code;
      errorMessage = message;
    }

    @Override public synchronized void notImplemented() {
      answer();
      notImplemented = true;
    }

    private void answer() {
      if (answered) {
        throw new IllegalStateException("Reply already submitted");
      }
      answered = true;
    }
  }
}
