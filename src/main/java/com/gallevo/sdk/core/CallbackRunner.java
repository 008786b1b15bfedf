/*
 * Runnable that, when run, hands its stored boolean result to the owner's callback through
 * onLoaded.
 */
package com.gallevo.sdk.core;

public class CallbackRunner implements Runnable {
  public final GridFetchCallback owner;
  public final boolean result;

  public CallbackRunner(GridFetchCallback owner, boolean result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void run() {
    owner.callback.onLoaded(result);
  }
}
