// Stand-in for io.flutter.plugins.GeneratedPluginRegistrant, which the Flutter tool generates to
// register the app's Flutter plugins with the engine. No Flutter plugins run here, so there is
// none to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
  }
}
