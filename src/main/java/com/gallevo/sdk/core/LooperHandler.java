package com.gallevo.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler of the SDK's own threads. A failing message is reported instead of ending the thread,
 * and a {@link StoppableTask} is stopped once it has run (this is what finishes the pending
 * result of a receiver's broadcast and stops the trip service when no drive needs it).
 */
public class LooperHandler extends Handler {

  public LooperHandler(Looper looper) {
    super(looper);
  }

  @Override
  public void dispatchMessage(Message msg) {
    // Read before dispatch so the task is still stopped when it throws.
    final Runnable callback = msg.getCallback();
    try {
      super.dispatchMessage(msg);
    } catch (Throwable t) {
      ExceptionLogger.report(t);
    } finally {
      // Only posted runnables carry a callback; plain messages skip this.
      if (callback instanceof StoppableTask) {
        ((StoppableTask) callback).stop();
      }
    }
  }
}
