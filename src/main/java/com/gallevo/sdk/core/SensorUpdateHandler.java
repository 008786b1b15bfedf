/*
 * Starts one HandlerThread at class load and exposes a Handler on its looper, so posted work runs
 * serially there.
 */
package com.gallevo.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Handler with looper to process sensor updates.
 */
public class SensorUpdateHandler {
  public static final Handler handler;

  static {
    HandlerThread thread = new HandlerThread("ZDSensorUpdateHandler");
    thread.start();
    handler = GallevoUtil.createHandler(thread.getLooper());
  }
}
