package com.gallevo.sdk.data;

/**
 * The stored copy of the trip in progress, kept so that a trip cut off by the end of the process
 * can be recovered; one per trip start time.
 */
public class PartialTrip extends Trip {

  public static final String LOG_TAG = "PartialTrip";

  public PartialTrip() {
  }

  /**
   * Builds the stored partial copy from the trip in progress through Trip's copy constructor.
   */
  public PartialTrip(Trip that) {
    super(that);
  }
}
