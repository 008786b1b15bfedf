/*
 * Base for processors of one trip's data: subclasses consume motion and GPS samples and check for
 * a drive-end timeout, while the data store, trip start time and prod flag are set at
 * construction; recordEvent stores an event and then flags events as updated.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

/**
 * Handles the trip data like Gps, motion, etc.
 */
public abstract class TripDataHandler {

  public final long tripStartTimestamp;
  public boolean prod;
  public DataStore dataStore;

  public TripDataHandler(DataStore dataStore, long tripStartTimestamp, boolean prod) {
    this.dataStore = dataStore;
    this.tripStartTimestamp = tripStartTimestamp;
    this.prod = prod;
  }

  public abstract void processMotion(Motion motion);

  public abstract void processGps(GPS gps);

  public abstract void checkTimeout(long driveEndTimestamp);

  public void recordEvent(Event event) {
    dataStore.addEvent(event);
    dataStore.setEventsUpdated(true);
  }
}
