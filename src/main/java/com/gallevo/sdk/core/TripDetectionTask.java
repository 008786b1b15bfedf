/*
 * Runnable that, when run, asks the analyzer to apply speed-limit data to the given trip using the
 * data store, passing null as the first argument.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Trip;

public class TripDetectionTask implements Runnable {

  public final PostTripAnalyzer analyzer;
  public final DataStore dataStore;

  public final Trip trip;

  public TripDetectionTask(PostTripAnalyzer _analyzer,
                           DataStore _dataStore,
                           Trip _trip) {
    analyzer = _analyzer;
    dataStore = _dataStore;

    trip = _trip;
  }

  @Override
  public void run() {
    analyzer.applySpeedLimitData(null, dataStore, trip);
  }
}
