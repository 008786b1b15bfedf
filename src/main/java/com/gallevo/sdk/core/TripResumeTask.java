/*
 * Runnable that starts SDK services on the GallevoImpl for the fetcher's context, then stops the
 * trip service when no TripManager exists after that start.
 */
package com.gallevo.sdk.core;

public class TripResumeTask implements Runnable {
  public final SdkConfigFetcher fetcher;

  public TripResumeTask(final SdkConfigFetcher fetcher) {
    this.fetcher = fetcher;
  }

  @Override
  public void run() {
    final GallevoImpl gallevo = GallevoImpl.getInstance(fetcher.context);
    gallevo.startServices();
    if (gallevo.getTripManager() == null) {
      GallevoUtil.stopTripService(fetcher.context);
    }
  }
}
