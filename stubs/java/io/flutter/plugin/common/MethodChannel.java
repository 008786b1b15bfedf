// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: the platform side of a named
// channel. Its handler gets each method call from the Dart side and answers it once through the
// Result; a handler that throws answers with the error "error", as Flutter does.
package io.flutter.plugin.common;

public class MethodChannel {

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    // A null handler answers "error" here; Flutter unregisters the channel.
    messenger.setMessageHandler(name, (call, result) -> {
      try {
        handler.onMethodCall(call, result);
      } catch (RuntimeException e) {
        result.error("error", e.getMessage(), null);
      }
    });
  }
}
