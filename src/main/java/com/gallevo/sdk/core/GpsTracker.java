package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

public class GpsTracker {

  /**
   * Every field is unset until its setter runs.
   */
  public GPS startGps;
  public GPS endGps;
  // The start and end points for the GPS of this trip.
  public long startTimestamp;
  public long endTimestamp;


  public GpsTracker() {
    // -1 marks a timestamp that has not been set.
    startTimestamp = -1;
    endTimestamp = -1;
  }

  public void setEnd(GPS point) {
    endTimestamp = point.timestamp;
    endGps = point;
  }

  public void setStart(GPS point) {
    startTimestamp = point.timestamp;
    startGps = point;
  }
}
