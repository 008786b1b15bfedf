/*
 * Runnable that calls BaseLocationManager.connectOrStart with the manager given at construction.
 */
package com.gallevo.sdk.core;

public class DelayedCallback implements Runnable {
  public final BaseLocationManager target;

  public DelayedCallback(BaseLocationManager target) {
    this.target = target;
  }

  @Override
  public void run() {
    BaseLocationManager.connectOrStart(this.target);
  }
}
