/*
 * Task that only finishes post-trip analysis: run passes dataStore and trip to
 * analyzer.completeAnalysis, skipping the detector and speed-limit steps TripDriveTask performs.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Trip;

public class TripCleanupTask extends PostTripAnalyzer.LockReleaser {
  public final PostTripAnalyzer analyzer;
  public final DataStore dataStore;
  public final Trip trip;


  public TripCleanupTask(PostTripAnalyzer postTripAnalyzer,
      DataStore dataStore, Trip trip) {
    super(null);
    this.analyzer = postTripAnalyzer;
    this.dataStore = dataStore;
    this.trip = trip;
  }

  @Override
  public void run() {
    analyzer.completeAnalysis(dataStore, trip);
  }
}
