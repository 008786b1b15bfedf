/*
 * Runnable that holds a payload, data store and trip from construction until run. At that point it
 * passes them to the PostTripAnalyzer's applySpeedLimitData on whatever thread runs the task.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Trip;

public class UploadTask implements Runnable {

  public final PostTripAnalyzer analyzer;
  public final byte[] payload;
  public final DataStore dataStore;
  public final Trip trip;

  public UploadTask(PostTripAnalyzer analyzer,
                    byte[] payload,
                    DataStore dataStore,
                    Trip trip) {
    this.analyzer = analyzer;
    this.payload = payload;
    this.dataStore = dataStore;
    this.trip = trip;
  }

  /**
   * Passes the payload to the analyzer; an empty payload is passed as null.
   */
  @Override
  public void run() {
    // payload must be non-null, since its length is read before anything else.
    if (payload.length == 0) {
      analyzer.applySpeedLimitData(null, dataStore, trip);
    } else {
      analyzer.applySpeedLimitData(payload, dataStore, trip);
    }
  }
}
