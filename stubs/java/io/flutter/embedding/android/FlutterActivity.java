// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity, the activity
// that hosts a Flutter app: on create it makes its FlutterEngine and hands it to
// configureFlutterEngine. No Flutter engine or Dart code runs here; dartside.DartChannel plays the
// Dart side of the method channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Always new here; Flutter can reuse a cached engine.
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public Context getContext() {
    return this;
  }
}
