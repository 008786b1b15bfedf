package com.gallevo.sdk.core;

import android.os.Handler;

import com.gallevo.sdk.DiagnosticsReport;
import com.gallevo.sdk.ReportCallback;

/**
 * Hands a report to the app's callback on the looper of the thread that created this object
 * (the main looper for a thread without one).
 */
public class MainThreadCallback implements ReportCallback {
  public final ReportCallback callback;
  public final Handler handler;

  public MainThreadCallback(ReportCallback callback) {
    this.callback = callback;
    // Captured at construction, so the thread that builds this object decides where reports are
    // delivered.
    this.handler = GallevoUtil.createMainHandler();
  }

  @Override
  public void onComplete(final DiagnosticsReport diagnosticsReport) {
    // A null callback drops the report without posting anything.
    if (callback == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        callback.onComplete(diagnosticsReport);
      }
    });
  }
}
