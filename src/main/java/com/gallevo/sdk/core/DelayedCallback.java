package com.gallevo.sdk.core;

public class DelayedCallback implements Runnable {
  public final LocationManager2 target;

  public DelayedCallback(LocationManager2 target) {
    // Connects or starts the target when run.
    this.target = target;
  }

  @Override
  public void run() {
    LocationManager2.connectOrStart(this.target);
  }
}
