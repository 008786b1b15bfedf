/*
 * Post-trip task run in a fixed order: detector info is built only when tripTypeV2 is Drive,
 * speed-limit data is then applied to every trip, and completeAnalysis runs last.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Trip;

public class TripDriveTask extends PostTripAnalyzer.LockReleaser {
  public final PostTripAnalyzer analyzer;
  public final DataStore dataStore;
  public final Trip trip;

  public TripDriveTask(PostTripAnalyzer analyzer, Trip trip, DataStore dataStore) {
    super(null);
    this.analyzer = analyzer;
    this.trip = trip;
    this.dataStore = dataStore;
  }

  @Override
  public void run() {
    if (trip.tripTypeV2 == TripType.Drive) {
      analyzer.buildDetectorInfo(dataStore, trip.timestamp,
          "Unknown");
    }
    analyzer.applySpeedLimitData(null, dataStore, trip);
    analyzer.completeAnalysis(dataStore, trip);
  }
}
