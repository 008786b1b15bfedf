package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Trip;

public class UploadTask implements Runnable {

  public final PostTripAnalyzer uploader;
  public final byte[] payload;
  public final DataStore session;
  public final Trip trip;

  public UploadTask(PostTripAnalyzer uploader,
                    byte[] payload,
                    DataStore session,
                    Trip trip) {
    this.uploader = uploader;
    this.payload = payload;
    this.session = session;
    this.trip = trip;
  }

  /**
   * Passes the payload to the uploader; an empty payload is passed as null.
   */
  @Override
  public void run() {
    // An empty array is passed as null; a null payload would throw here.
    if (payload.length == 0) {
      uploader.applySpeedLimitData(null, session, trip);
    } else {
      uploader.applySpeedLimitData(payload, session, trip);
    }
  }
}
