// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor: the
// messenger between the Dart side and the platform side, holding each channel's handler.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public synchronized void setMessageHandler(String channel,
      MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler;
    synchronized (this) {
      handler = handlers.get(channel);
    }
    // With no handler on the channel, Flutter answers that the method is not implemented.
    if (handler == null) {
      reply.notImplemented();
    } else {
      // Runs at once on the caller's thread, not Flutter's platform thread.
      handler.onMethodCall(call, reply);
    }
  }
}
