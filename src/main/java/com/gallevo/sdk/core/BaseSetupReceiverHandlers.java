/*
 * Starts a background HandlerThread when the class is first loaded and exposes a Handler built by
 * GallevoUtil.createHandler on that thread's Looper.
 */
package com.gallevo.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

public class BaseSetupReceiverHandlers {
  public static final Handler handler;

  static {
    HandlerThread handlerThread = new HandlerThread("ZDBaseSetupReceiverHandler");
    handlerThread.start();

    handler = GallevoUtil.createHandler(handlerThread.getLooper());
  }
}
