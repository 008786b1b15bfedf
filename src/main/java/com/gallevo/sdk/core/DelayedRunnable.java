/*
 * Runnable that calls UserActivityManager.retryIfStartRequested with the manager given at
 * construction.
 */
package com.gallevo.sdk.core;

public class DelayedRunnable implements Runnable {
  public final UserActivityManager target;

  public DelayedRunnable(UserActivityManager target) {
    this.target = target;
  }

  public void run() {
    UserActivityManager.retryIfStartRequested(this.target);
  }
}
