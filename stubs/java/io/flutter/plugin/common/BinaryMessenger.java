// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger, the messenger between the Dart
// side and the platform side. Flutter encodes the calls into bytes; this stand-in hands the
// MethodCall and its reply over as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call, MethodChannel.Result reply);
}
