// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult. The
// stand-in services answer at once, so every PendingResult here is already complete.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
  private final R result;

  public PendingResult(R result) {
    this.result = result;
  }

  public R await(long time, TimeUnit unit) {
    return result;
  }

  /**
   * Calls back at once on this thread, where Play services posts the result to the main thread.
   */
  public void setResultCallback(ResultCallback<? super R> callback) {
    callback.onResult(result);
  }
}
