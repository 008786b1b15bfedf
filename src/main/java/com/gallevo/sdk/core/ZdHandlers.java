/*
 * Starts one "ZdHandler" HandlerThread when the class is first loaded and binds two Handlers to
 * its Looper. The plain handler provides the Looper, and dispatchHandler, built by
 * GallevoUtil.createHandler, receives everything sent through post and postDelayed. Both share one
 * Looper, so posted tasks run one at a time on that single thread.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Handlers running on the shared "ZdHandler" thread. Posts go through dispatchHandler.
 */
public class ZdHandlers {
  public static final Handler handler;
  public static final Handler dispatchHandler;

  static {
    HandlerThread handlerThread = new HandlerThread("ZdHandler");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    dispatchHandler = GallevoUtil.createHandler(handlerThread.getLooper());
  }

  public static void post(Context context, Runnable runnable) {
    // Same path as postDelayed with a delay of 0, so both methods tag and queue through
    // GallevoUtil.postDelayedWithTag.
    GallevoUtil.postDelayedWithTag(context, runnable, 0, dispatchHandler);
  }

  public static void postDelayed(Context context, Runnable runnable, long delayMillis) {
    GallevoUtil.postDelayedWithTag(context, runnable, delayMillis, dispatchHandler);
  }

  public static Looper getLooper() {
    return handler.getLooper();
  }
}
