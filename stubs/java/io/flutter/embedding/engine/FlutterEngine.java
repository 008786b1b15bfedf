// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine: here it holds
// only the Dart executor, whose messenger carries the method channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  /**
   * Context is ignored here.
   */
  public FlutterEngine(Context context) {
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
